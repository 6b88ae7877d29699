/*
 * Ships the selected material-requirement rows by pushing them into downstream bills inside the
 * operation transaction, then submits and audits those bills through a distributed transaction
 * once the transaction ends. beginOperationTransaction collects the selected rows and records
 * their source list ids. It then picks one of two paths: a sales path that builds delivery notices
 * from contract or order entries, or a project path that builds material requisitions from whole
 * source lists. Both paths follow one shape: group the rows, save a pending log per row, push
 * group by group and stop at the first failed push, check that every expected source was covered,
 * fix quantities, save, and mark each group's slice of logs as done or failed. A successful save
 * leaves the target entity, primary keys and bill numbers in inherited fields, which
 * endOperationTransaction reads to start submit-and-audit; it does nothing while they are unset.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.pmc.pmts.business.helper.DeliveryBotpHelper;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;
import kd.pmc.pmts.validator.prjdeliverywork.MatReqShipValidator;

/**
 * 物料需求清单分录出货操作插件。
 *
 * <p>按页面变量 {@link #OPTION_SHIP_TYPE} 分派：销售路径走 {@link #executeSaleShipment}（下推 sm_delivernotice），
 * 项目路径走 {@link #executePrjShipment}（下推 im_materialreqbill）。
 * 目标单在事务内保存，事务结束后通过 DTX 执行 submitAndAudit。</p>
 */
public class MatReqShipOp extends AbstractDeliveryEntryOp {

    /**
     * 页面变量 key：出货类型（"A"=销售路径，其他=项目路径）。
     */
    static final String OPTION_SHIP_TYPE = "pageShipType";

    /**
     * DTX 业务主键，格式：{genLongId}_pmts_materialreqlist#{mrlIds}。
     */
    private String dtxBusinessKey;

    /**
     * 本次参与出货的物料需求清单 ID（srcbillid）集合，
     * 作为 {@link #dtxBusinessKey} 的业务标识部分。
     */
    private Set<Long> dtxSourceMrlIds;

