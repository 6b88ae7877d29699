/*
 * Runs the refresh operation on pmts_planrevenue bill 1 and checks the entry pmts_planrevenue_e
 * afterwards: order and seq, figures kept on matched rows, and a new row for a new source line.
 * Before refreshing, the test adds child row 1006 under row 1005 and saves it, so the refresh
 * meets an unmatched row that has a child.
 */
package kd.pmc.pmts.business.planrevenue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class TreeDiffRefreshServiceTest {

    /**
     * Bill 1: row 1002 (line 311) and 1004 (line 312) match their sources, row 1005 (line 399) has
     * none; here it also gets a child. Line 411 is new under W02.
     */
    @Test
    void refreshKeepsMatchedFiguresAddsNewSourcesAndDropsVanishedSubtrees() {
        TestStore.load("examples/planrevenue.json");
        DynamicObject stored = Store.get("pmts_planrevenue", 1L);
        DynamicObject child = stored.getDynamicObjectCollection("pmts_planrevenue_e").addNew();
        child.set("id", 1006L);
        child.set("pid", 1005L);
        child.set("nodetype", "C");
        child.set("reid", 311L);
        Store.save(stored);

        OperationResult result = OperationServiceHelper.executeOperate("refresh", "pmts_planrevenue",
                new Object[]{1L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        DynamicObjectCollection rows = Store.get("pmts_planrevenue", 1L).getDynamicObjectCollection("pmts_planrevenue_e");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // seq is checked against position, so rows must be both in order and renumbered from
            // 1.
            assertEquals(i + 1, rows.get(i).getInt("seq"));
            ids.add(rows.get(i).getLong("id"));
        }
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L), ids.subList(0, 4));
        // Five rows in all: the four kept ones first, then the added one.
        assertEquals(5, ids.size());

        DynamicObject matched = rows.get(1);
        assertEquals("A", matched.getString("caltype"));
        // Row 1002 keeps caltype A, planrevenue 5500, name and qty 10; compareTo lets values such
        // as 5500.00 match regardless of scale.
        assertEquals(0, new BigDecimal(5500).compareTo(matched.getBigDecimal("planrevenue")));
        assertEquals("Pump", matched.getString("entryname"));
        assertEquals(0, BigDecimal.TEN.compareTo(matched.getBigDecimal("qty")));
        // Row 1004 keeps rate 40 and type B.
        assertEquals(0, new BigDecimal(40).compareTo(rows.get(3).getBigDecimal("rate")));
        assertEquals("B", rows.get(3).getString("type"));

        DynamicObject added = rows.get(4);
        assertEquals("S", added.getString("nodetype"));
        assertEquals(411L, added.getLong("reid"));
        assertEquals(1003L, added.getLong("pid"));
        assertEquals(401L, added.getLong("srcbillid"));
        assertEquals("SO-001", added.getString("entrybillno"));
        assertEquals("Seal kit", added.getString("entryname"));
        assertEquals(0, new BigDecimal(1500).compareTo(added.getBigDecimal("incomelimit")));
    }
}
