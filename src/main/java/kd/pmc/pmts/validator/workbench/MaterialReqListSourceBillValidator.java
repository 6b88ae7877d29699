/*
 * Rejects project material requirement lists that, within one project, reference both a sales
 * contract and a sales order pushed down from that contract. Batch bills with source type A or B
 * are grouped by project. Existing lists for those projects are read from pmts_materialreqlist,
 * leaving out the batch's own bills and any that share its batch ids. Two sales-order queries then
 * map contracts to pushed orders and orders to source contracts. A conflict in a project puts the
 * same error on every qualifying batch bill of that project, naming the conflicting existing lists.
 */
package kd.pmc.pmts.validator.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 项目物料需求清单 来源单据唯一性校验
 * <p>一个项目包含的来源单据为销售合同单据或订单单据，不能同时涉及合同与下推订单
 * <p>校验范围：同一批次内已存在来源单据结合已存在的物料需求清单
 * <p>例如：存在A项目下，合同单据1 和 合同单据1下推订单A，不允许同时保存A物料需求清单
 */
public class MaterialReqListSourceBillValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(MaterialReqListSourceBillValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }

        // Keyed by project id; only bills that pass the filters below enter these maps, so
        // projectEntities decides which bills can be flagged.
        Map<Long, List<Long>> projectContractIds = new HashMap<>(16);
        Map<Long, List<Long>> projectOrderIds = new HashMap<>(16);
        Map<Long, List<ExtendedDataEntity>> projectEntities = new HashMap<>(16);

        // 遍历当前批次数据，分类收集合同/订单信息
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceType = bill.getString("sourcetype");
            // Type A is treated as a contract source and type B as an order source; bills of any
            // other type are ignored entirely.
            if (!isContractOrSaleSourceType(sourceType)) {
                continue;
            }

            Object projVal = bill.get("project");
            // The project field may hold a loaded object or a raw id, so both forms are read;
            // anything else becomes 0 and the bill is skipped.
            long projectId = projVal instanceof DynamicObject ? ((DynamicObject) projVal).getLong("id")
                    : projVal instanceof Number ? ((Number) projVal).longValue() : 0L;
            if (projectId == 0) {
                continue;
            }

            long sourceBillId = bill.getLong("sourcebillid");
            if (sourceBillId == 0) {
                continue;
            }

            projectEntities.computeIfAbsent(projectId, k -> new ArrayList<>()).add(dataEntity);
            // Anything not A at this point is B, because of the earlier source type filter.
            if ("A".equals(sourceType)) {
                projectContractIds.computeIfAbsent(projectId, k -> new ArrayList<>()).add(sourceBillId);
            } else {
                projectOrderIds.computeIfAbsent(projectId, k -> new ArrayList<>()).add(sourceBillId);
            }
        }

        Set<Long> allProjectIds = new HashSet<>(projectEntities.keySet());
        if (allProjectIds.isEmpty()) {
            return;
        }

        // 查询数据库中已存在的物料需求清单，筛选合同/下推订单类型
        QFilter dbFilter = new QFilter("project", "in", allProjectIds)
                .and("sourcetype", "in", new String[]{"A", "B"});

        Set<String> currentBillNos = new HashSet<>();
        Set<Long> currentBatIds = new HashSet<>();
        Set<Object> currentIds = new HashSet<>();
        // 安全获取 batid 属性，兼容目标框架服务端运行时实体未加载该属性的情况
        boolean hasBatId = false;
        if (dataEntities.length > 0) {
            // Only the first bill is probed, so all bills are assumed to share one entity type;
            // without batid no batch exclusion is applied.
            hasBatId = dataEntities[0].getDataEntity().containsProperty("batid");
            if (!hasBatId) {
                LOG.warn("batid property not found in entity type pmts_materialreqlist, skip batid-based exclusion");
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Batch bill numbers are kept so that stored rows carrying a batch bill's own number
            // are left out of the error message.
            String billno = dataEntity.getDataEntity().getString("billno");
            if (billno != null && !billno.isEmpty()) {
                currentBillNos.add(billno);
            }
            // The stored copies of the bills being validated are left out of the query, so their
            // new values are compared rather than the old ones.
            if (dataEntity.getDataEntity().getLong("id") != 0) {
                currentIds.add(dataEntity.getDataEntity().getPkValue());
            }
            // 如果 batid 不为空（批量生成场景），排除所有同 batid 的清单，不受单据提交状态影响
            if (hasBatId) {
                // Null, non-numeric and 0 values are ignored, so bills not generated in a batch
                // exclude nothing.
                Object batIdObj = dataEntity.getDataEntity().get("batid");
                if (batIdObj instanceof Number) {
                    long batId = ((Number) batIdObj).longValue();
                    if (batId != 0) {
                        currentBatIds.add(batId);
                    }
                }
            }
        }

        if (!currentBatIds.isEmpty()) {
            // Adds a condition excluding every stored list whose batch id matches one in the
            // batch, whatever its status; such lists are then compared only if they are among the
            // bills being validated.
            dbFilter.and("batid", "not in", currentBatIds);
        }
        if (!currentIds.isEmpty()) {
            dbFilter.and("id", "not in", currentIds);
        }

        DynamicObjectCollection existingEntries = QueryServiceHelper.query("pmts_materialreqlist",
                "billno,project,sourcetype,sourcebillid,sourcebillno", new QFilter[]{dbFilter});

        // 收集 DB 中已存在的合同/订单来源单据映射
        Map<Long, Set<Long>> dbContractIds = new HashMap<>(16);
        Map<Long, Set<Long>> dbOrderIds = new HashMap<>(16);
        Map<String, String> dbMrlBillNoMap = new HashMap<>(16);

        for (DynamicObject entry : existingEntries) {
            Object entryProjVal = entry.get("project");
            long projectId = entryProjVal instanceof DynamicObject ? ((DynamicObject) entryProjVal).getLong("id")
                    : entryProjVal instanceof Number ? ((Number) entryProjVal).longValue() : 0L;

            long sourceBillId = entry.getLong("sourcebillid");
            String mrlBillNo = entry.getString("billno");

            // Keyed by project and source bill id, so project 7 with source 100 gives 7_100; if
            // several lists share a key, the last row read wins.
            dbMrlBillNoMap.put(projectId + "_" + sourceBillId, mrlBillNo);

            String sourceType = entry.getString("sourcetype");
            if ("A".equals(sourceType)) {
                dbContractIds.computeIfAbsent(projectId, k -> new HashSet<>()).add(sourceBillId);
            } else {
                // Rows that are not A here are B, since the query only returns those two types.
                dbOrderIds.computeIfAbsent(projectId, k -> new HashSet<>()).add(sourceBillId);
            }
        }

        // 跨项目批量收集所有 contractId/orderId，减少 QueryServiceHelper 调用次数
        Set<Long> globalContractIds = new HashSet<>();
        Set<Long> globalOrderIds = new HashSet<>();
        // Ids from all projects are merged so each relation query runs once for the whole batch
        // rather than once per project.
        for (Long projectId : allProjectIds) {
            globalContractIds.addAll(projectContractIds.getOrDefault(projectId, new ArrayList<>()));
            globalContractIds.addAll(dbContractIds.getOrDefault(projectId, new HashSet<>()));
            globalOrderIds.addAll(projectOrderIds.getOrDefault(projectId, new ArrayList<>()));
            globalOrderIds.addAll(dbOrderIds.getOrDefault(projectId, new HashSet<>()));
        }

        if (globalContractIds.isEmpty() && globalOrderIds.isEmpty()) {
            return;
        }

        // 批量查询下推关系
        Map<Long, Set<Long>> contractToOrders = queryContractToOrdersMap(globalContractIds);
        Map<Long, Long> orderToContract = queryOrderToContractMap(globalOrderIds);

        // 按项目执行互斥校验
        for (Long projectId : allProjectIds) {
            List<ExtendedDataEntity> entities = projectEntities.get(projectId);

            // Each project's contracts and orders combine batch and stored values; a project
            // lacking either kind cannot conflict and is skipped.
            Set<Long> projContractIds = new HashSet<>(projectContractIds.getOrDefault(projectId, new ArrayList<>()));
            projContractIds.addAll(dbContractIds.getOrDefault(projectId, new HashSet<>()));

            Set<Long> projOrderIds = new HashSet<>(projectOrderIds.getOrDefault(projectId, new ArrayList<>()));
            projOrderIds.addAll(dbOrderIds.getOrDefault(projectId, new HashSet<>()));

            if (projContractIds.isEmpty() || projOrderIds.isEmpty()) {
                continue;
            }

            // 校验：销售订单对应的源销售合同是否也在同一项目中（覆盖"直接输入订单"场景）
            Set<Long> conflictSourceBillIds = new HashSet<>();
            // Forward direction: orders pushed from a contract of this project that are also
            // orders of this project.
            for (Long contractId : projContractIds) {
                Set<Long> pushedOrders = contractToOrders.get(contractId);
                if (pushedOrders != null) {
                    for (Long pushedOrderId : pushedOrders) {
                        if (projOrderIds.contains(pushedOrderId)) {
                            conflictSourceBillIds.add(contractId);
                            conflictSourceBillIds.add(pushedOrderId);
                        }
                    }
                }
            }
            // Reverse direction: an order's recorded source contract that is also a contract of
            // this project. Both directions run because the reverse map keeps one contract per
            // order, while the forward map keeps every order per contract.
            for (Long orderId : projOrderIds) {
                Long sourceContractId = orderToContract.get(orderId);
                if (sourceContractId != null && projContractIds.contains(sourceContractId)) {
                    conflictSourceBillIds.add(sourceContractId);
                    conflictSourceBillIds.add(orderId);
                }
            }

            // Example: a batch bill with contract 100 and a stored list with order 200 whose entry
            // srcbillid is 100, both in project 7, give conflict ids 100 and 200; the message
            // names the stored list found under 7_200, and every batch bill of project 7 gets the
            // error.
            if (!conflictSourceBillIds.isEmpty()) {
                Set<String> conflictMrlBillNos = new LinkedHashSet<>();
                for (Long srcBillId : conflictSourceBillIds) {
                    String key = projectId + "_" + srcBillId;
                    String mrlBillNo = dbMrlBillNoMap.get(key);
                    // Only stored lists that are not bills of the current batch are named; if none
                    // remain, the set formats as [].
                    if (mrlBillNo != null && !mrlBillNo.isEmpty() && !currentBillNos.contains(mrlBillNo)) {
                        conflictMrlBillNos.add(mrlBillNo);
                    }
                }
                // The set is formatted through its toString, giving a bracketed, comma-separated
                // list in the order the numbers were added.
                String msg = String.format(
                        ResManager.loadKDString("已存在同一项目下的项目物料需求清单 %1$s，不允许同时关联销售合同及该合同下推生成的销售订单。", "MaterialReqListSourceBillValidator_0", "mmc-pmts-opplugin"),
                        conflictMrlBillNos);
                // The error goes to all grouped bills of the project, including ones whose own
                // source bill is not among the conflicting ids.
                for (ExtendedDataEntity entity : entities) {
                    this.addErrorMessage(entity, msg);
                }
            }
        }
    }

    /**
     * 批量查询合同下推订单映射
     */
    private Map<Long, Set<Long>> queryContractToOrdersMap(Set<Long> contractIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (contractIds.isEmpty()) {
            return result;
        }
        // Matches sales orders having an entry whose source entity is conm_salcontract and whose
        // source id is one of the contracts; an order with several such entries yields several
        // rows, merged by the set.
        QFilter qFilter = new QFilter("billentry.srcbillid", "in", contractIds)
                .and("billentry.srcbillentity", "=", "conm_salcontract");
        // try-with-resources closes the DataSet once all rows are read, including when reading
        // throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("validator_query_pushed_orders", "sm_salorder",
                "id,billentry.srcbillid", qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                long orderId = row.getLong("id");
                long srcContractId = row.getLong("billentry.srcbillid");
                // The result is keyed by contract id, so a contract with no pushed orders has no
                // entry and reads as null in the caller.
                result.computeIfAbsent(srcContractId, k -> new HashSet<>()).add(orderId);
            }
        }
        return result;
    }

    /**
     * 批量查询订单来源合同映射
     */
    private Map<Long, Long> queryOrderToContractMap(Set<Long> orderIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (orderIds.isEmpty()) {
            return result;
        }
        // Reads the source contract ids of the given orders' entries that come from
        // conm_salcontract.
        QFilter qFilter = new QFilter("id", "in", orderIds)
                .and("billentry.srcbillentity", "=", "conm_salcontract");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("validator_query_source_contracts", "sm_salorder",
                "id,billentry.srcbillid", qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                long orderId = row.getLong("id");
                long srcContractId = row.getLong("billentry.srcbillid");
                // A 0 source id is dropped; when an order has entries from more than one contract,
                // put keeps the one from the last row read.
                if (srcContractId != 0) {
                    result.put(orderId, srcContractId);
                }
            }
        }
        return result;
    }

    /**
     * Shared filter for source types A and B, applied before any grouping so other bills never
     * reach the maps.
     */
    private boolean isContractOrSaleSourceType(String sourceType) {
        return "A".equals(sourceType) || "B".equals(sourceType);
    }
}
