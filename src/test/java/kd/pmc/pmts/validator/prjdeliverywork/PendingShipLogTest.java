/*
 * Checks that each delivery operation is refused while its source has a pending log of the same
 * kind: sales and project ship, return on two pages, pick-out return and sale-out return. It then
 * checks that ending that log lets the operation through. The run helper here repeats
 * MatReqShipOpTest.run.
 */
package kd.pmc.pmts.validator.prjdeliverywork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class PendingShipLogTest {

    private static OperationResult run(String operation, long page, String rows, String shipType) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("selectedEntryRows", rows);
        if (shipType != null) {
            option.setVariableValue("pageShipType", shipType);
        }
        return OperationServiceHelper.executeOperate(operation, "pmts_prjdelivery", new Object[]{page}, option);
    }

    @Test
    void anOperationOnSourcesWithAPendingLogOfItsKindIsRefused() {
        TestStore.load("examples/delivery.json");
        // each page's row 3 (sales ship: 4) works on a source with a pending log of the data file
        Object[][] runs = {
                {"ship", 1L, "4", "A"}, {"ship", 2L, "3", null}, {"return", 3L, "3", "A"},
                {"return", 4L, "3", null}, {"pickoutreturn", 5L, "3", null}, {"saleoutreturn", 6L, "3", null}};
        // Every run must fail, and its first message must contain 正在进行 (in progress).
        for (Object[] r : runs) {
            OperationResult result = run((String) r[0], (Long) r[1], (String) r[2], (String) r[3]);
            assertFalse(result.isSuccess(), r[0] + " " + r[1]);
            assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("正在进行"), r[0] + " " + r[1]);
        }
        // The count stays at five, so no refused run added a log.
        assertEquals(5, Store.rows("pmts_prjshiplog").size());

        // the ship log ended: the pending return log on the same contract line does not hold up a ship
        DynamicObject shipLog = Store.get("pmts_prjshiplog", 901L);
        // Setting log 901 to B ends it. The ship then succeeds even though the return log on the
        // same contract line is still pending, so only a log of the ship's own kind blocks it.
        shipLog.set("status", "B");
        Store.save(shipLog);
        OperationResult result = run("ship", 1L, "4", "A");
        assertTrue(result.isSuccess(), result.toString());
    }
}
