/*
 * Full refresh of a plan revenue bill's entry tree (pmts_planrevenue_e) from the sources of the
 * bill's project (projectid), diffed against the rows already there. Stateless; one instance can
 * serve every call.
 *
 * Shape of the tree:
 * - one root row per WBS of the project (pmts_wbs: id, number, name, project; by number):
 *   nodetype W, reid = WBS id, pid 0, entrybillno = WBS number, entryname = WBS name;
 * - under it one row per sales-contract line (nodetype C) or sales-order line (nodetype S) that
 *   the project's demand lists tie to that WBS (pmts_materialreqlist: project, wbs, sourcetype
 *   A = contract / B = order, sourcebillid, sourceentryid; in billno order, each line once per
 *   WBS): reid = line id, pid = the WBS row id, srcbillid = the contract/order id, entrybillno =
 *   its billno, entryname = the line's material name, qty and taxunitprice = the line's qty and
 *   priceandtax, incomelimit = the contract/order's totalallamount (conm_salcontract and
 *   sm_salorder: id, billno, totalallamount, billentry.id, billentry.material.name,
 *   billentry.qty, billentry.priceandtax). A line whose bill is no longer stored is left out.
 *
 * Diff: a row is matched by its source (nodetype and reid) under the same parent row. A matched
 * row keeps its id and the user's caltype, rate, planrevenue and type, and gets the descriptive
 * fields afresh; a new source gets a new row (new id, pid = parent row id); a row whose source is
 * gone is removed, and with it its children, which then have no parent to match under. The
 * entry is left in tree order; seq is the caller's step (PlanRevenueHelper.resetEntrySeq). A bill
 * without a project is left as it is.
 */
