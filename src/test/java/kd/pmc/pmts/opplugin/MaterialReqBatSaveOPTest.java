/*
 * Runs save, submit, unsubmit, audit and unaudit on pmts_materialreqlistbat, each test starting
 * from examples/materialreq.json and editing stored records through Store before the operation.
 * Each batch entry points at a pmts_materialreqlist record through singlebill, and the lists carry
 * batid and batentryid back; the tests check that batch operations reach these lists and that a
 * failure on any list is reported on the batch and undone on all of them. errors joins every
 * message with newlines, so whole-text equality also checks their count and order.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

/** Save, submit, unsubmit, audit and unaudit of a demand batch, and the rules they rest on. */
class MaterialReqBatSaveOPTest {

    private static final String BAT = "pmts_materialreqlistbat";
    private static final String LIST = "pmts_materialreqlist";

    @BeforeEach
    void load() {
        TestStore.load("examples/materialreq.json");
    }

    /**
     * vars must hold name, value pairs; an odd length throws ArrayIndexOutOfBoundsException when
     * reading the last value.
     */
    private static OperationResult run(String operation, long pk, String... vars) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(operation, BAT, new Object[]{pk}, option);
    }

    private static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    private static DynamicObject entry(DynamicObject bat, int index) {
        return bat.getDynamicObjectCollection("entryentity").get(index);
    }

    private static String status(long listId) {
        return Store.get(LIST, listId).getString("billstatus");
    }

    @Test
    void saveUpdatesLinkedListCreatesOneForNewEntryAndDeletesStaleOne() {
        // importtag_of_datasource set to true is what lets the empty shipping org be filled from
        // the entry's task; the submit test below, run without it, leaves that org null.
        OperationResult result = run("save", 1L, "importtag_of_datasource", "true");

        assertTrue(result.isSuccess(), result.toString());
        // List 1101 takes quantity 10, list 1103 is deleted, and entry 1 (id 12) gets a list of
        // its own.
        assertEquals(0, new BigDecimal("10").compareTo(Store.get(LIST, 1101L).getBigDecimal("quantity")));
        assertFalse(Store.exists(LIST, 1103L));
        DynamicObject created = Store.get(LIST, entry(Store.get(BAT, 1L), 1).getLong("singlebill.id"));
        // The new list's billno is the batch billno MRB-001, an underscore and the 1-based entry
        // position, here 2.
        assertEquals("MRB-001_2", created.getString("billno"));
        assertEquals("A", created.getString("billstatus"));
        assertTrue(created.getBoolean("isbat"));
        assertEquals(1L, created.getLong("batid"));
        assertEquals(12L, created.getLong("batentryid"));
        // import data: the empty shipping org comes from the entry's task
        assertEquals(102L, created.getLong("shippingorg.id"));
    }

    @Test
    void aBatchOfThirtyEntriesWithoutCodeRuleGetsItsListsNumbered() {
        DynamicObject bat5 = Store.get(BAT, 5L);
        DynamicObjectCollection entries = bat5.getDynamicObjectCollection("entryentity");
        // Batch 5 is cut to its first entry with the source fields cleared, then 29 copies of the
        // listed fields are added, 30 entries in all.
        entries.remove(1);
        entry(bat5, 0).set("sourcetype", null);
        entry(bat5, 0).set("sourcebillid", null);
        entry(bat5, 0).set("sourceentryid", null);
        for (int i = 1; i < 30; i++) {
            DynamicObject copy = entries.addNew();
            for (String field : new String[]{"entrywbs", "entrytask", "materialplan", "quantity", "reqdate", "shippingorg", "linetype", "dirdemand"}) {
                copy.set(field, entry(bat5, 0).get(field));
            }
        }
        Store.save(bat5);

        OperationResult result = run("save", 5L);

        assertTrue(result.isSuccess(), result.toString());
        // The 30th entry's list gets suffix _30, so the position carries on past a single digit.
        assertEquals("_30", Store.get(LIST, entry(Store.get(BAT, 5L), 29).getLong("singlebill.id")).getString("billno"));
    }

    @Test
    void saveRefusesDatesOutsideCalendarServiceLinesWithoutDirectDemandAndMissingMustInputs() {
        DynamicObject bat5 = Store.get(BAT, 5L);
        // Only one message is expected, since errors would join any others onto it.
        entry(bat5, 0).set("reqdate", DynamicObject.toDate("2025-12-31"));
        Store.save(bat5);
        assertEquals("第2行需求日期超出项目日历范围，请修改。", errors(run("save", 5L)));

        DynamicObject bat1 = Store.get(BAT, 1L);
        // Entry 1 of batch 1 loses dirdemand and parameter wtomustinput is switched on; both
        // messages must come back, in this order.
        entry(bat1, 1).set("dirdemand", false);
        Store.save(bat1);
        DynamicObject param = Store.get("mpdm_manusysparam", 1L);
        param.set("wtomustinput", true);
        Store.save(param);
        OperationResult result = run("save", 1L);

        assertFalse(result.isSuccess());
        assertEquals("在项目上的服务或费用型的采购必须走直接采购：直接需求必须为'是'！\n发货组织不能为空。", errors(result));
        // A refused save changes no list: 1103 still exists and 1101 keeps quantity 8.
        assertTrue(Store.exists(LIST, 1103L));
        assertEquals(0, new BigDecimal("8").compareTo(Store.get(LIST, 1101L).getBigDecimal("quantity")));
    }

    @Test
    void saveRefusesRepeatedSourceLinesAndContractBesideOrderPushedFromIt() {
        // Batch 4's repeated source lines are reported by rows 1 and 2; only the start of the
        // message is checked.
        assertTrue(errors(run("save", 4L)).startsWith("第1、2行与其它行存在相同的来源类型"));

        DynamicObject bat1 = Store.get(BAT, 1L);
        // Entry 0 of batch 1 is pointed at source entry 7103, and the error names list MRB-002_1,
        // which belongs to another batch.
        entry(bat1, 0).set("sourceentryid", 7103L);
        Store.save(bat1);
        assertTrue(errors(run("save", 1L)).contains("已在项目物料需求清单(MRB-002_1)中存在"));

        DynamicObject bat2 = Store.get(BAT, 2L);
        // Entry 1 of batch 2 is pointed at source bill 8002, entry 8201, which by the test's name
        // is an order pushed from a contract already linked in the batch.
        entry(bat2, 1).set("sourcebillid", 8002L);
        entry(bat2, 1).set("sourceentryid", 8201L);
        Store.save(bat2);
        assertTrue(errors(run("save", 2L)).contains("不允许同时关联销售合同及该合同下推生成的销售订单"));
    }

    @Test
    void submitSavesListsNumberedByCodeRuleAndSubmitsThem() {
        // A code rule for pmts_materialreqlist in org 100 with prefix MRL-, serial length 4 and
        // next serial 7 numbers the new list MRL-0007 instead of batch billno plus position.
        Store.loadJson("{\"bos_coderule\": [{\"id\": 1, \"billformid\": \"pmts_materialreqlist\", \"org\": {\"id\": 100},"
                + " \"prefix\": \"MRL-\", \"seriallength\": 4, \"nextserial\": 7}]}");

        OperationResult result = run("submit", 1L);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("B", Store.get(BAT, 1L).getString("billstatus"));
        DynamicObject created = Store.get(LIST, entry(Store.get(BAT, 1L), 1).getLong("singlebill.id"));
        assertEquals("MRL-0007", created.getString("billno"));
        // Without the import variable, the empty shipping org stays null.
        assertNull(created.get("shippingorg"));
        assertEquals("B", created.getString("billstatus"));
        // Existing list 1101 is submitted along with the new one.
        assertEquals("B", status(1101L));
    }

    @Test
    void submitFailureOfOneListComesBackOnBatchAndIsRolledBack() {
        // Contract 7001's first entry gets shipmentinvoice C and entry 0 of batch 1 moves to WBS
        // 601, so submitting list MRB-001_1 fails with its billno leading the message.
        DynamicObject contract = Store.get("conm_salcontract", 7001L);
        contract.getDynamicObjectCollection("billentry").get(0).set("shipmentinvoice", "C");
        Store.save(contract);
        DynamicObject bat1 = Store.get(BAT, 1L);
        entry(bat1, 0).set("entrywbs", 601L);
        Store.save(bat1);

        OperationResult result = run("submit", 1L);

        assertFalse(result.isSuccess());
        assertEquals("MRB-001_1：请选择“开票对象”为是的WBS。", errors(result));
        // The batch and list 1101 are both back at A.
        assertEquals("A", Store.get(BAT, 1L).getString("billstatus"));
        assertEquals("A", status(1101L));
        // the list made for entry 12 was submitted, then unsubmitted and deleted
        assertEquals(0, Store.rows(LIST).stream().filter(r -> r.getLong("batentryid") == 12L).count());
    }

    @Test
    void unsubmitSubmitAuditAndUnauditRunOnTheBatchLists() {
        // Each step depends on the status the previous one left, so this order of unsubmit,
        // submit, audit and unaudit cannot change.
        assertTrue(run("unsubmit", 2L).isSuccess());
        assertEquals("A", status(2001L));
        assertTrue(run("submit", 2L).isSuccess());
        assertEquals("B", status(2002L));
        assertTrue(run("audit", 2L).isSuccess());
        assertEquals("C", Store.get(BAT, 2L).getString("billstatus"));
        assertEquals("C", status(2001L));
        assertEquals("C", status(2003L));
        assertTrue(run("unaudit", 2L).isSuccess());
        assertEquals("A", Store.get(BAT, 2L).getString("billstatus"));
        assertEquals("A", status(2002L));
    }

    @Test
    void auditFailureOfOneListReversesTheListsThatWentThrough() {
        DynamicObject list = Store.get(LIST, 2002L);
        // Line type 41 on list 2002 makes its audit fail with the same message as the save test's
        // dirdemand rule; 2001 and 2003 end at B as well, so lists already audited have been
        // reversed.
        list.set("linetype", 41L);
        Store.save(list);

        OperationResult result = run("audit", 2L);

        assertFalse(result.isSuccess());
        assertEquals("MRB-002_2：在项目上的服务或费用型的采购必须走直接采购：直接需求必须为'是'！", errors(result));
        assertEquals("B", Store.get(BAT, 2L).getString("billstatus"));
        assertEquals("B", status(2001L));
        assertEquals("B", status(2002L));
        assertEquals("B", status(2003L));
    }

    @Test
    void unauditRefusedWhileActualQuantityIsConsumedOrDeliveryNoticeExists() {
        DynamicObject bat3 = Store.get(BAT, 3L);
        // An actualqty of 2 on entry 0 blocks unaudit of batch 3.
        entry(bat3, 0).set("actualqty", new BigDecimal("2"));
        Store.save(bat3);
        assertEquals("项目物料需求清单已进行需求基本数量冲减，不允许反审核。", errors(run("unaudit", 3L)));

        entry(bat3, 0).set("actualqty", BigDecimal.ZERO);
        Store.save(bat3);
        // With actualqty back at zero, a delivery notice DN-9001 whose entry refers to sales order
        // 8001, entry 8103, blocks unaudit instead, and its billno appears in the message.
        Store.loadJson("{\"sm_delivernotice\": [{\"id\": 9001, \"billno\": \"DN-9001\", \"billentry\": [{\"id\": 9101,"
                + " \"srcbillentity\": \"sm_salorder\", \"srcbillid\": 8001, \"srcbillentryid\": 8103}]}]}");
        OperationResult result = run("unaudit", 3L);

        assertEquals("项目物料需求清单存在下游发货通知单【DN-9001】，不允许反审核。", errors(result));
        // The refused unaudits leave batch 3 and its lists 3001 and 3002 at C.
        assertEquals("C", Store.get(BAT, 3L).getString("billstatus"));
        assertEquals("C", status(3001L));
        assertEquals("C", status(3002L));
    }
}
