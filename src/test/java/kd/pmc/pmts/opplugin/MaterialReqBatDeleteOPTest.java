/*
 * Deletes two pmts_materialreqlistbat batches loaded from examples/materialreq.json: batch 1 after
 * saving it, batch 2 as loaded. Batch 1's delete must remove the batch and every list whose batid
 * is 1; batch 2's is refused with one message, and both the batch and its list 2001 remain.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

/** Deleting a demand batch deletes its lists, unless one is past draft. */
class MaterialReqBatDeleteOPTest {

    private static final String BAT = "pmts_materialreqlistbat";
    private static final String LIST = "pmts_materialreqlist";

    private static OperationResult run(String operation, long pk) {
        return OperationServiceHelper.executeOperate(operation, BAT, new Object[]{pk}, OperateOption.create());
    }

    @Test
    void deleteTakesTheDraftListsAlongAndIsRefusedPastDraft() {
        TestStore.load("examples/materialreq.json");
        // Batch 1 is saved first, so the delete runs on the lists that save left linked to it.
        assertTrue(run("save", 1L).isSuccess());

        OperationResult deleted = run("delete", 1L);
        OperationResult refused = run("delete", 2L);

        assertTrue(deleted.isSuccess(), deleted.toString());
        assertFalse(Store.exists(BAT, 1L));
        // Lists are matched by batid, so this counts every list of batch 1 whatever its id.
        assertEquals(0, Store.rows(LIST).stream().filter(r -> r.getLong("batid") == 1L).count());
        assertFalse(refused.isSuccess());
        assertEquals("存在非暂存状态的项目物料清单。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(Store.exists(BAT, 2L));
        assertTrue(Store.exists(LIST, 2001L));
    }
}
