// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;

import kd.bos.dataentity.entity.LocaleString;

/** Resources are not translated here: the given text is the text, formatted with its arguments. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        // the platform's numbered placeholders "%1", "%2" (without "$s") take the argument of that number
        String numbered = text;
        for (int i = args.length; i >= 1; i--) {
            numbered = numbered.replaceAll("%" + i + "(?![$0-9])", Matcher.quoteReplacement(String.valueOf(args[i - 1])));
        }
        return numbered.equals(text) ? String.format(text, args) : numbered;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
