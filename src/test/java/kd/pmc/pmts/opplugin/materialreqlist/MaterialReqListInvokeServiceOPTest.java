/*
 * Checks the branch that a single demand list registers with KDTXUtils on audit and unaudit, and
 * the restore of the list when that branch fails. param() builds the expected map for one source,
 * and params() pulls invokeParamsList out of a recorded branch's param map. Both helpers are
 * package-visible, so the batch test reuses them. The example store is reloaded before each test.
 */
package kd.pmc.pmts.opplugin.materialreqlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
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

/** The allocation-pool DTX branch of a demand list audit and unaudit. */
class MaterialReqListInvokeServiceOPTest {

    private static final String LIST = "pmts_materialreqlist";

    @BeforeEach
    void load() {
        TestStore.load("examples/materialreq.json");
    }

    private static OperationResult run(String operation, long pk) {
        return OperationServiceHelper.executeOperate(operation, LIST, new Object[]{pk}, OperateOption.create());
    }

    /**
     * HashMap equality ignores key order. The ids autobox to Long, so a match needs the recorded
     * map to hold Long values as well.
     */
    static Map<String, Object> param(long project, long wbs, String type, long bill, long entry) {
        Map<String, Object> map = new HashMap<>();
        map.put("projectid", project);
        map.put("wbsid", wbs);
        map.put("sourcetype", type);
        map.put("sourcebillid", bill);
        map.put("sourcebillentryid", entry);
        return map;
    }

    @SuppressWarnings("unchecked")
    static Object params(Map<String, Object> branch) {
        return ((Map<String, Object>) branch.get("param")).get("invokeParamsList");
    }

    @Test
    void auditAndUnauditRegisterTheAllocationPoolBranch() {
        assertTrue(run("audit", 4001L).isSuccess());
        assertTrue(run("unaudit", 4002L).isSuccess());

        // Auditing 4001 and unauditing 4002 register exactly two branches, in run order.
        List<Map<String, Object>> branches = KDTXUtils.recorded();
        assertEquals(2, branches.size());
        assertEquals(Collections.singletonList("MRL-4001"), branches.get(0).get("billNos"));
        // List 4001 sends sales order 8001 entry 8105 with project 500 and WBS 600; the unaudit of
        // 4002 sends contract 7001 entry 7107 with zeros.
        assertEquals(Collections.singletonList(param(500L, 600L, "sm_salorder", 8001L, 8105L)), params(branches.get(0)));
        assertEquals(Collections.singletonList(param(0L, 0L, "conm_salcontract", 7001L, 7107L)), params(branches.get(1)));
        // After the audit, 4001 is in C; after the unaudit, 4002 is in A.
        assertEquals("C", Store.get(LIST, 4001L).getString("billstatus"));
        assertEquals("A", Store.get(LIST, 4002L).getString("billstatus"));
    }

    @Test
    void failedBranchPutsTheSnapshotBackAndFailsTheAudit() {
        // The failure is armed before the run so that the audit's own branch hits it.
        KDTXUtils.failBranch(null, "invokeScmService", "allocation pool unavailable");

        OperationResult result = run("audit", 4001L);

        assertFalse(result.isSuccess());
        assertEquals("allocation pool unavailable", result.getMessage());
        DynamicObject stored = Store.get(LIST, 4001L);
        // List 4001 stays in A with no auditor and no audit date.
        assertEquals("A", stored.getString("billstatus"));
        assertNull(stored.get("auditor"));
        assertNull(stored.get("auditdate"));
    }
}