    @Override
    protected String getDtxBusinessKeyString() {
        // Null until endOperationTransaction builds the key. That method stores it before calling
        // KDTXUtils.executeEC, so this getter returns it during and after that call.
        return dtxBusinessKey;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The added keys widen the loaded row fields beyond the parent's set. The quantity,
        // reference number and name, source and associated-bill fields below are all read later by
        // grouping, push selection and log building.
        super.onPreparePropertys(e);
        // 额外字段
        e.getFieldKeys().add("deliveryqty");
        e.getFieldKeys().add("shipqty");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("materialid.number");
        e.getFieldKeys().add("materialid.name");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("project.number");
        e.getFieldKeys().add("project.name");
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("wbs.number");
        e.getFieldKeys().add("wbs.name");
        // 源单字段
        e.getFieldKeys().add("srcbillno");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("assbillid");
        e.getFieldKeys().add("assbillnumber");
        e.getFieldKeys().add("assbillno");
        e.getFieldKeys().add("assbillentryid");
        e.getFieldKeys().add("assbillseq");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("assbillentryunit");
        e.getFieldKeys().add("seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Appended after whatever super.onAddValidators registered, so the parent's validators
        // stay in place.
        e.addValidator(new MatReqShipValidator());
    }

    /**
     * 事务内执行出货：收集选中分录，按出货类型（{@link #OPTION_SHIP_TYPE}）分派到销售/项目两条路径。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // ===== 1. 收集选中的分录行 =====
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first data entity is used; its entry collection holds the page rows. An empty
        // selection returns before any log or push, which leaves the target fields unset, so
        // endOperationTransaction also skips.
        if (dataEntities == null || dataEntities.length == 0) return;
        DynamicObject pageObj = dataEntities[0];
        DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");
        List<DynamicObject> rows = filterSelectedEntries(entries);
        if (rows.isEmpty()) return;

        // ===== 2. 记录来源物料需求清单 ID，供拼接 DTX 业务主键 =====
        Set<Long> sourceMrlIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            Object srcBillId = row.get("srcbillid");
            if (srcBillId != null) {
                // Ids are parsed from their string form and kept in first-seen order without
                // duplicates. For rows with srcbillid 101, 102, 101 the set is {101, 102}, which
                // later becomes the "101,102" suffix of the DTX business key.
                sourceMrlIds.add(Long.parseLong(srcBillId.toString()));
            }
        }
        this.dtxSourceMrlIds = sourceMrlIds;

        // ===== 3. 读取出货类型路径标识 → 分派到独立流程 =====
        String shipType = getOption().getVariableValue(OPTION_SHIP_TYPE);
        // The constant-first equals sends a missing variable (null), and any value other than "A",
        // to the project path.
        if ("A".equals(shipType)) {
            // 销售路径：下推 sm_delivernotice
            executeSaleShipment(rows);
        } else {
            // 项目路径：下推 im_materialreqbill
            executePrjShipment(rows);
        }
    }

    // ================================================================================
    // 销售路径：下推 sm_delivernotice
    // ================================================================================

    /**
     * 销售路径出货：按来源单据分组 → 提前落日志 → 串行下推 → 分录覆盖校验 → 保存并回填日志。
     */
    private void executeSaleShipment(List<DynamicObject> rows) {
        // ===== 按 assbillnumber + assbillid 分组 =====
        Map<String, List<DynamicObject>> shipGroups = buildSaleShipGroups(rows);

        // ===== 提前落日志 =====
        List<Map<String, Object>> allEntryDetails = new ArrayList<>();
        // Holds each group's [start, end) slice of allEntryDetails; groups of 2 and 3 rows give
        // [0, 2) and [2, 5). The same slices later index shipLogs, so the code relies on
        // buildPreLogs returning one log per detail, in the same order.
        Map<String, int[]> groupIndexRanges = new LinkedHashMap<>(shipGroups.size());
        Map<String, String> groupSourceEntity = new LinkedHashMap<>(shipGroups.size());
        for (Map.Entry<String, List<DynamicObject>> entry : shipGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();
            // The entity is taken from the group's first row only, so the other rows' sourcetype
            // values are not checked. An unknown type throws here, before any log is built or
            // saved.
            String sourceEntity = resolveSourceEntity(
                    groupRows.get(0).getString("sourcetype"));
            int startIdx = allEntryDetails.size();
            allEntryDetails.addAll(buildEntryDetails(groupRows, sourceEntity, "shipqty"));
            groupIndexRanges.put(groupKey, new int[]{startIdx, allEntryDetails.size()});
            groupSourceEntity.put(groupKey, sourceEntity);
        }
        // Logs are built and saved before any push, so every row has a persisted record even if a
        // later step throws. Later steps update these same objects by index and save them again.
        List<DynamicObject> shipLogs = PrjShipLogHelper.buildPreLogs("ship", allEntryDetails);
        PrjShipLogHelper.batchSaveLogs(shipLogs);

        // ===== Phase 1：统一串行 push 所有 GROUP =====
        SalePushContext ctx = pushSaleGroupsSequentially(shipGroups, groupSourceEntity);

        // ===== 回填 FAILED（若有 GROUP push 失败）并抛异常终止 =====
        if (ctx.failedGroupKey != null) {
            // Passes only the failed group's rows, together with every target bill gathered so
            // far, including any partial result of the failed push. Groups after the failed one
            // were never pushed.
            failPushGroupAndThrow(shipLogs, groupIndexRanges, ctx.failedGroupKey, ctx.failedError,
                    "sm_delivernotice", ctx.allTargetBills, shipGroups.get(ctx.failedGroupKey));
        }

        // ===== 分录级覆盖校验 =====
        List<String> missingEntries = DeliveryBotpHelper.findMissingSourceEntries(
                ctx.allTargetBills, ctx.allExpectedSourceDescs, true);
        // The true flag matches filterRowsByMissingEntries with true below, which compares by
        // source entry id. Any missing entry fails all groups, not only the group it came from.
        if (!missingEntries.isEmpty()) {
            // Narrows the failure to rows whose associated entry is absent from every target bill,
            // falling back to all rows when none can be singled out.
            List<DynamicObject> affectedRows = filterRowsByMissingEntries(
                    rows, ctx.allExpectedSourceDescs, ctx.allTargetBills, true);
            failAllAndThrow(shipLogs, groupIndexRanges, "sm_delivernotice", ctx.allTargetBills,
                    PrjShipLogHelper.stepPush(),
                    DeliveryBotpHelper.buildMissingEntriesMessage(missingEntries), affectedRows);
        }

        // ===== Phase 2+3：更新数量 + 落地单据 + 回填 SUCCESS =====
        saveSaleShipmentResults(ctx, shipLogs, groupIndexRanges, rows);
    }

    /**
     * 按 {@code assbillnumber + assbillid} 分组，同一上游单据的分录合并为一批 push。
     */
    private Map<String, List<DynamicObject>> buildSaleShipGroups(List<DynamicObject> rows) {
        Map<String, List<DynamicObject>> shipGroups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            String assBillNumber = row.getString("assbillnumber");
            Object assBillId = row.get("assbillid");
            // Joins the string forms of number and id with "_", so number BN with id 55 gives
            // "BN_55". A null number or id appears as "null" in the key, so such rows still group
            // together. LinkedHashMap keeps groups in the order their first row appears, which
            // fixes both push and log order.
            String groupKey = assBillNumber + "_" + String.valueOf(assBillId);
            shipGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(row);
        }
        return shipGroups;
    }

