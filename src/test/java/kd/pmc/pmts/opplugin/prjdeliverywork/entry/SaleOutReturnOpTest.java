/*
 * Tests the sale-out return operation on delivery page 6, using the run, newLogs, bill and
 * assertQty helpers of MatReqShipOpTest, with the delivery data reloaded before each test. One
 * test checks that each sales-out gets its own return bill with the returned quantity. The other
 * checks that rows on one sales-out line are refused together when their sum exceeds the line.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.assertQty;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.bill;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.newLogs;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class SaleOutReturnOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/delivery.json");
    }

    @Test
    void saleOutReturnMakesAReturnBillPerSalesOutWithTheReturnedQuantity() {
        // Rows 0 and 1 on two sales-outs give SOR-0001 and SOR-0002.
        OperationResult result = run("saleoutreturn", 6, "0,1", null);

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject line = bill("im_saloutbill", "SOR-0002").getDynamicObjectCollection("billentry").get(0);
        assertEquals(5021L, line.getLong("srcbillentryid"));
        assertQty("1", line.get("qty"));
        assertQty("565", line.get("amountandtax"));
        assertEquals("SOR-0001", newLogs().get(0).getString("targetbillnos"));
        assertEquals("B", newLogs().get(1).getString("status"));
    }

    @Test
    void rowsOnOneSalesOutLineAreRefusedWhenTogetherTheyReturnMoreThanItHolds() {
        // 2 and 4 of a line of 5
        DynamicObject page = Store.get("pmts_prjdelivery", 6L);
        page.getDynamicObjectCollection("entryentity").get(2).set("returnqty", 4);
        Store.save(page);

        // Rows 0 and 2 share one line of 5, and 2 + 4 = 6 is over it, so one error is reported for
        // the pair.
        OperationResult result = run("saleoutreturn", 6, "0,2", null);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        // Matching on the SOR prefix ignores any other im_saloutbill rows already in the data, so
        // only new return bills count.
        assertTrue(Store.rows("im_saloutbill").stream().noneMatch(b -> b.getString("billno").startsWith("SOR")));
    }
}
