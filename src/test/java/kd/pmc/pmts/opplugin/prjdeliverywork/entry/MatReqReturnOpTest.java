/*
 * Checks the return operation on project delivery pages from examples/delivery.json, which is
 * reloaded before each test. A sales return creates return applications against contract and order
 * lines. A project return spreads the quantity over audited pick-out bills, latest first, and is
 * refused beyond what they cover. It reuses run, bill, assertQty and newLogs from
 * MatReqShipOpTest; run is called with page 3 or 4, a row list such as "0,1", and "A" in the sales
 * case or null in the project case.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.assertQty;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.bill;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.newLogs;
import static kd.pmc.pmts.opplugin.prjdeliverywork.entry.MatReqShipOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class MatReqReturnOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/delivery.json");
    }

    @Test
    void salesReturnMakesReturnApplicationsFromContractAndOrderLines() {
        OperationResult result = run("return", 3, "0,1", "A");

        assertTrue(result.isSuccess(), result.toString());
        // The first line of RA-0001 comes from contract entry 10011 with qty 2 and 226 including
        // tax.
        DynamicObject fromContract = bill("sm_returnapply", "RA-0001").getDynamicObjectCollection("billentry").get(0);
        assertEquals(10011L, fromContract.getLong("srcbillentryid"));
        assertQty("2", fromContract.get("qty"));
        assertQty("226", fromContract.get("amountandtax"));
        // RA-0002 holds qty 1 and is the target of the second log; the first recorded branch is
        // for sm_returnapply.
        assertQty("1", bill("sm_returnapply", "RA-0002").getDynamicObjectCollection("billentry").get(0).get("qty"));
        assertEquals("RA-0002", newLogs().get(1).getString("targetbillnos"));
        assertEquals("sm_returnapply", KDTXUtils.recorded().get(0).get("entity"));

        // 2 and 4 back on the contract line with 5 delivered
        TestStore.load("examples/delivery.json");
        // Row 1 is moved onto contract entry 10011 with 4 to return; together with row 0's 2 that
        // makes 6 against 5 delivered, so the return is refused.
        DynamicObject page = Store.get("pmts_prjdelivery", 3L);
        page.getDynamicObjectCollection("entryentity").get(1).set("assbillentryid", 10011L);
        page.getDynamicObjectCollection("entryentity").get(1).set("returnqty", 4);
        page.getDynamicObjectCollection("entryentity").get(1).set("deliveryqty", 5);
        Store.save(page);
        assertFalse(run("return", 3, "0,1", "A").isSuccess());
    }

    @Test
    void projectReturnIsSpreadOverAuditedPickOutsLatestFirstAndRefusedBeyondThem() {
        OperationResult result = run("return", 4, "0,1", null);

        assertTrue(result.isSuccess(), result.toString());
        // 10 of M-01: 6 left on MO-402 (10 May), the other 4 from MO-401 (1 May); MO-403 is not audited
        DynamicObjectCollection latest = bill("im_materialreqoutbill", "MOR-0001").getDynamicObjectCollection("billentry");
        assertEquals(4021L, latest.get(0).getLong("srcbillentryid"));
        assertQty("6", latest.get(0).get("baseqty"));
        assertEquals(4022L, latest.get(1).getLong("srcbillentryid"));
        assertQty("3", latest.get(1).get("baseqty"));
        DynamicObject earlier = bill("im_materialreqoutbill", "MOR-0002").getDynamicObjectCollection("billentry").get(0);
        assertEquals(4011L, earlier.getLong("srcbillentryid"));
        assertQty("4", earlier.get("qty"));
        List<DynamicObject> logs = newLogs();
        // There are three logs: the first records 6, and the third has status B.
        assertEquals(3, logs.size());
        assertQty("6", logs.get(0).get("operateqty"));
        assertEquals("B", logs.get(2).getString("status"));
        // Both return bills go into one branch, the latest pick-out first.
        assertEquals(Arrays.asList("MOR-0001", "MOR-0002"), KDTXUtils.recorded().get(0).get("billNos"));

        // Reloading drops the bills and logs created above before the over-limit case.
        TestStore.load("examples/delivery.json");
        DynamicObject page = Store.get("pmts_prjdelivery", 4L);
        // 13 on row 0 is more than the audited pick-outs can cover.
        page.getDynamicObjectCollection("entryentity").get(0).set("returnqty", 13);
        Store.save(page);

        result = run("return", 4, "0", null);

        assertFalse(result.isSuccess());
        // The refusal names M-01, writes no log, and leaves 4 pick-out rows in the store, so
        // nothing from the refused return is kept.
        assertTrue(result.getMessage().contains("M-01"), result.getMessage());
        assertTrue(newLogs().isEmpty());
        assertEquals(4, Store.rows("im_materialreqoutbill").size());
    }
}
