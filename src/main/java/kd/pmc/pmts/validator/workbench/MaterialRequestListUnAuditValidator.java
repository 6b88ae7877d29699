/*
 * Rejects un-audit of project material demand lists that already have downstream documents or
 * whose demand base quantity has been offset. Three batch lookups run first: BFTracker dirty
 * target bills by list id, sales delivery notices keyed by source type and source entry id, and
 * material requisition bills keyed by list id. Each bill is then checked against these results.
 * Named delivery or requisition bill numbers take precedence over the generic BFTracker message.
 * The actual-quantity check is independent, so one bill can receive two errors.
 */
package kd.pmc.pmts.validator.workbench;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 项目物料需求清单_反审核时校验
 */
public class MaterialRequestListUnAuditValidator extends AbstractValidator {

    /** 销售发货通知单实体 */
    private static final String ENTITY_DELIVER_NOTICE = "sm_delivernotice";
    /** 领料申请单实体 */
    private static final String ENTITY_MAT_REQBILL = "im_materialreqbill";

    @Override
    public void validate() {
        // Both sets deduplicate, so several lists sharing one source entry cause only one lookup
        // for that entry.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 1. 数据A：BFTracker 下游单据
        Set<Long> pks = new HashSet<>(dataEntities.length);
        // 2. 收集本批次的 sourceentryid，用于查销售发货通知单
        Set<Long> sourceEntryIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            pks.add(entity.getLong("id"));
            long srcEntryId = entity.getLong("sourceentryid");
            if (srcEntryId != 0L) {
                sourceEntryIds.add(srcEntryId);
            }
        }
        // The result maps each source id to its downstream rows, but it is consulted only when no
        // delivery notice or requisition was found for that bill.
        Map<Long, List<BFRow>> targetBills =
            BFTrackerServiceHelper.findDirtTargetBills(this.getEntityKey(), pks.toArray(new Long[0]));

        // 3. 数据B：按 sourceentryid 查销售发货通知单，key=sourcetype_sourceentryid，value=billno 集合
        Map<String, Set<String>> entryToDeliveryNos = findDeliveryNoticeMap(sourceEntryIds);

        // 4. 数据C：按需求清单 id 查领料申请单，pmts_materialreqlist -> im_materialreqbill 的领料申请单 billno 集合
        Map<Long, Set<String>> mrlToMatReqNos = findMatReqBillMap(pks);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            Long pkId = obj.getLong("id");
            long srcEntryId = obj.getLong("sourceentryid");
            String sourceType = obj.getString("sourcetype");
            // The key must be built exactly as in findDeliveryNoticeMap. For example, sourcetype
            // "A" with entry 1001 gives "A_1001", which matches a notice whose source entity is
            // conm_salcontract and whose source entry is 1001. A zero entry id never consults the
            // map.
            String deliveryKey = sourceType + "_" + srcEntryId;
            Set<String> deliveryNoticeNos =
                srcEntryId != 0L ? entryToDeliveryNos.getOrDefault(deliveryKey, Collections.emptySet())
                    : Collections.emptySet();
            Set<String> matReqBillNos = mrlToMatReqNos.getOrDefault(pkId, Collections.emptySet());

