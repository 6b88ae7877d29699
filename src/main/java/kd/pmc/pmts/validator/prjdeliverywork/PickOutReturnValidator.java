/*
 * Checks a pick-out return before it runs. For each data entity it walks the 'entryentity' rows,
 * limited to the row indexes in the 'selectedEntryRows' option when that option is given. For each
 * row it checks the return quantity and records the row's source bill id and entry id, tagged with
 * the material requisition outbound bill type. After the row loop, that entity's collected sources
 * go to PrjShipLogHelper in one call to ask whether a return is already in progress on them.
 * Errors are added per data entity and never stop the loops, so one entity can collect several
 * messages.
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
 * <p>领料出库退货校验器</p>
 * <p>校验范围：选中行（通过OPTION_SELECTED_ROWS参数传递，未传时校验全部行）</p>
 * <p>校验要求：</p>
 * <ul>
 *   <li>退货数量必须大于0</li>
 *   <li>退货数量 ≤ 数量 - 已退货数量</li>
 *   <li>并发控制：检查同一领料出库单是否有进行中的退货操作</li>
 * </ul>
 */
public class PickOutReturnValidator extends AbstractValidator {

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
        // Parsed once before any entity is visited, because the option applies to the whole
        // operation; null means every row of every entity is checked.
        Set<Integer> selectedSet = getSelectedRowSet();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject pageObj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");
            // Created fresh for each data entity so the concurrency check only sees this entity's
            // selected rows.
            List<Map<String, Object>> entryDetailsForCheck = new ArrayList<>();
            returnQtySums.clear();

            for (int i = 0; i < entries.size(); i++) {
                // Indexes are zero-based positions in the entry collection, so an option value of
                // "0,2" keeps the first and third rows and skips all others.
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
        // Three keys are stored, and a capacity of 4 with the default 0.75 load factor gives a
        // resize threshold of 3, so the map never resizes.
        Map<String, Object> detail = new HashMap<>(SOURCE_DETAIL_CAPACITY);
        detail.put("srcBillType", "im_materialreqoutbill");
        detail.put("srcBillId", row.get("srcbillid"));
        detail.put("srcEntryId", row.get("srcbillentryid"));
        return detail;
    }

    /**
     * 校验退货数量：退货数量必须大于0，且不能超过可退货数量。
     */
    private void validateReturnQuantity(ExtendedDataEntity dataEntity, DynamicObject row) {
        BigDecimal returnQty = row.getBigDecimal("returnqty");
        // Read before the checks so that both error messages can name the material.
        String materialCode = getMaterialCode(row);
        String billNo = row.getString("srcbillno");

        // Null, zero and negative quantities all fail here, and the return skips the upper-bound
        // check, so a row gets at most one quantity message.
        if (returnQty == null || returnQty.compareTo(BigDecimal.ZERO) <= 0) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据编号【%1$s】物料【%2$s】的【退货数量】必须大于0。", "PickOutReturnValidator_0", "mmc-pmts-opplugin"),
                    billNo, materialCode));
            return;
        }

        BigDecimal quantity = row.getBigDecimal("qty");
        // Without a quantity no limit can be computed, so the row passes the upper-bound check.
        if (quantity == null) {
            return;
        }
        BigDecimal returnedQty = row.getBigDecimal("returnedqty");
        if (returnedQty == null) {
            // A missing returned quantity counts as nothing returned yet.
            returnedQty = BigDecimal.ZERO;
        }
        BigDecimal maxReturn = quantity.subtract(returnedQty);
        BigDecimal totalQty = returnQtySums.merge(row.get("srcbillentryid"), returnQty, BigDecimal::add);
        // Example: qty 10 and returned 4 give a limit of 6; a return of 6 (with the rows before it
        // on the same entry) passes because only a strictly larger value fails, while 6.5 fails.
        if (totalQty.compareTo(maxReturn) > 0) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据编号【%1$s】物料【%2$s】的退货数量超过了可退货数量。", "PickOutReturnValidator_1", "mmc-pmts-opplugin"),
                    billNo, materialCode));
        }
    }

    /**
     * 调用公共工具类对所有来源信息进行并发检查。
     */
    private void checkConcurrency(ExtendedDataEntity dataEntity, List<Map<String, Object>> entryDetailsForCheck) {
        // Empty when no row was kept, for example when every selected index lies beyond the entry
        // count; in that case the helper is not called.
        if (!entryDetailsForCheck.isEmpty()) {
            // One positive answer adds a single message for the whole entity, not one per row.
            if (PrjShipLogHelper.hasOngoingOperations("return", entryDetailsForCheck)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("存在正在进行的退货操作，请稍后再试。", "PickOutReturnValidator_2", "mmc-pmts-opplugin"));
            }
        }
    }

    /**
     * 获取分录行物料编码，失败时降级返回行主键。
     */
    private String getMaterialCode(DynamicObject row) {
        try {
            // Any failure while reading the nested material number is swallowed, and a null number
            // falls through as well, so the message then shows the row's primary key.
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
            // A missing or empty option means no row filter.
            if (val == null || val.isEmpty()) {
                return null;
            }
            String[] parts = val.split(",");
            Set<Integer> result = new HashSet<>(parts.length);
            for (String s : parts) {
                // Spaces around each index are accepted, so "1, 3" works, and repeated indexes
                // collapse in the set.
                result.add(Integer.parseInt(s.trim()));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