    /**
     * 按 {@code sourcetype} 解析上游单据实体。
     *
     * @param sourceType 来源类型
     * @return sourceEntity：A→{@code conm_salcontract}；B→{@code sm_salorder}
     */
    private String resolveSourceEntity(String sourceType) {
        // Null, and any value other than "A" or "B", reaches the throw below, so a missing
        // sourcetype blocks the whole shipment.
        if ("A".equals(sourceType)) {
            return "conm_salcontract";
        }
        if ("B".equals(sourceType)) {
            return "sm_salorder";
        }
        // sourcetype 缺失/未知 → 阻断
        throw new KDBizException(String.format(ResManager.loadKDString(
                "未知的来源类型：%s。", "MatReqShipOp_0",
                "mmc-pmts-opplugin"), sourceType));
    }

    /**
     * Phase 1：串行 push 所有 GROUP 至 sm_delivernotice。
     *
     * <p>同一分组内每个 assbillentryid 仅选中一次。单组失败立即 break，后续组不再 push。</p>
     */
    private SalePushContext pushSaleGroupsSequentially(Map<String, List<DynamicObject>> shipGroups,
                                                       Map<String, String> groupSourceEntity) {
        SalePushContext ctx = new SalePushContext();

        for (Map.Entry<String, List<DynamicObject>> entry : shipGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();
            String sourceEntity = groupSourceEntity.get(groupKey);
            // The push rule is fixed by source entity: sales orders use one conversion rule, and
            // every other entity, here only contracts, uses the other.
            String ruleId = "sm_salorder".equals(sourceEntity)
                    ? "2479031935192559616" : "2458847701144480768";

            List<ListSelectedRow> selectedRows = new ArrayList<>(groupRows.size());
            Set<Long> addedEntryIds = new HashSet<>(groupRows.size());

            for (DynamicObject row : groupRows) {
                Object assBillId = row.get("assbillid");
                Object assBillEntryId = row.get("assbillentryid");
                // Rows missing the associated bill id or entry id are skipped entirely. They are
                // neither selected for the push nor counted in the quantity map, though they still
                // have a pending log.
                if (assBillId == null || assBillEntryId == null) continue;
                long billId = Long.parseLong(assBillId.toString());
                long entryId = Long.parseLong(assBillEntryId.toString());

                // 去重 source 行，同一分录只选中一次
                if (addedEntryIds.add(entryId)) {
                    ListSelectedRow listRow = new ListSelectedRow(billId);
                    listRow.setEntryEntityKey("billentry");
                    listRow.setEntryPrimaryKeyValue(entryId);
                    selectedRows.add(listRow);
                    String entityName = resolveEntityName(row.getString("assbillnumber"));
                    String billNo = row.getString("assbillno");
                    ctx.allExpectedSourceDescs.put(entryId, String.format(
                            ResManager.loadKDString("单据[%1$s %2$s]第%3$s行",
                                    "MatReqShipOp_7",
                                    "mmc-pmts-opplugin"),
                            entityName, billNo, row.get("assbillseq")));
                }
                // Quantity is merged for every row, duplicates included. Two rows on entry 70 with
                // shipqty 3 and 4 give one selected source line and a mapped quantity of 7, which
                // is later written to the target entry.
                ctx.allEntryQtyMap.merge(entryId, row.getBigDecimal("shipqty"), BigDecimal::add);
            }

            // The returned bills are saved only later, in saveSaleShipmentResults; until then they
            // are only collected in the context.
            DeliveryBotpHelper.PushResult pushResult = DeliveryBotpHelper.pushOnly(
                    sourceEntity, "sm_delivernotice", selectedRows, ruleId);
            if (!pushResult.isSuccess()) {
                ctx.failedGroupKey = groupKey;
                ctx.failedError = pushResult.getErrorMessage();
                // Partial targets of the failed push are still collected so the failure handler
                // receives them. The failed group gets no entry in allGroupTargetBills, and break
                // leaves later groups unpushed.
                ctx.allTargetBills.addAll(pushResult.getTargetBills());
                break;
            }
            ctx.allTargetBills.addAll(pushResult.getTargetBills());
            // Only successful groups are mapped here; the SUCCESS backfill uses an empty list for
            // any group missing from this map.
            ctx.allGroupTargetBills.put(groupKey, pushResult.getTargetBills());
        }

        return ctx;
    }