            // Named downstream bills win over the BFTracker result, which produces the generic
            // message only when both named sets are empty.
            if (!deliveryNoticeNos.isEmpty() || !matReqBillNos.isEmpty()) {
                String msg = buildDownstreamMessage(deliveryNoticeNos, matReqBillNos);
                addErrorMessage(dataEntity, msg);
            } else if (CollectionUtils.isNotEmpty(targetBills.get(pkId))) {
                // A：BFTracker 下游（其他类型的下游单据），不展示单据号
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("已存在下游单据，不允许反审核。", "MaterialRequestListUnAuditValidator_0",
                        "mmc-pmts-opplugin"));
            }

            // 5. 已进行需求基本数量冲减时不允许反审核
            BigDecimal actualQty = obj.getBigDecimal("actualqty");
            // A null or zero actualqty passes. Any positive amount adds its own error, even when a
            // downstream error was already added for the same bill.
            if (actualQty != null && actualQty.compareTo(BigDecimal.ZERO) > 0) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("项目物料需求清单已进行需求基本数量冲减，不允许反审核。",
                        "MaterialRequestListUnAuditValidator_1", "mmc-pmts-opplugin"));
            }
        }
    }

    /**
     * Called only when at least one set is non-empty. Bill numbers are joined with "、" in
     * insertion order, so {"FH01","FH02"} becomes "FH01、FH02", and the message template is chosen
     * by which sets have entries.
     */
    private String buildDownstreamMessage(Set<String> deliveryNoticeNos, Set<String> matReqBillNos) {
        String deliveryNos = String.join("、", deliveryNoticeNos);
        String matReqNos = String.join("、", matReqBillNos);
        boolean hasDelivery = !deliveryNoticeNos.isEmpty();
        boolean hasMatReq = !matReqBillNos.isEmpty();
        if (hasDelivery && hasMatReq) {
            return String.format(
                ResManager.loadKDString("项目物料需求清单存在下游发货通知单【%1$s】、领料申请单【%2$s】，不允许反审核。",
                    "MaterialRequestListUnAuditValidator_3", "mmc-pmts-opplugin"),
                deliveryNos, matReqNos);
        }
        if (hasDelivery) {
            return String.format(
                ResManager.loadKDString("项目物料需求清单存在下游发货通知单【%1$s】，不允许反审核。",
                    "MaterialRequestListUnAuditValidator_7", "mmc-pmts-opplugin"),
                deliveryNos);
        }
        return String.format(
            ResManager.loadKDString("项目物料需求清单存在下游领料申请单【%1$s】，不允许反审核。",
                "MaterialRequestListUnAuditValidator_8", "mmc-pmts-opplugin"),
            matReqNos);
    }

    /**
     * 根据需求清单明细的 sourceentryid 查销售发货通知单单据体（只查询需要的字段，billno 不为空）。
     * 通过 billentry.srcbillentity 判断是合同发货通知还是订单发货通知：
     * - 合同发货：srcbillentity = conm_salcontract，对应需求清单 sourcetype = A
     * - 订单发货：srcbillentity = sm_salorder，对应需求清单 sourcetype = B
     * 条件过滤：srcbillentryid in (sourceentryid集合)，且 srcbillentity in (conm_salcontract, sm_salorder)。
     *
     * @param sourceEntryIds 需求清单明细 sourceentryid 去重集合
     * @return key=sourcetype_sourceentryid（A_/B_+sourceentryid），value=billno 集合（保证去重）
     */
    private Map<String, Set<String>> findDeliveryNoticeMap(Set<Long> sourceEntryIds) {
        Map<String, Set<String>> result = new HashMap<>(16);
        if (sourceEntryIds.isEmpty()) {
            return result;
        }
        // 过滤：下游单据(发货通知单)的源单分录id in 物料需求清单分录id，且源单实体为合同或订单
        QFilter entryFilter = new QFilter("billentry.srcbillentryid", "in", sourceEntryIds).and(
            "billentry.srcbillentity", "in", new String[] {"conm_salcontract", "sm_salorder"});
        // Try-with-resources closes the DataSet, so all rows must be read inside the block.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("unAudit_findDeliveryNotice", ENTITY_DELIVER_NOTICE,
            "billno,billentry.srcbillentryid,billentry.srcbillentity", new QFilter[] {entryFilter}, null)) {
            for (Row row : dataSet) {
                String billNo = row.getString("billno");
                long srcEntryId = row.getLong("billentry.srcbillentryid");
                String srcEntity = row.getString("billentry.srcbillentity");
                // Rows without a bill number are skipped, and the contains check drops any source
                // entry id outside the requested set.
                if (billNo == null || billNo.isEmpty() || !sourceEntryIds.contains(srcEntryId)) {
                    continue;
                }
                // 发货通知单源单单据类型 conm_salcontract(合同) / sm_salorder(订单) -> key 前缀 A_ / B_
                String sourceType = "conm_salcontract".equals(srcEntity) ? "A" : "B";
                String key = sourceType + "_" + srcEntryId;
                // LinkedHashSet keeps first-seen order and stores a bill number only once, even
                // when several entries of the same notice point at the same source entry.
                result.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(billNo);
            }
        }
        return result;
    }

    /**
     * 根据需求清单 id 查领料申请单（im_materialreqbill），提取单据体 billentry.srcbillid
     * 条件：billentry.srcbillid in (需求清单 id 集合)
     * 领料申请单billentry.srcbillentity = pmts_materialreqlist(关联项目物料需求清单)
     *
     * @param mrlIds 需求清单 id 集合
     * @return key=需求清单 id，value=该需求清单下游领料申请单 billno 集合（保证去重）
     */
    private Map<Long, Set<String>> findMatReqBillMap(Set<Long> mrlIds) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (mrlIds.isEmpty()) {
            return result;
        }

        QFilter entryFilter = new QFilter("billentry.srcbillid", "in", mrlIds).and("billentry.srcbillentity", "=",
            "pmts_materialreqlist");
        // Matching is by source bill id rather than entry id, so every requisition entry that
        // points at a list adds its bill number under that list id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("unAudit_findMatReqBill", ENTITY_MAT_REQBILL,
            "billno,billentry.srcbillid", new QFilter[] {entryFilter}, null)) {
            for (Row row : dataSet) {
                String billNo = row.getString("billno");
                long srcBillId = row.getLong("billentry.srcbillid");
                if (billNo == null || billNo.isEmpty() || !mrlIds.contains(srcBillId)) {
                    continue;
                }
                result.computeIfAbsent(srcBillId, k -> new LinkedHashSet<>()).add(billNo);
            }
        }
        return result;
    }
}
