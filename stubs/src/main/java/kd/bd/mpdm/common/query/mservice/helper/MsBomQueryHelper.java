/*
 * Stand-in for MsBomQueryHelper of the manufacturing base module: BOM look-up in the store.
 * Reads entity pdm_mftbom (createorg; materialid: the material master; type: the BOM type;
 * validfrom, validto: the dates it is valid between, empty for open; enable: false for a disabled
 * BOM; status: "C" when audited, other values not usable; auxproperty, configuredcode: set only
 * on BOMs for one aux property or configuration code).
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class MsBomQueryHelper {

    private static final String BOM = "pdm_mftbom";

    /**
     * The BOM of the material master made by the org, of one of the BOM types (any type when the set
     * is empty), usable and valid at the time, with the given aux property and configuration code
     * (a BOM without them fits any); of several, the one valid from the latest date. Returned as a
     * new object holding id and the selected fields, or null. The third and seventh arguments
     * (passed as null and "" by the callers) are not read.
     */
    public static DynamicObject getBomFromCache(DynamicObject materialMaster, long orgId, Object unused,
                                                Set<Long> bomTypeIds, Date time, String selectFields,
                                                String unusedFilter, DynamicObject auxProperty,
                                                Long configCodeId) {
        if (materialMaster == null) {
            return null;
        }
        long materialId = DynamicObject.toLong(materialMaster.getPkValue());
        long auxId = auxProperty == null ? 0L : DynamicObject.toLong(auxProperty.getPkValue());
        long configId = configCodeId == null ? 0L : configCodeId;
        Date at = time == null ? new Date() : time;
        DynamicObject best = null;
        for (DynamicObject bom : Store.rows(BOM)) {
            if (bom.getLong("createorg.id") != orgId || bom.getLong("materialid.id") != materialId
                    || bom.containsProperty("enable") && bom.get("enable") != null && !bom.getBoolean("enable")
                    || bom.getString("status") != null && !"C".equals(bom.getString("status"))
                    || bomTypeIds != null && !bomTypeIds.isEmpty() && !bomTypeIds.contains(bom.getLong("type.id"))
                    || bom.getLong("auxproperty.id") != 0L && bom.getLong("auxproperty.id") != auxId
                    || bom.getLong("configuredcode.id") != 0L && bom.getLong("configuredcode.id") != configId) {
                continue;
            }
            Date from = bom.getDate("validfrom");
            Date to = bom.getDate("validto");
            if (from != null && from.after(at) || to != null && to.before(at)) {
                continue;
            }
            if (best == null || from != null && (best.getDate("validfrom") == null || from.after(best.getDate("validfrom")))) {
                best = bom;
            }
        }
        if (best == null) {
            return null;
        }
        DynamicObject result = new DynamicObject(new MainEntityType(BOM));
        result.set("id", best.getPkValue());
        for (String[] field : Query.parseSelect(selectFields)) {
            String name = field[0].split("\\.")[0];
            if (best.containsProperty(name)) {
                Object v = best.get(name);
                result.set(name, v instanceof DynamicObject ? ((DynamicObject) v).copy() : v);
            }
        }
        return result;
    }
}
