/*
 * Stand-in for the platform's UnitConvertHelper: unit conversion from conversion rows in the store.
 * Reads entity bd_measureunitconv (material: the material master, empty for every material;
 * srcunit, desunit; numerator, denominator: 1 srcunit = numerator / denominator desunit). A row
 * for the material wins over one for every material; a row the other way round is used inverted.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UnitConvertHelper {

    /**
     * The quantity qty in srcUnitId expressed in desUnitId; the same quantity for the same unit.
     * Without a conversion row (or with a zero factor) the reason goes to errMsg and null is returned.
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, long desUnitId, long srcUnitId, long materialId,
                                             StringBuilder errMsg) {
        if (qty == null || desUnitId == srcUnitId) {
            return qty;
        }
        BigDecimal[] factor = null;
        boolean forMaterial = false;
        for (DynamicObject row : Store.rows("bd_measureunitconv")) {
            long material = row.getLong("material.id");
            if (material != 0L && material != materialId || factor != null && (forMaterial || material == 0L)) {
                continue;
            }
            long src = row.getLong("srcunit.id");
            long des = row.getLong("desunit.id");
            BigDecimal num = row.getBigDecimal("numerator");
            BigDecimal den = row.getBigDecimal("denominator");
            if (src == srcUnitId && des == desUnitId) {
                factor = new BigDecimal[]{num, den};
            } else if (src == desUnitId && des == srcUnitId) {
                factor = new BigDecimal[]{den, num};
            } else {
                continue;
            }
            forMaterial = material != 0L;
        }
        if (factor == null || factor[0].signum() == 0 || factor[1].signum() == 0) {
            errMsg.append("no conversion from unit ").append(srcUnitId).append(" to unit ").append(desUnitId)
                    .append(" for material ").append(materialId);
            return null;
        }
        BigDecimal result = qty.multiply(factor[0]).divide(factor[1], 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
