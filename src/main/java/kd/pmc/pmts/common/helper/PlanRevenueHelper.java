/*
 * Shared steps of the plan revenue plug-ins. resetEntrySeq puts the entry pmts_planrevenue_e in
 * tree order and numbers seq 1..n: the rows form a tree by pid -> parent row id; roots (pid 0 or
 * a parent not in the entry) come first, each followed by its children depth-first, siblings
 * keeping their current order. Rows caught in a pid loop, which no root reaches, follow at the
 * end in their current order. An empty entry is left as it is.
 */
package kd.pmc.pmts.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PlanRevenueHelper {

    public static final String ENTRY = "pmts_planrevenue_e";

    private PlanRevenueHelper() {
    }

    public static void resetEntrySeq(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : entries) {
            ids.add(row.getLong("id"));
        }
        // parent id -> children in their current order; roots under 0
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        for (DynamicObject row : entries) {
            long pid = row.getLong("pid");
            long parent = pid != 0L && pid != row.getLong("id") && ids.contains(pid) ? pid : 0L;
            children.computeIfAbsent(parent, k -> new ArrayList<>()).add(row);
        }

        List<DynamicObject> ordered = new ArrayList<>(entries.size());
        Map<DynamicObject, Boolean> placed = new IdentityHashMap<>();
        appendTree(0L, children, ordered, placed);
        for (DynamicObject row : entries) {
            if (!placed.containsKey(row)) {
                placed.put(row, Boolean.TRUE);
                ordered.add(row);
                appendTree(row.getLong("id"), children, ordered, placed);
            }
        }

        entries.clear();
        entries.addAll(ordered);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set("seq", i + 1);
        }
    }

    /** Appends the children of one parent, each followed by its own subtree. */
    private static void appendTree(long parentId, Map<Long, List<DynamicObject>> children,
                                   List<DynamicObject> ordered, Map<DynamicObject, Boolean> placed) {
        for (DynamicObject row : children.getOrDefault(parentId, Collections.emptyList())) {
            if (placed.containsKey(row)) {
                continue;
            }
            placed.put(row, Boolean.TRUE);
            ordered.add(row);
            long id = row.getLong("id");
            if (id != 0L) {
                appendTree(id, children, ordered, placed);
            }
        }
    }
}
