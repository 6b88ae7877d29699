/*
 * Stand-in for the platform's CodeRuleServiceHelper: bill-number (code) rules read from the store.
 * Reads entity bos_coderule (billformid: the entity the rule numbers; org: the org it is for, empty
 * for every org; prefix; seriallength: digits of the serial, 0 for no padding; nextserial: the next
 * serial, 1 when empty). A rule for the org wins over one for every org. getBatchNumber advances
 * nextserial and saves the rule.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CodeRuleServiceHelper {

    private static final String RULE = "bos_coderule";

    /** True when a code rule numbers this entity in the org. */
    public static boolean isExist(String entity, DynamicObject bill, String orgId) {
        return rule(entity, orgId) != null;
    }

    /** The next count numbers of the entity's rule in the org (prefix + serial); empty without a rule. */
    public static String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        DynamicObject rule = rule(entity, orgId);
        if (rule == null || count <= 0) {
            return new String[0];
        }
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule.getInt("seriallength");
        long serial = Math.max(1L, rule.getLong("nextserial"));
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++, serial++) {
            String s = Long.toString(serial);
            while (s.length() < length) {
                s = "0" + s;
            }
            numbers[i] = prefix + s;
        }
        rule.set("nextserial", serial);
        Store.save(rule);
        return numbers;
    }

    /** A copy of the rule for the entity and org, or null. */
    private static DynamicObject rule(String entity, String orgId) {
        DynamicObject general = null;
        for (DynamicObject row : Store.rows(RULE)) {
            if (!entity.equals(row.getString("billformid"))) {
                continue;
            }
            long org = row.getLong("org.id");
            if (org == 0L && general == null) {
                general = row;
            } else if (org != 0L && orgId != null && Long.toString(org).equals(orgId.trim())) {
                return Store.get(RULE, row.getPkValue());
            }
        }
        return general == null ? null : Store.get(RULE, general.getPkValue());
    }
}
