/*
 * Pushes list 2 into pm_purorderbill with the shared push from examples/conversion.json and checks
 * the first billentry row: source id 2, shipping org 20, quantity 8 and no entrypurog.
 */
package kd.pmc.pmts.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.pmc.TestStore;

class PurchesOrderBotpPluginTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/conversion.json");
    }

    @Test
    void pushToPurchaseOrdersKeepsWhatTheConversionMade() {
        ConvertOperationResult result = MaterialReqListToOrderBotpPluginTest.push("pm_purorderbill", 2);

        assertTrue(result.isSuccess());
        DynamicObject row = result.getTargetDataObjects().get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(2L, row.getLong("srcbillid"));
        assertEquals(20L, row.getLong("shippingorg.id"));
        assertEquals(8L, row.getLong("quantity"));
        // Unlike the push to pm_purapplybill, where org 20 yields purchase org 30, no purchase org
        // is filled here.
        assertNull(row.get("entrypurog"));
    }
}
