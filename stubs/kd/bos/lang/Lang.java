// Stand-in for the host platform's language type: a language code such as zh_CN with its Locale.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US;

    // The code as stored (the constant's name); an unknown code throws IllegalArgumentException.
    public static Lang from(String code) {
        return valueOf(code);
    }

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
