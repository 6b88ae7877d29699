/*
 * Shared base for operation plugins that push selected delivery work entries into target bills and
 * record the outcome in ship logs. Subclasses supply the DTX business key. After the transaction,
 * afterExecuteOperationTransaction checks the submitAndAudit branch under that key and turns a
 * reported failure into a failed operation result. On errors, failAllAndThrow and
 * failPushGroupAndThrow delete the generated target bills, mark the ship log index ranges failed,
 * save the logs and throw. adjustTargetBillEntryQty sets target entry quantities with unit
 * conversion, and calcEntryAmounts recomputes dependent fields through the algorithm service.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.pmc.pmts.business.helper.DeliveryBotpHelper;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;

/**
 * 出货作业单分录操作插件抽象基类
 * <p>
 * 封装分录操作的通用逻辑：
 * <ul>
 *   <li>onPreparePropertys：预加载 seq 字段</li>
 *   <li>afterExecuteOperationTransaction：EC 组合分支失败检查</li>
 *   <li>saveTargetBillsForDtx：保存目标单并记录供 submitAndAudit 使用的身份信息</li>
 *   <li>failAllAndThrow：统一错误处理（撤单+标记日志+抛异常）</li>
 *   <li>failPushGroupAndThrow：按组逐条标记+批量保存+抛异常</li>
 *   <li>adjustTargetBillEntryQty：调整目标单分录数量</li>
 *   <li>calcEntryAmounts：重算金额字段</li>
 *   <li>resolveEntityName / 引用字段快速取值等工具方法</li>
 * </ul>
 */
public abstract class AbstractDeliveryEntryOp extends AbstractOperationServicePlugIn {

    /**
     * getClass() makes the log carry the concrete subclass's name rather than this base class's.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    // ==================== 常量 ====================

    /** 前端参数：选中分录行号（逗号分隔） */
    protected static final String OPTION_SELECTED_ROWS = "selectedEntryRows";

    /** DTX：目标实体名 */
    protected String dtxTargetEntity;

    /** DTX：目标单 PK */
    protected List<Object> dtxTargetPkIds;

    /** DTX：目标单编号 */
    protected List<String> dtxTargetBillNos;

    // ==================== DTX 标识符 ====================

    /**
     * 返回当前操作对应的 DTX businessKey 字符串
     * <p>
     * 返回 null 时跳过 EC 分支失败检查。
     *
     * @return DTX businessKey 字符串
     */
    protected abstract String getDtxBusinessKeyString();

    // ==================== 生命周期方法 ====================

    /**
     * 预加载 seq 字段
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("seq");
    }

    /**
     * 事务提交后：EC 组合分支失败检查，失败时将操作结果置为失败并显示错误信息
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // A subclass that returns null opts out of the branch check entirely, and the operation
        // result is left as it was.
        final String businessKey = getDtxBusinessKeyString();
        if (businessKey == null) {
            return;
        }

        // EC 分支：只检查 submitAndAudit 分支
        final List<String> targetBranchCodes = Collections.singletonList("submitAndAudit");
        // Only the submitAndAudit branch is checked, and a non-empty message means that branch
        // failed. The result is then marked failed and the message is shown to the user, even
        // though this runs after the transaction.
        final String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCodes);
        if (StringUtils.isNotEmpty(errorMsg)) {
            logger.error(String.format("[PrjDelivery] EC分支执行失败, businessKey=%s, error=%s", businessKey, errorMsg));
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(errorMsg);
            getOperationResult().setShowMessage(true);
        }
    }

    /**
     * 保存目标单，并记录 pkId + billNo 供 endOperationTransaction 调 DTX submitAndAudit。
     */
    protected void saveTargetBillsForDtx(String targetEntity, List<DynamicObject> targetBills) {
        DynamicObject[] billArray = targetBills.toArray(new DynamicObject[0]);
        DeliveryBotpHelper.saveForDtx(targetEntity, billArray);
        // 提取 pkId + billNo 供 endOperationTransaction 调 submitAndAudit 使用
        List<Object> pkIds = new ArrayList<>(billArray.length);
        List<String> billNos = new ArrayList<>(billArray.length);
        for (DynamicObject bill : billArray) {
            pkIds.add(bill.getPkValue());
            billNos.add(bill.getString("billno"));
        }
        // Stored only after saveForDtx returns; endOperationTransaction reads these three values
        // to submit and audit the saved bills.
        this.dtxTargetEntity = targetEntity;
        this.dtxTargetPkIds = pkIds;
        this.dtxTargetBillNos = billNos;
        logger.info(String.format(
                "[PrjDelivery] saveTargetBillsForDtx: entity=%s, pkIds=%s, billNos=%s",
                targetEntity, pkIds, billNos));
    }

