/*
 * Stand-in for the platform's ResManager: the localized text of a resource id; here the
 * default text given in the code, with its arguments put in ({0}-style or %s-style).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args.length == 0) {
            return text;
        }
        String s = text;
        boolean indexed = false;
        for (int i = 0; i < args.length; i++) {
            if (s.contains("{" + i + "}")) {
                s = s.replace("{" + i + "}", String.valueOf(args[i]));
                indexed = true;
            }
        }
        return indexed ? s : String.format(s, args);
    }
}
