package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.assertQty;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.bill;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.newLogs;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.TestStore;

class SaleOutReturnOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/delivery.json");
    }

    @Test
    void saleOutReturnMakesAReturnBillPerSalesOutWithTheReturnedQuantity() {
        OperationResult result = run("saleoutreturn", 6, "0,1", null);

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject line = bill("im_saloutbill", "SOR-0002").getDynamicObjectCollection("billentry").get(0);
        assertEquals(5021L, line.getLong("srcbillentryid"));
        assertQty("1", line.get("qty"));
        assertQty("565", line.get("amountandtax"));
        assertEquals("SOR-0001", newLogs().get(0).getString("targetbillnos"));
        assertEquals("B", newLogs().get(1).getString("status"));
    }
}
