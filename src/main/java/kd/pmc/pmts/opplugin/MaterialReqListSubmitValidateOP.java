/*
 * Prepares the save-then-submit validation for demand-list records. It loads the fields the checks
 * need, including required date, line type, direct demand, source-bill links, batch id, WBS, task
 * and orgs. It then attaches four validators: the submit check, the source-bill binding check, the
 * mandatory-input check and the WBS invoice-type check.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmts.validator.workbench.MateriaReqlListSubmitValidator;
import kd.pmc.pmts.validator.workbench.MaterialReqListSourceBillValidator;
import kd.pmc.pmts.validator.workbench.MaterialReqListWbsInvoiceValidator;
import kd.pmc.pmts.validator.workbench.WtoMustInputReqValidator;

/**
 * @Description  需求申请列表,保存下提交的插件处理
 **/
public class MaterialReqListSubmitValidateOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 需求日期的校验，需要单据上的【需求日期】字段已经填值，所以需要在保存下才做需求日期的校验
        super.onPreparePropertys(e);
        // 项目
        e.getFieldKeys().add("project");
        // 需求日期
        e.getFieldKeys().add("reqdate");
        // 是否编码
        e.getFieldKeys().add("isbat");
        // 行类型
        e.getFieldKeys().add("linetype");
        // 直发需求
        e.getFieldKeys().add("dirdemand");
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
        //WBS
        e.getFieldKeys().add("wbs");
        //任务
        e.getFieldKeys().add("task");
        //执行组织
        e.getFieldKeys().add("executingorg");
        //申请发货组织
        e.getFieldKeys().add("shippingorg");
        // 直发需求
        e.getFieldKeys().add("directdemand");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Inherited validators are added first. All four added here run as well, and a record must
        // pass every one of them.
        super.onAddValidators(e);
        // 提交的校验器
        e.addValidator(new MateriaReqlListSubmitValidator());
        // 保存下提交的校验器
        e.addValidator(new MaterialReqListSourceBillValidator());
        // 保存下提交的校验器
        e.addValidator(new WtoMustInputReqValidator());
        //校验WBS类型为开票
        e.addValidator(new MaterialReqListWbsInvoiceValidator());
    }
}
