/*
 * Stand-in for BillAmountHelper of the supply-chain base module: the amounts of a bill's entry
 * rows (entry billentry) from qty, price or priceandtax, and taxrate (a percentage, 13 = 13%):
 * amount, taxamount, amountandtax, and the other of the two prices. A row with priceandtax but no
 * price is priced with tax; otherwise price counts. Amounts are rounded to the amtprecision of
 * the bill's settlecurrency or currency (the reference's own value, else its bd_currency row in
 * the store); without one they are not rounded.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class BillAmountHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Works out the amounts of every billentry row of each bill, in place. */
    public static void calcFullAmount(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Integer precision = amountPrecision(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                for (Map.Entry<String, Object> change : calcEntry(entry, precision).entrySet()) {
                    entry.set(change.getKey(), change.getValue());
                }
            }
        }
    }

    /**
     * The amtprecision of the row's settlecurrency or currency, or null. Shared with the
     * AlgorithmHelper stand-in.
     */
    public static Integer amountPrecision(DynamicObject row) {
        for (String field : new String[]{"settlecurrency", "currency"}) {
            DynamicObject currency = row.get(field) instanceof DynamicObject ? row.getDynamicObject(field) : null;
            long id = currency != null ? DynamicObject.toLong(currency.getPkValue()) : DynamicObject.toLong(row.get(field));
            if (currency != null && currency.get("amtprecision") != null) {
                return currency.getInt("amtprecision");
            }
            DynamicObject stored = id == 0L ? null : Store.get("bd_currency", id);
            if (stored != null && stored.get("amtprecision") != null) {
                return stored.getInt("amtprecision");
            }
        }
        return null;
    }

    /**
     * The entry fields whose values the calculation changes, with their new values (the entry is
     * not touched). Shared with the AlgorithmHelper stand-in.
     */
    public static Map<String, Object> calcEntry(DynamicObject entry, Integer precision) {
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal price = entry.getBigDecimal("price");
        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        BigDecimal rate = BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(HUNDRED));
        BigDecimal amount;
        BigDecimal taxAmount;
        BigDecimal amountAndTax;
        if (price.signum() == 0 && priceAndTax.signum() != 0) {
            amountAndTax = round(qty.multiply(priceAndTax), precision);
            amount = round(amountAndTax.divide(rate, 10, RoundingMode.HALF_UP), precision);
            taxAmount = amountAndTax.subtract(amount);
            price = plain(priceAndTax.divide(rate, 10, RoundingMode.HALF_UP));
        } else {
            amount = round(qty.multiply(price), precision);
            taxAmount = round(amount.multiply(rate.subtract(BigDecimal.ONE)), precision);
            amountAndTax = amount.add(taxAmount);
            priceAndTax = plain(price.multiply(rate));
        }
        Map<String, Object> changes = new LinkedHashMap<>();
        put(changes, entry, "price", price);
        put(changes, entry, "priceandtax", priceAndTax);
        put(changes, entry, "amount", amount);
        put(changes, entry, "taxamount", taxAmount);
        put(changes, entry, "amountandtax", amountAndTax);
        return changes;
    }

    private static void put(Map<String, Object> changes, DynamicObject entry, String field, BigDecimal value) {
        Object old = entry.get(field);
        if (old == null || DynamicObject.toBigDecimal(old).compareTo(value) != 0) {
            changes.put(field, value);
        }
    }

    private static BigDecimal round(BigDecimal v, Integer precision) {
        return precision == null ? plain(v) : v.setScale(precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal plain(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }
}
