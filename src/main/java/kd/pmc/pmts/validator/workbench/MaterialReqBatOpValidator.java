/*
 * Checks batch-generated material requirement list bills by operation key, delegating each check
 * to MaterialReqBatHelper and turning its results into error messages. Every helper returns a map
 * from an index into getDataEntities() to a message, so that index must follow the array's order.
 * Save runs the source-duplicate and contract/order mutex checks and reports both. Submit runs the
 * same two checks but stops at the first one that fails before calling the helper's submit check.
 * Unaudit, unsubmit and audit each run a single helper check.
 */
package kd.pmc.pmts.validator.workbench;

import java.util.Map;

import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmts.validator.workbench.helper.MaterialReqBatHelper;

/**
 * @description 批量生成项目物料需求清单
 */
public class MaterialReqBatOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Other keys, including delete, add no errors in this validator.
        switch (operateKey) {
            case "save":
                saveVal();
                break;
            case "unaudit":
                unauditVal();
                break;
            case "unsubmit":
                unsubmitVal();
                break;
            case "audit":
                auditVal();
                break;
            case "submit":
                submitVal();
                break;

            default:
                break;

        }
    }

    private void saveVal() {
        // 校验1：同一项目+同一来源单据不允许重复录入
        final Map<Integer, String> res = MaterialReqBatHelper.validateSourceEntryDuplicate(this.getDataEntities());
        if (!res.isEmpty()) {
            for (Map.Entry<Integer, String> msg : res.entrySet()) {
                // The map key is the position of the bill in getDataEntities(), used to attach the
                // message to that exact bill.
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
        }
        // 校验2：同一项目+来源单据不允许同时关联销售合同及该合同下推生成的销售订单
        final Map<Integer, String> mutexRes = MaterialReqBatHelper.validateContractOrderMutex(this.getDataEntities());
        if (!mutexRes.isEmpty()) {
            for (Map.Entry<Integer, String> msg : mutexRes.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
        }
    }

    private void unauditVal() {
        // The helper gets this validator itself, and its returned keys are read as positions in
        // getDataEntities().
        final Map<Integer, String> res = MaterialReqBatHelper.unauditOp(this);
        if (!res.isEmpty()) {
            for (Map.Entry<Integer, String> msg : res.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
        }
    }

    private void unsubmitVal() {
        final Map<Integer, String> res = MaterialReqBatHelper.unsubmitOp(this);
        if (!res.isEmpty()) {
            for (Map.Entry<Integer, String> msg : res.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
        }
    }

    private void submitVal() {
        // 校验1：同一项目+同一来源单据不允许重复录入
        final Map<Integer, String> dupRes = MaterialReqBatHelper.validateSourceEntryDuplicate(this.getDataEntities());
        if (!dupRes.isEmpty()) {
            for (Map.Entry<Integer, String> msg : dupRes.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
            return; // 重复校验不通过则不再继续
        }
        // 校验2：同一项目+来源单据不允许同时关联销售合同及该合同下推生成的销售订单
        final Map<Integer, String> mutexRes = MaterialReqBatHelper.validateContractOrderMutex(this.getDataEntities());
        if (!mutexRes.isEmpty()) {
            for (Map.Entry<Integer, String> msg : mutexRes.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
            return; // 互斥校验不通过则不再继续
        }
        // Reached only when both earlier maps were empty.
        final Map<Integer, String> res = MaterialReqBatHelper.submitOp(this);
        if (!res.isEmpty()) {
            for (Map.Entry<Integer, String> msg : res.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
        }
    }

    private void auditVal() {

        // Audit adds no duplicate or mutex check of its own; only the helper's audit result is
        // reported.
        final Map<Integer, String> res = MaterialReqBatHelper.auditOp(this);
        if (!res.isEmpty()) {
            for (Map.Entry<Integer, String> msg : res.entrySet()) {
                this.addErrorMessage(this.getDataEntities()[msg.getKey()], msg.getValue());
            }
        }
    }

}
