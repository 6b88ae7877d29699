/*
 * Runs submit, unsubmit, audit, unaudit and delete on demand lists against the example store,
 * which is reloaded before each test. Each check reads either the stored billstatus or the first
 * error message. error() asserts failure before it reads a message, so it is only meant for
 * refused operations. Operations are addressed by key, so tests save their field changes to the
 * store before running them.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

/** Submit, unsubmit, audit, unaudit and delete of a demand list, and their checks. */
class MaterialReqListSubmitValidateOPTest {

    private static final String LIST = "pmts_materialreqlist";

    @BeforeEach
    void load() {
        TestStore.load("examples/materialreq.json");
    }

    private static OperationResult run(String operation, long pk, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, LIST, new Object[]{pk}, option);
    }

    /**
     * Uses a fresh option with no variables, so no batch or datasource flag is set.
     */
    private static OperationResult run(String operation, long pk) {
        return run(operation, pk, OperateOption.create());
    }

    /**
     * Asserting failure first makes an operation that wrongly succeeds fail here with a clear
     * cause, rather than on get(0) of an empty message list.
     */
    private static String error(OperationResult result) {
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    private static void set(String entity, long pk, String field, Object value) {
        DynamicObject row = Store.get(entity, pk);
        row.set(field, value);
        Store.save(row);
    }

    @Test
    void submitUnsubmitAndDeleteAListOfItsOwn() {
        assertTrue(run("submit", 4001L).isSuccess());
        // Submit moves billstatus from A to B, and unsubmit moves it back to A.
        assertEquals("B", Store.get(LIST, 4001L).getString("billstatus"));
        assertTrue(run("unsubmit", 4001L).isSuccess());
        assertEquals("A", Store.get(LIST, 4001L).getString("billstatus"));
        assertTrue(run("delete", 4001L).isSuccess());
        assertFalse(Store.exists(LIST, 4001L));
    }

    @Test
    void batchMadeListIsRefusedOutsideItsBatch() {
        for (String operation : new String[]{"submit", "unsubmit", "audit", "unaudit", "delete"}) {
            // The operation name is passed as the assertion message, so a failure shows which of
            // the five operations was let through.
            assertEquals("该单据为批量生成单据，需到批量界面进行操作。", error(run(operation, 2001L)), operation);
        }
        // The refused operations left list 2001 in B.
        assertEquals("B", Store.get(LIST, 2001L).getString("billstatus"));
        OperateOption fromBatch = OperateOption.create();
        // With batgenerate set to "true", the same audit that was refused above goes through.
        fromBatch.setVariableValue("batgenerate", "true");
        assertTrue(run("audit", 2001L, fromBatch).isSuccess());
    }

    @Test
    void unsubmitNeedsADateInTheCalendarSubmitAnInvoicingWbsAndAuditADirectService() {
        set(LIST, 4001L, "reqdate", DynamicObject.toDate("2026-01-05"));
        // A request date of 2026-01-05 still lets submit pass; only the later unsubmit is refused
        // with the project calendar message.
        assertTrue(run("submit", 4001L).isSuccess());
        assertEquals("需求日期超出项目日历范围，请修改。", error(run("unsubmit", 4001L)));

        load();
        DynamicObject order = Store.get("sm_salorder", 8001L);
        // The fifth entry (index 4) of sales order 8001 gets shipmentinvoice B; after the list is
        // pointed at WBS 601, submit is refused with the invoicing-WBS message.
        order.getDynamicObjectCollection("billentry").get(4).set("shipmentinvoice", "B");
        Store.save(order);
        set(LIST, 4001L, "wbs", 601L);
        assertEquals("请选择“开票对象”为是的WBS。", error(run("submit", 4001L)));

        set(LIST, 4001L, "linetype", 41L);
        // With line type 41, audit is refused with the direct-demand message.
        assertEquals("在项目上的服务或费用型的采购必须走直接采购：直接需求必须为'是'！", error(run("audit", 4001L)));
    }
}
