/*
 * Checks the plan revenue submit validator by submitting bill 3 of the plan revenue data and
 * comparing the full, ordered list of messages. submitErrors collects the messages and also
 * asserts that the submit failed and the bill stayed in status A, so a bill that got through would
 * fail the test before any message is compared.
 */
package kd.pmc.pmts.validator.planrevenue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class PlanRevenueSubmitValidatorTest {

    private static List<String> submitErrors(long pk) {
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pmts_planrevenue",
                new Object[]{pk}, OperateOption.create());
        assertFalse(result.isSuccess());
        // Status A after the failed submit shows the bill's status was left unchanged.
        assertEquals("A", Store.get("pmts_planrevenue", pk).getString("billstatus"));
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    /** Bill 3 of the data file breaks each rule on its own row (the contract limit on two rows). */
    @Test
    void eachRuleGivesOneErrorPerViolation() {
        TestStore.load("examples/planrevenue.json");

        // The comparison is ordered, so the order in which the validator reports its rules is part
        // of what is tested. The contract total 1100.13 over 1000.00 is reported once for SC-907,
        // even though two rows break the limit.
        assertEquals(Arrays.asList(
                "第2行收入计算类型不能为空，请选择计算类型。",
                "第4行比例(%)值格式错误，请输入有效的数字。",
                "第3行计算类型为[按固定比例]，比例(%)不能为空，请填写。",
                "第5行比例（120.5%）超出有效范围[0, 100]，请调整。",
                "第6行计划总收入（-5.00）不能为负数，请检查。",
                "第6行数量（-1）不能为负数，请检查。",
                "第6行计算类型为[按固定金额]，计划总收入不能为空。",
                "第7行计划总收入（900.00）超过收入上限（800.00），请调整。",
                "合同/订单[SC-907]的计划总收入汇总（1100.13）超过收入上限（1000.00），请调整各WBS下的分配金额。",
                "第8行含税单价的小数位数（7位）超过币种精度（6位），请修改后再提交。",
                "第9行计划总收入的小数位数（3位）超过币种精度（2位），请修改后再提交。"), submitErrors(3L));

        // an empty breakdown is reported once, not again by each row rule
        DynamicObject bill = Store.get("pmts_planrevenue", 3L);
        bill.getDynamicObjectCollection("pmts_planrevenue_e").clear();
        Store.save(bill);
        // Reusing submitErrors also checks that the bill stays in status A for the empty case.
        assertEquals(Arrays.asList("收入分解明细不能为空，请先完成树形收入分解再提交。"), submitErrors(3L));
    }
}
