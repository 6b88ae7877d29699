/*
 * Tests the pick-out return operation on delivery page 5, using the run, newLogs, bill and
 * assertQty helpers of MatReqShipOpTest, with the delivery data reloaded before each test. One
 * test checks the return bills written from pick-out lines. The other checks that a return above
 * what is left on a pick-out line is refused, whether one row asks too much or several rows do
 * together.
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

class PickOutReturnOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/delivery.json");
    }

    @Test
    void pickOutReturnMakesAReturnBillPerPickOutWithTheReturnedQuantity() {
        // Two rows on two pick-outs give two return bills, MOR-0001 and MOR-0002.
        OperationResult result = run("pickoutreturn", 5, "0,1", null);

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject line = bill("im_materialreqoutbill", "MOR-0002").getDynamicObjectCollection("billentry").get(0);
        assertEquals(4021L, line.getLong("srcbillentryid"));
        assertQty("3", line.get("qty"));
        assertQty("3", line.get("baseqty"));
        // 339 for 3 is 113 per unit; qty equals baseqty here, so the unit conversion of this line
        // is 1.
        assertQty("339", line.get("amountandtax"));
        assertEquals("MOR-0001", newLogs().get(0).getString("targetbillnos"));
        assertEquals("B", newLogs().get(1).getString("status"));
    }

    @Test
    void aReturnAboveWhatIsLeftOnThePickOutLineIsRefused() {
        // 6 of a line of 5 with nothing returned yet, next to a line with 6 of 8 left after 2 returned
        DynamicObject page = Store.get("pmts_prjdelivery", 5L);
        page.getDynamicObjectCollection("entryentity").get(1).set("returnqty", 6);
        Store.save(page);

        // Only rows 1 and 2 run and only row 1 is over its line, so exactly one error, naming
        // M-02, comes back and no log is written.
        OperationResult result = run("pickoutreturn", 5, "1,2", null);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("M-02"));
        assertTrue(newLogs().isEmpty());

        // 4 and 3 on the line with 6 left, each within it alone
        page.getDynamicObjectCollection("entryentity").get(0).set("srcbillentryid", 4021L);
        page.getDynamicObjectCollection("entryentity").get(0).set("returnqty", 4);
        page.getDynamicObjectCollection("entryentity").get(1).set("returnqty", 3);
        Store.save(page);
        assertFalse(run("pickoutreturn", 5, "0,1", null).isSuccess());
    }
}
