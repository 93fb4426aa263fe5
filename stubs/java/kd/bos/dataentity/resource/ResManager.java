// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Resources are not translated here: the given text is the text, formatted with its arguments. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