    // ==================== 通用错误处理 ====================

    /**
     * 统一错误处理：撤单 → 全部标记为指定步骤失败 → 批量保存 → 抛出异常
     *
     * @param shipLogs         出货日志列表
     * @param groupIndexRanges 分组索引范围映射（groupKey → [startIdx, endIdx]）
     * @param targetEntity     目标实体标识
     * @param targetBills      已生成的目标单列表（用于失败时撤单）
     * @param step             失败发生的步骤
     * @param errorMsg         错误信息
     * @param contextRows      上下文行（未使用）
     */
    protected void failAllAndThrow(final List<DynamicObject> shipLogs,
                                   final Map<String, int[]> groupIndexRanges,
                                   final String targetEntity,
                                   final List<DynamicObject> targetBills,
                                   final String step,
                                   final String errorMsg,
                                   final List<DynamicObject> contextRows) {
        // Target bills are deleted before the logs are touched. The same step-wrapped message is
        // used for every group and for the thrown exception.
        DeliveryBotpHelper.deleteBillsSilently(targetEntity, targetBills);
        // Every group range is marked, so all logs in the batch end up failed regardless of which
        // group caused the error.
        for (final int[] range : groupIndexRanges.values()) {
            PrjShipLogHelper.markLogsFailed(shipLogs, range[0], range[1],
                    PrjShipLogHelper.wrapStep(step, errorMsg));
        }
        // Logs are saved as one batch after all ranges are marked. The KDBizException then stops
        // the caller's operation with the same step-wrapped text.
        PrjShipLogHelper.batchSaveLogs(shipLogs);
        throw new KDBizException(PrjShipLogHelper.wrapStep(step, errorMsg));
    }

