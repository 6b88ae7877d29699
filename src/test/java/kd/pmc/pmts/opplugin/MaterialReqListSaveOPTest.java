/*
 * Exercises the demand list save operation against a store that is reloaded from
 * examples/materialreq.json before each test. The helpers pass operation variables as name-value
 * pairs, change one stored field at a time and read the shipping org back. Because save is
 * addressed by primary key, each test writes its changes to the store first and then saves. One
 * test covers when an empty shipping org gets filled; the other covers the messages that save
 * refuses with.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

/** Saving a demand list. */
class MaterialReqListSaveOPTest {

    private static final String LIST = "pmts_materialreqlist";

    /**
     * Each test writes to the shared store, so reloading the example here keeps one test's edits
     * from leaking into the next.
     */
    @BeforeEach
    void load() {
        TestStore.load("examples/materialreq.json");
    }

    private static OperationResult save(long pk, String... vars) {
        OperateOption option = OperateOption.create();
        // Reads vars two at a time, the name at the even index and its value at the next one; an
        // odd count makes vars[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        // Only the key is sent, so the operation works on the stored row and sees only changes
        // that set() has already saved.
        return OperationServiceHelper.executeOperate("save", LIST, new Object[]{pk}, option);
    }

    /**
     * Each call loads, changes and stores the row on its own, so consecutive calls build on one
     * another.
     */
    private static void set(long pk, String field, Object value) {
        DynamicObject list = Store.get(LIST, pk);
        list.set(field, value);
        Store.save(list);
    }

    private static Object shippingOrg(long pk) {
        return Store.get(LIST, pk).get("shippingorg");
    }

    @Test
    void saveFillsAnEmptyShippingOrgOnlyForImportOrApiData() {
        // Without a datasource variable, save succeeds but leaves the empty shipping org null.
        assertTrue(save(4001L).isSuccess());
        assertNull(shippingOrg(4001L));

        // task without shipping org: the WBS accounting org, a shipping org (function 05)
        assertTrue(save(4001L, "webapitag_of_datasource", "true").isSuccess());
        assertEquals(101L, shippingOrg(4001L));

        set(4001L, "shippingorg", null);
        set(4001L, "task", 650L);
        // The result is not checked here; only the stored org (102 for task 650) is asserted.
        save(4001L, "importtag_of_datasource", "true");
        assertEquals(102L, shippingOrg(4001L));

        set(4001L, "shippingorg", null);
        set(4001L, "task", 651L);
        set(4001L, "wbs", 601L);
        save(4001L, "importtag_of_datasource", "true");
        // With task 651 and WBS 601, even an import save leaves the org null.
        assertNull(shippingOrg(4001L));
    }

    @Test
    void saveRefusesContractBesideOrderPushedFromItAndMissingMustInputs() {
        set(4001L, "sourcebillid", 8002L);
        set(4001L, "sourceentryid", 8201L);
        // Source bill 8002 with entry 8201 on list 4001 makes the first error the
        // contract-plus-order refusal.
        OperationResult mutex = save(4001L);
        assertFalse(mutex.isSuccess());
        assertTrue(mutex.getAllErrorOrValidateInfo().get(0).getMessage()
                .contains("不允许同时关联销售合同及该合同下推生成的销售订单"));

        // the only list of its project, moved from the contract to an order pushed from it
        set(4002L, "project", 501L);
        DynamicObject moved = Store.get(LIST, 4002L);
        moved.set("sourcetype", "B");
        moved.set("sourcebillid", 8002L);
        moved.set("sourceentryid", 8201L);
        // The edited object is saved directly through SaveServiceHelper rather than by key, and it
        // succeeds because 4002 is the only list of project 501.
        assertTrue(SaveServiceHelper.saveOperate("save", LIST, new DynamicObject[]{moved},
                OperateOption.create()).isSuccess());

        // Reloading drops the edits above, so the must-input check starts from the example data.
        load();
        DynamicObject param = Store.get("mpdm_manusysparam", 1L);
        param.set("wtomustinput", true);
        Store.save(param);
        set(4002L, "task", null);
        set(4002L, "dirdemand", true);
        OperationResult mustInput = save(4002L);
        // Joining every message in order means that an extra, missing or reordered message fails
        // the assertion, not only a wrong first one.
        assertEquals("任务不能为空。\n执行组织不能为空。", mustInput.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
    }
}
