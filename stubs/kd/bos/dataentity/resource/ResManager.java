// Stand-in for the host platform's resource manager: returns the given text, placeholders filled.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /** Fills the placeholders %s, %1$s, … with the arguments, as String.format does. */
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** Fills the placeholders %1, %2, … with the arguments in order. */
    public static String loadResFormat(String text, String key, String app, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }

    public static LocaleString getLocaleString(String text, String key, String app) {
        return new LocaleString(text);
    }
}
