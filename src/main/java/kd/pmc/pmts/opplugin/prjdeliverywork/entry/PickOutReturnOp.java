/*
 * Handles returns against selected material requisition out bills (im_materialreqoutbill). The
 * page rows ticked by the user are grouped by source bill and sent in one BOTP push. The generated
 * bills then get the requested quantities, recalculated amounts and a save. Ship logs run
 * alongside every step: they are written before the push, marked as failed on each error branch,
 * completed with the target bills on success, and always ended in the finally block. If any group
 * fails, every generated bill is deleted and a KDBizException is raised, so all groups roll back
 * together.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.pmc.pmts.business.helper.DeliveryBotpHelper;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;
import kd.pmc.pmts.validator.prjdeliverywork.PickOutReturnValidator;

/**
 * 领料出库退料
 *
 * 流程：
 * 1. 获取前端传入的勾选行
 * 2. 按来源单据（srcBillId）分组，所有分组通过一次 BOTP 下推生成目标单据
 * 3. 任一分组失败则删除已生成的目标单据，全部回滚
 */
public class PickOutReturnOp extends AbstractDeliveryEntryOp {

    @Override
    protected String getDtxBusinessKeyString() {
        return null;
    }

    /**
     * Adds the entry fields that beginOperationTransaction reads from each row, so they are loaded
     * onto the entities passed to it.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("returnedqty");
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("materialid.number");
        e.getFieldKeys().add("materialid.name");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("project.number");
        e.getFieldKeys().add("project.name");
        e.getFieldKeys().add("srcbillno");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("srcbillseq");
        e.getFieldKeys().add("srcbillentryid");
    }

    /**
     * PickOutReturnValidator is added after whatever validators the superclass registers.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PickOutReturnValidator());
    }

    /**
     * Everything below shares shipLogs, logsHandled and currentStep. Any error branch that marks
     * the logs itself must set logsHandled before throwing.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // With no entity there is nothing to return, and no logs are written.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only the first entity is read; its entryentity collection holds the page rows.
        DynamicObject pageObj = dataEntities[0];
        DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");

        // ========== 按来源单据 srcbillid 分组 ==========
        List<DynamicObject> rows = filterSelectedEntries(entries);
        // LinkedHashMap keeps groups in first-seen order, and that order fixes the order of
        // allEntryDetails and of the log slices below.
        Map<String, List<DynamicObject>> returnGroups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            Object sourceBillId = row.get("srcbillid");
            // String.valueOf turns a null srcbillid into the key "null", so all such rows share
            // one group.
            String groupKey = String.valueOf(sourceBillId);
            returnGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(row);
        }

        // 预建 selectedRows + srcBillId → groupKey 反向映射 + logDataList
        List<ListSelectedRow> allSelectedRows = new ArrayList<>(rows.size());
        // Failures reported per source bill id, and target bills matched later, are traced back to
        // their group through this map.
        Map<Long, String> srcBillIdToGroupKey = new HashMap<>(16);
        List<Map<String, Object>> allEntryDetails = new ArrayList<>(rows.size());
        // Holds each group's half-open slice of allEntryDetails. For example, a group of two rows
        // followed by a group of one row gives [0, 2) and [2, 3).
        Map<String, int[]> groupIndexRanges = new LinkedHashMap<>(returnGroups.size());
        Map<Long, BigDecimal> entryQtyMap = new HashMap<>(16);
        // Maps each source entry id to a readable bill-and-line description, used when reporting
        // entries the push did not carry over. A repeated entry id keeps only its last
        // description.
        Map<Long, String> expectedSourceDescs = new LinkedHashMap<>(rows.size());

        for (Map.Entry<String, List<DynamicObject>> entry : returnGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();

            // The start index is taken before this group's details are appended, so the slice
            // covers exactly its rows.
            int startIdx = allEntryDetails.size();
            for (DynamicObject row : groupRows) {
                Object srcBillId = row.get("srcbillid");
                Object srcEntryId = row.get("srcbillentryid");
                // Rows missing either id are left out of the push, the quantity map and the
                // expected entries. They still get a log detail, so every row in the group has
                // one.
                if (srcBillId != null && srcEntryId != null) {
                    long billId = Long.parseLong(srcBillId.toString());
                    long entryId = Long.parseLong(srcEntryId.toString());
                    ListSelectedRow listRow = new ListSelectedRow(billId);
                    // Selecting by billentry and the entry id pushes individual source lines
                    // rather than whole bills.
                    listRow.setEntryEntityKey("billentry");
                    listRow.setEntryPrimaryKeyValue(entryId);
                    allSelectedRows.add(listRow);
                    srcBillIdToGroupKey.put(billId, groupKey);
                    // Sums return quantities per source entry. Two rows on the same entry with 3
                    // and 2 give 5, which adjustTargetBillEntryQty applies to that entry later.
                    entryQtyMap.merge(entryId, row.getBigDecimal("returnqty"), BigDecimal::add);
                    expectedSourceDescs.put(entryId, String.format(
                            ResManager.loadKDString("领料出库单[%1$s]第%2$s行", "PickOutReturnOp_3", "mmc-pmts-opplugin"),
                            row.getString("billno"), row.get("srcbillseq")));
                }

                Map<String, Object> detail = new HashMap<>(16);
                detail.put("projectId", row.get("project"));
                detail.put("projectNumber", getRefNumber(row, "project"));
                detail.put("projectName", getRefName(row, "project"));
                // The WBS fields are always empty for this return.
                detail.put("wbsId", null);
                detail.put("wbsNumber", "");
                detail.put("wbsName", "");
                detail.put("materialId", row.get("materialid"));
                detail.put("materialNumber", getRefNumber(row, "materialid"));
                detail.put("materialName", getRefName(row, "materialid"));
                detail.put("mrlBillNo", row.getString("srcbillno"));
                detail.put("operateQty", row.getBigDecimal("returnqty"));
                detail.put("srcBillType", "im_materialreqoutbill");
                detail.put("srcBillNo", row.getString("billno"));
                detail.put("srcBillId", srcBillId);
                detail.put("srcEntrySeq", row.get("srcbillseq"));
                detail.put("srcEntryId", srcEntryId);
                allEntryDetails.add(detail);
            }
            groupIndexRanges.put(groupKey, new int[]{startIdx, allEntryDetails.size()});
        }

        // 步骤1（在外层）: 一次性写入全部 pre-log
        List<DynamicObject> shipLogs = PrjShipLogHelper.buildPreLogs("return", allEntryDetails);
        PrjShipLogHelper.batchSaveLogs(shipLogs);

        boolean logsHandled = false;
        // currentStep labels wrapped error messages. It is push until step 3, which moves it to
        // save, then calc and back to save, so an exception names the step where it happened.
        String currentStep = PrjShipLogHelper.stepPush();
        try {
            // 步骤2: BOTP 下推 - 单次调用推送所有分组（一组失败连带所有组回滚）
            DeliveryBotpHelper.PushResult pushResult = DeliveryBotpHelper.pushOnly(
                    "im_materialreqoutbill", "im_materialreqoutbill",
                    allSelectedRows, "716501354859765760");

            // Any bills the push did produce are deleted first. markPartialFailureLogs then
            // receives both the push error and the rollback notice, and places them using
            // groupIndexRanges and srcBillIdToGroupKey.
            if (!pushResult.isSuccess()) {
                DeliveryBotpHelper.deleteBillsSilently("im_materialreqoutbill", pushResult.getTargetBills());
                String rollbackMsg = ResManager.loadKDString("因关联分组失败而回滚。", "PickOutReturnOp_1", "mmc-pmts-opplugin");
                PrjShipLogHelper.markPartialFailureLogs(shipLogs, groupIndexRanges,
                        pushResult.getFailedSrcBillMessages(), srcBillIdToGroupKey,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()),
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), rollbackMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                // Set before throwing so the catch block does not overwrite these marks with a
                // generic failure.
                logsHandled = true;

                DeliveryBotpHelper.collectFailedGroupRows(pushResult.getFailedSrcBillMessages(),
                        srcBillIdToGroupKey, returnGroups);
                throw new KDBizException(PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()));
            }

            // A successful push must still carry every expected source entry. If any is absent,
            // everything generated is deleted and all logs fail with the list of missing lines.
            List<String> missingEntries = DeliveryBotpHelper.findMissingSourceEntries(
                    pushResult.getTargetBills(), expectedSourceDescs, true);
            if (!missingEntries.isEmpty()) {
                String missingMsg = DeliveryBotpHelper.buildMissingEntriesMessage(missingEntries);
                DeliveryBotpHelper.deleteBillsSilently("im_materialreqoutbill", pushResult.getTargetBills());
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), missingMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                logsHandled = true;
                throw new KDBizException(PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), missingMsg));
            }

            // 步骤3: 调整下推单据分录数量
            currentStep = PrjShipLogHelper.stepSave();
            List<DynamicObject> targetBills = pushResult.getTargetBills();
            // With no target bills the quantity, amount and save work is skipped, but the logs are
            // still completed below with empty lists.
            if (!targetBills.isEmpty()) {
                // Quantities go into qty and baseqty before calcEntryAmounts runs, so the amounts
                // are computed from the returned quantities.
                adjustTargetBillEntryQty(targetBills, entryQtyMap,
                        "qty", "baseqty", false);

                currentStep = PrjShipLogHelper.stepCalc();
                calcEntryAmounts("im_materialreqoutbill", targetBills);

                currentStep = PrjShipLogHelper.stepSave();
                DynamicObject[] billArray = targetBills.toArray(new DynamicObject[0]);
                DeliveryBotpHelper.saveForDtx("im_materialreqoutbill", billArray);
            }

            // 步骤4+5: 目标单归组 → 补全 logDataList + 批量写回
            Map<String, List<DynamicObject>> groupTargetBills = DeliveryBotpHelper.matchTargetBillsToGroups(
                    targetBills, srcBillIdToGroupKey);
            for (Map.Entry<String, int[]> rangeEntry : groupIndexRanges.entrySet()) {
                String groupKey = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                List<DynamicObject> grpTargetBills = groupTargetBills.getOrDefault(groupKey, Collections.emptyList());
                PrjShipLogHelper.completeLogsWithTarget(shipLogs, range[0], range[1], grpTargetBills, "im_materialreqoutbill");
            }
            PrjShipLogHelper.batchSaveLogs(shipLogs);
        } catch (Exception ex) {
            // Only failures that were not logged on an earlier branch are marked here. For
            // example, an exception from calcEntryAmounts is recorded under the calc step.
            if (!logsHandled) {
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
            }
            // A KDBizException passes through unchanged; any other exception is wrapped with the
            // current step name.
            throw ex instanceof KDBizException ? (KDBizException) ex
                    : new KDBizException(PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
        } finally {
            // Runs on success and on every failure path, after any rethrow is prepared.
            PrjShipLogHelper.ensureLogsEnded(shipLogs);
        }
    }
}
