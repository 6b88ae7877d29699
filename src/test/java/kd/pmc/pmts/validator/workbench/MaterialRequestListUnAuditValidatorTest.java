/*
 * Runs unaudit on demand list 4002 after loading the material request data, and adds downstream
 * bills straight into the store with Store.loadJson. unauditErrors joins every message with a
 * newline, so the second assertion also fixes the order of the two refusal reasons.
 */
package kd.pmc.pmts.validator.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

/** A demand list's unaudit is refused while downstream bills exist or its quantity is consumed. */
class MaterialRequestListUnAuditValidatorTest {

    private static final String LIST = "pmts_materialreqlist";

    private static String unauditErrors() {
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", LIST, new Object[]{4002L},
                OperateOption.create());
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    @Test
    void unauditRefusedByDownstreamBillsAndConsumedQuantity() {
        TestStore.load("examples/materialreq.json");
        // A purchase apply bill sourced from list 4002 gives only the generic downstream message,
        // with no bill numbers.
        Store.loadJson("{\"pm_purapplybill\": [{\"id\": 9501, \"billno\": \"PA-9501\", \"billentry\": [{\"id\": 9511,"
                + " \"srcbillentity\": \"pmts_materialreqlist\", \"srcbillid\": 4002}]}]}");
        assertEquals("已存在下游单据，不允许反审核。", unauditErrors());

        // The message then names the notice DN-9001 and the requisition RQ-9601, but not the
        // purchase apply bill added earlier.
        Store.loadJson("{\"im_materialreqbill\": [{\"id\": 9601, \"billno\": \"RQ-9601\", \"billentry\": [{\"id\": 9611,"
                + " \"srcbillentity\": \"pmts_materialreqlist\", \"srcbillid\": 4002}]}],"
                + " \"sm_delivernotice\": [{\"id\": 9001, \"billno\": \"DN-9001\", \"billentry\": [{\"id\": 9101,"
                + " \"srcbillentity\": \"conm_salcontract\", \"srcbillid\": 7001, \"srcbillentryid\": 7107}]}]}");
        DynamicObject list = Store.get(LIST, 4002L);
        // Setting actualqty to 1 counts as consumed quantity and adds the second refusal reason.
        list.set("actualqty", new BigDecimal("1"));
        Store.save(list);
        assertEquals("项目物料需求清单存在下游发货通知单【DN-9001】、领料申请单【RQ-9601】，不允许反审核。\n"
                + "项目物料需求清单已进行需求基本数量冲减，不允许反审核。", unauditErrors());
        // The list stays in status C after the refused unaudit.
        assertEquals("C", Store.get(LIST, 4002L).getString("billstatus"));
    }
}
