// Stand-in for the host platform's multi-language string: text per language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    public void setItem(String lang, String text) {
        put(lang, text);
    }
}