    /**
     * 按组逐条错误处理：撤单 → 失败组标记具体错误，其他组标记为回滚 → 批量保存 → 抛出异常
     *
     * @param shipLogs          出货日志列表
     * @param groupIndexRanges  所有分组的索引范围映射（groupKey → [startIdx, endIdx]）
     * @param failedGroupKey    失败的组键
     * @param failedError       失败的错误信息
     * @param targetEntity      目标实体标识
     * @param targetBills       已生成的目标单列表（用于撤单）
     * @param failedGroupRows   失败组的行（未使用）
     */
    protected void failPushGroupAndThrow(final List<DynamicObject> shipLogs,
                                          final Map<String, int[]> groupIndexRanges,
                                          final String failedGroupKey,
                                          final String failedError,
                                          final String targetEntity,
                                          final List<DynamicObject> targetBills,
                                          final List<DynamicObject> failedGroupRows) {
        // 撤单
        DeliveryBotpHelper.deleteBillsSilently(targetEntity, targetBills);

        // 失败组标记具体错误，其他组标记为回滚
        final String rollbackReason = ResManager.loadKDString(
                "因关联分组失败而回滚。",
                "AbstractDeliveryEntryOp_0",
                "mmc-pmts-opplugin");
        for (final Map.Entry<String, int[]> rangeEntry : groupIndexRanges.entrySet()) {
            final int[] range = rangeEntry.getValue();
            // failedGroupKey must not be null, since equals is called on it. Example: with ranges
            // for groups A and B and A failing, A's logs get failedError and B's logs get the
            // rollback text, both wrapped with the push step.
            final String reason = failedGroupKey.equals(rangeEntry.getKey()) ? failedError : rollbackReason;
            PrjShipLogHelper.markLogsFailed(shipLogs, range[0], range[1],
                    PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), reason));
        }
        PrjShipLogHelper.batchSaveLogs(shipLogs);
        // The exception carries only the failing group's error, not the rollback text.
        throw new KDBizException(PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), failedError));
    }

    // ==================== 目标单分录修正 ====================

    /**
     * 调整目标单分录数量
     * <p>
     * 对每条能按 srcbillentryid 匹配到数量的目标分录：
     * 1. 设置数量到业务输入字段
     * 2. 通过 UnitConvertHelper 做单位换算，写入派生字段
     *
     * @param targetBills     目标单列表
     * @param entryQtyMap     原始分录 PK → 实际提交量映射
     * @param inputField      业务输入数量字段（"qty" 或 "baseqty"）
     * @param derivedField    换算派生字段（与 inputField 互补）
     * @param inputIsBaseQty  true 表示 inputField 为 baseqty，需换算到 qty
     */
    protected void adjustTargetBillEntryQty(final List<DynamicObject> targetBills,
                                             final Map<Long, BigDecimal> entryQtyMap,
                                             final String inputField,
                                             final String derivedField,
                                             final boolean inputIsBaseQty) {
        for (final DynamicObject bill : targetBills) {
            final DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            if (entries == null) {
                continue;
            }
            for (final DynamicObject entry : entries) {
                // Matching is by the source entry id stored on each target entry, and the long is
                // boxed for the lookup in the Long-keyed map.
                final long srcEntryId = entry.getLong("srcbillentryid");
                final BigDecimal qty = entryQtyMap.get(srcEntryId);
                // Target entries with no submitted quantity in the map are left as they are, and
                // neither quantity field is touched.
                if (qty == null) {
                    continue;
                }
                setEntryQtyWithConversion(entry, qty, inputField, derivedField, inputIsBaseQty);
            }
        }
    }

    /**
     * 设置分录数量并通过 UnitConvertHelper 做单位换算
     * <p>
     * 单位换算逻辑：
     * 1. 写入业务输入字段（qty 或 baseqty）
     * 2. 获取 baseunit 和 unit，两者均有值且不同时换算
     * 3. 根据输入字段方向换算，写入派生字段；否则派生字段直接取输入数量
     *
     * @param entry          目标分录 DynamicObject
     * @param inputQty       业务输入数量
     * @param inputField     业务输入数量字段（"qty" 或 "baseqty"）
     * @param derivedField   换算派生字段（与 inputField 互补）
     * @param inputIsBaseQty true 表示 inputField 为 baseqty，需换算到 qty
     */
    protected void setEntryQtyWithConversion(final DynamicObject entry,
                                              final BigDecimal inputQty,
                                              final String inputField,
                                              final String derivedField,
                                              final boolean inputIsBaseQty) {
        // 写入业务输入字段
        entry.set(inputField, inputQty);

        // 单位换算：baseunit <-> unit
        final long baseUnitId = getRefPkLong(entry, "baseunit");
        final long unitId = getRefPkLong(entry, "unit");
        // getRefPkLong returns 0 for a missing unit, so conversion runs only when both units exist
        // and differ. Otherwise both fields get the same quantity.
        if (baseUnitId != 0L && unitId != 0L && baseUnitId != unitId) {
            final long materialMasterId = getEntryMaterialMasterId(entry);
            final StringBuilder errMsg = new StringBuilder();
            // Direction example: with inputIsBaseQty true, inputQty is in baseunit, so the source
            // is baseunit, the target is unit, and the result goes to derivedField. With false the
            // two roles swap.
            final long targetUnitId = inputIsBaseQty ? unitId : baseUnitId;
            final long sourceUnitId = inputIsBaseQty ? baseUnitId : unitId;
            final BigDecimal derivedQty = UnitConvertHelper.calculateNewQty(inputQty, targetUnitId, sourceUnitId, materialMasterId, errMsg);
            // A conversion error is only logged, not thrown, and the method continues with
            // whatever quantity was returned.
            if (errMsg.length() > 0) {
                logger.warn("单位换算异常: " + errMsg);
            }
            // A null conversion result falls back to the input quantity, so the derived field is
            // always written.
            entry.set(derivedField, derivedQty != null ? derivedQty : inputQty);
        } else {
            entry.set(derivedField, inputQty);
        }
    }

    // ==================== 分录勾选过滤 ====================

    /**
     * 根据前端传入的 selectedEntryRows 参数过滤分录
     * <p>
     * 若未传参数，返回全部分录。
     * 行号为从 0 开始的索引，即 selectedEntryRows=3,5 表示取索引为 3 和 5 的分录。
     *
     * @param entries 原始分录集合
     * @return 过滤后的分录列表
     */
    protected List<DynamicObject> filterSelectedEntries(final DynamicObjectCollection entries) {
        Set<Integer> selectedSet = null;
        try {
            // Any failure while reading or parsing the option is swallowed. Example: "3, 5" trims
            // to indices 3 and 5. With "3,x", parsing stops at x, and because selectedSet already
            // exists, index 3 alone is kept.
            final String val = getOption().getVariableValue(OPTION_SELECTED_ROWS);
            if (val != null && !val.isEmpty()) {
                final String[] parts = val.split(",");
                selectedSet = new HashSet<>(parts.length);
                for (final String s : parts) {
                    selectedSet.add(Integer.parseInt(s.trim()));
                }
            }
        } catch (Exception ignored) {
            // 忽略取参或解析异常
        }
        // null means the option was absent or empty, or reading it threw before the set was built.
        // All entries are then returned as a new list the caller can modify without touching the
        // collection.
        if (selectedSet == null) {
            // 未传参数，返回全部分录
            return new ArrayList<>(entries);
        }
        // 仅取勾选的分录
        final List<DynamicObject> filtered = new ArrayList<>(selectedSet.size());
        // Indices outside 0..size-1 are ignored without error and duplicates collapse in the set.
        // The result keeps the collection's order, so "5,3" yields entry 3 then entry 5.
        for (int i = 0; i < entries.size(); i++) {
            if (selectedSet.contains(i)) {
                filtered.add(entries.get(i));
            }
        }
        return filtered;
    }

    // ==================== 金额重算 ====================

    /**
     * 对所有目标单的所有分录执行金额重算
     *
     * @param targetEntity 目标实体标识
     * @param targetBills  目标单列表
     */
    protected void calcEntryAmounts(final String targetEntity, final List<DynamicObject> targetBills) {
        // Entries of all target bills are flattened into one list so a single batch call covers
        // them. The constructor argument is only an initial capacity.
        final List<DynamicObject> allEntries = new ArrayList<>(targetBills.size());
        for (final DynamicObject bill : targetBills) {
            final DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billentry");
            if (billEntries != null) {
                allEntries.addAll(billEntries);
            }
        }
        if (allEntries.isEmpty()) {
            // With no entries the algorithm service is not called at all.
            return;
        }

        // 批量调用算法计算分录数据，返回的列表按位置与传入分录对应
        final List<Map<String, Object>> results =
                AlgorithmHelper.batchEntryCalculate(targetEntity, allEntries, "qty");
        // Results are matched to entries by position. A null result or a size mismatch cannot be
        // mapped back, so it aborts with an exception instead of applying partial changes.
        if (results != null && results.size() == allEntries.size()) {
            for (int i = 0; i < allEntries.size(); i++) {
                final Map<String, Object> changePropMap = results.get(i);
                // A null or empty map for a row means nothing changed on that entry.
                if (changePropMap == null || changePropMap.isEmpty()) {
                    continue;
                }
                final DynamicObject entry = allEntries.get(i);
                // 将算法返回的有变化的属性同步回参与计算的分录行
                for (final java.util.Map.Entry<String, Object> prop : changePropMap.entrySet()) {
                    // Values are written straight onto the entry objects taken from the target
                    // bills, so the bills carry the recomputed fields directly.
                    entry.set(prop.getKey(), prop.getValue());
                }
            }
        } else {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "金额重算失败：算法服务返回结果异常。",
                            "AbstractDeliveryEntryOp_calc_0",
                            "mmc-pmts-opplugin"));
        }
    }

    // ==================== 工具方法 ====================

    /** 获取引用字段的 number 编码 */
    protected static String getRefNumber(final DynamicObject row, final String refField) {
        final DynamicObject ref = row.getDynamicObject(refField);
        // A missing reference yields an empty string rather than null.
        return ref != null ? ref.getString("number") : "";
    }

    /** 获取引用字段的 name 显示名 */
    protected static String getRefName(final DynamicObject row, final String refField) {
        final DynamicObject ref = row.getDynamicObject(refField);
        return ref != null ? ref.getString("name") : "";
    }

    /**
     * 将实体标识解析为显示名称
     * <p>
     * 通过 EntityMetadataCache 获取实体元数据的当前语言显示名，
     * 获取失败时回退为原始实体标识。
     *
     * @param entityKey 实体标识
     * @return 显示名称，或原始标识
     */
    protected static String resolveEntityName(final String entityKey) {
        // A null or empty key is returned unchanged, so a null input gives null.
        if (entityKey == null || entityKey.isEmpty()) {
            return entityKey;
        }
        try {
            final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
            if (entityType == null) {
                return entityKey;
            }
            final LocaleString displayName = entityType.getDisplayName();
            if (displayName == null) {
                return entityKey;
            }
            final String localeName = displayName.getLocaleValue();
            return (localeName != null && !localeName.isEmpty()) ? localeName : entityKey;
        } catch (Exception e) {
            // Any lookup failure, like a missing entity type or display name, falls back to the
            // raw key instead of failing the operation.
            return entityKey;
        }
    }

    /**
     * 安全地从引用字段取 PK 的 long 值
     * <p>
     * - 字段值是 DynamicObject → 取其 PK（PK 为 Number 时）
     * - 字段值是 Number → 直接返回
     * - 其他 → 返回 0
     *
     * @param obj       源对象
     * @param fieldName 字段名（如 "baseunit"、"unit"）
     * @return PK 的 long 值，不可用时返回 0
     */
    protected static long getRefPkLong(final DynamicObject obj, final String fieldName) {
        final Object val = obj.get(fieldName);
        if (val instanceof DynamicObject) {
            final Object pk = ((DynamicObject) val).getPkValue();
            // 0 means "not available", including for a non-numeric PK. setEntryQtyWithConversion
            // relies on this value to skip conversion when a unit is missing.
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        return 0L;
    }

    /**
     * 从分录中获取物料主数据 PK（masterid 的 PK）
     * <p>
     * 链路：分录 → material/materialid → DynamicObject → masterid → PK
     * <p>
     * 处理情况：
     * 1. 字段名不同（material vs materialid），依次尝试
     * 2. masterid 可能是 PK 值，也可能是 DynamicObject
     *
     * @param entry 分录
     * @return masterid 的 PK 值，不可用时返回 0
     */
    protected static long getEntryMaterialMasterId(final DynamicObject entry) {
        // 依次尝试 material、materialid 字段
        Object material = entry.get("material");
        // material is tried first, and materialid is read only when material does not hold a
        // DynamicObject. 0 is returned when neither field does.
        if (!(material instanceof DynamicObject)) {
            material = entry.get("materialid");
            if (!(material instanceof DynamicObject)) {
                return 0L;
            }
        }
        final DynamicObject matObj = (DynamicObject) material;
        final Object masterid = matObj.get("masterid");
        // masterid may be stored as a raw id or as a referenced object, so both forms are read.
        // When 0 is returned, conversion still runs and passes material id 0 to UnitConvertHelper.
        if (masterid instanceof Number) {
            return ((Number) masterid).longValue();
        }
        if (masterid instanceof DynamicObject) {
            final Object pk = ((DynamicObject) masterid).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        return 0L;
    }
}
