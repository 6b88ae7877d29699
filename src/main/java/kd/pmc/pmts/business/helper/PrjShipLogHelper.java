/*
 * Ship logs of the project delivery page: one pmts_prjshiplog row per shipped or returned detail,
 * written before the push and updated as the operation goes on. Fields: optype ("ship" or
 * "return"), status (A = pending, B = done, C = failed), project / wbs / material (references
 * with id, number, name), mrlbillno, operateqty, srcbilltype, srcbillno, srcbillid, srcentryseq,
 * srcentryid (0 for a whole source bill), targetentity, targetbillids and targetbillnos (comma
 * separated), message, starttime, endtime, operator (the current user id). The logs of one run
 * keep the order of the details, so callers address them by [start, end) ranges. A pending log
 * of the same operation type on the same source bill (and entry) blocks a second run.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PrjShipLogHelper {

    public static final String ENTITY = "pmts_prjshiplog";

    /** 日志状态：进行中 */
    public static final String STATUS_PENDING = "A";
    /** 日志状态：已完成 */
    public static final String STATUS_DONE = "B";
    /** 日志状态：失败 */
    public static final String STATUS_FAILED = "C";

    private static final String RESOURCE = "mmc-pmts-opplugin";

    private PrjShipLogHelper() {
    }

    /**
     * 按明细逐条构建进行中的日志（未保存），顺序与明细一致。
     */
    public static List<DynamicObject> buildPreLogs(String opType, List<Map<String, Object>> details) {
        // Sized to the detail count; null details give an empty list.
        List<DynamicObject> logs = new ArrayList<>(details == null ? 0 : details.size());
        if (details == null) {
            return logs;
        }
        // One timestamp and one operator (the current user id) are shared by every log of the run.
        Date now = new Date();
        long operator = RequestContext.get().getCurrUserId();
        for (Map<String, Object> detail : details) {
            // Each log is new and unsaved; it gets an id only in batchSaveLogs.
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            log.set("optype", opType);
            log.set("status", STATUS_PENDING);
            // ref returns null when the id is 0 or missing, so the reference stays empty.
            log.set("project", ref(detail.get("projectId"), detail.get("projectNumber"), detail.get("projectName")));
            log.set("wbs", ref(detail.get("wbsId"), detail.get("wbsNumber"), detail.get("wbsName")));
            log.set("material", ref(detail.get("materialId"), detail.get("materialNumber"),
                    detail.get("materialName")));
            log.set("mrlbillno", text(detail.get("mrlBillNo")));
            log.set("operateqty", DynamicObject.toBigDecimal(detail.get("operateQty")));
            log.set("srcbilltype", text(detail.get("srcBillType")));
            log.set("srcbillno", text(detail.get("srcBillNo")));
            log.set("srcbillid", DynamicObject.toLong(detail.get("srcBillId")));
            Object seq = detail.get("srcEntrySeq");
            // A missing sequence stays null rather than becoming 0.
            log.set("srcentryseq", seq == null ? null : DynamicObject.toLong(seq));
            // A missing entry id becomes 0, which hasOngoingOperations treats as the whole source
            // bill.
            log.set("srcentryid", DynamicObject.toLong(detail.get("srcEntryId")));
            log.set("starttime", now);
            log.set("operator", operator);
            logs.add(log);
        }
        return logs;
    }

    /** 批量保存日志（新日志获得 id，已有日志按 id 更新）。 */
    public static void batchSaveLogs(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // All logs go to the data service in one save call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** 将 [start, end) 范围内的日志标记为失败。 */
    public static void markLogsFailed(List<DynamicObject> logs, int start, int end, String msg) {
        if (logs == null) {
            return;
        }
        Date now = new Date();
        // The range is clamped: a start below 0 becomes 0 and an end past the list becomes its
        // size, e.g. 5 logs with [3, 9) mark logs 3 and 4; start >= end marks nothing.
        for (int i = Math.max(0, start); i < Math.min(end, logs.size()); i++) {
            // Only the objects change; callers must save them afterwards with batchSaveLogs.
            fail(logs.get(i), msg, now);
        }
    }

    /** 将全部日志标记为失败。 */
    public static void markAllLogsFailed(List<DynamicObject> logs, String msg) {
        markLogsFailed(logs, 0, logs == null ? 0 : logs.size(), msg);
    }

    /**
     * 下推部分失败：含失败源单的分组记 failedMsg，其余分组记 rollbackMsg。
     * 若无法从失败源单定位到任何分组，则全部分组记 failedMsg。
     */
    public static void markPartialFailureLogs(List<DynamicObject> logs, Map<String, int[]> groupRanges,
                                              Map<Long, String> failedSrcBillMessages,
                                              Map<Long, String> srcBillIdToGroupKey,
                                              String failedMsg, String rollbackMsg) {
        if (logs == null || groupRanges == null) {
            return;
        }
        // Groups with at least one failed source bill; failed bills without a group key are
        // ignored.
        Set<String> failedGroups = new HashSet<>();
        if (failedSrcBillMessages != null && srcBillIdToGroupKey != null) {
            for (Long srcBillId : failedSrcBillMessages.keySet()) {
                String groupKey = srcBillIdToGroupKey.get(srcBillId);
                if (groupKey != null) {
                    failedGroups.add(groupKey);
                }
            }
        }
        for (Map.Entry<String, int[]> en : groupRanges.entrySet()) {
            int[] range = en.getValue();
            // Example: ranges g1 [0,2) and g2 [2,5) with a failed bill mapped to g2 give logs 2 to
            // 4 failedMsg and logs 0 and 1 rollbackMsg; if no failed bill maps to a group, all
            // five get failedMsg.
            boolean failed = failedGroups.isEmpty() || failedGroups.contains(en.getKey());
            markLogsFailed(logs, range[0], range[1], failed ? failedMsg : rollbackMsg);
        }
    }

    /** 将 [start, end) 范围内的日志标记为完成，并记录目标单实体、id 和编号。 */
    public static void completeLogsWithTarget(List<DynamicObject> logs, int start, int end,
                                              List<DynamicObject> targetBills, String targetEntity) {
        if (logs == null) {
            return;
        }
        // Built once, so every log in the range gets the same lists; an unsaved bill gives "0" and
        // a null billno gives "", keeping ids and numbers aligned by position.
        List<String> ids = new ArrayList<>();
        List<String> billNos = new ArrayList<>();
        if (targetBills != null) {
            for (DynamicObject bill : targetBills) {
                ids.add(String.valueOf(DynamicObject.toLong(bill.getPkValue())));
                String billNo = bill.getString("billno");
                billNos.add(billNo == null ? "" : billNo);
            }
        }
        Date now = new Date();
        for (int i = Math.max(0, start); i < Math.min(end, logs.size()); i++) {
            DynamicObject log = logs.get(i);
            log.set("status", STATUS_DONE);
            log.set("targetentity", targetEntity);
            log.set("targetbillids", String.join(",", ids));
            log.set("targetbillnos", String.join(",", billNos));
            // Clears any earlier message.
            log.set("message", null);
            log.set("endtime", now);
        }
    }

    /** 收尾：仍为进行中的日志记为失败（操作未完成）并写结束时间，有变动时保存。 */
    public static void ensureLogsEnded(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // Only logs still pending change; done and failed logs keep their state and are not saved
        // again.
        String msg = ResManager.loadKDString("操作未完成，已中止。", "PrjShipLogHelper_4", RESOURCE);
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject log : logs) {
            if (STATUS_PENDING.equals(log.getString("status"))) {
                fail(log, msg, now);
                changed.add(log);
            }
        }
        // When nothing changed, the empty list makes batchSaveLogs return without saving.
        batchSaveLogs(changed);
    }

    /** 步骤名 + 错误信息。 */
    public static String wrapStep(String step, String msg) {
        // E.g. step "保存" and message "x" give "【保存】x" with the shown template; a null step or
        // message becomes empty.
        return String.format(ResManager.loadKDString("【%1$s】%2$s", "PrjShipLogHelper_3", RESOURCE),
                step == null ? "" : step, msg == null ? "" : msg);
    }

    public static String stepPush() {
        return ResManager.loadKDString("下推", "PrjShipLogHelper_0", RESOURCE);
    }

    public static String stepSave() {
        return ResManager.loadKDString("保存", "PrjShipLogHelper_1", RESOURCE);
    }

    public static String stepCalc() {
        return ResManager.loadKDString("计算", "PrjShipLogHelper_2", RESOURCE);
    }

    /**
     * 是否存在同类型、同源单（及同源分录）的进行中日志。明细或日志的源分录为 0 时视为整单，与该单任一分录冲突。
     */
    public static boolean hasOngoingOperations(String opType, List<Map<String, Object>> details) {
        if (details == null || details.isEmpty()) {
            return false;
        }
        // Nonzero source bill ids of the details bound the single query below; without any, no
        // query runs.
        Set<Long> srcBillIds = new HashSet<>();
        for (Map<String, Object> detail : details) {
            long srcBillId = DynamicObject.toLong(detail.get("srcBillId"));
            if (srcBillId != 0L) {
                srcBillIds.add(srcBillId);
            }
        }
        if (srcBillIds.isEmpty()) {
            return false;
        }
        // Narrows the pending logs to the same operation type and the detail bills; the type and
        // entry checks happen in memory.
        QFilter filter = new QFilter("optype", "=", opType)
                .and("status", "=", STATUS_PENDING)
                .and("srcbillid", "in", srcBillIds);
        List<DynamicObject> pending = QueryServiceHelper.query(ENTITY, "srcbilltype,srcbillid,srcentryid",
                new QFilter[]{filter});
        for (Map<String, Object> detail : details) {
            String srcBillType = text(detail.get("srcBillType"));
            long srcBillId = DynamicObject.toLong(detail.get("srcBillId"));
            long srcEntryId = DynamicObject.toLong(detail.get("srcEntryId"));
            if (srcBillId == 0L) {
                continue;
            }
            for (DynamicObject log : pending) {
                long logEntryId = log.getLong("srcentryid");
                // A conflict needs the same bill id and the same source bill type text; an entry
                // id of 0 on either side stands for the whole bill, e.g. detail entry 0 against
                // log entry 55 conflicts, 5 against 7 does not.
                if (srcBillId == log.getLong("srcbillid")
                        && srcBillType.equals(text(log.get("srcbilltype")))
                        && (srcEntryId == 0L || logEntryId == 0L || srcEntryId == logEntryId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks one log failed in memory only; saving is left to the caller.
     */
    private static void fail(DynamicObject log, String msg, Date now) {
        log.set("status", STATUS_FAILED);
        log.set("message", msg);
        log.set("endtime", now);
    }

    /** 引用值：id 取自 DynamicObject 或数值，编码和名称取明细（缺省取引用对象自身的）。 */
    private static DynamicObject ref(Object idValue, Object number, Object name) {
        // A zero id yields no reference at all, so number and name are not written either.
        long id = DynamicObject.toLong(idValue);
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", id);
        String num = text(number);
        String nm = text(name);
        // When the id comes in as a DynamicObject, its own number and name fill in only what the
        // detail left empty.
        if (idValue instanceof DynamicObject) {
            DynamicObject src = (DynamicObject) idValue;
            if (num.isEmpty() && src.getString("number") != null) {
                num = src.getString("number");
            }
            if (nm.isEmpty() && src.getString("name") != null) {
                nm = src.getString("name");
            }
        }
        ref.set("number", num);
        ref.set("name", nm);
        return ref;
    }

    private static String text(Object v) {
        // Null becomes "" so comparisons and field values never see null.
        return v == null ? "" : v.toString();
    }
}
