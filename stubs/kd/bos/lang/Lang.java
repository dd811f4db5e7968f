// Stand-in for the host platform's language type: a language code such as zh_CN with its Locale.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, zh_TW, en_US;

    // Accepts "zh_CN" or "zh-CN"; an unknown code throws IllegalArgumentException.
    public static Lang from(String code) {
        return valueOf(code.trim().replace('-', '_'));
    }

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