    /**
     * Phase 2+3：同步目标单数量/金额 → 落地保存 → 回填日志 SUCCESS。
     */
    private void saveSaleShipmentResults(SalePushContext ctx,
                                          List<DynamicObject> shipLogs,
                                          Map<String, int[]> groupIndexRanges,
                                          List<DynamicObject> rows) {
        // currentStep names the step reported in failure messages and moves forward as each phase
        // starts. The quantity adjustment and the limit sync are both reported under the save
        // step.
        String currentStep = PrjShipLogHelper.stepSave();
        try {
            // Phase 2a: 目标单数量同步（按 baseqty 维度）
            adjustTargetBillEntryQty(ctx.allTargetBills, ctx.allEntryQtyMap, "baseqty", "qty", true);

            // Phase 2b: 同步deliverqtydown/deliverqtyup截断
            syncDeliverNoticeQtyLimits(ctx.allTargetBills);

            // Phase 2c: 金额计算
            currentStep = PrjShipLogHelper.stepCalc();
            // Runs after both quantity steps under the calc step label, so a failure here is
            // reported as a calculation error.
            BillAmountHelper.calcFullAmount(ctx.allTargetBills.toArray(new DynamicObject[0]));

            // Phase 3: 落地保存 sm_delivernotice
            currentStep = PrjShipLogHelper.stepSave();
            DynamicObject[] billArray = ctx.allTargetBills.toArray(new DynamicObject[0]);
            OperationResult result = DeliveryBotpHelper.saveForDtxWithResult(
                    "sm_delivernotice", billArray);
            // A null result counts as success. On failure, the built bills are deleted, every
            // group's log slice is marked failed with the step-wrapped message, the logs are saved
            // and a KDBizException is thrown, which the catch below rethrows untouched.
            if (result != null && !result.isSuccess()) {
                String errorMsg = DeliveryBotpHelper.buildOperateDetailMessage(result);
                DeliveryBotpHelper.deleteBillsSilently(
                        "sm_delivernotice", ctx.allTargetBills);
                for (int[] range : groupIndexRanges.values()) {
                    PrjShipLogHelper.markLogsFailed(shipLogs, range[0], range[1],
                            PrjShipLogHelper.wrapStep(currentStep, errorMsg));
                }
                PrjShipLogHelper.batchSaveLogs(shipLogs);
                throw new KDBizException(PrjShipLogHelper.wrapStep(currentStep, errorMsg));
            }

            // 缓存目标单身份信息供 endOperationTransaction 调用 submitAndAudit
            List<Object> pkIds = new ArrayList<>(billArray.length);
            List<String> billNos = new ArrayList<>(billArray.length);
            for (DynamicObject bill : billArray) {
                pkIds.add(bill.getPkValue());
                billNos.add(bill.getString("billno"));
            }
            this.dtxTargetEntity = "sm_delivernotice";
            this.dtxTargetPkIds = pkIds;
            this.dtxTargetBillNos = billNos;
            logger.info(String.format(
                    "[PrjDelivery] saveSaleShipmentResults: entity=%s, pkIds=%s, billNos=%s",
                    "sm_delivernotice", pkIds, billNos));

            // Phase 4: 按 GROUP 回填 SUCCESS
            for (Map.Entry<String, int[]> rangeEntry : groupIndexRanges.entrySet()) {
                String groupKey = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                List<DynamicObject> groupTargetBills = ctx.allGroupTargetBills.getOrDefault(
                        groupKey, Collections.<DynamicObject>emptyList());
                PrjShipLogHelper.completeLogsWithTarget(shipLogs, range[0], range[1],
                        groupTargetBills, "sm_delivernotice");
            }
        } catch (Exception ex) {
            // Any KDBizException, including one from the quantity or amount steps, passes through
            // without failAllAndThrow, leaving the finally block as its only log handling. Other
            // exceptions mark all rows failed under the current step.
            if (ex instanceof KDBizException) {
                throw (KDBizException) ex;
            }
            logger.error(String.format(
                    "[PrjDelivery] executeSaleShipment Phase3 FAILED: error=%s", ex.getMessage()), ex);
            failAllAndThrow(shipLogs, groupIndexRanges, "sm_delivernotice",
                    ctx.allTargetBills, currentStep, ex.getMessage(), rows);
        } finally {
            // Runs on every exit, on success and when a failure is being thrown, before the
            // exception leaves the method.
            PrjShipLogHelper.ensureLogsEnded(shipLogs);
        }
        // Reached only when nothing was thrown, so this final save persists the logs completed
        // above.
        PrjShipLogHelper.batchSaveLogs(shipLogs);
    }

