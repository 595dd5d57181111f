/*
 * Stand-in for the host's resource manager: there is one language, so a text is its own translation;
 * "{0}" style placeholders are filled only when arguments are given.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
