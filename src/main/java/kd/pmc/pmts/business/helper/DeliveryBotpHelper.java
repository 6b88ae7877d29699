/*
 * Conversion and save helpers of the project delivery operations. pushOnly runs a BOTP push by
 * rule and returns the unsaved target bills with the source bills that failed. The other members
 * check that every expected source entry (or bill) reached a target billentry, save the targets
 * through the save operation writing pk and billno back into the same objects, delete the saved
 * ones again on failure, build readable messages, and sort target bills into the callers' groups
 * by the source bill or source entry ids on their billentry rows.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class DeliveryBotpHelper {

    /**
     * Every message this helper logs starts with the "[PrjDelivery]" tag.
     */
    private static final Log LOGGER = LogFactory.getLog(DeliveryBotpHelper.class);

    /**
     * Resource name passed to each ResManager.loadKDString call here, so the localized texts are
     * looked up under the opplugin bundle.
     */
    private static final String RESOURCE = "mmc-pmts-opplugin";

    /**
     * Entry collection on target bills whose rows carry srcbillid and srcbillentryid; the coverage
     * checks and group matching read only this entry.
     */
    private static final String TARGET_ENTRY = "billentry";

    private DeliveryBotpHelper() {
    }

    /** 下推结果：目标单（未保存）及失败源单 id → 信息。 */
    public static class PushResult {

        /**
         * False when the push threw, when the conversion result was not successful, or when any
         * source bill is reported as failed.
         */
        private final boolean success;
        /**
         * Null on success; otherwise it is never null or empty, because a localized fallback
         * replaces a missing message.
         */
        private final String errorMessage;
        /**
         * Unsaved target bills; they can be present even when success is false, so callers can
         * inspect a partial push.
         */
        private final List<DynamicObject> targetBills;
        /**
         * Failed source bill id to its message, in the order the conversion reported them; empty
         * when the push threw.
         */
        private final Map<Long, String> failedSrcBillMessages;

        PushResult(boolean success, String errorMessage, List<DynamicObject> targetBills,
                   Map<Long, String> failedSrcBillMessages) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.targetBills = targetBills;
            this.failedSrcBillMessages = failedSrcBillMessages;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public List<DynamicObject> getTargetBills() {
            return targetBills;
        }

        public Map<Long, String> getFailedSrcBillMessages() {
            return failedSrcBillMessages;
        }
    }

    /** 按选中行下推（不保存）。 */
    public static PushResult pushOnly(String sourceEntity, String targetEntity, List<ListSelectedRow> rows,
                                      String ruleId) {
        // No rows means nothing to push, so the push service is not called and an empty success
        // result is returned.
        if (rows == null || rows.isEmpty()) {
            return new PushResult(true, null, new ArrayList<>(), new LinkedHashMap<>());
        }
        PushArgs args = new PushArgs(sourceEntity, targetEntity, rows);
        args.setRuleId(ruleId);
        ConvertOperationResult result;
        // An exception from the push is logged and turned into a failed result with empty lists,
        // so callers handle one result shape and never a thrown error.
        try {
            result = ConvertServiceHelper.push(args);
        } catch (RuntimeException ex) {
            LOGGER.error(String.format("[PrjDelivery] push %s -> %s failed: %s", sourceEntity, targetEntity,
                    ex.getMessage()), ex);
            String msg = ex.getMessage() != null ? ex.getMessage()
                    : ResManager.loadKDString("下推失败。", "DeliveryBotpHelper_0", RESOURCE);
            return new PushResult(false, msg, new ArrayList<>(), new LinkedHashMap<>());
        }
        // Both collections are copied, so callers may change them without touching the conversion
        // result.
        List<DynamicObject> targets = new ArrayList<>(result.getTargetDataObjects());
        Map<Long, String> failed = new LinkedHashMap<>(result.getFailedSourceBills());
        // Success needs both a successful result and no failed source bills; either one alone
        // leads to the failure branch.
        if (result.isSuccess() && failed.isEmpty()) {
            return new PushResult(true, null, targets, failed);
        }
        // One part per failed bill, e.g. bill 1001 with "no rule" gives the localized "源单[1001]：no
        // rule"; parts are joined with "；".
        List<String> parts = new ArrayList<>(failed.size());
        for (Map.Entry<Long, String> en : failed.entrySet()) {
            parts.add(String.format(ResManager.loadKDString("源单[%1$s]：%2$s", "DeliveryBotpHelper_1", RESOURCE),
                    en.getKey(), en.getValue()));
        }
        // When the result failed but no bills are listed, the result's own message is used, and a
        // null or empty one falls back to the generic text.
        String msg = parts.isEmpty() ? result.getMessage() : String.join("；", parts);
        if (msg == null || msg.isEmpty()) {
            msg = ResManager.loadKDString("下推失败。", "DeliveryBotpHelper_0", RESOURCE);
        }
        return new PushResult(false, msg, targets, failed);
    }

    /** 按源单整单下推（不保存）。 */
    public static PushResult pushOnly(String sourceEntity, String targetEntity, Set<Long> srcPks, String ruleId) {
        // Each source pk becomes one whole-bill selected row; a null set gives no rows, which the
        // other overload returns as an empty success.
        List<ListSelectedRow> rows = new ArrayList<>(srcPks == null ? 0 : srcPks.size());
        if (srcPks != null) {
            for (Long pk : srcPks) {
                rows.add(new ListSelectedRow(pk));
            }
        }
        return pushOnly(sourceEntity, targetEntity, rows, ruleId);
    }

    /**
     * 期望的来源（byEntry：源分录 id，否则源单 id）中未出现在任何目标单 billentry 上的，返回其描述，顺序同期望。
     */
    public static List<String> findMissingSourceEntries(List<DynamicObject> targetBills, Map<Long, String> expected,
                                                        boolean byEntry) {
        // With nothing expected nothing can be missing, so the target bills are not even read.
        if (expected == null || expected.isEmpty()) {
            return new ArrayList<>();
        }
        // byEntry picks source entry ids instead of source bill ids; zero ids never count as
        // covered.
        Set<Long> covered = collectSourceIds(targetBills, byEntry ? "srcbillentryid" : "srcbillid");
        List<String> missing = new ArrayList<>();
        for (Map.Entry<Long, String> en : expected.entrySet()) {
            // Example: expected {11:"L1", 12:"L2"} and covered {11, 30} give ["L2"]; the extra
            // covered id 30 is ignored.
            if (!covered.contains(en.getKey())) {
                missing.add(en.getValue());
            }
        }
        return missing;
    }

    public static String buildMissingEntriesMessage(List<String> missingEntries) {
        // A null list gives an empty source list inside the message; names are joined with "、".
        return String.format(ResManager.loadKDString("下推结果缺少以下来源：%s。", "DeliveryBotpHelper_2", RESOURCE),
                missingEntries == null ? "" : String.join("、", missingEntries));
    }

    /** 删除其中已保存（库中存在）的单据；出错只记日志。 */
    public static void deleteBillsSilently(String entity, List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        try {
            Set<Long> pks = new LinkedHashSet<>();
            for (DynamicObject bill : bills) {
                // A pk of 0 marks a bill that never got an id, so it cannot be stored and is
                // skipped.
                long pk = DynamicObject.toLong(bill.getPkValue());
                if (pk != 0L) {
                    pks.add(pk);
                }
            }
            if (pks.isEmpty()) {
                return;
            }
            // Only ids the query finds in the database are deleted, so bills that failed to save
            // are not passed to delete.
            List<Object> saved = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                    new QFilter[]{new QFilter("id", "in", pks)})) {
                saved.add(row.get("id"));
            }
            if (!saved.isEmpty()) {
                DeleteServiceHelper.delete(entity, saved.toArray());
                LOGGER.info(String.format("[PrjDelivery] deleted %s: %s", entity, saved));
            }
        } catch (Exception ex) {
            LOGGER.error(String.format("[PrjDelivery] delete %s failed: %s", entity, ex.getMessage()), ex);
        }
    }

    /** 执行保存操作，失败时抛异常；pk 与单据编号写回原对象。 */
    public static void saveForDtx(String entity, DynamicObject[] bills) {
        // Turns an unsuccessful save into a KDBizException carrying the joined operation messages;
        // the id and billno write-back has already happened by then.
        OperationResult result = saveForDtxWithResult(entity, bills);
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(buildOperateDetailMessage(result));
        }
    }

    /** 执行保存操作并返回结果；已保存单据的 pk 与单据编号写回原对象。 */
    public static OperationResult saveForDtxWithResult(String entity, DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return new OperationResult();
        }
        // Goes through the "save" operation with a default option, so the operation's own plug-ins
        // and validators run, unlike a plain data save.
        OperationResult result = SaveServiceHelper.saveOperate("save", entity, bills, OperateOption.create());
        List<Object> savedPks = result.getSuccessPkIds();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // New ids are written back only when the bill has none and the count of saved pks
            // equals the bill count, pairing them by position; after a partial save the counts
            // differ and nothing is assigned.
            if (DynamicObject.toLong(bill.getPkValue()) == 0L && savedPks.size() == bills.length) {
                bill.set("id", savedPks.get(i));
            }
            long pk = DynamicObject.toLong(bill.getPkValue());
            if (pk == 0L) {
                continue;
            }
            // One query per saved bill reads the stored billno, since the number may only be
            // assigned during the save.
            DynamicObject stored = QueryServiceHelper.queryOne(entity, "id,billno",
                    new QFilter[]{new QFilter("id", "=", pk)});
            // A stored null billno leaves the bill's current billno in place.
            if (stored != null && stored.getString("billno") != null) {
                bill.set("billno", stored.getString("billno"));
            }
        }
        // The result is returned even when it failed, so the caller decides whether to throw or
        // roll back.
        return result;
    }

    /** 操作结果的信息与逐条错误，去重后拼接。 */
    public static String buildOperateDetailMessage(OperationResult result) {
        // The linked set drops duplicate texts but keeps first-seen order, so a top message
        // repeated by an error entry appears once.
        Set<String> parts = new LinkedHashSet<>();
        if (result != null) {
            if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                parts.add(result.getMessage());
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getMessage() != null && !info.getMessage().isEmpty()) {
                    parts.add(info.getMessage());
                }
            }
        }
        if (parts.isEmpty()) {
            return ResManager.loadKDString("保存失败。", "DeliveryBotpHelper_3", RESOURCE);
        }
        return String.join("；", parts);
    }

    /** 按目标分录的源单 id 将目标单归入分组。 */
    public static Map<String, List<DynamicObject>> matchTargetBillsToGroups(List<DynamicObject> targetBills,
                                                                           Map<Long, String> srcBillIdToGroupKey) {
        return matchBy(targetBills, srcBillIdToGroupKey, "srcbillid");
    }

    /** 按目标分录的源分录 id 将目标单归入分组。 */
    public static Map<String, List<DynamicObject>> matchTargetBillsToGroupsByEntry(
            List<DynamicObject> targetBills, Map<Long, String> srcEntryIdToGroupKey) {
        return matchBy(targetBills, srcEntryIdToGroupKey, "srcbillentryid");
    }

    /** 收集含失败源单的分组的行（按分组顺序），并记日志。 */
    public static List<DynamicObject> collectFailedGroupRows(Map<Long, String> failedSrcBillMessages,
                                                             Map<Long, String> srcBillIdToGroupKey,
                                                             Map<String, List<DynamicObject>> groups) {
        // Any null argument gives an empty list and logs nothing.
        if (failedSrcBillMessages == null || srcBillIdToGroupKey == null || groups == null) {
            return new ArrayList<>();
        }
        Set<String> failedGroups = new HashSet<>();
        for (Map.Entry<Long, String> en : failedSrcBillMessages.entrySet()) {
            // A failed bill with no group key is neither logged nor counted.
            String groupKey = srcBillIdToGroupKey.get(en.getKey());
            if (groupKey != null) {
                failedGroups.add(groupKey);
                LOGGER.warn(String.format("[PrjDelivery] push failed, group=%s, srcBillId=%s, message=%s",
                        groupKey, en.getKey(), en.getValue()));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        // Rows come out in the iteration order of groups, which for matchBy results is the order
        // groups were first met.
        for (Map.Entry<String, List<DynamicObject>> en : groups.entrySet()) {
            if (failedGroups.contains(en.getKey())) {
                rows.addAll(en.getValue());
            }
        }
        return rows;
    }

    /**
     * A bill joins every group one of its billentry rows maps to, but each group at most once;
     * e.g. rows with srcbillid 1, 2, 1 and map {1:g1, 2:g2} put the bill in g1 and g2 once each.
     * Bills with no mapped row join no group.
     */
    private static Map<String, List<DynamicObject>> matchBy(List<DynamicObject> targetBills,
                                                            Map<Long, String> idToGroupKey, String field) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        if (targetBills == null || idToGroupKey == null) {
            return groups;
        }
        for (DynamicObject bill : targetBills) {
            Set<String> keys = new LinkedHashSet<>();
            for (DynamicObject entry : entries(bill)) {
                String groupKey = idToGroupKey.get(entry.getLong(field));
                if (groupKey != null) {
                    keys.add(groupKey);
                }
            }
            for (String key : keys) {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
            }
        }
        return groups;
    }

    /**
     * Union of the nonzero source ids over all billentry rows of all bills; a null list gives an
     * empty set.
     */
    private static Set<Long> collectSourceIds(List<DynamicObject> targetBills, String field) {
        Set<Long> ids = new HashSet<>();
        if (targetBills == null) {
            return ids;
        }
        for (DynamicObject bill : targetBills) {
            for (DynamicObject entry : entries(bill)) {
                long id = entry.getLong(field);
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static List<DynamicObject> entries(DynamicObject bill) {
        // A null bill or a missing collection reads as an empty entry, so callers need no null
        // checks.
        DynamicObjectCollection entries = bill == null ? null : bill.getDynamicObjectCollection(TARGET_ENTRY);
        return entries == null ? Collections.<DynamicObject>emptyList() : entries;
    }
}
