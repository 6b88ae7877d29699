/*
 * Stand-in for the platform's BFTrackerServiceHelper: finds downstream bills in the store. Reads
 * every stored entity: the entry rows (at any depth) whose srcbillentity and srcbillid, as the
 * conversion stand-in (ConvertServiceHelper.push) writes them, point back to the given source.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.stub.Store;

public class BFTrackerServiceHelper {

    /** Source bill id -> the stored target entry rows that link to it; sources without any are absent. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String srcEntity, Long[] srcBillIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(srcBillIds));
        Map<Long, List<BFRow>> found = new HashMap<>();
        for (String entity : new ArrayList<>(Store.entities())) {
            for (DynamicObject bill : Store.rows(entity)) {
                collect(entity, bill.getLong("id"), bill, srcEntity, ids, found);
            }
        }
        return found;
    }

    private static void collect(String entity, long billId, DynamicObject row, String srcEntity, Set<Long> ids,
                                Map<Long, List<BFRow>> found) {
        for (Object v : row.getValues().values()) {
            if (!(v instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entry : (DynamicObjectCollection) v) {
                long srcBillId = entry.getLong("srcbillid");
                if (srcEntity.equals(entry.getString("srcbillentity")) && ids.contains(srcBillId)) {
                    found.computeIfAbsent(srcBillId, k -> new ArrayList<>()).add(new BFRow(entity, billId,
                            entry.getLong("id"), srcBillId, entry.getLong("srcbillentryid")));
                }
                collect(entity, billId, entry, srcEntity, ids, found);
            }
        }
    }
}
