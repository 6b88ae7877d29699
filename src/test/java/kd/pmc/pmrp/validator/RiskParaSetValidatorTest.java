/*
 * Loads examples/riskparaset.json, then runs save and submit on bills 1 and 2 of pmrp_riskparaset,
 * expecting both operations to pass and bill 2 to end with billstatus B.
 */
package kd.pmc.pmrp.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class RiskParaSetValidatorTest {

    @Test
    void saveAndSubmitSucceed() {
        TestStore.load("examples/riskparaset.json");
        Object[] pks = {1L, 2L};

        OperationResult saved = OperationServiceHelper.executeOperate("save", "pmrp_riskparaset", pks,
                OperateOption.create());
        OperationResult submitted = OperationServiceHelper.executeOperate("submit", "pmrp_riskparaset", pks,
                OperateOption.create());

        assertTrue(saved.isSuccess(), saved.toString());
        assertTrue(submitted.isSuccess(), submitted.toString());
        // Both keys must be among the successful ones, which the overall success flag alone would
        // not show.
        assertEquals(2, submitted.getSuccessPkIds().size());
        assertEquals("B", Store.get("pmrp_riskparaset", 2L).getString("billstatus"));
    }
}
