/*
 * Checks a sales-out return before it runs. For each data entity it walks the 'entryentity' rows,
 * or only the zero-based indexes listed in the 'selectedEntryRows' option. It validates each row's
 * return quantity and collects each row's source bill id and entry id, tagged with the sales
 * outbound bill type. Once the rows of an entity are done, the collected list goes to
 * PrjShipLogHelper in one call to ask whether a return on those sources is already under way. Each
 * error is attached to its data entity without stopping iteration, so several messages can pile up
 * on one entity.
 */
package kd.pmc.pmts.validator.prjdeliverywork;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;

/**
 * <p>销售出库退货校验器</p>
 * <p>校验范围：选中行（通过OPTION_SELECTED_ROWS参数传递，未传时校验全部行）</p>
 * <p>校验要求：</p>
 * <ul>
 *   <li>退货数量必须大于0</li>
 *   <li>退货数量 ≤ 数量 - 已退货数量</li>
 *   <li>并发控制：检查同一销售出库单是否有进行中的退货操作</li>
 * </ul>
 */
public class SaleOutReturnValidator extends AbstractValidator {

    /** 选中行参数名 */
    static final String OPTION_SELECTED_ROWS = "selectedEntryRows";
    /** 来源信息 Map 初始容量 */
    private static final int SOURCE_DETAIL_CAPACITY = 4;
    /**
     * Return quantity so far per source entry of the entity being checked, as rows on one entry
     * return together.
     */
    private final Map<Object, BigDecimal> returnQtySums = new HashMap<>(16);

    @Override
    public void validate() {
        // Read once for the whole operation; null means no filtering, so every row of every entity
        // is checked.
        Set<Integer> selectedSet = getSelectedRowSet();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject pageObj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");
            // A new list for each data entity keeps the concurrency check limited to that entity's
            // rows.
            List<Map<String, Object>> entryDetailsForCheck = new ArrayList<>();
            returnQtySums.clear();

            for (int i = 0; i < entries.size(); i++) {
                // With an option value of "1" only the second row is checked; all other rows are
                // neither validated nor sent to the concurrency check.
                if (selectedSet != null && !selectedSet.contains(i)) {
                    continue;
                }

                DynamicObject row = entries.get(i);
                // 1. 收集来源信息
                entryDetailsForCheck.add(collectSourceInfo(row));
                // 2. 校验退货数量
                validateReturnQuantity(dataEntity, row);
            }

            // 3. 并发控制检查
            checkConcurrency(dataEntity, entryDetailsForCheck);
        }
    }

    /**
     * 收集来源单据信息。
     *
     * @return 当前行的来源信息 Map（用于后续并发检查）
     */
    private Map<String, Object> collectSourceInfo(DynamicObject row) {
        // Holds three keys; a capacity of 4 at the default 0.75 load factor allows 3 entries
        // without a resize.
        Map<String,Object> detail = new HashMap<>(SOURCE_DETAIL_CAPACITY);
        detail.put("srcBillType", "im_saloutbill");
        detail.put("srcBillId", row.get("srcbillid"));
        detail.put("srcEntryId", row.get("srcbillentryid"));
        return detail;
    }

    /**
     * 校验退货数量：退货数量必须大于0，且不能超过可退货数量。
     */
    private void validateReturnQuantity(ExtendedDataEntity dataEntity, DynamicObject row) {
        BigDecimal returnQty = row.getBigDecimal("returnqty");
        // Looked up before validating so either message can include the material.
        String materialCode = getMaterialCode(row);
        String billNo = row.getString("srcbillno");

        // Null, zero or negative quantities fail, and the early return means a row never also gets
        // the over-limit message.
        if (returnQty == null || returnQty.compareTo(BigDecimal.ZERO) <= 0) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据编号【%1$s】物料【%2$s】的【退货数量】必须大于0。", "SaleOutReturnValidator_0", "mmc-pmts-opplugin"),
                    billNo, materialCode));
            return;
        }

        BigDecimal quantity = row.getBigDecimal("qty");
        // With no quantity there is no limit to compare against, so the row passes.
        if (quantity == null) {
            return;
        }
        BigDecimal returnedQty = row.getBigDecimal("returnedqty");
        if (returnedQty == null) {
            // A null returned quantity is treated as zero already returned.
            returnedQty = BigDecimal.ZERO;
        }
        BigDecimal maxReturn = quantity.subtract(returnedQty);
        BigDecimal totalQty = returnQtySums.merge(row.get("srcbillentryid"), returnQty, BigDecimal::add);
        // Example: qty 8 with 3 already returned gives a limit of 5; returning 5 (with the rows
        // before it on the same entry) is allowed, and 5.01 is rejected.
        if (totalQty.compareTo(maxReturn) > 0) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据编号【%1$s】物料【%2$s】的退货数量超过了可退货数量。", "SaleOutReturnValidator_1", "mmc-pmts-opplugin"),
                    billNo, materialCode));
        }
    }

    /**
     * 调用公共工具类对所有来源信息进行并发检查。
     */
    private void checkConcurrency(ExtendedDataEntity dataEntity, List<Map<String, Object>> entryDetailsForCheck) {
        // When no row was kept, for instance because the selected indexes all exceed the row
        // count, the helper is never called.
        if (!entryDetailsForCheck.isEmpty()) {
            // A busy source adds one message for the entity as a whole, not one per row.
            if (PrjShipLogHelper.hasOngoingOperations("return", entryDetailsForCheck)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("存在正在进行的退货操作，请稍后再试。", "SaleOutReturnValidator_2", "mmc-pmts-opplugin"));
            }
        }
    }

    /**
     * 获取分录行物料编码，失败时降级返回行主键。
     */
    private String getMaterialCode(DynamicObject row) {
        try {
            // An exception while reading the nested material number is ignored, and a null number
            // falls through too, so the row's primary key is shown instead.
            String code = row.getString("materialid.number");
            if (code != null) {
                return code;
            }
        } catch (Exception ignored) {
        }
        return String.valueOf(row.getPkValue());
    }

    /**
     * 从操作参数中获取选中行索引集合。
     *
     * @return 选中行索引集合，null 表示处理全部行
     */
    private Set<Integer> getSelectedRowSet() {
        try {
            String val = getOption().getVariableValue(OPTION_SELECTED_ROWS);
            // An absent or empty option disables the row filter.
            if (val == null || val.isEmpty()) {
                return null;
            }
            String[] parts = val.split(",");
            Set<Integer> result = new HashSet<>(parts.length);
            for (String s : parts) {
                // Surrounding spaces are trimmed and duplicate indexes merge in the set.
                result.add(Integer.parseInt(s.trim()));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
