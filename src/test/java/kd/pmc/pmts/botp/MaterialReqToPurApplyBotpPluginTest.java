package kd.pmc.pmts.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.pmc.TestStore;

class MaterialReqToPurApplyBotpPluginTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/conversion.json");
    }

    @Test
    void entryPurchaseOrgComesFromTheListsShippingOrg() {
        ConvertOperationResult result = MaterialReqListToOrderBotpPluginTest.push("pm_purapplybill", 1, 2, 3, 4);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject[] rows = new DynamicObject[4];
        for (int i = 0; i < 4; i++) {
            rows[i] = result.getTargetDataObjects().get(i).getDynamicObjectCollection("billentry").get(0);
        }
        // org 10 is a purchase org itself (and also related to 30): itself
        assertEquals(10L, rows[0].getLong("entrypurog"));
        // org 20 is not: its related purchase org
        assertEquals(30L, rows[1].getLong("entrypurog"));
        // no shipping org; a shipping org with no purchase org: left as converted
        assertNull(rows[2].get("entrypurog"));
        assertNull(rows[3].get("entrypurog"));
    }
}
