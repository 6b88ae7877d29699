/*
 * Checks what batch demand lists register with KDTXUtils on audit and unaudit: one branch whose
 * param map lists one entry for each batch entry that has a source bill. It also checks that a
 * failed branch restores the stored batch. param() and params() come from
 * MaterialReqListInvokeServiceOPTest. KDTXUtils.recorded() holds the branches in registration
 * order, so lastBranch() returns the one from the latest run.
 */
package kd.pmc.pmts.opplugin.materialreqlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.pmc.pmts.opplugin.materialreqlist.MaterialReqListInvokeServiceOPTest.param;
import static kd.pmc.pmts.opplugin.materialreqlist.MaterialReqListInvokeServiceOPTest.params;

import java.util.Arrays;
import java.util.Collections;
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

/** The allocation-pool DTX branch of a batch audit and unaudit. */
class MaterialReqBatInvokeServiceOPTest {

    private static final String BAT = "pmts_materialreqlistbat";

    @BeforeEach
    void load() {
        TestStore.load("examples/materialreq.json");
    }

    private static OperationResult run(String operation, long pk) {
        return OperationServiceHelper.executeOperate(operation, BAT, new Object[]{pk}, OperateOption.create());
    }

    /**
     * Takes the last recorded branch; if nothing was recorded, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static Map<String, Object> lastBranch() {
        List<Map<String, Object>> recorded = KDTXUtils.recorded();
        return recorded.get(recorded.size() - 1);
    }

    @Test
    void auditAndUnauditRegisterOneParamMapPerContractOrOrderEntry() {
        run("audit", 2L);
        // Auditing batch 2 registers a branch for entity pmts_materialreqlistbat with bill number
        // MRB-002.
        Map<String, Object> audit = lastBranch();
        assertEquals(BAT, audit.get("entity"));
        assertEquals(Collections.singletonList("MRB-002"), audit.get("billNos"));
        // entry 23 has no source bill and sends nothing
        assertEquals(Arrays.asList(param(500L, 600L, "conm_salcontract", 7001L, 7103L),
                param(500L, 600L, "sm_salorder", 8001L, 8102L)), params(audit));

        // Unauditing batch 3 sends 0 for project and WBS, where audit sent 500 and 600.
        run("unaudit", 3L);
        assertEquals(Arrays.asList(param(0L, 0L, "conm_salcontract", 7001L, 7104L),
                param(0L, 0L, "sm_salorder", 8001L, 8103L)), params(lastBranch()));
    }

    @Test
    void failedBranchFailsTheResultAndPutsTheSnapshotBack() {
        // entries not yet made into lists: only the batch registers a branch
        DynamicObject bat = Store.get(BAT, 2L);
        // Clearing singlebill on every entry means that no list-level branches are registered
        // beside the batch one.
        for (DynamicObject entry : bat.getDynamicObjectCollection("entryentity")) {
            entry.set("singlebill", null);
        }
        Store.save(bat);
        // Makes the invokeScmService branch fail with this message, so the audit's failure path
        // runs.
        KDTXUtils.failBranch(null, "invokeScmService", "allocation pool unavailable");

        OperationResult result = run("audit", 2L);

        assertFalse(result.isSuccess());
        // The branch message becomes the operation result's message.
        assertEquals("allocation pool unavailable", result.getMessage());
        DynamicObject stored = Store.get(BAT, 2L);
        // The stored batch is back in B, with no auditor and no audit date.
        assertEquals("B", stored.getString("billstatus"));
        assertNull(stored.get("auditor"));
        assertNull(stored.get("auditdate"));
    }
}
