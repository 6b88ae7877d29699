/*
 * Checks save, submit and unaudit of the plan revenue bill. Save and submit renumber the entry
 * rows into tree order, a second bill for a project that already has one is refused, and unaudit
 * leaves the entry order as stored. Each test loads its own example file, because the second-bill
 * case needs different data. rowIds() reads the entry ids back while it asserts that seq runs
 * 1..n.
 */
package kd.pmc.pmts.opplugin.planrevenue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class PlanRevenueOpTest {

    static OperationResult run(String operation, long pk) {
        return OperationServiceHelper.executeOperate(operation, "pmts_planrevenue", new Object[]{pk}, OperateOption.create());
    }

    /** Entry row ids of a stored bill in entry order; seq is checked to run 1..n along it. */
    static List<Long> rowIds(long pk) {
        List<Long> ids = new ArrayList<>();
        int seq = 0;
        for (DynamicObject row : Store.get("pmts_planrevenue", pk).getDynamicObjectCollection("pmts_planrevenue_e")) {
            // Pre-increment makes the first row expect seq 1, the second 2, and so on.
            assertEquals(++seq, row.getInt("seq"));
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void saveRenumbersEntriesInTreeOrder() {
        TestStore.load("examples/planrevenue.json");
        // The example stores the rows as 1004, 1001, 1002, 1003, 1005, as the unaudit test shows;
        // save reorders them to 1001..1005 with seq 1..5.
        OperationResult result = run("save", 1L);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L), rowIds(1L));
    }

    @Test
    void secondBillForSameProjectIsCancelledOnSaveAndRefusedOnSubmit() {
        TestStore.load("examples/planrevenue-second.json");
        OperationResult save = run("save", 2L);

        assertFalse(save.isSuccess());
        // Save fails, and its message names PR-001, the bill that already exists for the project.
        assertTrue(save.getMessage().contains("PR-001"), save.getMessage());

        OperationResult submit = run("submit", 2L);
        assertFalse(submit.isSuccess());
        // Submit is refused too, its first validation message names PR-001, and the bill stays in
        // A.
        assertTrue(submit.getAllErrorOrValidateInfo().get(0).getMessage().contains("PR-001"), submit.toString());
        assertEquals("A", Store.get("pmts_planrevenue", 2L).getString("billstatus"));
    }

    @Test
    void submitPassesGoodBillAndRenumbers() {
        TestStore.load("examples/planrevenue.json");
        OperationResult result = run("submit", 1L);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("B", Store.get("pmts_planrevenue", 1L).getString("billstatus"));
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L), rowIds(1L));
    }

    @Test
    void unauditSucceedsAndLeavesEntriesAlone() {
        TestStore.load("examples/planrevenue.json");
        DynamicObject bill = Store.get("pmts_planrevenue", 1L);
        // The bill is marked C directly in the store, so unaudit has an audited bill to work on.
        bill.set("billstatus", "C");
        Store.save(bill);

        OperationResult result = run("unaudit", 1L);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("A", Store.get("pmts_planrevenue", 1L).getString("billstatus"));
        // Unaudit keeps the stored order 1004, 1001, 1002, 1003, 1005, because it does no
        // renumbering.
        assertEquals(Arrays.asList(1004L, 1001L, 1002L, 1003L, 1005L), rowIds(1L));
    }
}
