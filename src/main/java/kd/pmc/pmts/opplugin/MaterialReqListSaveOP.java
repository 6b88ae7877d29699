/*
 * Prepares the save operation for demand-list records. It declares the project, source-bill,
 * batch, WBS, task and org fields that the validators read, and adds a source-bill binding
 * validator and a mandatory-input validator on top of the inherited validators.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmts.validator.workbench.MaterialReqListSourceBillValidator;
import kd.pmc.pmts.validator.workbench.WtoMustInputReqValidator;

public class MaterialReqListSaveOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the fields listed here are loaded. Removing one can leave the source-bill or
        // mandatory-input checks without data to read.
        super.onPreparePropertys(e);
        // 项目
        e.getFieldKeys().add("project");
        // 来源单据类型
        e.getFieldKeys().add("sourcetype");
        // 来源单据ID
        e.getFieldKeys().add("sourcebillid");
        // 来源单据分录ID
        e.getFieldKeys().add("sourceentryid");
        // 来源单据号
        e.getFieldKeys().add("sourcebillno");
        // 模板ID
        e.getFieldKeys().add("batid");
        // WBS
        e.getFieldKeys().add("wbs");
        //任务
        e.getFieldKeys().add("task");
        //申请发货组织
        e.getFieldKeys().add("shippingorg");
        // 执行组织
        e.getFieldKeys().add("executingorg");
        // 直发需求
        e.getFieldKeys().add("dirdemand");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 来源单绑定的校验只需要在保存下提交做绑定重复校验，继承保存下的校验器。保存和保存提交享受校验内容一致
        super.onAddValidators(e);
        // Added after the inherited validators, so both checks apply to save and to
        // save-then-submit.
        e.addValidator(new MaterialReqListSourceBillValidator());
        e.addValidator(new WtoMustInputReqValidator());
    }
}
