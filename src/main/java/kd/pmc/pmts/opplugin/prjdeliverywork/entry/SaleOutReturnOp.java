/*
 * Processes sales returns against selected sales out bills (im_saloutbill). Checked page rows are
 * grouped by source bill and pushed through BOTP in a single call. The resulting bills get the
 * returned quantities, amount recalculation and a save. Ship logs follow each stage: written up
 * front, marked failed on any error branch, filled with target bills on success, and ended in the
 * finally block. A failure in one group deletes all generated bills and throws KDBizException, so
 * no group is kept on its own.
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
import kd.pmc.pmts.validator.prjdeliverywork.SaleOutReturnValidator;

/**
 * 销售出库退货
 *
 * 流程：
 * 1. 获取前端传入的勾选行
 * 2. 按来源单据（srcBillId）分组，所有分组通过一次 BOTP 下推生成目标单据
 * 3. 任一分组失败则删除已生成的目标单据，全部回滚
 */
public class SaleOutReturnOp extends AbstractDeliveryEntryOp {

    @Override
    protected String getDtxBusinessKeyString() {
        return null;
    }

    /**
     * Adds the row fields read later in the transaction so they are loaded onto the entities
     * passed to it.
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
     * SaleOutReturnValidator is registered after the superclass's validators.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaleOutReturnValidator());
    }

    /**
     * The log list, logsHandled and currentStep are shared by all branches below. A branch that
     * marks logs itself must set logsHandled before it throws.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty or missing entity array returns without writing logs.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only the first entity is processed; its entryentity rows are the candidates for the
        // return.
        DynamicObject pageObj = dataEntities[0];
        DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");

        // ========== 按来源单据 srcbillid 分组 ==========
        List<DynamicObject> rows = filterSelectedEntries(entries);
        // Insertion order of groups decides the order of allEntryDetails and of each group's log
        // slice.
        Map<String, List<DynamicObject>> returnGroups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            Object sourceBillId = row.get("srcbillid");
            // A null srcbillid becomes the string "null" here, so all such rows land in one group.
            String groupKey = String.valueOf(sourceBillId);
            returnGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(row);
        }

        // 预建 selectedRows + srcBillId → groupKey 反向映射 + logDataList
        List<ListSelectedRow> allSelectedRows = new ArrayList<>(rows.size());
        // Lets per-source-bill push failures and matched target bills be mapped back to a group
        // key.
        Map<Long, String> srcBillIdToGroupKey = new HashMap<>(rows.size());
        List<Map<String, Object>> allEntryDetails = new ArrayList<>(rows.size());
        // Stores each group's half-open slice [start, end) of allEntryDetails. Groups of 1 and 3
        // rows give [0, 1) and [1, 4).
        Map<String, int[]> groupIndexRanges = new LinkedHashMap<>(returnGroups.size());
        Map<Long, BigDecimal> entryQtyMap = new HashMap<>(rows.size());
        // Keeps one readable description per source entry id, for the missing-entry message.
        // Duplicates keep the last description.
        Map<Long, String> expectedSourceDescs = new LinkedHashMap<>(rows.size());

        for (Map.Entry<String, List<DynamicObject>> entry : returnGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();

            // Captured before appending, so the range covers only this group's details.
            int startIdx = allEntryDetails.size();
            for (DynamicObject row : groupRows) {
                Object srcBillId = row.get("srcbillid");
                Object srcEntryId = row.get("srcbillentryid");
                // Without both ids a row is not pushed, not counted in quantities and not expected
                // in the result. It still receives a log detail.
                if (srcBillId != null && srcEntryId != null) {
                    long billId = Long.parseLong(srcBillId.toString());
                    long entryId = Long.parseLong(srcEntryId.toString());
                    ListSelectedRow listRow = new ListSelectedRow(billId);
                    // The billentry key with the entry id makes the push select single source
                    // lines.
                    listRow.setEntryEntityKey("billentry");
                    listRow.setEntryPrimaryKeyValue(entryId);
                    allSelectedRows.add(listRow);
                    srcBillIdToGroupKey.put(billId, groupKey);
                    // Return quantities on the same source entry are added together. Rows of 4 and
                    // 1 on one entry give 5 for that entry.
                    entryQtyMap.merge(entryId, row.getBigDecimal("returnqty"), BigDecimal::add);
                    expectedSourceDescs.put(entryId, String.format(
                            ResManager.loadKDString("销售出库单[%1$s]第%2$s行", "SaleOutReturnOp_3", "mmc-pmts-opplugin"),
                            row.getString("billno"), row.get("srcbillseq")));
                }

                Map<String, Object> detail = new HashMap<>(16);
                detail.put("projectId", row.get("project"));
                detail.put("projectNumber", getRefNumber(row, "project"));
                detail.put("projectName", getRefName(row, "project"));
                // WBS data is always empty in these log details.
                detail.put("wbsId", null);
                detail.put("wbsNumber", "");
                detail.put("wbsName", "");
                detail.put("materialId", row.get("materialid"));
                detail.put("materialNumber", getRefNumber(row, "materialid"));
                detail.put("materialName", getRefName(row, "materialid"));
                detail.put("mrlBillNo", row.getString("srcbillno"));
                detail.put("operateQty", row.getBigDecimal("returnqty"));
                detail.put("srcBillType", "im_saloutbill");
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
        // currentStep names the step in wrapped error messages: push until step 3, which moves it
        // to save, then calc and save.
        String currentStep = PrjShipLogHelper.stepPush();
        try {
            // 步骤2: BOTP 下推 - 单次调用推送所有分组（一组失败连带所有组回滚）
            DeliveryBotpHelper.PushResult pushResult = DeliveryBotpHelper.pushOnly(
                    "im_saloutbill", "im_saloutbill",
                    allSelectedRows, "705622291240812544");

            // Generated bills are removed before the logs are marked. Both the push error and the
            // rollback message are handed to markPartialFailureLogs along with the group ranges.
            if (!pushResult.isSuccess()) {
                DeliveryBotpHelper.deleteBillsSilently("im_saloutbill", pushResult.getTargetBills());
                String rollbackMsg = ResManager.loadKDString("因关联分组失败而回滚。", "SaleOutReturnOp_1", "mmc-pmts-opplugin");
                PrjShipLogHelper.markPartialFailureLogs(shipLogs, groupIndexRanges,
                        pushResult.getFailedSrcBillMessages(), srcBillIdToGroupKey,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()),
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), rollbackMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                // Keeps the catch block from replacing these marks with a generic failure.
                logsHandled = true;

                DeliveryBotpHelper.collectFailedGroupRows(pushResult.getFailedSrcBillMessages(),
                        srcBillIdToGroupKey, returnGroups);
                throw new KDBizException(PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()));
            }

            // A successful push still fails if any expected source entry is absent from the target
            // bills. In that case all bills are deleted and every log is failed.
            List<String> missingEntries = DeliveryBotpHelper.findMissingSourceEntries(
                    pushResult.getTargetBills(), expectedSourceDescs, true);
            if (!missingEntries.isEmpty()) {
                String missingMsg = DeliveryBotpHelper.buildMissingEntriesMessage(missingEntries);
                DeliveryBotpHelper.deleteBillsSilently("im_saloutbill", pushResult.getTargetBills());
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), missingMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                logsHandled = true;
                throw new KDBizException(PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), missingMsg));
            }

            // 步骤3: 调整下推单据分录数量
            currentStep = PrjShipLogHelper.stepSave();
            List<DynamicObject> targetBills = pushResult.getTargetBills();
            // Without target bills only the log completion below runs, with empty lists.
            if (!targetBills.isEmpty()) {
                // qty and baseqty are set before calcEntryAmounts, so the amounts follow the
                // return quantities.
                adjustTargetBillEntryQty(targetBills, entryQtyMap,
                        "qty", "baseqty", false);

                currentStep = PrjShipLogHelper.stepCalc();
                calcEntryAmounts("im_saloutbill", targetBills);

                currentStep = PrjShipLogHelper.stepSave();
                DynamicObject[] billArray = targetBills.toArray(new DynamicObject[0]);
                DeliveryBotpHelper.saveForDtx("im_saloutbill", billArray);
            }

            // 步骤4+5: 目标单归组 → 补全 logDataList + 批量写回
            Map<String, List<DynamicObject>> groupTargetBills = DeliveryBotpHelper.matchTargetBillsToGroups(
                    targetBills, srcBillIdToGroupKey);
            for (Map.Entry<String, int[]> rangeEntry : groupIndexRanges.entrySet()) {
                String groupKey = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                List<DynamicObject> grpTargetBills = groupTargetBills.getOrDefault(groupKey, Collections.emptyList());
                PrjShipLogHelper.completeLogsWithTarget(shipLogs, range[0], range[1], grpTargetBills, "im_saloutbill");
            }
            PrjShipLogHelper.batchSaveLogs(shipLogs);
        } catch (Exception ex) {
            // Only failures not already recorded are marked here, labelled with currentStep, e.g.
            // the save step when saveForDtx throws.
            if (!logsHandled) {
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
            }
            // A KDBizException is rethrown as is; other exceptions are wrapped with the step name.
            throw ex instanceof KDBizException ? (KDBizException) ex
                    : new KDBizException(PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
        } finally {
            // Ends the logs whether the operation succeeded or failed.
            PrjShipLogHelper.ensureLogsEnded(shipLogs);
        }
    }
}
