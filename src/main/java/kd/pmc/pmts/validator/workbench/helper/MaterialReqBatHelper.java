/*
 * Checks and runs batch material requirement bills, where each bill entry is turned into its own
 * pmts_materialreqlist record (a requirement list) and linked back through the entry's singlebill
 * field. The validation methods take the batch's ExtendedDataEntity array and return messages
 * keyed by array index. When a new message is added for an index that already has one, the new
 * message is appended after a newline unless the existing text already contains it. saveOP builds
 * a new list or reloads an existing one for every entry. It also deletes lists from the same batch
 * that no entry references any more, then saves everything in one call. submitOp saves and then
 * submits, while the audit, unaudit and unsubmit paths run their operation on the lists already
 * linked. When any list fails, the batch bills that own a failed list get their status reset in
 * memory, and the lists that did succeed are reversed.
 */
package kd.pmc.pmts.validator.workbench.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.opplugin.extend.MatReqBatExtendDefaultImpl;
import kd.pmc.pmts.opplugin.extend.MatReqBatExtendInterface;

/**
 * 项目物料需求清单批量处理帮助类（校验、保存、提交及审核等）
 * 合同与订单互斥校验思路：
 * 1. 查询当前批量数据涉及到的所有合同ID(A)
 * 2. 批量查询合同推生成的销售订单(B)
 * 3. 遍历A，如果接口1返回的销售订单中存在相同数据，则返回错误提示
 * 4. 遍历B，如果接口2返回的合同中存在相同数据，则返回错误提示
 */
public class MaterialReqBatHelper {