package kd.pmc.pmts.business.planrevenue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeDiffRefreshService {

    private static final String ENTRY = "pmts_planrevenue_e";
    private static final String NODE_WBS = "W";
    private static final String NODE_CONTRACT = "C";
    private static final String NODE_ORDER = "S";
    private static final String LINE_SELECT = "id,billno,totalallamount,billentry.id as entryid,"
            + "billentry.material.name as materialname,billentry.qty as qty,billentry.priceandtax as priceandtax";

    /** One node of the tree built from the sources. */
    private static final class Node {
        String nodeType;
        long reid;
        long srcBillId;
        String billNo;
        String name;
        BigDecimal incomeLimit;
        BigDecimal qty;
        BigDecimal taxUnitPrice;
        final List<Node> children = new ArrayList<>();
    }

    public void fullRefresh(DynamicObject bill) {
        DynamicObject project = bill.getDynamicObject("projectid");
        if (project == null) {
            return;
        }
        List<Node> roots = buildTree(project.getPkValue());

        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        Map<String, DynamicObject> oldRows = indexRows(entries);
        List<DynamicObject> fresh = new ArrayList<>();
        for (Node root : roots) {
            place(root, 0L, oldRows, entries, fresh);
        }
        entries.clear();
        entries.addAll(fresh);
    }

    /** Puts a node (matched or new row) and its subtree into the fresh list, in tree order. */
    private void place(Node node, long parentRowId, Map<String, DynamicObject> oldRows,
                       DynamicObjectCollection entries, List<DynamicObject> fresh) {
        DynamicObject row = oldRows.remove(key(parentRowId, node.nodeType, node.reid));
        if (row == null) {
            row = new DynamicObject(entries.getDynamicObjectType());
            row.set("id", ID.genLongId());
        }
        row.set("pid", parentRowId);
        row.set("nodetype", node.nodeType);
        row.set("reid", node.reid);
        row.set("srcbillid", node.srcBillId);
        row.set("entrybillno", node.billNo);
        row.set("entryname", node.name);
        row.set("incomelimit", node.incomeLimit);
        row.set("qty", node.qty);
        row.set("taxunitprice", node.taxUnitPrice);
        fresh.add(row);
        long rowId = row.getLong("id");
        for (Node child : node.children) {
            place(child, rowId, oldRows, entries, fresh);
        }
    }

    /** Existing rows by parent + source; a pid not found among the rows counts as root (0). */
    private Map<String, DynamicObject> indexRows(DynamicObjectCollection entries) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : entries) {
            ids.add(row.getLong("id"));
        }
        Map<String, DynamicObject> index = new HashMap<>();
        for (DynamicObject row : entries) {
            long pid = row.getLong("pid");
            long parent = ids.contains(pid) ? pid : 0L;
            index.putIfAbsent(key(parent, row.getString("nodetype"), row.getLong("reid")), row);
        }
        return index;
    }

    private static String key(long parentRowId, String nodeType, long reid) {
        return parentRowId + "|" + nodeType + "|" + reid;
    }

    /** WBS roots of the project, each with the contract/order lines its demand lists name. */
    private List<Node> buildTree(Object projectId) {
        Map<Long, Node> wbsNodes = new LinkedHashMap<>();
        for (DynamicObject wbs : QueryServiceHelper.query("pmts_wbs", "id,number,name",
                new QFilter[]{new QFilter("project", "=", projectId)}, "number")) {
            Node node = new Node();
            node.nodeType = NODE_WBS;
            node.reid = wbs.getLong("id");
            node.billNo = wbs.getString("number");
            node.name = wbs.getString("name");
            wbsNodes.put(node.reid, node);
        }
        if (wbsNodes.isEmpty()) {
            return new ArrayList<>();
        }

        // WBS id -> "A:lineId" / "B:lineId" in list order, each once
        Map<Long, Set<String>> wbsLines = new HashMap<>();
        Set<Long> contractLineIds = new HashSet<>();
        Set<Long> orderLineIds = new HashSet<>();
        QFilter listFilter = new QFilter("project", "=", projectId)
                .and("sourcetype", "in", new String[]{"A", "B"});
        for (DynamicObject list : QueryServiceHelper.query("pmts_materialreqlist",
                "wbs,sourcetype,sourceentryid", new QFilter[]{listFilter}, "billno")) {
            long wbsId = list.getLong("wbs");
            long lineId = list.getLong("sourceentryid");
            if (!wbsNodes.containsKey(wbsId) || lineId == 0L) {
                continue;
            }
            String type = list.getString("sourcetype");
            wbsLines.computeIfAbsent(wbsId, k -> new LinkedHashSet<>()).add(type + ":" + lineId);
            ("A".equals(type) ? contractLineIds : orderLineIds).add(lineId);
        }

        Map<Long, DynamicObject> contractLines = loadLines("conm_salcontract", contractLineIds);
        Map<Long, DynamicObject> orderLines = loadLines("sm_salorder", orderLineIds);
        for (Map.Entry<Long, Set<String>> en : wbsLines.entrySet()) {
            Node wbsNode = wbsNodes.get(en.getKey());
            for (String line : en.getValue()) {
                boolean contract = line.startsWith("A:");
                long lineId = Long.parseLong(line.substring(2));
                DynamicObject src = (contract ? contractLines : orderLines).get(lineId);
                if (src != null) {
                    wbsNode.children.add(lineNode(contract ? NODE_CONTRACT : NODE_ORDER, lineId, src));
                }
            }
        }
        return new ArrayList<>(wbsNodes.values());
    }

    /** Line id -> flat row of its contract/order line. */
    private Map<Long, DynamicObject> loadLines(String entity, Set<Long> lineIds) {
        Map<Long, DynamicObject> lines = new HashMap<>();
        if (lineIds.isEmpty()) {
            return lines;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, LINE_SELECT,
                new QFilter[]{new QFilter("billentry.id", "in", lineIds)})) {
            lines.put(row.getLong("entryid"), row);
        }
        return lines;
    }

    private Node lineNode(String nodeType, long lineId, DynamicObject src) {
        Node node = new Node();
        node.nodeType = nodeType;
        node.reid = lineId;
        node.srcBillId = src.getLong("id");
        node.billNo = src.getString("billno");
        node.name = src.getString("materialname");
        node.incomeLimit = src.getBigDecimal("totalallamount");
        node.qty = src.getBigDecimal("qty");
        node.taxUnitPrice = src.getBigDecimal("priceandtax");
        return node;
    }
}
