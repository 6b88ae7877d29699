/*
 * Date arithmetic used by the task report plug-ins. addSecond returns a new date that many
 * seconds after the given one (before it when negative); a null date stays null.
 */
package kd.pmc.pmts.common.util;

import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    public static Date addSecond(Date date, long seconds) {
        if (date == null) {
            return null;
        }
        return new Date(date.getTime() + seconds * 1000L);
    }
}
