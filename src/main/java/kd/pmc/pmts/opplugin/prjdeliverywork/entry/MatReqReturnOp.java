/*
 * Turns the ticked return rows of a project delivery page into pushed and saved target bills
 * inside the operation transaction, then hands the saved bills to a distributed-transaction
 * submit-and-audit call after the transaction ends. Depending on the pageShipType option,
 * beginOperationTransaction takes one of two paths. One groups rows by project, source type and
 * source bill and pushes sales contracts or sales orders to sm_returnapply. The other groups rows
 * by project, spreads each material's return quantity over audited pick-out entries with the
 * latest business time first, and pushes im_materialreqoutbill to itself. Both paths save one ship
 * log per detail before pushing, overwrite target entry quantities with per-source-entry totals,
 * compute amounts, save, and then complete or fail the logs group by group. Both paths store the
 * saved entity, ids and bill numbers in inherited fields that endOperationTransaction reads, so
 * the begin step must run first.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.pmc.pmts.business.helper.DeliveryBotpHelper;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;
import kd.pmc.pmts.validator.prjdeliverywork.MatReqReturnValidator;

/**
 * 物料需求退货子业务操作插件<br/>
 * <p>
 * 该子业务涵盖项目领料退货（im_materialreqoutbill）及销售退货（conm_salcontract/sm_salorder → sm_returnapply）。<br/>
 * 销售退货按 【项目 + 源单类型 + 源单ID】 分组下推生成退货申请单；项目领料退货按项目分组，按 LIFO 匹配领料出库单下推。<br/>
 * 保存后的目标单据在 endOperationTransaction 中交由 dtx 提交审核。
 * @see MatReqReturnValidator
 */
public class MatReqReturnOp extends AbstractDeliveryEntryOp {

    /**
     * 操作参数 key：页面发货类型（A=销售退货，其他=项目领料退货）
     */
    static final String OPTION_SHIP_TYPE = "pageShipType";

    /** dtx businessKey（在 endOperationTransaction 中生成） */
    private Long dtxBusinessKey;

    /**
     * Returns the key generated in endOperationTransaction as text; it stays null until that
     * method gets past its early return, which happens only when target bills were recorded.
     */
    @Override
    protected String getDtxBusinessKeyString() {
        return dtxBusinessKey != null ? String.valueOf(dtxBusinessKey) : null;
    }

    /**
     * Loads every field this class reads later, so rows arrive with quantities, reference number
     * and name values for the log details, and the source-trace fields used for grouping and push
     * rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 数量字段
        e.getFieldKeys().add("deliveryqty");
        // returnqty is the quantity summed into the per-entry totals and the LIFO allocation, and
        // it is what the target entries are overwritten with.
        e.getFieldKeys().add("returnqty");
        
        // 必要的引用字段
        e.getFieldKeys().add("materialid");
        // Number and name sub-fields are loaded so the log details can carry material, project and
        // WBS codes and names without another query.
        e.getFieldKeys().add("materialid.number");
        e.getFieldKeys().add("materialid.name");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("project.number");
        e.getFieldKeys().add("project.name");
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("wbs.number");
        e.getFieldKeys().add("wbs.name");
        
        // 源单追溯字段
        e.getFieldKeys().add("srcbillno");
        // sourcetype selects the sales source entity (A contract, B order), and the assbill fields
        // identify the exact source entry that each sales return row is pushed from.
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("assbillid");
        e.getFieldKeys().add("assbillnumber");
        e.getFieldKeys().add("assbillno");
        e.getFieldKeys().add("assbillseq");
        e.getFieldKeys().add("assbillentryid");
    }

    /**
     * The validator is registered after the parent's validators, so its checks run before
     * beginOperationTransaction does any pushing.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加退货校验器
        e.addValidator(new MatReqReturnValidator());
    }

    /**
     * 事务开始：取出已勾选的退货行 → 按发货类型分流下推生成目标单据并保存
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is used; it is the page object that holds the entry rows, and
        // any further entities are ignored.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        DynamicObject pageObj = dataEntities[0];
        DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");
        // 从页面取出已勾选的退货行
        List<DynamicObject> rows = filterSelectedEntries(entries);
        // With nothing ticked the method returns before any log, push or save, so none of the dtx
        // target fields are set by this operation.
        if (rows.isEmpty()) {
            // 无勾选行，不处理子业务
            return;
        }

        // 根据发货类型分流处理：A=销售退货下推，其他=领料出库单退货下推
        String shipType = getOption().getVariableValue(OPTION_SHIP_TYPE);
        if ("A".equals(shipType)) {
            // 发货类型A：销售退货下推
            executeSaleReturn(rows);
        } else {
            // 其他发货类型：领料出库单退货下推
            executePrjReturn(rows);
        }
    }

    // ==========================================
    // 发货类型A：销售合同/销售订单下推退货申请单
    // ==========================================

    /**
     * 发货类型A：分组 → 收集源单信息 → 下推生成退货申请单 → 回写日志
     *
     * <p>处理流程：</p>
     * <ol>
     *   <li>按 项目+源单类型+源单ID 分组退货行</li>
     *   <li>按 sourcetype 收集源单信息（conm_salcontract / sm_salorder）</li>
     *   <li>按源单实体分别下推</li>
     *   <li>回填数量、计算金额并保存</li>
     *   <li>回写各分组日志</li>
     * </ol>
     */
    private void executeSaleReturn(List<DynamicObject> rows) {
        // 1. 按 项目+源单类型+源单ID 分组
        Map<String, List<DynamicObject>> returnGroups = buildSaleReturnGroups(rows);

        // 2. 收集所有分组的物料明细 + ListSelectedRows + 下推分组信息（按 sourcetype 分别收集）
        SaleReturnContext ctx = collectSaleReturnDetails(returnGroups);

        // 3. 保存预日志（完整物料明细）
        List<DynamicObject> shipLogs = PrjShipLogHelper.buildPreLogs("return", ctx.allEntryDetails);
        // Logs are saved before the try block, one per detail in allEntryDetails order, so the
        // index ranges in the context address these log objects and a later failure always has
        // logs to mark.
        PrjShipLogHelper.batchSaveLogs(shipLogs);

        // 4. 下推（按 sourcetype 分别下推，使用不同 ruleId）+ 保存
        boolean logsHandled = false;
        // currentStep is reassigned to the calc and save steps as work moves on, so the catch
        // block labels an unexpected exception with the step that was running; push failures are
        // labelled with the push step explicitly.
        String currentStep = PrjShipLogHelper.stepPush();
        try {
            // 按 sourcetype 分别执行下推，因为不同来源单据需要不同的下推规则
            List<DynamicObject> allTargetBills = new ArrayList<>(rows.size());
            Map<String, List<DynamicObject>> allGroupTargetBills = new HashMap<>(16);

            // selectedRowsByEntity is a LinkedHashMap, so contract and order sources are pushed in
            // the order their first group appeared, each with its own rule id.
            for (Map.Entry<String, List<ListSelectedRow>> pushEntry : ctx.selectedRowsByEntity.entrySet()) {
                String sourceEntity = pushEntry.getKey();
                List<ListSelectedRow> selectedRows = pushEntry.getValue();

                // 根据 sourcetype 确定下推规则ID
                // 销售合同：2458908632578785280
                // 销售订单：2479050358387666944
                String ruleId = "sm_salorder".equals(sourceEntity) ? "2479050358387666944" : "2458908632578785280";

                // 下推当前 sourcetype 的源单
                DeliveryBotpHelper.PushResult pushResult = DeliveryBotpHelper.pushOnly(
                        sourceEntity, "sm_returnapply", selectedRows, ruleId);

                // 下推失败：清理已生成的目标单据，回写日志，抛异常
                if (!pushResult.isSuccess()) {
                    // Both lists are deleted: allTargetBills holds bills from source entities
                    // already pushed in earlier loop passes, and getTargetBills holds any partial
                    // output of the failing push, so no sm_returnapply bill from this run
                    // survives.
                    DeliveryBotpHelper.deleteBillsSilently("sm_returnapply", allTargetBills);
                    DeliveryBotpHelper.deleteBillsSilently("sm_returnapply", pushResult.getTargetBills());

                    // An entity with no recorded source bill ids gets an empty map, so no log
                    // group can be matched to the failed messages through it.
                    Map<Long, String> entityGKMap = ctx.srcBillIdToGroupKeyByEntity
                            .getOrDefault(sourceEntity, Collections.emptyMap());

                    String rollbackMsg = ResManager.loadKDString("因关联分组失败而回滚。", "MatReqReturnOp_4", "mmc-pmts-opplugin");

                    // The helper receives both the push error and the rollback text, so groups
                    // tied to a failed source bill and groups that are undone only because the
                    // batch is rolled back can be marked differently.
                    PrjShipLogHelper.markPartialFailureLogs(shipLogs, ctx.groupIndexRanges,
                            pushResult.getFailedSrcBillMessages(), entityGKMap,
                            PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()),
                            PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), rollbackMsg));
                    PrjShipLogHelper.batchSaveLogs(shipLogs);
                    // Set before throwing so the catch block does not overwrite these per-group
                    // marks with a blanket failure.
                    logsHandled = true;

                    // 收集失败分组行
                    DeliveryBotpHelper.collectFailedGroupRows(pushResult.getFailedSrcBillMessages(), entityGKMap,
                            returnGroups);

                    // Thrown as a KDBizException so the catch block rethrows it unchanged rather
                    // than wrapping it a second time.
                    throw new KDBizException(PrjShipLogHelper.wrapStep(
                            PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()));
                }
                // Collected across every source entity, because quantities, amounts and the single
                // save are applied to all target bills together after the loop.
                allTargetBills.addAll(pushResult.getTargetBills());

