// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

// Text per language id (zh_CN, en_US ...); the value in the request's language comes first.
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(currentLang(), value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public LocaleString(String lang, LocaleString value) {
        put(lang, value == null ? null : value.getLocaleValue());
    }

    public static String currentLang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
    }

    // The request's language, then zh_CN, then any non-empty value.
    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null || v.isEmpty()) {
            v = get("zh_CN");
        }
        if (v == null || v.isEmpty()) {
            for (String s : values()) {
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        }
        return v;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
