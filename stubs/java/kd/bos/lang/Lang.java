// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US, vi_VN, th_TH, AF;

    /** The language of a code such as "zh_CN" or "zh-cn" (case and '-' / '_' ignored). */
    public static Lang from(Object code) {
        String s = String.valueOf(code).replace('-', '_');
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(s)) {
                return lang;
            }
        }
        throw new IllegalArgumentException("unknown language: " + code);
    }
}