                // 为当前 sourceEntity 的目标单据匹配分组（用于后续日志回写）
                Map<Long, String> entityGroupKeyMap = ctx.srcBillIdToGroupKeyByEntity
                        .getOrDefault(sourceEntity, Collections.emptyMap());
                // Target bills are attributed to groups through their source bill id, using the
                // map filled for this entity only, so ids from contracts and orders are kept
                // apart.
                Map<String, List<DynamicObject>> entityGroupTargetBills = DeliveryBotpHelper.matchTargetBillsToGroups(
                        pushResult.getTargetBills(), entityGroupKeyMap);
                // 合并到总映射中（按 groupKey 合并列表）
                for (Map.Entry<String, List<DynamicObject>> matchEntry : entityGroupTargetBills.entrySet()) {
                    // computeIfAbsent appends to an existing list instead of replacing it, so one
                    // group key can collect bills from more than one match result.
                    allGroupTargetBills.computeIfAbsent(matchEntry.getKey(), k -> new ArrayList<>())
                            .addAll(matchEntry.getValue());
                }
            }

            // 下推单据与子业务明细分录校验
            List<String> missingEntries = DeliveryBotpHelper.findMissingSourceEntries(
                    allTargetBills, ctx.allExpectedSourceDescs, true);
            // Each source entry recorded in allExpectedSourceDescs must appear in some target
            // bill; if any is missing, every bill from this run is deleted and every log is marked
            // failed, not just the affected group.
            if (!missingEntries.isEmpty()) {
                String missingMsg = DeliveryBotpHelper.buildMissingEntriesMessage(missingEntries);
                DeliveryBotpHelper.deleteBillsSilently("sm_returnapply", allTargetBills);
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), missingMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                logsHandled = true;
                throw new KDBizException(PrjShipLogHelper.wrapStep(
                        PrjShipLogHelper.stepPush(), missingMsg));
            }

            // 5. 回填 baseqty / qty（按明细聚合的退货数量）
            //    按源单分录 id 精确匹配，相同物料不同批次分录各自回填对应数量
            currentStep = PrjShipLogHelper.stepSave();
            adjustTargetBillEntryQty(allTargetBills, ctx.entryQtyMap, "baseqty", "qty", true);

            // 6. 计算目标单据金额 + 保存
            if (!allTargetBills.isEmpty()) {
                // Runs after adjustTargetBillEntryQty has overwritten baseqty and qty, so the
                // amount calculation works on the return quantities and not on the quantities the
                // push copied from the source.
                DynamicObject[] billArray = allTargetBills.toArray(new DynamicObject[0]);

                // 计算金额
                currentStep = PrjShipLogHelper.stepCalc();
                BillAmountHelper.calcFullAmount(billArray);

                // The step is reset to save before saveForDtx, so an exception from the save is
                // labelled as a save failure and not a calc failure.
                currentStep = PrjShipLogHelper.stepSave();

                // 保存目标单据（sm_returnapply）
                DeliveryBotpHelper.saveForDtx("sm_returnapply", billArray);

                // 收集 PkId 和 BillNo 用于传递给 endOperationTransaction 中的 EC 调用
                List<Object> pkIds = new ArrayList<>(billArray.length);
                // Ids and bill numbers are collected in the same order as billArray, so position i
                // in both lists refers to the same bill when they are passed to the dtx call.
                List<String> billNos = new ArrayList<>(billArray.length);
                for (DynamicObject bill : billArray) {
                    pkIds.add(bill.getPkValue());
                    billNos.add(bill.getString("billno"));
                }
                // These inherited fields are set only after a successful save; if no target bill
                // was produced they stay untouched, and endOperationTransaction then returns
                // without starting dtx.
                this.dtxTargetEntity = "sm_returnapply";
                this.dtxTargetPkIds = pkIds;
                this.dtxTargetBillNos = billNos;
            }

            // 7. 回写各分组日志的目标单据
            for (Map.Entry<String, int[]> rangeEntry : ctx.groupIndexRanges.entrySet()) {
                String groupKey = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                List<DynamicObject> groupTargetBills = allGroupTargetBills.getOrDefault(groupKey, Collections.emptyList());
                // The range is start inclusive and end exclusive over the log list. For example,
                // groups with 3 and 2 details get [0,3] and [3,5], and a group with no matched
                // bills gets an empty target list.
                PrjShipLogHelper.completeLogsWithTarget(shipLogs, range[0], range[1], groupTargetBills, "sm_returnapply");
            }

            // 循环完成后统一批量保存日志
            PrjShipLogHelper.batchSaveLogs(shipLogs);

        } catch (Exception ex) {
            // Skipped when a push or coverage failure already marked the logs, so those more
            // specific messages are kept.
            if (!logsHandled) {
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
            }
            // Business exceptions pass through as they are, and any other exception is wrapped
            // with the current step label so the caller always gets a KDBizException.
            throw ex instanceof KDBizException ? (KDBizException) ex
                    : new KDBizException(PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
        } finally {
            // Runs after both success and failure, so the logs are closed even when an exception
            // propagates.
            PrjShipLogHelper.ensureLogsEnded(shipLogs);
        }
    }

    /**
     * 按 项目+源单类型+源单ID 分组退货行
     */
    private Map<String, List<DynamicObject>> buildSaleReturnGroups(List<DynamicObject> rows) {
        // LinkedHashMap keeps groups in the order their first row appears, which fixes the order
        // of details, logs and index ranges.
        Map<String, List<DynamicObject>> returnGroups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // 使用 project+assbillnumber+assbillid 作为分组键
            Object projectId = row.get("project");
            String assBillNumber = row.getString("assbillnumber");
            Object assBillId = row.get("assbillid");
            // The key joins the text forms of project, source entity number and source bill id
            // with underscores; a missing value becomes the text null, so rows without a source
            // bill still group per project.
            String groupKey = String.valueOf(projectId) + "_" + assBillNumber + "_" + String.valueOf(assBillId);
            returnGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(row);
        }
        return returnGroups;
    }

    /**
     * 收集所有分组的物料明细 + ListSelectedRows + 下推分组信息（按 sourcetype 分别收集）
     */
    private SaleReturnContext collectSaleReturnDetails(Map<String, List<DynamicObject>> returnGroups) {
        // Fills a fresh context in a single pass over the groups. Every row becomes one log
        // detail, and only rows with both a source bill id and a source entry id also feed the
        // push rows, quantity totals and expected-entry descriptions.
        SaleReturnContext ctx = new SaleReturnContext();

        for (Map.Entry<String, List<DynamicObject>> entry : returnGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();

            // 从分组第一行获取 sourcetype，确定来源实体类型
            String sourceType = groupRows.get(0).getString("sourcetype");

            // 根据 sourcetype 确定 sourceEntity
            // A=销售合同(conm_salcontract)，B=销售订单(sm_salorder)
            String sourceEntity = resolveSourceEntity(sourceType);

            // 为当前 sourceEntity 收集 ListSelectedRows
            List<ListSelectedRow> entityRows = ctx.selectedRowsByEntity
                    .computeIfAbsent(sourceEntity, k -> new ArrayList<>());
            // Source bill to group mapping is kept per source entity, so the same numeric id under
            // a contract and under an order cannot overwrite each other.
            Map<Long, String> entityGroupKeyMap = ctx.srcBillIdToGroupKeyByEntity
                    .computeIfAbsent(sourceEntity, k -> new HashMap<>());

            // ListSelectedRows 按源单分录去重
            Set<Long> addedEntryIds = new HashSet<>(groupRows.size());
            
            // The group's log range starts at the current detail count, so ranges are contiguous
            // and follow the group order.
            int startIdx = ctx.allEntryDetails.size();

            // 收集物料明细（每行独立记录，不聚合同物料）
            for (DynamicObject row : groupRows) {
                // 无源单关联时跳过下推关联追溯
                Object assBillId = row.get("assbillid");
                Object assEntryId = row.get("assbillentryid");
                // A row lacking either id still gets a log detail but adds no push row, no
                // quantity and no expected description.
                if (assBillId != null && assEntryId != null) {
                    long billId = Long.parseLong(assBillId.toString());
                    long entryId = Long.parseLong(assEntryId.toString());

                    // ListSelectedRow 去重：同一源单分录只加入一次
                    if (addedEntryIds.add(entryId)) {
                        ListSelectedRow listRow = new ListSelectedRow(billId);
                        listRow.setEntryEntityKey("billentry");
                        listRow.setEntryPrimaryKeyValue(entryId);
                        entityRows.add(listRow);

                        // 记录期望覆盖的源单分录描述
                        ctx.allExpectedSourceDescs.put(entryId, String.format(
                                ResManager.loadKDString("单据[%1$s %2$s]第%3$s行", "MatReqReturnOp_10", "mmc-pmts-opplugin"),
                                resolveEntityName(row.getString("assbillnumber")),
                                row.getString("assbillno"),
                                row.get("assbillseq")));
                    }

                    // 记录源单→分组的映射（用于下推后日志匹配）
                    entityGroupKeyMap.put(billId, groupKey);

                    // Quantities are summed per source entry for all rows, including those whose
                    // push row was deduplicated; two rows of 3 and 2 on one entry give a target
                    // quantity of 5.
                    ctx.entryQtyMap.merge(entryId, row.getBigDecimal("returnqty"), BigDecimal::add);
                }

                // Each page row gets its own detail with its own returnqty, so the log shows each
                // row and not the per-entry sum.
                Map<String, Object> detail = new HashMap<>(16);
                detail.put("projectId", row.get("project"));
                detail.put("projectNumber", getRefNumber(row, "project"));
                detail.put("projectName", getRefName(row, "project"));
                detail.put("wbsId", row.get("wbs"));
                detail.put("wbsNumber", getRefNumber(row, "wbs"));
                detail.put("wbsName", getRefName(row, "wbs"));
                detail.put("materialId", row.get("materialid"));
                detail.put("materialNumber", getRefNumber(row, "materialid"));
                detail.put("materialName", getRefName(row, "materialid"));
                detail.put("mrlBillNo", row.getString("srcbillno"));
                detail.put("operateQty", row.getBigDecimal("returnqty"));
                
                // 来源单据信息
                detail.put("srcBillType", sourceEntity);
                detail.put("srcBillNo", row.getString("assbillno"));
                detail.put("srcBillId", assBillId);
                detail.put("srcEntrySeq", row.get("assbillseq"));
                detail.put("srcEntryId", assEntryId);
                
                ctx.allEntryDetails.add(detail);
            }

            // The end index is exclusive; a group that added no details gets an equal start and
            // end.
            ctx.groupIndexRanges.put(groupKey, new int[]{startIdx, ctx.allEntryDetails.size()});
        }

        return ctx;
    }

    /**
     * 根据 sourcetype 解析源单实体名称
     */
    private String resolveSourceEntity(String sourceType) {
        // Unknown or null source types throw here; this runs during collection, before any log is
        // saved or any push happens.
        if ("A".equals(sourceType)) {
            return "conm_salcontract";
        } else if ("B".equals(sourceType)) {
            return "sm_salorder";
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("未知的来源类型：%s。", "MatReqReturnOp_0", "mmc-pmts-opplugin"), sourceType));
    }

    /** 销售退货收集上下文（内部 holder，避免多返回值） */
    private static class SaleReturnContext {
        /**
         * Push rows per source entity, in first-seen entity order.
         */
        Map<String, List<ListSelectedRow>> selectedRowsByEntity = new LinkedHashMap<>(4);
        /**
         * For each source entity, maps source bill id to group key; used to mark logs on failure
         * and to attribute target bills after a push.
         */
        Map<String, Map<Long, String>> srcBillIdToGroupKeyByEntity = new HashMap<>(4);
        /**
         * One log detail per page row, in group order; the order is shared with the saved logs.
         */
        List<Map<String, Object>> allEntryDetails = new ArrayList<>(16);
        /**
         * Start inclusive and end exclusive positions in allEntryDetails for each group key.
         */
        Map<String, int[]> groupIndexRanges = new LinkedHashMap<>(16);
        /**
         * Summed return quantity per source entry id, written onto the matching target entries.
         */
        Map<Long, BigDecimal> entryQtyMap = new HashMap<>(16);
        /**
         * Description for each source entry that must appear in the pushed bills, used to build
         * the missing-entry message.
         */
        Map<Long, String> allExpectedSourceDescs = new LinkedHashMap<>(16);
    }

    // ==========================================
    // 其他发货类型：领料出库单退货下推
    // ==========================================

    /**
     * 项目领料退货：按项目分组，LIFO 匹配领料出库单后下推
     * 
     * <p>处理流程：</p>
     * <ol>
     *   <li>按项目分组退货行</li>
     *   <li>对每个分组按物料聚合退货数量</li>
     *   <li>经领料申请单查找关联的已审核领料出库单分录，按业务日期倒序（LIFO）分摊退货数量</li>
     *   <li>下推 im_materialreqoutbill → im_materialreqoutbill 并保存</li>
     *   <li>回写各分组日志</li>
     * </ol>
     */
    private void executePrjReturn(List<DynamicObject> rows) {

        // 1. 按 项目ID 分组退货行（按项目分组，而非按客户）
        Map<String, List<DynamicObject>> returnGroups = new LinkedHashMap<>(16);
        // The project primary key is used so a row holding the project object and a row holding
        // the bare id fall into the same group.
        for (DynamicObject row : rows) {
            Object projectPk = getBasedataPk(row, "project");
            String groupKey = String.valueOf(projectPk);
            returnGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(row);
        }

        // 2. 收集所有分组的物料明细 + 领料出库单信息（使用分录ID）
        PrjReturnContext ctx = collectPrjReturnDetailsWithLifo(returnGroups);

        // Checked before any log is saved, so a run that found no pick-out entries at all leaves
        // no logs behind.
        if (ctx.allSelectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到可退货的领料出库单。", "MatReqReturnOp_2", "mmc-pmts-opplugin"));
        }

        // 3. 保存预日志（完整物料明细）
        List<DynamicObject> shipLogs = PrjShipLogHelper.buildPreLogs("return", ctx.allEntryDetails);
        // Saved before the push for the same reason as on the sales path: the index ranges refer
        // to these logs and failures need logs to mark.
        PrjShipLogHelper.batchSaveLogs(shipLogs);

        // 4. 推送领料出库单并保存
        pushAndSavePrjReturn(ctx, shipLogs, returnGroups, rows);
    }

    /**
     * 使用 LIFO 分批归还逻辑收集项目退货详情
     */
    private PrjReturnContext collectPrjReturnDetailsWithLifo(Map<String, List<DynamicObject>> returnGroups) {

        // Fills a fresh context group by group. Unlike the sales path, details here are made per
        // matched pick-out entry, and any group that cannot return its full quantity throws and
        // stops the whole collection.
        PrjReturnContext ctx = new PrjReturnContext();

        for (Map.Entry<String, List<DynamicObject>> entry : returnGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();
            DynamicObject firstRow = groupRows.get(0);

            // Taken as stored on the first row, so the log keeps the raw field value while
            // grouping used the primary key.
            Object projectId = firstRow.get("project");

            // 按物料聚合退货数量，每个物料保留第一行用于提取维度
            // 使用 materialmasterid 作为聚合键，忽略批次差异
            Map<Object, BigDecimal> materialReturnQtyMap = new LinkedHashMap<>(groupRows.size());
            // Only the first row per material is kept, so the WBS, requirement bill number and
            // codes in the logs come from that row even when later rows differ.
            Map<Object, DynamicObject> materialMrlRowMap = new LinkedHashMap<>(groupRows.size());
            // 预收集 srcbillid（物料需求清单ID）用于批量查询
            Set<Object> mrlIds = new HashSet<>(groupRows.size());
            // Rows are aggregated by material master id; two rows of the same master material with
            // 4 and 6 give one requested quantity of 10, and different batches or variants are not
            // told apart.
            for (DynamicObject row : groupRows) {
                Object materialMasterId = getMaterialMasterId(row);
                materialReturnQtyMap.merge(materialMasterId,
                        row.getBigDecimal("returnqty"), BigDecimal::add);
                materialMrlRowMap.putIfAbsent(materialMasterId, row);
                Object mrlId = row.get("srcbillid");
                if (mrlId != null) {
                    mrlIds.add(mrlId);
                }
            }

            // Records where this group's details begin before any pick-out entry is matched.
            int startIdx = ctx.allEntryDetails.size();

            // 第一次查询：找到领料申请单分录
            StringBuilder qtyErrors = new StringBuilder();
            // Requisition entries are found only through srcbillid values on the rows; rows
            // without one add nothing here.
            Set<Object> reqEntryIds = queryReqEntryIds(mrlIds);
            // With no requisition entries, each material with a positive quantity gets an error
            // and the run stops; if every quantity is zero or less, the group is kept with an
            // empty log range.
            if (reqEntryIds.isEmpty()) {
                appendNoIssueBillErrors(qtyErrors, materialReturnQtyMap, materialMrlRowMap);
                if (qtyErrors.length() > 0) {
                    throw new KDBizException(qtyErrors.toString());
                }
                ctx.groupIndexRanges.put(groupKey, new int[]{startIdx, ctx.allEntryDetails.size()});
                continue;
            }

            // 第二次查询：按业务日期倒序查找已审核的领料出库单分录（LIFO）
            findLifoPickOutEntries(ctx, groupKey, projectId, firstRow, reqEntryIds,
                    materialReturnQtyMap, materialMrlRowMap, qtyErrors);

            // Errors are collected for all materials of the group before throwing, so the message
            // lists every material that is short, not just the first one.
            if (qtyErrors.length() > 0) {
                throw new KDBizException(qtyErrors.toString());
            }

            ctx.groupIndexRanges.put(groupKey, new int[]{startIdx, ctx.allEntryDetails.size()});
        }

        return ctx;
    }

    /**
     * 第一次查询：根据物料需求清单ID批量查询下游领料申请单分录ID
     * 如果 mrlIds 为空，直接返回空集合
     *
     * @param mrlIds 物料需求清单ID集合
     * @return 领料申请单分录ID集合
     */
    private Set<Object> queryReqEntryIds(Set<Object> mrlIds) {
        // An empty id set returns at once instead of running an in filter with no values.
        if (mrlIds.isEmpty()) {

            return Collections.emptySet();
        }

        Set<Object> reqEntryIds = new HashSet<>(mrlIds.size());
        QFilter reqSrcFilter = new QFilter("billentry.srcbillid", "in", mrlIds);
        // The source entity filter limits matches to requisition entries created from
        // pmts_materialreqlist, so an equal srcbillid from another entity type is not picked up.
        QFilter reqEntityFilter = new QFilter("billentry.srcbillentity", "=", "pmts_materialreqlist");

        // try-with-resources closes the DataSet even when reading it fails.
        try (DataSet reqDs = QueryServiceHelper.queryDataSet(
                MatReqReturnOp.class.getSimpleName(),
                "im_materialreqbill",
                "billentry.id as entryid",
                new QFilter[]{reqSrcFilter, reqEntityFilter},
                null)) {
            while (reqDs.hasNext()) {
                reqEntryIds.add(reqDs.next().get("entryid"));
            }
        }

        return reqEntryIds;
    }

    /**
     * 第二次查询：根据 reqEntryIds 按业务日期倒序（LIFO）查找已审核的领料出库单分录
     * 克隆材料退货数量map，循环倒序遍历领料出库单分录，计算有效退货量，填充 allSelectedRows、
     * srcEntryIdToGroupKey、srcBillIdToGroupKey、entryQtyMap，退货明细用于后续下推
     *
     * @param ctx 项目退货上下文（输入+输出）
     * @param groupKey 分组键
     * @param projectId 项目ID
     * @param firstRow 分组首行（用于提取项目编号/名称）
     * @param reqEntryIds 领料申请单分录ID集合
     * @param materialReturnQtyMap 物料退货数量聚合map（输入）
     * @param materialMrlRowMap 物料退货数量行参照map（输入）
     * @param qtyErrors 异常收集（输出）
     */
    private void findLifoPickOutEntries(PrjReturnContext ctx,
                                         String groupKey,
                                         Object projectId,
                                         DynamicObject firstRow,
                                         Set<Object> reqEntryIds,
                                         Map<Object, BigDecimal> materialReturnQtyMap,
                                         Map<Object, DynamicObject> materialMrlRowMap,
                                         StringBuilder qtyErrors) {
        // keySet is a live view of the aggregated map; it is only read here to build the material
        // filter.
        Set<Object> materialIds = materialReturnQtyMap.keySet();

        // 打印分组级别的退货材料汇总
        for (Map.Entry<Object, BigDecimal> entry : materialReturnQtyMap.entrySet()) {
            DynamicObject mrlRow = materialMrlRowMap.get(entry.getKey());
            String materialCode = mrlRow != null ? getRefNumber(mrlRow, "materialid") : String.valueOf(entry.getKey());
            logger.info(String.format(ResManager.loadKDString("[PrjDelivery] LIFO退货 >> 分组[%1$s] 物料[%2$s] 聚合退货数量=%3$s",  "MatReqReturnOp_12", "mmc-pmts-opplugin"), groupKey, materialCode, entry.getValue()));
        }

        QFilter issueSrcFilter = new QFilter("billentry.srcbillentryid", "in", reqEntryIds);
        QFilter issueEntityFilter = new QFilter("billentry.srcbillentity", "=", "im_materialreqbill");
        // The material filter uses master ids, the same key as the aggregation, so dataset
        // material values line up with remainReturnQty keys.
        QFilter materialFilter = new QFilter("billentry.materialmasterid", "in", materialIds);
        // 只查询已审核状态的领料出库单
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // 按业务日期倒序（LIFO）
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                MatReqReturnOp.class.getSimpleName(),
                "im_materialreqoutbill",
                "id,billno,biztime,billentry.id as entryid,billentry.seq as entryseq," +
                        "billentry.materialmasterid as materialid," +
                        "billentry.baseqty as qty," +
                        "billentry.returnbaseqty as returnedqty",
                new QFilter[]{issueSrcFilter, issueEntityFilter, materialFilter, statusFilter},
                "biztime desc")) {
            // Working copy of the requested quantities, so the input map stays intact while this
            // copy is reduced entry by entry.
            Map<Object, BigDecimal> remainReturnQty = new LinkedHashMap<>(materialReturnQtyMap);
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                Object materialId = dsRow.get("materialid");
                BigDecimal remaining = remainReturnQty.get(materialId);
                // Skips entries for materials already fully allocated, as well as any material
                // value that is not a key of the copy.
                if (remaining == null || remaining.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                BigDecimal qty = dsRow.getBigDecimal("qty");
                BigDecimal returnedQty = dsRow.getBigDecimal("returnedqty");
                // Missing issued or returned quantities count as zero, so an entry with no issued
                // quantity is skipped as having nothing available.
                if (qty == null) qty = BigDecimal.ZERO;
                if (returnedQty == null) returnedQty = BigDecimal.ZERO;
                BigDecimal available = qty.subtract(returnedQty);
                if (available.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Takes the smaller of what is still requested and what the entry can take. For
                // example, with 10 requested and entries holding 6 then 8 available, the first
                // gets 6, the second 4, and later entries are skipped.
                BigDecimal toReturn = remaining.min(available);
                remainReturnQty.put(materialId, remaining.subtract(toReturn));

                DynamicObject mrlRowLog = materialMrlRowMap.get(materialId);
                String materialCodeLog = mrlRowLog != null ? getRefNumber(mrlRowLog, "materialid") : String.valueOf(materialId);
                logger.info(String.format(ResManager.loadKDString("[PrjDelivery] LIFO退货 >> 分组[%1$s] 领料出库单[%2$s]分录[%3$s] 物料[%4$s] 出库数量=%5$s 已退数量=%6$s 可退=%7$s 本次扣减=%8$s 剩余待退=%9$s",  "MatReqReturnOp_13", "mmc-pmts-opplugin"), groupKey, dsRow.get("billno"), dsRow.get("entryseq"), materialCodeLog, qty, returnedQty, available, toReturn, remainReturnQty.get(materialId)));

                Object billId = dsRow.get("id");
                Object entryId = dsRow.get("entryid");
                // An entry without bill or entry id still reduces the remaining quantity but
                // produces no push row, no detail and no expected description.
                if (billId != null && entryId != null) {
                    long bId = Long.parseLong(billId.toString());
                    long eId = Long.parseLong(entryId.toString());
                    ListSelectedRow listRow = new ListSelectedRow(bId);
                    listRow.setEntryEntityKey("billentry");
                    listRow.setEntryPrimaryKeyValue(eId);
                    ctx.allSelectedRows.add(listRow);
                    // Entry-level mapping is used for the log attribution after the push, while
                    // bill-level mapping serves failure marking and failed-row collection.
                    ctx.srcEntryIdToGroupKey.put(eId, groupKey);
                    ctx.srcBillIdToGroupKey.put(bId, groupKey);
                    // merge adds to any quantity already stored for this entry id, so the target
                    // entry receives the total allocated to it.
                    ctx.entryQtyMap.merge(eId, toReturn, BigDecimal::add);
                    ctx.expectedSourceDescs.put(eId, String.format(
                            ResManager.loadKDString("领料出库单[%1$s]第%2$s行", "MatReqReturnOp_11", "mmc-pmts-opplugin"),
                            dsRow.get("billno"), dsRow.get("entryseq")));

                    // A detail is made per allocated pick-out entry with its allocated quantity,
                    // so one page row can produce several logs and several page rows of one
                    // material can share them.
                    DynamicObject mrlRow = materialMrlRowMap.get(materialId);
                    Map<String, Object> detail = new HashMap<>(16);
                    detail.put("projectId", projectId);
                    detail.put("projectNumber", getRefNumber(firstRow, "project"));
                    detail.put("projectName", getRefName(firstRow, "project"));
                    detail.put("wbsId", mrlRow != null ? mrlRow.get("wbs") : null);
                    detail.put("wbsNumber", mrlRow != null ? getRefNumber(mrlRow, "wbs") : "");
                    detail.put("wbsName", mrlRow != null ? getRefName(mrlRow, "wbs") : "");
                    detail.put("materialId", materialId);
                    detail.put("materialNumber", mrlRow != null ? getRefNumber(mrlRow, "materialid") : "");
                    detail.put("materialName", mrlRow != null ? getRefName(mrlRow, "materialid") : "");
                    detail.put("mrlBillNo", mrlRow != null ? mrlRow.getString("srcbillno") : "");
                    detail.put("operateQty", toReturn);
                    detail.put("srcBillType", "im_materialreqoutbill");
                    Object billNo = dsRow.get("billno");
                    detail.put("srcBillNo", billNo != null ? billNo.toString() : "");
                    detail.put("srcBillId", billId);
                    detail.put("srcEntrySeq", dsRow.get("entryseq"));
                    detail.put("srcEntryId", entryId);
                    ctx.allEntryDetails.add(detail);
                }
            }
            // 检查是否有未退完的材料
            for (Map.Entry<Object, BigDecimal> remainEntry : remainReturnQty.entrySet()) {
                // Any material with quantity left after all entries adds an error line; the caller
                // throws once the group is done, so nothing is pushed when any material is short.
                if (remainEntry.getValue().compareTo(BigDecimal.ZERO) > 0) {
                    Object materialMasterId = remainEntry.getKey();
                    DynamicObject mrlRow = materialMrlRowMap.get(materialMasterId);
                    String materialCode = mrlRow != null ? getRefNumber(mrlRow, "materialid") : String.valueOf(materialMasterId);
                    logger.warn(String.format(ResManager.loadKDString("[PrjDelivery] LIFO退货 >> 分组[%1$s] 物料[%2$s] 最终剩余未退=%3$s (可退数量不足)", "MatReqReturnOp_14", "mmc-pmts-opplugin"), groupKey, materialCode, remainEntry.getValue()));
                    qtyErrors.append(String.format(
                            ResManager.loadKDString("物料[%s]的退货数量超过可退上限。", "MatReqReturnOp_1", "mmc-pmts-opplugin"), materialCode));
                    qtyErrors.append("\n");
                }
            }
        }
    }

    /** 无出库单时的异常信息收集 */
    private void appendNoIssueBillErrors(StringBuilder qtyErrors,
                                          Map<Object, BigDecimal> materialReturnQtyMap,
                                          Map<Object, DynamicObject> materialMrlRowMap) {
        // Materials with zero or negative requested quantity get no error, so an all-zero group
        // produces no message and is not rejected.
        for (Map.Entry<Object, BigDecimal> materialEntry : materialReturnQtyMap.entrySet()) {
            if (materialEntry.getValue().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            DynamicObject mrlRow = materialMrlRowMap.get(materialEntry.getKey());
            String materialCode = mrlRow != null ? getRefNumber(mrlRow, "materialid") : String.valueOf(materialEntry.getKey());
            qtyErrors.append(String.format(ResManager.loadKDString("物料[%s]未找到可退货的领料出库单。",  "MatReqReturnOp_9", "mmc-pmts-opplugin"), materialCode));
        }
    }

    /**
     * 推送领料出库单并保存
     */
    private void pushAndSavePrjReturn(PrjReturnContext ctx, List<DynamicObject> shipLogs,
                                       Map<String, List<DynamicObject>> returnGroups,
                                       List<DynamicObject> rows) {

        // As on the sales path, the flag stops the catch block from replacing specific failure
        // marks, and currentStep labels unexpected errors.
        boolean prjLogsHandled = false;
        String currentStep = PrjShipLogHelper.stepPush();
        try {
            // All groups are pushed in a single call with one rule, so a failure affects the whole
            // run.
            DeliveryBotpHelper.PushResult pushResult = DeliveryBotpHelper.pushOnly(
                    "im_materialreqoutbill", "im_materialreqoutbill",
                    ctx.allSelectedRows, "716501354859765760");

            // 下推失败：清理已生成的目标单据，回写日志，抛异常
            if (!pushResult.isSuccess()) {
                // Only this push's output needs deleting, since there are no earlier pushes in
                // this path.
                DeliveryBotpHelper.deleteBillsSilently("im_materialreqoutbill", pushResult.getTargetBills());

                String rollbackMsg = ResManager.loadKDString("因关联分组失败而回滚。", "MatReqReturnOp_4", "mmc-pmts-opplugin");

                // Uses the bill-level map, so failed source bill messages are traced back to the
                // project groups that selected them.
                PrjShipLogHelper.markPartialFailureLogs(shipLogs, ctx.groupIndexRanges,
                        pushResult.getFailedSrcBillMessages(), ctx.srcBillIdToGroupKey,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()),
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), rollbackMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                prjLogsHandled = true;

                // 收集失败分组行
                DeliveryBotpHelper.collectFailedGroupRows(pushResult.getFailedSrcBillMessages(), ctx.srcBillIdToGroupKey, returnGroups);

                throw new KDBizException(PrjShipLogHelper.wrapStep(
                        PrjShipLogHelper.stepPush(), pushResult.getErrorMessage()));
            }

            // 下推单据与子业务明细分录校验
            List<String> missingEntries = DeliveryBotpHelper.findMissingSourceEntries(
                    pushResult.getTargetBills(), ctx.expectedSourceDescs, true);
            // Each pick-out entry that received a quantity must be covered by the pushed bills;
            // otherwise all of them are deleted and every log is marked failed.
            if (!missingEntries.isEmpty()) {
                String missingMsg = DeliveryBotpHelper.buildMissingEntriesMessage(missingEntries);
                DeliveryBotpHelper.deleteBillsSilently("im_materialreqoutbill",
                        pushResult.getTargetBills());
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), missingMsg));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                prjLogsHandled = true;
                throw new KDBizException(PrjShipLogHelper.wrapStep(
                        PrjShipLogHelper.stepPush(), missingMsg));
            }

            // 调整目标单据明细数量 + 计算金额 + 保存
            currentStep = PrjShipLogHelper.stepSave();
            List<DynamicObject> targetBills = pushResult.getTargetBills();
            // When the push produced no bills, quantity adjustment, amount calculation and saving
            // are skipped, but the logs are still completed below.
            if (!targetBills.isEmpty()) {
                // 按源单分录ID精确匹配回填目标单据分录数量（聚合多条 allSelectedRow 累加同源分录）
                adjustTargetBillEntryQty(targetBills, ctx.entryQtyMap, "baseqty", "qty", true);


                // 计算分录金额
                currentStep = PrjShipLogHelper.stepCalc();
                // Amounts are computed only after the quantities are overwritten, so they reflect
                // the allocated return quantities.
                calcEntryAmounts("im_materialreqoutbill", targetBills);

                // 保存目标单据
                currentStep = PrjShipLogHelper.stepSave();
                // Recorded as on the sales path, so endOperationTransaction submits and audits them.
                saveTargetBillsForDtx("im_materialreqoutbill", targetBills);
            }

            // 回写日志
            Map<String, List<DynamicObject>> groupTargetBills = DeliveryBotpHelper.matchTargetBillsToGroupsByEntry(
                    pushResult.getTargetBills(), ctx.srcEntryIdToGroupKey);
            // Target bills were matched by source entry id, so each group's logs receive only the
            // bills built from entries allocated to that group.
            for (Map.Entry<String, int[]> rangeEntry : ctx.groupIndexRanges.entrySet()) {
                String groupKey = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                List<DynamicObject> grpTargetBills = groupTargetBills.getOrDefault(groupKey, Collections.emptyList());
                PrjShipLogHelper.completeLogsWithTarget(shipLogs, range[0], range[1], grpTargetBills, "im_materialreqoutbill");
            }

            PrjShipLogHelper.batchSaveLogs(shipLogs);

        } catch (Exception ex) {
            // Same fallback as the sales path: mark every log failed with the current step only if
            // no specific marking was made.
            if (!prjLogsHandled) {
                PrjShipLogHelper.markAllLogsFailed(shipLogs,
                        PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
                PrjShipLogHelper.batchSaveLogs(shipLogs);
            }
            // Rethrows business exceptions unchanged and wraps all others with the step label.
            throw ex instanceof KDBizException ? (KDBizException) ex
                    : new KDBizException(PrjShipLogHelper.wrapStep(currentStep, ex.getMessage()));
        } finally {
            // Closes the logs after both success and failure.
            PrjShipLogHelper.ensureLogsEnded(shipLogs);
        }
    }

    /** 项目退货收集上下文（内部 holder，避免多返回值） */
    private static class PrjReturnContext {
        /**
         * Every pick-out entry allocated a quantity, across all groups, in allocation order.
         */
        List<ListSelectedRow> allSelectedRows = new ArrayList<>(16);
        /**
         * Pick-out entry id to project group key, used to attribute target bills to logs.
         */
        Map<Long, String> srcEntryIdToGroupKey = new HashMap<>(16);
        /**
         * Pick-out bill id to group key, used when a push fails; a bill seen from several groups
         * keeps the last one written.
         */
        Map<Long, String> srcBillIdToGroupKey = new HashMap<>(16);
        /**
         * One log detail per allocated entry, grouped and ordered like the saved logs.
         */
        List<Map<String, Object>> allEntryDetails = new ArrayList<>(16);
        /**
         * Start inclusive and end exclusive detail positions for each group.
         */
        Map<String, int[]> groupIndexRanges = new LinkedHashMap<>(16);
        /**
         * Allocated return quantity per pick-out entry id, written onto the target entries.
         */
        Map<Long, BigDecimal> entryQtyMap = new HashMap<>(16);
        /**
         * Description for each allocated entry, used for the missing-entry check.
         */
        Map<Long, String> expectedSourceDescs = new LinkedHashMap<>(16);
    }

    /** 从行的物料字段获取物料主数据 ID */
    private static Object getMaterialMasterId(DynamicObject row) {
        // A value that is not a DynamicObject, including null, is returned as is and used directly
        // as the aggregation key.
        Object material = row.get("materialid");
        if (!(material instanceof DynamicObject)) {
            return material;
        }
        DynamicObject matObj = (DynamicObject) material;
        Object masterid = matObj.get("masterid");
        // masterid can be a loaded object or a bare id; both give a primary key, so equal
        // materials aggregate the same way in either form.
        if (masterid instanceof DynamicObject) {
            return ((DynamicObject) masterid).getPkValue();
        }
        return masterid;
    }

    /** 兼容 DynamicObject 返回值和裸 ID 的通用 basedata 字段取值 */
    private static Object getBasedataPk(DynamicObject row, String fieldName) {
        // Returns the primary key when the field holds a loaded object, otherwise the raw value,
        // which may be null.
        Object val = row.get(fieldName);
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getPkValue();
        }
        return val;
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Returns early when no target bills were saved in beginOperationTransaction, so dtx is
        // only started for bills that actually exist.
        super.endOperationTransaction(e);
        if (dtxTargetEntity == null || dtxTargetPkIds == null || dtxTargetPkIds.isEmpty()) {
            return;
        }
        // 生成 dtx 业务 key，并将 targetEntity / pkIds 传给提交审核的 EC 服务
        Long businessKey = ID.genLongId();
        // Stored before the call so getDtxBusinessKeyString returns the same key that is passed to
        // executeEC.
        this.dtxBusinessKey = businessKey;
        final CommonParam commonParam = new CommonParam();
        commonParam.put("targetEntity", dtxTargetEntity);
        commonParam.put("pkIds", dtxTargetPkIds);
        // skipSave is set because the target bills were already saved inside the transaction; the
        // service is given ids and bill numbers rather than bill objects.
        commonParam.put("skipSave", Boolean.TRUE);
        KDTXUtils.executeEC("pmts_prjdelivery", "submitAndAudit", "mmc", "pmts", "pmc",
                "kd.mmc.pmts.mservice.dtx.DeliverySubmitAuditServiceImpl",
                dtxTargetEntity, dtxTargetBillNos, commonParam, String.valueOf(businessKey), false);
        // Logs the key, entity and ids together so a dtx run can be traced back to the bills it
        // was given.
        logger.info(String.format("[PrjDelivery] endOperationTransaction(Return): businessKey=%d, targetEntity=%s, pkIds=%s",
                businessKey, dtxTargetEntity, dtxTargetPkIds));
    }

}
