/*
 * Stand-in for the platform's ResManager: the localized text of a resource id; here the
 * default text given in the code.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
