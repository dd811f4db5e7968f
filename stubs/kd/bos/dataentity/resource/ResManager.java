// Stand-in for the host platform's resource manager: returns the given default text (no resource bundles).
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    // The default text (callers pass no format arguments).
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    // The default text under the current request's language.
    public static LocaleString getLocaleString(String text, String key, String project) {
        LocaleString ls = new LocaleString();
        ls.setItem(RequestContext.get().getLang().toString(), text);
        return ls;
    }
}
