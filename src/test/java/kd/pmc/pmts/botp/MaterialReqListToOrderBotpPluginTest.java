/*
 * Pushes pmts_materialreqlist records into order bills through ConvertServiceHelper and checks the
 * BOM and process route on the first treeentryentity row of each target bill. Each test starts
 * from examples/conversion.json. push is also used by the other conversion tests in this package,
 * and row picks the first entry of the n-th target bill, so the checks rely on target bills coming
 * back in the order of the list ids passed.
 */
package kd.pmc.pmts.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class MaterialReqListToOrderBotpPluginTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/conversion.json");
    }

    /**
     * Each id becomes one ListSelectedRow; the source form is fixed and only the target form
     * varies.
     */
    static ConvertOperationResult push(String target, long... listIds) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (long id : listIds) {
            rows.add(new ListSelectedRow(id));
        }
        return ConvertServiceHelper.push(new PushArgs("pmts_materialreqlist", target, rows));
    }

    private static DynamicObject row(ConvertOperationResult result, int bill) {
        return result.getTargetDataObjects().get(bill).getDynamicObjectCollection("treeentryentity").get(0);
    }

    @Test
    void pushToProductionOrdersSetsBomValidAtExpansionTimeAndLatestRoute() {
        ConvertOperationResult result = push("pom_mftorder", 1, 2, 3);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(3, result.getTargetDataObjects().size());
        // expansion 2024-06-01: the 2024 BOM; no expansion time (now): the open 2025 BOM of the
        // transaction type's BOM type, not the later design-type BOM nor the other org's BOM
        assertEquals(7001L, row(result, 0).getLong("bomid.id"));
        assertEquals(7002L, row(result, 1).getLong("bomid.id"));
        // Both orders get route 8002 although their BOMs differ.
        assertEquals(8002L, row(result, 0).getLong("processroute.id"));
        assertEquals(8002L, row(result, 1).getLong("processroute.id"));
        // a row without material keeps what the conversion made
        DynamicObject noMaterial = row(result, 2);
        // List 3 has no material, so BOM and route stay null while quantity 2 set by the
        // conversion remains.
        assertNull(noMaterial.get("bomid"));
        assertNull(noMaterial.get("processroute"));
        assertEquals(2L, noMaterial.getLong("quantity"));
    }

    @Test
    void ordersWithoutOrgOrUsableTransactionTypeAreLeftAlone() {
        // List 2 loses its transaction type, and list 3 gets type 1999 plus list 1's material, so
        // both reach the push with a material but no usable transaction type.
        DynamicObject noType = Store.get("pmts_materialreqlist", 2L);
        noType.set("transactiontype", null);
        Store.save(noType);
        DynamicObject unknownType = Store.get("pmts_materialreqlist", 3L);
        unknownType.set("transactiontype", 1999L);
        unknownType.set("material", Store.get("pmts_materialreqlist", 1L).get("material"));
        Store.save(unknownType);

        // list 4 has a material but no org
        ConvertOperationResult result = push("om_mftorder", 1, 2, 3, 4);

        assertTrue(result.isSuccess(), result.getMessage());
        // List 1 still gets BOM 7001 with target om_mftorder; bills 1 to 3 keep a null BOM and
        // route.
        assertEquals(7001L, row(result, 0).getLong("bomid.id"));
        for (int bill = 1; bill < 4; bill++) {
            assertNull(row(result, bill).get("bomid"), "bill " + bill);
            assertNull(row(result, bill).get("processroute"), "bill " + bill);
        }
    }
}