    /**
     * 同步sm_delivernotice的deliverqtydown/deliverqtyup截断
     */
    private static void syncDeliverNoticeQtyLimits(List<DynamicObject> targetBills) {
        // A null or empty list is a no-op.
        if (targetBills == null || targetBills.isEmpty()) return;
        for (DynamicObject bill : targetBills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            if (entries == null) continue;
            for (DynamicObject entry : entries) {
                Object qty = entry.get("qty");
                Object baseQty = entry.get("baseqty");
                // Sets both the lower and upper delivery limit to the entry's own quantity, fixing
                // each notice line at exactly the shipped amount. A null qty or baseqty leaves
                // that pair of limits as the push produced them.
                if (qty != null) {
                    entry.set("deliverqtydown", qty);
                    entry.set("deliverqtyup", qty);
                }
                if (baseQty != null) {
                    entry.set("deliverbaseqtydown", baseQty);
                    entry.set("deliverbaseqtyup", baseQty);
                }
            }
        }
    }

    /**
     * 销售路径聚合容器：携带多 GROUP push 期间累积的目标单、分组映射、数量映射等上下文。
     */
    private static class SalePushContext {
        /**
         * Targets from all pushed groups in push order, plus any partial result of a failed push;
         * these are the bills that are saved, deleted on failure, and handed to the failure
         * handlers.
         */
        List<DynamicObject> allTargetBills = new ArrayList<>();
        Map<String, List<DynamicObject>> allGroupTargetBills = new HashMap<>(16);
        /**
         * Source entry id mapped to the shipqty summed across all groups.
         */
        Map<Long, BigDecimal> allEntryQtyMap = new HashMap<>(16);
        /**
         * Source entry id mapped to a readable bill-and-row description; insertion order keeps
         * missing-entry messages in selection order.
         */
        Map<Long, String> allExpectedSourceDescs = new LinkedHashMap<>();
        /**
         * Set only when a push fails; a non-null value means later groups were skipped.
         */
        String failedGroupKey;
        String failedError;
    }

    // ================================================================================
    // 项目路径：下推 im_materialreqbill
    // ================================================================================

    /**
     * 项目路径出货：按 project 分组 → 提前落日志 → 串行下推 → 分录覆盖校验 → 保存并回填日志。
     */
    private void executePrjShipment(List<DynamicObject> rows) {
        // ===== 按 project 分组 =====
        Map<String, List<DynamicObject>> shipGroups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // The string form of the project value is the key, so rows with no project share one
            // "null" group. Unlike the sales path, there is no further split by source bill.
            String groupKey = String.valueOf(row.get("project"));
            shipGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(row);
        }

