/*
 * Small shared helpers of the question plug-ins. getSelects joins field names into the
 * comma-separated select list that queries and loads take, e.g. ("a", "b.id") gives "a,b.id".
 */
package kd.pmc.pmrp.util;

public class CommonUtils {

    private CommonUtils() {
    }

    public static String getSelects(String... fields) {
        return String.join(",", fields);
    }
}
