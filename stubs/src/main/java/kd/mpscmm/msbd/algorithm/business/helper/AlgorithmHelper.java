/*
 * Stand-in for AlgorithmHelper of the supply-chain base module: recalculates entry rows after a
 * field changed, with the same amount rules as the BillAmountHelper stand-in (qty, price or
 * priceandtax, taxrate -> amount, taxamount, amountandtax, the other price), rounded to the
 * amtprecision of the row's own settlecurrency or currency (bd_currency) when it has one.
 */
package kd.mpscmm.msbd.algorithm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;

public class AlgorithmHelper {

    /**
     * One map per entry row, in order: the fields the calculation changes and their new values
     * (empty when nothing changes). The rows themselves are not touched. Every change of the
     * named field leads to the same recalculation.
     */
    public static List<Map<String, Object>> batchEntryCalculate(String entity, List<DynamicObject> entries,
                                                                String changedField) {
        List<Map<String, Object>> results = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            results.add(BillAmountHelper.calcEntry(entry, BillAmountHelper.amountPrecision(entry)));
        }
        return results;
    }
}
