/*
 * Stand-in for the platform's BaseDataServiceHelper: the base accounting info of an org, read from
 * the store. Reads entity bd_accountingsys_base (baseacctorg: the accounting org; basecurrency: its
 * base currency).
 */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {

    /** {baseCurrencyID: id} from the org's bd_accountingsys_base row; an empty map when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        for (DynamicObject row : Store.rows("bd_accountingsys_base")) {
            if (orgId != null && row.getLong("baseacctorg.id") == orgId) {
                info.put("baseCurrencyID", row.getLong("basecurrency.id"));
                break;
            }
        }
        return info;
    }
}
