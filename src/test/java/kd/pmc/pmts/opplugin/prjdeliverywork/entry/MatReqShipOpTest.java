/*
 * Tests the delivery page's ship operation end to end against an in-memory store that is reloaded
 * before each test. Each test calls run, then reads back the bills, ship logs and
 * distributed-transaction branches the operation left. Ship type "A" drives the sales path, which
 * writes delivery notices. A null ship type leaves the page variable unset, and page 2 then pushes
 * requisitions. The static helpers run, newLogs, bill and assertQty are imported by the
 * return-operation tests in this package, so changing them affects those classes too.
 */
package kd.pmc.pmts.opplugin.prjdeliverywork.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class MatReqShipOpTest {

    @BeforeEach
    void load() {
        // Tests save edited pages and delete source orders in the store, so reloading here keeps
        // one test's edits out of the next.
        TestStore.load("examples/delivery.json");
    }

    /** Runs an operation of the delivery page on the given rows, as the page does. */
    static OperationResult run(String operation, long page, String rows, String shipType) {
        OperateOption option = OperateOption.create();
        // selectedEntryRows is a comma-separated list of entry indices counted from 0, as "0,1,2"
        // shows.
        option.setVariableValue("selectedEntryRows", rows);
        if (shipType != null) {
            option.setVariableValue("pageShipType", shipType);
        }
        // Only the page's primary key goes in as the bill; the selected rows reach the operation
        // only through the option.
        return OperationServiceHelper.executeOperate(operation, "pmts_prjdelivery", new Object[]{page}, option);
    }

    /** The ship logs written by the run (the data file's own logs have ids below 1000). */
    static List<DynamicObject> newLogs() {
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject log : Store.rows("pmts_prjshiplog")) {
            // The id filter separates this run's logs from the loaded ones; tests then index the
            // list by position, so its order follows Store.rows.
            if (log.getLong("id") > 1000L) {
                logs.add(log);
            }
        }
        return logs;
    }

    static DynamicObject bill(String entity, String billNo) {
        for (DynamicObject bill : Store.rows(entity)) {
            if (billNo.equals(bill.getString("billno"))) {
                return bill;
            }
        }
        // A missing bill fails the test with its entity and number here, instead of with a
        // NullPointerException further on.
        throw new AssertionError(entity + " " + billNo + " not stored");
    }

    static void assertQty(String expected, Object actual) {
        // compareTo ignores scale, so "5" matches 5.00, where BigDecimal.equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toBigDecimal(actual)), expected + " <> " + actual);
    }

    @Test
    void salesShipMakesOneDeliveryNoticePerSourceBillAndRegistersSubmitAndAudit() {
        // Rows 0 to 2 come from two source bills, so two notices are expected and one branch lists
        // both.
        OperationResult result = run("ship", 1, "0,1,2", "A");

        assertTrue(result.isSuccess(), result.toString());
        assertEquals(2, Store.rows("sm_delivernotice").size());
        DynamicObject contractNotice = bill("sm_delivernotice", "DN-0001");
        DynamicObject pipes = contractNotice.getDynamicObjectCollection("billentry").get(0);
        DynamicObject valves = contractNotice.getDynamicObjectCollection("billentry").get(1);
        assertQty("5", pipes.get("qty"));
        // 565 for 5 is 113 per unit.
        assertQty("565", pipes.get("amountandtax"));
        // 20 pcs shipped of a line sold in boxes of 10
        assertQty("20", valves.get("baseqty"));
        assertQty("2", valves.get("qty"));
        assertQty("2", valves.get("deliverqtyup"));
        // 1130 for 2 boxes is 565 a box, or 56.5 for each of the 20 pieces.
        assertQty("1130", valves.get("amountandtax"));
        DynamicObject orderLine = bill("sm_delivernotice", "DN-0002").getDynamicObjectCollection("billentry").get(0);
        assertEquals(20011L, orderLine.getLong("srcbillentryid"));
        assertQty("339", orderLine.get("amountandtax"));

        List<DynamicObject> logs = newLogs();
        // There is one log per selected row: three rows give three logs, each ending in status B.
        assertEquals(3, logs.size());
        for (DynamicObject log : logs) {
            assertEquals("B", log.getString("status"));
            assertEquals("sm_delivernotice", log.getString("targetentity"));
        }
        // Log 1 names the contract's notice and log 2 the order's, matching the rows those notices
        // came from.
        assertEquals("DN-0001", logs.get(1).getString("targetbillnos"));
        assertEquals("DN-0002", logs.get(2).getString("targetbillnos"));

        // A single submitAndAudit branch covers every notice of the run, not one branch per bill.
        Map<String, Object> branch = KDTXUtils.recorded().get(0);
        assertEquals(1, KDTXUtils.recorded().size());
        assertEquals("submitAndAudit", branch.get("branchCode"));
        assertEquals(Arrays.asList("DN-0001", "DN-0002"), branch.get("billNos"));
        assertTrue(branch.get("businessKey").toString().endsWith("_pmts_materialreqlist#301,302,303"));
    }

    @Test
    void projectShipPushesWholeDemandListsToRequisitionsWithTheShippedQuantity() {
        // Page 2 with no ship type takes the project path; each demand list is pushed whole, with
        // the shipped quantity as its quantity.
        OperationResult result = run("ship", 2, "0,1", null);

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject first = bill("im_materialreqbill", "MR-1001").getDynamicObjectCollection("billentry").get(0);
        assertEquals(301L, first.getLong("srcbillid"));
        assertQty("4", first.get("qty"));
        // auditqty is expected to carry the same shipped quantity, 4, as qty.
        assertQty("4", first.get("auditqty"));
        assertQty("6", bill("im_materialreqbill", "MR-1002").getDynamicObjectCollection("billentry").get(0).get("qty"));
        assertEquals("MR-1002", newLogs().get(1).getString("targetbillnos"));
        // On this path the registered branch names im_materialreqbill as its entity.
        assertEquals("im_materialreqbill", KDTXUtils.recorded().get(0).get("entity"));
    }

    @Test
    void shipOverTheSourceLimitOrOfNothingIsRefusedBeforeAnythingIsWritten() {
        DynamicObject page = Store.get("pmts_prjdelivery", 1L);
        // 9 more on a line with 2 delivered and an upper limit of 10
        page.getDynamicObjectCollection("entryentity").get(0).set("shipqty", 9);
        // The page must be saved because run passes only its id, so the edit has to be in the
        // store.
        Store.save(page);

        // Row 0 breaks the limit (2 + 9 = 11 over 10) and row 3 ships nothing, so the two messages
        // carry 【10】 and "must be greater than 0".
        OperationResult result = run("ship", 1, "0,3", "A");

        assertFalse(result.isSuccess());
        // Two errors show that every failing row is reported, not just the first.
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        String messages = result.getAllErrorOrValidateInfo().get(0).getMessage()
                + result.getAllErrorOrValidateInfo().get(1).getMessage();
        assertTrue(messages.contains("【10】"), messages);
        assertTrue(messages.contains("必须大于0"), messages);
        // With no log and no notice, the refusal clearly happened before any write.
        assertTrue(newLogs().isEmpty());
        assertTrue(Store.rows("sm_delivernotice").isEmpty());

        // 5 and 4 on the same line, each within the limit alone
        page.getDynamicObjectCollection("entryentity").get(0).set("shipqty", 5);
        page.getDynamicObjectCollection("entryentity").get(1).set("assbillentryid", 10011L);
        page.getDynamicObjectCollection("entryentity").get(1).set("shipqty", 4);
        Store.save(page);
        result = run("ship", 1, "0,1", "A");
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("【10】"));
    }

    @Test
    void aSourceLineTheConversionDoesNotCarryFailsEveryLog() {
        DynamicObject page = Store.get("pmts_prjdelivery", 1L);
        // The conversion does not carry entry 99999, so row 1 cannot be mapped.
        page.getDynamicObjectCollection("entryentity").get(1).set("assbillentryid", 99999L);
        Store.save(page);

        OperationResult result = run("ship", 1, "0,1,2", "A");

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("C-001"), result.getMessage());
        assertTrue(Store.rows("sm_delivernotice").isEmpty());
        // All three logs fail with the result's message, including rows whose own lines were fine,
        // and no branch is registered.
        assertEquals(3, newLogs().size());
        for (DynamicObject log : newLogs()) {
            assertEquals("C", log.getString("status"));
            assertEquals(result.getMessage(), log.getString("message"));
        }
        assertTrue(KDTXUtils.recorded().isEmpty());
    }

    @Test
    void aFailedPushLeavesNoBillAndFailsItsGroupAndRollsBackTheOthers() {
        // Deleting order 2001 makes its group's push fail; the contract group's notice is rolled
        // back as well, so no notice is left.
        Store.delete("sm_salorder", 2001L);

        OperationResult result = run("ship", 1, "0,1,2", "A");

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("2001"), result.getMessage());
        assertTrue(Store.rows("sm_delivernotice").isEmpty());
        List<DynamicObject> logs = newLogs();
        // Log 0, of the rolled-back contract group, carries a rollback (回滚) message; log 2, of the
        // failing group, carries the result's own message.
        assertEquals("C", logs.get(0).getString("status"));
        assertTrue(logs.get(0).getString("message").contains("回滚"));
        assertEquals("C", logs.get(2).getString("status"));
        assertEquals(result.getMessage(), logs.get(2).getString("message"));
    }

    @Test
    void aFailedSubmitAndAuditBranchFailsTheResult() {
        // A null business key fails the next submitAndAudit branch whatever key the operation
        // builds for it.
        KDTXUtils.failBranch(null, "submitAndAudit", "audit refused");

        OperationResult result = run("ship", 2, "0", null);

        assertFalse(result.isSuccess());
        assertEquals("audit refused", result.getMessage());
        // The log still ends in B, so the branch failure shows only in the result.
        assertEquals("B", newLogs().get(0).getString("status"));
    }
}
