/*
 * Stand-in for the platform's util StringUtils: the same checks as the dataentity one.
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