        // ===== 提前落日志 =====
        List<Map<String, Object>> allEntryDetails = new ArrayList<>();
        Map<String, int[]> groupIndexRanges = new LinkedHashMap<>(shipGroups.size()); // groupKey → [startIdx, endIdx)
        // groupKey → 该组非空 srcbillid 集合
        Map<String, Set<Long>> groupSourcePkIds = new LinkedHashMap<>(shipGroups.size());
        // srcbillid → 出货数量累计
        Map<Long, BigDecimal> allMrlQtyMap = new HashMap<>(16);
        // srcbillid → 可读描述（用于缺失提示）
        Map<Long, String> allExpectedSourceDescs = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entry : shipGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> groupRows = entry.getValue();
            int startIdx = allEntryDetails.size();
            allEntryDetails.addAll(buildEntryDetails(groupRows, "pmts_materialreqlist", "shipqty"));
            // Rows with a null srcbillid still get a log entry but add nothing to the push set,
            // the quantity map or the expected descriptions.
            Set<Long> sourcePkIds = new LinkedHashSet<>(groupRows.size());
            for (DynamicObject row : groupRows) {
                Object srcBillId = row.get("srcbillid");
                if (srcBillId != null) {
                    long mrlId = Long.parseLong(srcBillId.toString());
                    // The quantity map and the descriptions span all groups. A srcbillid 101 with
                    // shipqty 2 under one project and 5 under another appears in both groups' push
                    // sets and maps to 7.
                    sourcePkIds.add(mrlId);
                    // 同一 srcbillid 累加出货数量
                    allMrlQtyMap.merge(mrlId, row.getBigDecimal("shipqty"), BigDecimal::add);
                    // 同一 srcbillid 仅记首次描述
                    allExpectedSourceDescs.putIfAbsent(mrlId, String.format(
                            ResManager.loadKDString("物料需求清单[%s]", "MatReqShipOp_8",
                                    "mmc-pmts-opplugin"),
                            row.getString("srcbillno")));
                }
            }
            groupSourcePkIds.put(groupKey, sourcePkIds);
            groupIndexRanges.put(groupKey, new int[]{startIdx, allEntryDetails.size()});
        }
        List<DynamicObject> shipLogs = PrjShipLogHelper.buildPreLogs("ship", allEntryDetails);
        PrjShipLogHelper.batchSaveLogs(shipLogs);

        // ===== Phase 1：BOTP 串行下推 =====
        List<DynamicObject> allTargetBills = new ArrayList<>(groupSourcePkIds.size());
        Map<String, List<DynamicObject>> allGroupTargetBills = new HashMap<>(groupSourcePkIds.size()); // 按组挂目标单
        String failedGroupKey = null;
        String failedError = null;
        for (Map.Entry<String, Set<Long>> entry : groupSourcePkIds.entrySet()) {
            String groupKey = entry.getKey();
            Set<Long> sourcePkIds = entry.getValue();
            // Whole source lists are pushed by primary key with one fixed conversion rule. Unlike
            // the sales path, no entry rows are selected, so coverage is tracked per list id
            // rather than per entry.
            DeliveryBotpHelper.PushResult pushResult = DeliveryBotpHelper.pushOnly(
                    "pmts_materialreqlist",
                    "im_materialreqbill", sourcePkIds,
                    "2454547680156825600");
            if (!pushResult.isSuccess()) {
                failedGroupKey = groupKey;
                failedError = pushResult.getErrorMessage();
                // Follows the same pattern as the sales path: partial targets are kept for the
                // failure handler, the failed group is not mapped, and later groups stay unpushed.
                allTargetBills.addAll(pushResult.getTargetBills());
                break;
            }
            allTargetBills.addAll(pushResult.getTargetBills());
            allGroupTargetBills.put(groupKey, pushResult.getTargetBills());
        }
        if (failedGroupKey != null) {
            // 有组 push 失败 → 标记失败并抛异常
            failPushGroupAndThrow(shipLogs, groupIndexRanges, failedGroupKey, failedError,
                    "im_materialreqbill", allTargetBills,
                    shipGroups.get(failedGroupKey));
        }
        // ===== 分录级覆盖校验（按 srcbillid），任一缺失 → 全部失败 =====
        List<String> missingEntries = DeliveryBotpHelper.findMissingSourceEntries(allTargetBills, allExpectedSourceDescs, false);
        // The flag is false here, matching filterRowsByMissingEntries below, which then compares
        // the target srcbillid against the row srcbillid.
        if (!missingEntries.isEmpty()) {
            List<DynamicObject> affectedRows = filterRowsByMissingEntries(rows, allExpectedSourceDescs,
                    allTargetBills, false);
            failAllAndThrow(shipLogs, groupIndexRanges, "im_materialreqbill",
                    allTargetBills, PrjShipLogHelper.stepPush(),
                    DeliveryBotpHelper.buildMissingEntriesMessage(missingEntries), affectedRows);
        }

        // ===== Phase 2+3：回写数量 + 保存目标单 + 回填 SUCCESS =====
        savePrjShipmentResults(allTargetBills, allMrlQtyMap, allGroupTargetBills, shipLogs,
                groupIndexRanges, rows);
    }

    /**
     * Phase 2+3：回写数量 + 保存目标单 + 回填 SUCCESS。
     *
     * <ol>
     *   <li>按目标分录 {@code srcbillid} 取累计出货数量，回写 qty/baseqty/auditqty</li>
     *   <li>保存 im_materialreqbill 目标单</li>
     *   <li>按 {@code groupIndexRanges} 分组回填 SUCCESS</li>
     * </ol>
     */
    private void savePrjShipmentResults(List<DynamicObject> allTargetBills,
                                         Map<Long, BigDecimal> allMrlQtyMap,
                                         Map<String, List<DynamicObject>> allGroupTargetBills,
                                         List<DynamicObject> shipLogs,
                                         Map<String, int[]> groupIndexRanges,
                                         List<DynamicObject> rows) {
        // currentStep is never advanced in this method, so every failure here, including an error
        // in the quantity write-back, is reported under the save step.
        String currentStep = PrjShipLogHelper.stepSave();
        try {
            // Phase 2a: 按 srcbillid 回写出货数量
            for (DynamicObject targetBill : allTargetBills) {
                DynamicObjectCollection tgtEntries = targetBill.getDynamicObjectCollection("billentry");
                if (tgtEntries == null) continue;
                for (DynamicObject tgtEntry : tgtEntries) {
                    long srcBillId = tgtEntry.getLong("srcbillid");
                    // Target entries whose srcbillid has no summed quantity keep the values the
                    // push produced.
                    BigDecimal shipQty = allMrlQtyMap.get(srcBillId);
                    if (shipQty != null) {
                        // The same figure goes into qty, baseqty and auditqty with no unit
                        // conversion. With srcbillid 101 summed to 7, every entry from list 101
                        // gets 7 in all three fields.
                        tgtEntry.set("qty", shipQty);
                        tgtEntry.set("baseqty", shipQty);
                        tgtEntry.set("auditqty", shipQty);
                    }
                }
            }

            // Phase 3: 保存im_materialreqbill目标单
            saveTargetBillsForDtx("im_materialreqbill", allTargetBills);

            // Phase 4: 按 groupKey 回填 SUCCESS
            for (Map.Entry<String, int[]> rangeEntry : groupIndexRanges.entrySet()) {
                String groupKey = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                List<DynamicObject> groupTargetBills = allGroupTargetBills.getOrDefault(
                        groupKey, Collections.<DynamicObject>emptyList());
                PrjShipLogHelper.completeLogsWithTarget(shipLogs, range[0], range[1],
                        groupTargetBills, "im_materialreqbill");
            }
        } catch (Exception ex) {
            // 任意一步失败 → 全部标记失败并抛异常
            logger.error(String.format(
                    "[PrjDelivery] executePrjShipment Phase3 FAILED: error=%s", ex.getMessage()), ex);
            // Unlike the sales path, a KDBizException is also passed to failAllAndThrow here, with
            // all rows.
            failAllAndThrow(shipLogs, groupIndexRanges, "im_materialreqbill",
                    allTargetBills, currentStep, ex.getMessage(), rows);
        } finally {
            PrjShipLogHelper.ensureLogsEnded(shipLogs);
        }
        PrjShipLogHelper.batchSaveLogs(shipLogs);
    }

    /**
     * 找出来源在目标单中缺失的页面行；无命中时返回全部行。
     *
     * @param matchByEntryId true 按目标 {@code srcbillentryid} 与行 {@code assbillentryid} 匹配；
     *                       false 按 {@code srcbillid} 匹配
     */
    private List<DynamicObject> filterRowsByMissingEntries(List<DynamicObject> rows,
                                                            Map<Long, String> expectedDescs,
                                                            List<DynamicObject> targetBills,
                                                            boolean matchByEntryId) {
        // 收集目标单已覆盖的来源 ID
        Set<Long> matchedIds = new HashSet<>(expectedDescs.size());
        // The flag pairs the target field with the row field: srcbillentryid against
        // assbillentryid for entries, and srcbillid against srcbillid for whole lists.
        String fieldName = matchByEntryId ? "srcbillentryid" : "srcbillid";
        if (targetBills != null) {
            for (DynamicObject targetBill : targetBills) {
                DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("billentry");
                if (entries == null) {
                    continue;
                }
                for (DynamicObject entry : entries) {
                    long id = entry.getLong(fieldName);
                    // Zero ids are ignored, so an unlinked target entry never counts as covering a
                    // source.
                    if (id != 0L) {
                        matchedIds.add(id);
                    }
                }
            }
        }
        Set<Long> missingIds = new HashSet<>(expectedDescs.size());
        // Example: expected ids {70, 71} and targets carrying 70 give missing {71}, and only rows
        // whose id parses to 71 are returned.
        for (Long expectedId : expectedDescs.keySet()) {
            if (!matchedIds.contains(expectedId)) {
                missingIds.add(expectedId);
            }
        }
        String rowField = matchByEntryId ? "assbillentryid" : "srcbillid";
        List<DynamicObject> affectedRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object rowId = row.get(rowField);
            if (rowId != null && missingIds.contains(Long.parseLong(rowId.toString()))) {
                affectedRows.add(row);
            }
        }
        // Falls back to every row when no row matches a missing id, for example when the row's id
        // field is null, so the failure always names some rows.
        return affectedRows.isEmpty() ? rows : affectedRows;
    }

    /**
     * 构建 entryDetails：rows 1:1 映射为 List&lt;Map&gt;，注入 {@code srcBillType}。
     *
     * @param srcBillType  来源单据类型：为 {@code pmts_materialreqlist} 时来源单据取自身 srcbillno/srcbillid，
     *                     srcEntrySeq/srcEntryId 置 null；否则取 assbillno/assbillid/assbillseq/assbillentryid
     * @param qtyField     业务数量字段
     */
    private List<Map<String, Object>> buildEntryDetails(List<DynamicObject> rows, String srcBillType, String qtyField) {
        List<Map<String, Object>> entryDetails = new ArrayList<>(rows.size());
        // The entity name switches the source columns. The project path passes
        // pmts_materialreqlist and logs the list itself with null entry seq and id. The sales path
        // passes the upstream contract or order entity and logs that bill's number, id, row and
        // entry.
        boolean isMrlSource = "pmts_materialreqlist".equals(srcBillType);
        for (DynamicObject row : rows) {
            Map<String, Object> detail = new HashMap<>(16);
            // Builds one map per row, in row order, which keeps the caller's index slices aligned
            // with the logs built from these details.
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
            detail.put("operateQty", row.getBigDecimal(qtyField));
            detail.put("srcBillType", srcBillType);
            if (isMrlSource) {
                // 项目维度：来源单据=物料需求清单，无源分录序号/ID
                detail.put("srcBillNo", row.getString("srcbillno"));
                detail.put("srcBillId", row.get("srcbillid"));
                // The explicit null puts keep these keys present in every map, so both paths
                // produce the same key set.
                detail.put("srcEntrySeq", null);
                detail.put("srcEntryId", null);
            } else {
                // 销售维度：来源单据=关联上游单据
                detail.put("srcBillNo", row.getString("assbillno"));
                detail.put("srcBillId", row.get("assbillid"));
                detail.put("srcEntrySeq", row.get("assbillseq"));
                detail.put("srcEntryId", row.get("assbillentryid"));
            }
            entryDetails.add(detail);
        }
        return entryDetails;
    }

    /**
     * 事务结束后通过 DTX EC 对已保存的目标单执行 {@code submitAndAudit}（跳过 DTX 侧保存）。
     *
     * <p>businessKey 格式：{@code {genLongId}_pmts_materialreqlist#{mrlIds}}，mrlIds 以逗号拼接。</p>
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Returns when nothing was saved in the transaction, for example on an empty selection or
        // on a failure thrown before the target fields were set.
        if (this.dtxTargetEntity == null || this.dtxTargetPkIds == null
                || this.dtxTargetPkIds.isEmpty()) {
            return;
        }
        // 生成 DTX 业务主键：{genLongId}_pmts_materialreqlist#{mrlIds}
        StringBuilder bkBuilder = new StringBuilder();
        // Example: generated id 9000 with source list ids {101, 102} gives
        // "9000_pmts_materialreqlist#101,102", and an empty id set leaves the key ending in "#".
        // The generated prefix keeps keys distinct between calls for the same lists.
        bkBuilder.append(ID.genLongId()).append("_");
        bkBuilder.append("pmts_materialreqlist").append("#");
        if (this.dtxSourceMrlIds != null && !this.dtxSourceMrlIds.isEmpty()) {
            boolean first = true;
            for (Long mrlId : this.dtxSourceMrlIds) {
                if (!first) bkBuilder.append(",");
                bkBuilder.append(mrlId);
                first = false;
            }
        }
        String businessKey = bkBuilder.toString();
        this.dtxBusinessKey = businessKey;
        CommonParam commonParam = new CommonParam();
        commonParam.put("targetEntity", this.dtxTargetEntity);
        commonParam.put("pkIds", this.dtxTargetPkIds);
        // The bills were already saved inside the operation transaction, so the remote step is
        // told to skip saving and only submit and audit.
        commonParam.put("skipSave", Boolean.TRUE); // 跳过 DTX 侧 save
        KDTXUtils.executeEC("pmts_prjdelivery", "submitAndAudit", "mmc", "pmts", "pmc",
                "kd.mmc.pmts.mservice.dtx.DeliverySubmitAuditServiceImpl", this.dtxTargetEntity, this.dtxTargetBillNos,
                commonParam, businessKey, false);
        logger.info(String.format(
                "[PrjDelivery] endOperationTransaction: businessKey=%s, targetEntity=%s, pkIds=%s",
                businessKey, this.dtxTargetEntity, this.dtxTargetPkIds));
    }
}
