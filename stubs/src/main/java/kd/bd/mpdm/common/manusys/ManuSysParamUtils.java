/*
 * Stand-in for ManuSysParamUtils of the manufacturing base module: manufacturing system parameters
 * read from the store. Reads entity mpdm_manusysparam (org: the org the parameters are for, empty
 * for all; wtomustinput: whether WBS, task and orgs must be entered on demand lists). The row of
 * the root org (bos_org without parent) wins over a row without org.
 */
package kd.bd.mpdm.common.manusys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.Store;

public class ManuSysParamUtils {

    /** The wtomustinput parameter; false when no row sets it. */
    public static boolean isWtoMustInputEnabled() {
        long rootOrg = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject param = null;
        for (DynamicObject row : Store.rows("mpdm_manusysparam")) {
            long org = row.getLong("org.id");
            if (org != 0L && org == rootOrg) {
                param = row;
                break;
            }
            if (org == 0L && param == null) {
                param = row;
            }
        }
        return param != null && param.getBoolean("wtomustinput");
    }
}
