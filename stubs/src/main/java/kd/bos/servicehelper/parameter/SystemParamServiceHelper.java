/*
 * Stand-in for the platform's SystemParamServiceHelper, reading parameters from the store:
 * - app parameters: entity bos_appparameter, one row per app and org (appid, orgid: ids or
 *   references), one field per parameter key holding its value;
 * - bill-type parameters: the parameter entity the caller names (e.g. pm_billtypeparameter), one
 *   row per bill type (billtype: id or reference) with the parameter fields and entries.
 * Nothing stored: null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.stub.Store;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        for (DynamicObject row : Store.rows("bos_appparameter")) {
            if (String.valueOf(param.getAppId()).equals(row.getString("appid.id"))
                    && param.getOrgId() == row.getLong("orgid.id")) {
                return row.get(key);
            }
        }
        return null;
    }

    public static Object getBillTypeParameter(String entity, String paramEntity, long billTypeId) {
        for (DynamicObject row : Store.rows(paramEntity)) {
            if (billTypeId == row.getLong("billtype.id")) {
                return row.copy();
            }
        }
        return null;
    }
}