    /**
     * 批量校验合同和订单的互斥关系
     * <p>
     * 校验逻辑：
     * 1. 同项目下不能既有合同又有由该合同下推生成的订单
     * 2. 命中合同：如果还有合同下推的订单，也算互斥
     * 3. 命中订单：如果由合同下推生成，也算互斥
     * </p>
     * <p>
     * 性能优化：
     * 1. 先按项目提取合同和订单ID
     * 2. 通过 batid 排除当前批次已生成的项目物料需求清单
     * 3. 批量查询合同与订单的下推关系
     * 4. 只在发生互斥时返回汇总错误消息
     * </p>
     *
     * @param dataEntities 批量数据实体数组
     * @return 错误提示映射，key为数据索引，value为错误提示信息
     */
    public static Map<Integer, String> validateContractOrderMutex(ExtendedDataEntity[] dataEntities) {

        // Keyed by index into dataEntities. It stays empty when no project has a contract/order
        // conflict.
        Map<Integer, String> errormsgs = new HashMap<>(16);

        // For each project, the contract source bill IDs and order source bill IDs taken from the
        // batch entries. Lists can hold duplicates; they are merged into sets further down.
        Map<Long, List<Long>> batchContractIds = new HashMap<>(16);
        Map<Long, List<Long>> batchOrderIds = new HashMap<>(16);
        // Only entities with a nonzero project are recorded here, so only those entities can
        // receive the mutex message.
        Map<Integer, Long> entityProjectIdMap = new HashMap<>(16);
        // Primary keys of the batch bills being validated. The database query excludes lists
        // generated from these same bills, so those lists are not counted a second time next to
        // the in-memory entries.
        Set<Long> currentBatIds = new HashSet<>();
        // Bill numbers of lists that the current entries already link to. They are left out of the
        // message so that a bill does not name its own lists as the conflict.
        Set<String> currentSingleBillNos = new HashSet<>();

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            Object batIdObj = bill.getPkValue();
            // A key that is not a Number, or a key of zero, is skipped, so such a bill adds no
            // exclusion to the database filter.
            if (batIdObj instanceof Number) {
                long batId = ((Number) batIdObj).longValue();
                if (batId != 0L) {
                    currentBatIds.add(batId);
                }
            }

            Object projVal = bill.get("project");
            // The project may arrive as a loaded DynamicObject or as a raw numeric ID. Any other
            // value gives 0, and the entity is then ignored.
            long projectId = projVal instanceof DynamicObject
                ? ((DynamicObject) projVal).getLong("id")
                : projVal instanceof Number ? ((Number) projVal).longValue() : 0L;
            if (projectId == 0L) {
                continue;
            }
            entityProjectIdMap.put(i, projectId);

            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                String sourcetype = entry.getString("sourcetype");
                long sourcebillid = entry.getLong("sourcebillid");
                // Only entries of type A or B with a nonzero source bill take part. Other types
                // never affect the mutex check.
                if (!isSaleSourceType(sourcetype) || sourcebillid == 0L) {
                    continue;
                }

                // Type A is handled as the contract side; getSourceTypeDesc labels it the project
                // sales contract. The only remaining eligible type, B, goes to the order side.
                if ("A".equals(sourcetype)) {
                    batchContractIds.computeIfAbsent(projectId, k -> new ArrayList<>()).add(sourcebillid);
                } else {
                    batchOrderIds.computeIfAbsent(projectId, k -> new ArrayList<>()).add(sourcebillid);
                }

                // Collecting the linked list's number even for bills without a project is
                // harmless, because it only narrows the message text.
                DynamicObject singlebill = entry.getDynamicObject("singlebill");
                if (singlebill != null) {
                    String singleBillNo = singlebill.getString("billno");
                    if (singleBillNo != null && !singleBillNo.isEmpty()) {
                        currentSingleBillNos.add(singleBillNo);
                    }
                }
            }

        }

        Set<Long> allProjectIds = new HashSet<>(entityProjectIdMap.values());
        // No entity has a project, so nothing is queried and the empty map is returned.
        if (allProjectIds.isEmpty()) {
            return errormsgs;
        }

        // 批量查询数据库中已存在的项目物料需求清单的合同、订单及编号
        QFilter dbFilter = new QFilter("project", "in", allProjectIds).and("sourcetype", "in", new String[] {"A", "B"});
        // Without this exclusion, lists generated earlier from these same batch bills would look
        // like separate existing data and could report a conflict with themselves.
        if (!currentBatIds.isEmpty()) {
            dbFilter.and("batid", "not in", currentBatIds);
        }
        // Returns one row per existing list in the affected projects, holding its number, project,
        // type and source bill ID.
        DynamicObjectCollection existingEntries =
            QueryServiceHelper.query("pmts_materialreqlist", "billno,project,sourcetype,sourcebillid",
                new QFilter[] {dbFilter});

        Map<Long, Set<Long>> dbContractIds = new HashMap<>(16);
        Map<Long, Set<Long>> dbOrderIds = new HashMap<>(16);
        // 存储来源ID与项目物料需求清单编号的映射：projectId_sourceBillId -> mrlBillNo
        Map<String, String> dbMrlBillNoMap = new HashMap<>(16);
        for (DynamicObject entry : existingEntries) {
            Object entryProjVal = entry.get("project");
            long projectId = entryProjVal instanceof DynamicObject
                ? ((DynamicObject) entryProjVal).getLong("id")
                : entryProjVal instanceof Number ? ((Number) entryProjVal).longValue() : 0L;
            long sourceBillId = entry.getLong("sourcebillid");
            String mrlBillNo = entry.getString("billno");
            // The key joins project and source bill, for example project 10 with source bill 500
            // gives "10_500". When two lists share that pair, the later row overwrites the earlier
            // one, so only one number is kept per pair.
            dbMrlBillNoMap.put(projectId + "_" + sourceBillId, mrlBillNo);
            String sourceType = entry.getString("sourcetype");
            if ("A".equals(sourceType)) {
                dbContractIds.computeIfAbsent(projectId, k -> new HashSet<>()).add(sourceBillId);
            } else {
                dbOrderIds.computeIfAbsent(projectId, k -> new HashSet<>()).add(sourceBillId);
            }
        }

        // Contract and order IDs from every project are merged so that each push-relationship
        // query runs once for the whole batch rather than once per project.
        Set<Long> globalContractIds = new HashSet<>();
        Set<Long> globalOrderIds = new HashSet<>();
        for (Long projectId : allProjectIds) {
            globalContractIds.addAll(batchContractIds.getOrDefault(projectId, new ArrayList<>()));
            globalContractIds.addAll(dbContractIds.getOrDefault(projectId, new HashSet<>()));
            globalOrderIds.addAll(batchOrderIds.getOrDefault(projectId, new ArrayList<>()));
            globalOrderIds.addAll(dbOrderIds.getOrDefault(projectId, new HashSet<>()));
        }
        // No eligible source bill exists in the batch or the database, so the two sales-order
        // queries are skipped.
        if (globalContractIds.isEmpty() && globalOrderIds.isEmpty()) {
            return errormsgs;
        }

        // Both directions are loaded because the two maps can differ. For example, an order whose
        // entries reference several contracts keeps only one contract in orderToContract.
        Map<Long, Set<Long>> contractToOrders = queryContractToOrdersMap(globalContractIds);
        Map<Long, Long> orderToContract = queryOrderToContractMap(globalOrderIds);

        Set<Long> conflictProjectIds = new HashSet<>();
        Map<Long, Set<String>> conflictMrlBillNosPerProject = new HashMap<>(16);
        for (Long projectId : allProjectIds) {
            Set<Long> projContractIds = new HashSet<>(batchContractIds.getOrDefault(projectId, new ArrayList<>()));
            projContractIds.addAll(dbContractIds.getOrDefault(projectId, new HashSet<>()));
            Set<Long> projOrderIds = new HashSet<>(batchOrderIds.getOrDefault(projectId, new ArrayList<>()));
            projOrderIds.addAll(dbOrderIds.getOrDefault(projectId, new HashSet<>()));
            // A conflict needs at least one contract and at least one order in the same project;
            // otherwise the project is skipped.
            if (projContractIds.isEmpty() || projOrderIds.isEmpty()) {
                continue;
            }

            Set<Long> conflictSourceBillIds = new HashSet<>();
            // Worked example: project 7 holds contract 100 and order 200, and an entry of order
            // 200 has srcbillid 100. That gives contractToOrders {100=[200]} and orderToContract
            // {200=100}, so 100 and 200 are both marked as conflicting.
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
            // The order-side pass catches the same pairing from the other direction. Both passes
            // add to one set, so a pair found twice is stored once.
            for (Long orderId : projOrderIds) {
                Long sourceContractId = orderToContract.get(orderId);
                if (sourceContractId != null && projContractIds.contains(sourceContractId)) {
                    conflictSourceBillIds.add(sourceContractId);
                    conflictSourceBillIds.add(orderId);
                }
            }

            // Any conflicting source bill marks the whole project, not just the entries involved.
            if (!conflictSourceBillIds.isEmpty()) {
                conflictProjectIds.add(projectId);
                // 收集冲突的项目物料需求清单编号（去重，排除当前保存单据中的编号）
                Set<String> conflictMrlBillNos = new LinkedHashSet<>();
                for (Long srcBillId : conflictSourceBillIds) {
                    // Only source IDs that came from database rows have a bill number. A conflict
                    // found purely among the current batch entries therefore leaves this set
                    // empty.
                    String mrlBillNo = dbMrlBillNoMap.get(projectId + "_" + srcBillId);
                    if (mrlBillNo != null && !mrlBillNo.isEmpty() && !currentSingleBillNos.contains(mrlBillNo)) {
                        conflictMrlBillNos.add(mrlBillNo);
                    }
                }
                // The set is stored even when it is empty, so that the message still gets
                // generated for the project.
                conflictMrlBillNosPerProject.put(projectId, conflictMrlBillNos);
            }
        }

        // Every batch entity in a conflicting project gets the message, even one whose own entries
        // hold only one side of the pair.
        for (Map.Entry<Integer, Long> e : entityProjectIdMap.entrySet()) {
            int idx = e.getKey();
            long projectId = e.getValue();
            if (!conflictProjectIds.contains(projectId)) {
                continue;
            }
            Set<String> conflictMrlBillNos = conflictMrlBillNosPerProject.getOrDefault(projectId, Collections.emptySet());
            // String.format inserts the set through its toString, so the numbers appear as "[X1,
            // X2]", or as "[]" when none were collected.
            String msg = String.format(
                ResManager.loadKDString("已存在同一项目下的项目物料需求清单 %1$s，不允许同时关联销售合同及该合同下推生成的销售订单。",
                    "MaterialReqListSourceBillValidator_0", "mmc-pmts-opplugin"), conflictMrlBillNos);
            String existMsg = errormsgs.get(idx);
            // The merge rule used throughout: store the message if the index has none, and append
            // after a newline only if the text is not already there.
            if (StringUtils.isEmpty(existMsg)) {
                errormsgs.put(idx, msg);
            } else if (!existMsg.contains(msg)) {
                errormsgs.put(idx, existMsg + "\n" + msg);
            }
        }
        return errormsgs;
    }

    /**
     * 查询合同下推生成的订单ID映射
     *
     * @param contractIds 合同ID集合
     * @return Map<合同ID, Set < 订单ID>>
     */
    private static Map<Long, Set<Long>> queryContractToOrdersMap(Set<Long> contractIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // An empty input returns an empty map without running a query.
        if (contractIds.isEmpty()) {
            return result;
        }

        // 查询订单中来源于合同的记录(以订单为主表)
        QFilter qFilter = new QFilter("billentry.srcbillid", "in", contractIds).and("billentry.srcbillentity", "=",
            "conm_salcontract");

        String selectProperties = "id,billentry.srcbillid";
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("bat_validator_query_pushed_orders", "sm_salorder", selectProperties,
                qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                long orderId = row.getLong("id");
                long srcContractId = row.getLong("billentry.srcbillid");
                // Contract ID maps to every order that has at least one entry pushed from it.
                result.computeIfAbsent(srcContractId, k -> new HashSet<>()).add(orderId);
            }
        }
        return result;
    }

    /**
     * 查询订单的来源合同ID映射
     *
     * @param orderIds 订单ID集合
     * @return Map<订单ID, 来源合同ID>
     */
    private static Map<Long, Long> queryOrderToContractMap(Set<Long> orderIds) {
        Map<Long, Long> result = new HashMap<>(16);
        // An empty input returns an empty map without running a query.
        if (orderIds.isEmpty()) {
            return result;
        }

        // 筛选来源条件：来源单据为【销售合同】
        QFilter qFilter =
            new QFilter("id", "in", orderIds).and("billentry.srcbillentity", "=", "conm_salcontract");

        String selectProperties = "id,billentry.srcbillid";
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("bat_validator_query_source_contracts", "sm_salorder", selectProperties,
                qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                long orderId = row.getLong("id");
                long srcContractId = row.getLong("billentry.srcbillid");
                // A zero source ID is skipped. When an order's entries reference different
                // contracts, later rows overwrite earlier ones, so one contract per order is kept.
                if (srcContractId != 0L) {
                    result.put(orderId, srcContractId);
                }
            }
        }
        return result;
    }

    /**
     * 校验来源类型与来源分录的组合是否重复
     * <p>
     * 组合键由来源类型和来源分录ID拼接而成，格式为 sourcetype_sourceentryid
     * 仅当两者完全一致时才判定为重复
     * </p>
     * <p>
     * 校验分两层：
     * 1. 单据内部重复：同一单据的分录中不能有相同组合
     * 2. 批量数据与数据库已有数据重复：保存的数据不能与已存在的数据中存在相同组合
     * </p>
     *
     * @param dataEntities 批量数据实体数组
     * @return 错误提示映射，key为数据索引，value为错误提示信息
     */
    public static Map<Integer, String> validateSourceEntryDuplicate(ExtendedDataEntity[] dataEntities) {

        Map<Integer, String> errormsgs = new HashMap<>(16);

        // 第一遍遍历：按来源类型收集来源分录ID
        Map<String, Set<Long>> sourceEntryIdMap = new HashMap<>(4);
        // Primary keys of lists already linked to batch entries. They are excluded from the
        // database check so that an entry never collides with its own list.
        Set<Object> currentBatSingleIds = new HashSet<>();

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");

            // Rebuilt for every bill, so this first layer only finds repeats within one bill, not
            // across different bills in the batch.
            Map<String, List<Integer>> entryDuplicateMap = new HashMap<>();
            StringBuilder entryErrMsg = new StringBuilder();

            for (DynamicObject entry : entryColl) {
                String sourcetype = entry.getString("sourcetype");
                long sourceentryid = entry.getLong("sourceentryid");
                if (!isSaleSourceType(sourcetype) || sourceentryid == 0L) {
                    continue;
                }

                // 拼接来源组合键
                String sourceKey = sourcetype + "_" + sourceentryid;
                int seq = entry.getInt("seq");

                if (!entryDuplicateMap.containsKey(sourceKey)) {
                    entryDuplicateMap.put(sourceKey, new ArrayList<>());
                }
                entryDuplicateMap.get(sourceKey).add(seq);

                // 收集用于第二层校验
                sourceEntryIdMap.computeIfAbsent(sourcetype, k -> new HashSet<>()).add(sourceentryid);

                DynamicObject singlebill = entry.getDynamicObject("singlebill");
                if (singlebill != null) {
                    currentBatSingleIds.add(singlebill.getPkValue());
                }
            }

            // 第一层校验：单据内部重复
            for (Map.Entry<String, List<Integer>> dupEntry : entryDuplicateMap.entrySet()) {
                // For example, entries at seq 2 and seq 5 both keyed "A_9001" give seqStr "2、5",
                // which is passed to loadKDString as the value for %s.
                if (dupEntry.getValue().size() > 1) {
                    String seqStr =
                        dupEntry.getValue().stream().map(String::valueOf).collect(Collectors.joining("、"));
                    entryErrMsg
                        .append(ResManager.loadKDString(
                            "第%s行与其它行存在相同的来源类型、来源单据编号和来源单据行号组合，来源单据编号和来源单据行号不能重复。",
                            "MaterialReqBatHelper_SourceEntryDup_0", "mmc-pmts-opplugin", seqStr))
                        .append("\n");
                }
            }

            // trim drops the trailing newline appended after the last message.
            if (entryErrMsg.length() > 0) {
                String existMsg = errormsgs.get(i);
                String newMsg = entryErrMsg.toString().trim();
                if (StringUtils.isEmpty(existMsg)) {
                    errormsgs.put(i, newMsg);
                } else if (!existMsg.contains(newMsg)) {
                    errormsgs.put(i, existMsg + "\n" + newMsg);
                }
            }
        }

        // 第二层校验：与数据库已有数据重复
        if (sourceEntryIdMap.isEmpty()) {
            return errormsgs;
        }

        // 批量按来源类型查询数据库，构建已存在组合映射
        Map<String, List<String>> existSourceMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : sourceEntryIdMap.entrySet()) {
            String sourcetype = entry.getKey();
            Set<Long> entryIds = entry.getValue();

            // One query per source type, matching any of the collected entry IDs.
            QFilter filter = new QFilter("sourcetype", "=", sourcetype)
                .and(new QFilter("sourceentryid", "in", entryIds));
            if (!currentBatSingleIds.isEmpty()) {
                filter = filter.and(new QFilter("id", "not in", currentBatSingleIds));
            }

            DynamicObjectCollection existList = QueryServiceHelper.query("pmts_materialreqlist",
                "sourcetype,sourceentryid,billno", new QFilter[] {filter});

            for (DynamicObject existObj : existList) {
                long existSourceEntryId = existObj.getLong("sourceentryid");
                String existBillNo = existObj.getString("billno");
                String existKey = sourcetype + "_" + existSourceEntryId;
                // One key can map to several list numbers when several existing lists share the
                // same source entry.
                existSourceMap.computeIfAbsent(existKey, k -> new ArrayList<>()).add(existBillNo);
            }
        }

        // 遍历校验：当前数据中的组合键是否与数据库中存在的组合重复
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");

            StringBuilder crossErrMsg = new StringBuilder();

            for (DynamicObject entry : entryColl) {
                String sourcetype = entry.getString("sourcetype");
                long sourceentryid = entry.getLong("sourceentryid");
                if (!isSaleSourceType(sourcetype) || sourceentryid == 0L) {
                    continue;
                }

                String sourceKey = sourcetype + "_" + sourceentryid;
                // Keys with no match in the database are skipped.
                List<String> existBillNos = existSourceMap.get(sourceKey);
                if (existBillNos == null || existBillNos.isEmpty()) {
                    continue;
                }

                // The message shows the readable type plus the entry's own source bill number and
                // source row, followed by the conflicting list numbers.
                String sourceTypeDesc = getSourceTypeDesc(sourcetype);
                String sourceBillNo = entry.getString("sourcebillno");
                String sourceSeq = entry.getString("sourceseq");
                String billNoStr = existBillNos.stream().collect(Collectors.joining("、"));
                crossErrMsg
                    .append(ResManager.loadKDString(
                        "来源类型为%1$s、来源单据编号为%2$s、来源单据行号为%3$s的数据已在项目物料需求清单(%4$s)中存在，不允许重复。",
                        "MaterialReqBatHelper_SourceEntryDup_1", "mmc-pmts-opplugin", sourceTypeDesc, sourceBillNo,
                        sourceSeq, billNoStr))
                    .append("\n");
            }

            if (crossErrMsg.length() > 0) {
                String existMsg = errormsgs.get(i);
                String newMsg = crossErrMsg.toString().trim();
                if (StringUtils.isEmpty(existMsg)) {
                    errormsgs.put(i, newMsg);
                } else if (!existMsg.contains(newMsg)) {
                    errormsgs.put(i, existMsg + "\n" + newMsg);
                }
            }
        }

        return errormsgs;
    }

    /**
     * 判断来源类型是否为销售合同或销售订单
     */
    private static boolean isSaleSourceType(String sourcetype) {
        // Only A and B qualify. A null type returns false because the equals call is made on the
        // literal.
        return "A".equals(sourcetype) || "B".equals(sourcetype);
    }

    /**
     * 获取来源类型的描述文本
     */
    private static String getSourceTypeDesc(String sourcetype) {
        if ("A".equals(sourcetype)) {
            return ResManager.loadKDString("项目销售合同", "MaterialReqBatHelper_SourceEntryDup_2",
                    "mmc-pmts-opplugin");
        } else if ("B".equals(sourcetype)) {
            return ResManager.loadKDString("项目销售订单", "MaterialReqBatHelper_SourceEntryDup_3",
                    "mmc-pmts-opplugin");
        }
        // Any other type is returned unchanged as its own description.
        return sourcetype;
    }

    /**
     * 保存单据并返回项目物料需求清单
     *
     * @param bills 实体DynamicObject实例
     * @return 项目物料需求清单实体列表
     */
    public static List<DynamicObject> saveOP(DynamicObject[] bills) {

        // Lists are collected in bill order and then entry order, one per entry, and each is
        // linked back to its entry.
        List<DynamicObject> matReqList = new ArrayList<>(10);

        OperateOption option = OperateOption.create();
        // Grants the permission variable for creating new list objects.
        option.setVariableValue("ishasright", String.valueOf(true));

        MainEntityType reqListEntityTpe = EntityMetadataCache.getDataEntityType("pmts_materialreqlist");

        // existList holds the IDs of lists that entries already reference. allList holds the batch
        // bill IDs used to find every list previously generated from these bills.
        List<Object> existList = new ArrayList<>(10);
        List<Object> allList = new ArrayList<>(10);

        for (DynamicObject dataEntity : bills) {
            String billNoPre = "";
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            allList.add(dataEntity.get("id"));
            DynamicObject orgDyn = dataEntity.getDynamicObject("org");
            DynamicObject reqDyn = new DynamicObject(EntityMetadataCache.getDataEntityType("pmts_materialreqlist"));
            // Checks whether a coding rule applies to requirement lists in this bill's org. The
            // org must be set on the bill, and the decision is made per bill.
            boolean exist = CodeRuleServiceHelper.isExist("pmts_materialreqlist", reqDyn, orgDyn.getPkValue()
                .toString());
            String[] numbers = null;
            if (exist) {
                // One number is requested per entry that still needs a new list, so the numbers
                // array and numberIndex stay aligned in the loop below.
                long count = entryColl.stream()
                    .filter(x -> x.getDynamicObject("singlebill") == null).count();
                numbers = CodeRuleServiceHelper.getBatchNumber("pmts_materialreqlist", new DynamicObject(
                        EntityMetadataCache.getDataEntityType("pmts_materialreqlist")),
                    orgDyn.getPkValue().toString(), (int) count);
            }

            int numberIndex = 0;
            for (int i = 0; i < entryColl.size(); i++) {

                DynamicObject entryDyn = entryColl.get(i);
                DynamicObject orginMatReqDyn = entryDyn.getDynamicObject("singlebill");

                // An entry with no linked list gets a new one, numbered either from the coding
                // rule or from the batch bill number.
                if (orginMatReqDyn == null) {
                    orginMatReqDyn = BusinessDataServiceHelper.newDynamicObject("pmts_materialreqlist", true, option);
                    if (!exist) {
                        // The prefix is computed at most once per bill, the first time it is
                        // needed.
                        if (StringUtils.isBlank(billNoPre)) {
                            billNoPre = getBillNoPre(dataEntity);
                        }
                        // For example, bill "MRB001" at its third entry gives "MRB001_3". The
                        // suffix counts every entry position, including entries that already have
                        // a list.
                        orginMatReqDyn.set("billno", billNoPre.concat("_").concat(Integer.toString(i + 1)));
                    } else {
                        orginMatReqDyn.set("billno", numbers[numberIndex++]);
                    }
                } else {
                    // An already-linked list is recorded as still in use, then reloaded by ID so
                    // every field is current before fillReqDyn overwrites it.
                    existList.add(orginMatReqDyn.get("id"));
                    orginMatReqDyn = BusinessDataServiceHelper.loadSingle(orginMatReqDyn.get("id"), reqListEntityTpe);
                }

                fillReqDyn(dataEntity, entryDyn, orginMatReqDyn);

                // Copied into a new local so the lambda below captures a variable that is never
                // reassigned.
                DynamicObject matReqDyn = orginMatReqDyn;
                // Extension point: implementations registered under MMC_PMTS_MATREQBAT_EXT receive
                // the bill, the entry and the filled list, and can change the list before it is
                // saved.
                PluginProxy<MatReqBatExtendInterface> pluginProxy =
                        PluginProxy.create(new MatReqBatExtendDefaultImpl(), MatReqBatExtendInterface.class,
                                "MMC_PMTS_MATREQBAT_EXT");
                pluginProxy.callAfter(extend -> {
                    extend.changeSingleReqDyn(dataEntity, entryDyn, matReqDyn);
                    return null;
                });

                matReqList.add(matReqDyn);
                // Linking the list back to the entry is what querymatch, querydealId and the
                // rollback logic rely on. The batch bill itself is not saved here.
                entryDyn.set("singlebill", matReqDyn);
            }
        }

        // Finds every list stamped with one of these batch IDs. At this point new lists are not
        // yet saved, so they cannot appear in the result.
        List<Object> allIdList =
            QueryServiceHelper.queryPrimaryKeys("pmts_materialreqlist", new QFilter[] {new QFilter("batid", "in",
                allList)}, null, -1);
        if (CollectionUtils.isNotEmpty(allIdList)) {
            // Whatever remains is no longer referenced by any entry, for example because that
            // entry was removed, and is deleted before the save.
            allIdList.removeAll(existList);
            if (CollectionUtils.isNotEmpty(allIdList)) {
                DeleteServiceHelper.delete(reqListEntityTpe, allIdList.toArray(new Object[allIdList.size()]));
            }
        }

        // Inserts the new lists and updates the reloaded ones in a single call.
        SaveServiceHelper.save(matReqList.toArray(new DynamicObject[matReqList.size()]));
        return matReqList;
    }

    /**
     * Shortens the batch bill number so that "_" plus a suffix fits in 30 characters. Example: 5
     * entries and a 28-character number gives 28 > 25, so the first 24 characters are kept. The
     * allowance is the entry count, not the number of suffix digits; from 29 entries on the
     * prefix is empty.
     */
    private static String getBillNoPre(DynamicObject dataEntity) {
        int size = dataEntity.getDynamicObjectCollection("entryentity").size();
        String billNo = dataEntity.getString("billno");
        String billNoPre = billNo;
        if (billNo.length() > 30 - size) {
            billNoPre = billNo.substring(0, Math.max(0, 30 - size - 1));
        }
        return billNoPre;
    }

    /**
     * Copies project and org from the header and everything else from the entry; wbs and task are
     * read from entrywbs and entrytask. A null quantity is stored as zero, and other fields are
     * copied as they are, nulls included.
     */
    private static void fillReqDyn(DynamicObject dataEntity, DynamicObject entryDyn, DynamicObject matReqDyn) {
        matReqDyn.set("project", dataEntity.get("project"));
        matReqDyn.set("org", dataEntity.get("org"));
        matReqDyn.set("wbs", entryDyn.get("entrywbs"));
        matReqDyn.set("task", entryDyn.get("entrytask"));
        matReqDyn.set("materialplan", entryDyn.get("materialplan"));
        matReqDyn.set("requiretypeid", entryDyn.get("requiretypeid"));
        matReqDyn.set("materialproperty", entryDyn.get("materialproperty"));
        matReqDyn.set("baseunit", entryDyn.get("baseunit"));
        BigDecimal quantity = entryDyn.getBigDecimal("quantity");
        matReqDyn.set("quantity", quantity != null ? quantity : BigDecimal.ZERO);
        matReqDyn.set("reqtimetype", entryDyn.get("reqtimetype"));
        matReqDyn.set("deviationdays", entryDyn.get("deviationdays"));
        matReqDyn.set("reqdate", entryDyn.get("reqdate"));
        matReqDyn.set("purchaseorg", entryDyn.get("purchaseorg"));
        matReqDyn.set("recvorg", entryDyn.get("recvorg"));
        matReqDyn.set("suggestsupply", entryDyn.get("suggestsupply"));
        matReqDyn.set("warehous", entryDyn.get("warehous"));
        matReqDyn.set("applicant", entryDyn.get("applicant"));
        matReqDyn.set("applicantdep", entryDyn.get("applicantdep"));
        matReqDyn.set("sourcetype", entryDyn.get("sourcetype"));
        matReqDyn.set("sourcebillno", entryDyn.get("sourcebillno"));
        matReqDyn.set("sourceseq", entryDyn.get("sourceseq"));
        matReqDyn.set("sourcebillid", entryDyn.get("sourcebillid"));
        matReqDyn.set("sourceentryid", entryDyn.get("sourceentryid"));
        // 发运类型等发运相关字段
        matReqDyn.set("shiptype", entryDyn.get("shiptype"));
        matReqDyn.set("planshipqty", entryDyn.get("planshipqty"));
        matReqDyn.set("actualqty", entryDyn.get("actualqty"));
        matReqDyn.set("remainqty", entryDyn.get("remainqty"));
        matReqDyn.set("shipdate", entryDyn.get("shipdate"));
        matReqDyn.set("accountorg", entryDyn.get("accountorg"));
        matReqDyn.set("shippingorg", entryDyn.get("shippingorg"));
        matReqDyn.set("executingorg", entryDyn.get("executingorg"));
        matReqDyn.set("dirdemand", entryDyn.get("dirdemand"));
        matReqDyn.set("plannedcost", entryDyn.get("plannedcost"));
        matReqDyn.set("linetype", entryDyn.get("linetype"));
        matReqDyn.set("auxproperty", entryDyn.get("auxproperty"));
        // 赋批量字段值
        matReqDyn.set("isbat", true);
        matReqDyn.set("batid", dataEntity.getLong("id"));
        matReqDyn.set("batentryid", entryDyn.getLong("id"));
    }

    /**
     * 反提交
     *
     * @param validator validator
     * @return 返回信息
     */
    public static Map<Integer, String> unsubmitOp(AbstractValidator validator) {
        // Runs unsubmit on the linked lists. On failure, affected bills get status "B" in memory,
        // and lists that did unsubmit are submitted again.
        return executeOperation(validator, "unsubmit", "B", "submit");
    }

    /**
     * 审核
     *
     * @param validator validator
     * @return 返回信息
     */
    public static Map<Integer, String> auditOp(AbstractValidator validator) {
        // Runs audit on the linked lists. On failure, affected bills get status "B" in memory, and
        // lists that did audit are unaudited and then submitted again.
        return executeOperation(validator, "audit", "B", "unaudit");
    }

    /**
     * 反审核 <br/>
     * 校验逻辑： <br/>
     * 1. 已进行需求基本数量冲减的项目物料需求清单不允许反审核。（即实际需求数量大于0）<br/>
     * 2. 已存在下游发货通知单的项目物料需求清单不允许反审核
     *
     * @param validator validator
     * @return 返回信息
     */
    public static Map<Integer, String> unauditOp(AbstractValidator validator) {
        // Errors from both checks are merged per batch index. If any exist, the unaudit operation
        // is never called.
        Map<Integer, String> errormsgs = new HashMap<>(16);

        // 业务校验：实际数量>0不允许反审核
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");

            for (DynamicObject entry : entryColl) {
                BigDecimal actualQty = entry.getBigDecimal("actualqty");
                // The first entry with a positive actual quantity adds the message once, and the
                // rest of that bill's entries are skipped.
                if (actualQty != null && actualQty.compareTo(BigDecimal.ZERO) > 0) {
                    String existMsg = errormsgs.get(i);
                    String newMsg = ResManager.loadKDString("项目物料需求清单已进行需求基本数量冲减，不允许反审核。",
                        "MaterialRequestListUnAuditValidator_1", "mmc-pmts-opplugin");
                    if (StringUtils.isEmpty(existMsg)) {
                        errormsgs.put(i, newMsg);
                    } else if (!existMsg.contains(newMsg)) {
                        errormsgs.put(i, existMsg + "\n" + newMsg);
                    }
                    break; // 一条满足就跳出
                }
            }
        }

        // 业务校验：存在下游发货通知单不允许反审核（批量查询，优化性能）
        Map<Integer, String> deliveryErrors = validateBatUnauditDeliveryNotice(dataEntities);
        if (!deliveryErrors.isEmpty()) {
            for (Map.Entry<Integer, String> entry : deliveryErrors.entrySet()) {
                Integer idx = entry.getKey();
                String newMsg = entry.getValue();
                String existMsg = errormsgs.get(idx);
                if (StringUtils.isEmpty(existMsg)) {
                    errormsgs.put(idx, newMsg);
                } else if (!existMsg.contains(newMsg)) {
                    errormsgs.put(idx, existMsg + "\n" + newMsg);
                }
            }
        }
        // 存在校验错误时，不进行反审核
        if (!errormsgs.isEmpty()) {
            return errormsgs;
        }
        // On failure, affected bills get status "C" in memory, and lists that were unaudited are
        // submitted and then audited again.
        return executeOperation(validator, "unaudit", "C", "audit");
    }

    /**
     * 批量校验反审核：查询下游发货通知单
     */
    private static Map<Integer, String> validateBatUnauditDeliveryNotice(ExtendedDataEntity[] dataEntities) {
        Map<Integer, String> errormsgs = new HashMap<>(16);

        // 1. 收集所有来源分录ID，建立 entryKey -> Set<dataEntityIndex> 的映射
        Map<String, Set<Integer>> entryKeyToEntityIdx = new HashMap<>(16);
        Set<Long> allSourceEntryIds = new HashSet<>();

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");

            for (DynamicObject entry : entryColl) {
                String sourcetype = entry.getString("sourcetype");
                long sourceentryid = entry.getLong("sourceentryid");
                if (!isSaleSourceType(sourcetype) || sourceentryid == 0L) {
                    continue;
                }

                allSourceEntryIds.add(sourceentryid);
                String key = sourcetype + "_" + sourceentryid;
                // 一个分录key可能关联多个数据实体(不同的批量单据)
                entryKeyToEntityIdx.computeIfAbsent(key, k -> new HashSet<>()).add(i);
            }
        }

        if (allSourceEntryIds.isEmpty()) {
            return errormsgs;
        }

        // 2. 批量查询下游发货通知单(来源单据为合同或订单)
        QFilter entryFilter = new QFilter("billentry.srcbillentryid", "in", allSourceEntryIds)
            .and("billentry.srcbillentity", "in", new String[] {"conm_salcontract", "sm_salorder"});

        Map<String, Set<String>> entryKeyToDeliveryNos = new LinkedHashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bat_unaudit_findDeliveryNotice",
            "sm_delivernotice", "billno,billentry.srcbillentryid,billentry.srcbillentity",
            new QFilter[] {entryFilter}, null)) {
            for (Row row : dataSet) {
                String billNo = row.getString("billno");
                long srcEntryId = row.getLong("billentry.srcbillentryid");
                String srcEntity = row.getString("billentry.srcbillentity");
                // Rows with an empty number are ignored. The contains check keeps only rows whose
                // source entry ID is one of the collected IDs.
                if (billNo != null && !billNo.isEmpty() && allSourceEntryIds.contains(srcEntryId)) {
                    // The source entity is converted back to the A or B letter so the key matches
                    // the ones built from the bill entries. The query filter allows only these two
                    // entities.
                    String sourceType = "conm_salcontract".equals(srcEntity) ? "A" : "B";
                    String key = sourceType + "_" + srcEntryId;
                    entryKeyToDeliveryNos.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(billNo);
                }
            }
        }

        if (entryKeyToDeliveryNos.isEmpty()) {
            return errormsgs;
        }

        // 3. 将查询到的下游发货通知单按数据实体索引汇总
        Map<Integer, Set<String>> entityToDeliveryNos = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> de : entryKeyToDeliveryNos.entrySet()) {
            // A key found on a notice but not on any entity is skipped.
            Set<Integer> idxSet = entryKeyToEntityIdx.get(de.getKey());
            if (idxSet == null) {
                continue;
            }
            for (Integer idx : idxSet) {
                // Notices are merged per entity. The LinkedHashSet keeps one copy of a notice
                // shared by several entries and preserves the order in which notices were read.
                entityToDeliveryNos.computeIfAbsent(idx, k -> new LinkedHashSet<>()).addAll(de.getValue());
            }
        }

        // 4. 生成错误信息：一行显示项目物料需求清单下所有关联的下游发货通知单
        for (Map.Entry<Integer, Set<String>> me : entityToDeliveryNos.entrySet()) {
            int idx = me.getKey();
            // For example, notices N1 and N2 linked to one bill become "N1、N2" inside the brackets
            // of the message.
            String deliveryNos = String.join("、", me.getValue());
            String newMsg = String.format(ResManager.loadKDString("项目物料需求清单存在下游发货通知单【%1$s】，不允许反审核。",
                "MaterialRequestListUnAuditValidator_7", "mmc-pmts-opplugin"), deliveryNos);

            String existMsg = errormsgs.get(idx);
            if (StringUtils.isEmpty(existMsg)) {
                errormsgs.put(idx, newMsg);
            } else if (!existMsg.contains(newMsg)) {
                errormsgs.put(idx, existMsg + "\n" + newMsg);
            }
        }

        return errormsgs;
    }

    /**
     * Runs opkey on every list linked to the batch bills. rollbackStatus is the status written to
     * bills that need rollback, and unopkey tells excuteUnOp how to reverse the lists that succeeded.
     */
    private static Map<Integer, String> executeOperation(AbstractValidator validator, String opkey,
        String rollbackStatus, String unopkey) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        List<DynamicObject> billentity = new ArrayList<>(dataEntities.length);
        Map<Object, Integer> valmapping = new HashMap<>(16);

        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bill = dataEntity.getDataEntity();
            billentity.add(bill);
            // Bill primary key to its position in dataEntities, so that failure messages are keyed
            // by the validator's index.
            valmapping.put(bill.getPkValue(), i);
        }
        DynamicObject[] bills = billentity.toArray(new DynamicObject[0]);
        Map<Integer, String> errormsgs = new HashMap<>(16);

        HashMap<Object, String> billnomapping = new HashMap<>();// 批量清单单据编号
        ArrayList<Object> planids = new ArrayList<>();// 项目物料需求清单
        List<DynamicObject> plans = new ArrayList<>();// 项目物料需求清单动态类型

        Map<Object, Object> match = new HashMap<>();// 项目物料需求清单内码找到对应批量清单内码
        HashMap<Object, String> billnomap = new HashMap<>();// 项目物料需求清单内码找到单据编号

        // Fills the bill number map, the list IDs and objects, and the list-to-bill and
        // list-to-number maps, all from the entries' singlebill links.
        queryOp(bills, billnomapping, planids, plans, match, billnomap);

        OperationResult or = new OperationResult();
        // The finally block runs whether the call returned or threw, and examines or as it was
        // last assigned.
        try {
            or = OperationServiceHelper.executeOperate(opkey, "pmts_materialreqlist", planids.toArray(),
                getOpreation());
        } catch (Exception exception) {
            // 操作出现异常时抛出业务异常
            throw new KDBizException(ResManager.loadKDString("操作出现异常，请联系系统管理员处理。",
                "MaterialReqBatSaveOP_0", "mmc-pmts-opplugin"));
        } finally {
            if (!or.isSuccess()) {
                dealFailMessage(billnomapping, match, billnomap, or, valmapping, errormsgs);
                // 操作失败时找出批量清单中需要回滚的单据
                List<Object> successPkIds = or.getSuccessPkIds();
                List<Object> needrollbackbill = new ArrayList<>(16);
                // A bill needs rollback when any of its lists is missing from successPkIds.
                queryneedRollback(match, successPkIds, needrollbackbill);
                ArrayList<Object> unsubmitbill = new ArrayList<>(8);

                for (DynamicObject bill : bills) {
                    if (needrollbackbill.contains(bill.getPkValue())) {
                        // Only the in-memory bill status changes here; this method does not save
                        // it.
                        bill.set("billstatus", rollbackStatus);

                        // 获取单据的分录
                        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject singlebill = entry.getDynamicObject("singlebill");
                            //只有操作成功的项目物料需求清单才需要回滚，防止重复问题
                            if (singlebill != null && successPkIds.contains(singlebill.getPkValue())) {
                                unsubmitbill.add(singlebill.getPkValue());
                            }
                        }
                    }
                }

                //对操作成功的项目物料需求清单执行反向操作
                excuteUnOp(unopkey, unsubmitbill);
            }
        }
        return errormsgs;
    }

    /**
     * The order matters: querymatch needs the plans list that querydealId fills.
     */
    private static void queryOp(DynamicObject[] bills, HashMap<Object, String> billnomapping, ArrayList<Object> planids,
        List<DynamicObject> plans, Map<Object, Object> match, HashMap<Object, String> billnomap) {
        // 获取批量清单单据编号
        querybillno(bills, billnomapping);

        // 获取项目物料需求清单
        querydealId(planids, bills, plans);

        // 建立项目物料需求清单内码与批量清单内码的映射
        querymatch(bills, plans, match, billnomap);
    }

    /**
     * 获取项目物料需求清单id
     *
     * @param planids 项目物料需求清单id
     * @param bills 批量需求清单
     * @param plans 项目物料需求清单
     */
    private static void querydealId(ArrayList<Object> planids, DynamicObject[] bills, List<DynamicObject> plans) {
        // Entries without a linked list are skipped. plans holds the linked objects as they sit on
        // the entries, without reloading them.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject singlebill = entry.getDynamicObject("singlebill");
                if (Objects.isNull(singlebill)) {
                    continue;
                }
                planids.add(singlebill.getPkValue());
                plans.add(singlebill);
            }
        }
    }

    /**
     * 对项目物料需求清单执行反向操作
     *
     * @param unopkey 反操作
     * @param unsubmitbill 需要回滚的项目物料需求清单
     */
    private static void excuteUnOp(String unopkey, ArrayList<Object> unsubmitbill) {
        // For "submit", lists that were unsubmitted are submitted again. For "unaudit", lists are
        // unaudited and then resubmitted. For "audit", lists are submitted and then audited. Any
        // other key does nothing, and the results of these calls are not checked.
        if (StringUtils.equals("submit", unopkey)) {
            OperationServiceHelper.executeOperate(unopkey, "pmts_materialreqlist", unsubmitbill.toArray(),
                getOpreation());
        } else if (StringUtils.equals("unaudit", unopkey)) {
            OperationServiceHelper.executeOperate(unopkey, "pmts_materialreqlist", unsubmitbill.toArray(),
                getOpreation());
            OperationServiceHelper.executeOperate("submit", "pmts_materialreqlist", unsubmitbill.toArray(),
                getOpreation());
        } else if (StringUtils.equals("audit", unopkey)) {
            OperationServiceHelper.executeOperate("submit", "pmts_materialreqlist", unsubmitbill.toArray(),
                getOpreation());
            OperationServiceHelper.executeOperate(unopkey, "pmts_materialreqlist", unsubmitbill.toArray(),
                getOpreation());
        }
    }

    /**
     * 获取批量需求清单单据编号
     *
     * @param bills 批量需求清单
     * @param billnomapping 批量清单内码找到单据编号
     */
    private static void querybillno(DynamicObject[] bills, HashMap<Object, String> billnomapping) {
        // Calls the three-argument overload with a throwaway set, because only the bill numbers
        // are needed here.
        querybillno(bills, new HashSet<>(), billnomapping);
    }

    /**
     * 保存项目物料需求清单with校验回滚,提交使用
     *
     * @param validator 调用的校验
     * @return 提示信息
     */
    public static Map<Integer, String> submitOp(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        List<DynamicObject> billentity = new ArrayList<>(dataEntities.length);
        Map<Object, Integer> valmapping = new HashMap<>(16);

        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bill = dataEntity.getDataEntity();
            billentity.add(bill);
            // Bill primary key to its index, so that failure messages are keyed the way the
            // validator expects.
            valmapping.put(bill.getPkValue(), i);
        }
        DynamicObject[] bills = billentity.toArray(new DynamicObject[0]);
        Map<Integer, String> errormsgs = new HashMap<>(16);

        // The overload below fills errormsgs in place.
        submitOp(bills, valmapping, errormsgs);

        return errormsgs;
    }

    /**
     * @param bills 批量清单单据
     * @param valmapping 值映射
     * @param errormsgs 错误映射
     */
    public static void submitOp(DynamicObject[] bills, Map<Object, Integer> valmapping,
        Map<Integer, String> errormsgs) {
        //不存在的清单内码
        Set<Object> noexist = new HashSet<>();
        //批量清单单据编号
        HashMap<Object, String> billnomapping = new HashMap<>();
        // 收集批量清单单据编号及尚未生成项目物料需求清单的分录
        querybillno(bills, noexist, billnomapping);
        // Submission acts on the lists returned by saveOP, which include both newly created and
        // reloaded lists.
        List<DynamicObject> plans = saveOP(bills);
        ArrayList<Object> planids = new ArrayList<>();
        for (DynamicObject plan : plans) {
            planids.add(plan.getPkValue());
        }

        // 项目物料需求清单内码找到对应批量清单内码
        Map<Object, Object> match = new HashMap<>();
        // 项目物料需求清单内码找到单据编号
        HashMap<Object, String> billnomap = new HashMap<>();
        // Built after saveOP so the new lists, now linked to their entries, are included in match.
        querymatch(bills, plans, match, billnomap);

        OperationResult or = new OperationResult();
        try {
            or = OperationServiceHelper.executeOperate("submit", "pmts_materialreqlist", planids.toArray(),
                getOpreation());
        } catch (Exception exception) {
            throw new KDBizException(ResManager.loadKDString("提交过程出现异常，请联系系统管理员。",
                "MaterialReqBatSaveOP_1", "mmc-pmts-opplugin"));
        } finally {
            // The rollback below runs only when the submit result reports failure.
            if (!or.isSuccess()) {
                dealFailMessage(billnomapping, match, billnomap, or, valmapping, errormsgs);
                //提交失败时找出批量清单中需要回滚的单据
                List<Object> successPkIds = or.getSuccessPkIds();
                List<Object> needrollbackbill = new ArrayList<>(16);

                queryneedRollback(match, successPkIds, needrollbackbill);

                // 提交失败，需要调用删除服务，同时保证批量清单的单据状态为暂存状态
                ArrayList<Object> unsubmitbill = new ArrayList<>(8);
                ArrayList<Object> deletebill = new ArrayList<>(8);

                for (DynamicObject bill : bills) {
                    if (needrollbackbill.contains(bill.getPkValue())) {
                        // The bill status is set to "A" in memory only; nothing here saves the
                        // bill.
                        bill.set("billstatus", "A");

                        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                        HashSet<DynamicObject> needremove = new HashSet<>();

                        for (DynamicObject entry : entryentity) {
                            DynamicObject singlebill = entry.getDynamicObject("singlebill");
                            // Lists that did submit are collected to be unsubmitted.
                            if (singlebill != null && successPkIds.contains(singlebill.getPkValue())) {
                                unsubmitbill.add(singlebill.getPkValue());
                            }
                            // An entry that had no list before this call had its list created by
                            // saveOP. That list is queued for deletion and the entry is taken out
                            // of the bill's collection.
                            if (noexist.contains(entry.getPkValue())) {
                                if (singlebill != null) {
                                    deletebill.add(singlebill.getPkValue());
                                }
                                needremove.add(entry);
                            }
                        }
                        // Removal is done after the loop so the collection is not modified while
                        // it is being iterated.
                        for (DynamicObject dynamicObject : needremove) {
                            entryentity.remove(dynamicObject);
                        }

                    }
                }

                // Succeeded lists are unsubmitted first, then the lists created by this call are
                // deleted. Both calls cover every bill that needs rollback.
                OperationServiceHelper.executeOperate("unsubmit", "pmts_materialreqlist", unsubmitbill.toArray(),
                    getOpreation());

                OperationServiceHelper.executeOperate("delete", "pmts_materialreqlist", deletebill.toArray(),
                    getOpreation());
            }
        }
    }

    /**
     * 获取批量清单单据编号及尚未关联项目物料需求清单的分录
     *
     * @param bills 批量清单单据
     * @param noexist 不存在的清单内码
     * @param billnomapping 批量清单内码找到单据编号
     */
    private static void querybillno(DynamicObject[] bills, Set<Object> noexist,
        HashMap<Object, String> billnomapping) {

        // Records every bill's number. Entries without a linked list are added to noexist by the
        // entry's own primary key.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            billnomapping.put(bill.getPkValue(), bill.getString("billno"));
            for (DynamicObject entry : entryentity) {
                DynamicObject singlebill = entry.getDynamicObject("singlebill");
                if (Objects.isNull(singlebill)) {
                    noexist.add(entry.getPkValue());
                }
            }
        }
    }

    /**
     * 项目物料需求清单内码找到对应批量清单内码
     *
     * @param bills 批量清单单据
     * @param plans 需求清单
     * @param match 项目物料需求清单内码找到对应批量清单内码
     * @param billnomap 项目物料需求清单内码找到单据编号
     */
    private static void querymatch(DynamicObject[] bills, List<DynamicObject> plans, Map<Object, Object> match,
        HashMap<Object, String> billnomap) {
        // Maps each list's ID to its bill number, for prefixing failure messages.
        for (DynamicObject plan : plans) {
            Object pkValue = plan.getPkValue();
            billnomap.put(pkValue, plan.getString("billno"));
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject singlebill = entry.getDynamicObject("singlebill");
                if (singlebill == null) {
                    continue;
                }
                // Maps a list to the batch bill that owns it. If the same list is linked from
                // several entries, the last bill visited wins.
                match.put(singlebill.getPkValue(), bill.getPkValue());
            }
        }
    }

    /**
     * 操作配置
     *
     * @return 操作配置
     */
    private static OperateOption getOpreation() {
        // Builds a fresh option for each call, setting the permission, warning, interaction and
        // batch-generation variables to "true".
        OperateOption create = OperateOption.create();
        create.setVariableValue("ishasright", "true");
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        create.setVariableValue("batgenerate", "true");
        return create;
    }

    /**
     * 将操作失败信息匹配到对应的批量清单
     *
     * @param billnomapping 批量清单内码找到单据编号
     * @param match 项目物料需求清单内码找到批量清单内码
     * @param billnomap 项目物料需求清单内码找到单据编号
     * @param or 返回值
     * @param valmapping 批量清单单据的值映射
     * @param errormsgs 错误信息
     */
    private static void dealFailMessage(HashMap<Object, String> billnomapping, Map<Object, Object> match,
        HashMap<Object, String> billnomap, OperationResult or, Map<Object, Integer> valmapping,
        Map<Integer, String> errormsgs) {

        // Every error or validation message produced by the list operation, each carrying the
        // primary key of the list it belongs to.
        List<IOperateInfo> allErrorOrValidateInfo = or.getAllErrorOrValidateInfo();

        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String message = iOperateInfo.getMessage();
            Object pkValue = iOperateInfo.getPkValue();
            // Puts the list's own number in front once, for example "X1：message", so that a bill
            // with several lists shows which list failed.
            if (!message.contains(billnomap.get(pkValue) + "：")) {
                message = billnomap.get(pkValue) + "：" + message;
            }
            if (StringUtils.isEmpty(message)) {
                continue;
            }
            // Resolved in two steps, list to batch bill to batch index. The messages for one index
            // are appended in order without the containment check the validators use.
            Integer i = valmapping.get(match.get(pkValue));
            if (errormsgs.containsKey(i)) {
                String error = errormsgs.get(i);
                error += "\n" + message;
                errormsgs.put(i, error);
                continue;
            }
            errormsgs.put(i, message);
        }
    }

    /**
     * 需要回滚的单据
     *
     * @param match 项目物料需求清单内码找到批量清单内码
     * @param successPkIds 项目物料需求清单操作成功内码
     * @param needrollbackbill 需要回滚的批量清单
     */
    private static void queryneedRollback(Map<Object, Object> match, List<Object> successPkIds,
        List<Object> needrollbackbill) {
        // 找出批量清单中需要回滚的单据
        for (Map.Entry<Object, Object> entry : match.entrySet()) {
            // A bill is added once for each of its failed lists, so it can appear several times.
            // Callers only use contains.
            Object singlebill = entry.getKey();
            Object bill = entry.getValue();
            if (!successPkIds.contains(singlebill)) {
                needrollbackbill.add(bill);
            }
        }
    }

}
