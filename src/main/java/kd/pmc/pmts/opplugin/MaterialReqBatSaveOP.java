/*
 * Handles save for demand application batches. It declares the header and entry fields the
 * operation must load, attaches the batch save and batch operation validators, and on "save" does
 * two steps in order. First, for rows that came from import or the web API, it fills an empty
 * entry shipping org from the task or the WBS. Then it hands the bills to
 * MaterialReqBatHelper.saveOP. The filling step must run first so that the helper sees the
 * completed shipping orgs.
 */
package kd.pmc.pmts.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmc.pmts.validator.workbench.MateriaReqBatSaveValidator;
import kd.pmc.pmts.validator.workbench.MaterialReqBatOpValidator;
import kd.pmc.pmts.validator.workbench.helper.MaterialReqBatHelper;

/**
 * @Description 需求申请单批量 保存事件
 **/
public class MaterialReqBatSaveOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only fields listed here are loaded onto the entities. Any entry field read by the
        // validators, the shipping-org filler or MaterialReqBatHelper must be added here, or it
        // will not be available.
        e.getFieldKeys().add("project");
        // 单据
        e.getFieldKeys().add("billno");
        // 物料明细
        final String entryPrefix = "entryentity" + ".";
        e.getFieldKeys().add(entryPrefix + "seq");
        e.getFieldKeys().add(entryPrefix + "singlebill");
        e.getFieldKeys().add(entryPrefix + "entrywbs");
        e.getFieldKeys().add(entryPrefix + "entrytask");
        e.getFieldKeys().add(entryPrefix + "materialplan");
        e.getFieldKeys().add(entryPrefix + "requiretypeid");
        e.getFieldKeys().add(entryPrefix + "materialproperty");
        e.getFieldKeys().add(entryPrefix + "baseunit");
        e.getFieldKeys().add(entryPrefix + "quantity");
        e.getFieldKeys().add(entryPrefix + "reqtimetype");
        e.getFieldKeys().add(entryPrefix + "deviationdays");
        e.getFieldKeys().add(entryPrefix + "reqdate");
        e.getFieldKeys().add(entryPrefix + "purchaseorg");
        e.getFieldKeys().add(entryPrefix + "recvorg");
        e.getFieldKeys().add(entryPrefix + "suggestsupply");
        e.getFieldKeys().add(entryPrefix + "warehous");
        e.getFieldKeys().add(entryPrefix + "applicant");
        e.getFieldKeys().add(entryPrefix + "applicantdep");
        e.getFieldKeys().add(entryPrefix + "sourcetype");
        e.getFieldKeys().add(entryPrefix + "sourcebillno");
        e.getFieldKeys().add(entryPrefix + "sourceseq");
        e.getFieldKeys().add(entryPrefix + "sourcebillid");
        e.getFieldKeys().add(entryPrefix + "sourceentryid");
        e.getFieldKeys().add(entryPrefix + "shiptype");
        e.getFieldKeys().add(entryPrefix + "planshipqty");
        e.getFieldKeys().add(entryPrefix + "actualqty");
        e.getFieldKeys().add(entryPrefix + "remainqty");
        e.getFieldKeys().add(entryPrefix + "shipdate");
        e.getFieldKeys().add(entryPrefix + "accountorg");
        e.getFieldKeys().add(entryPrefix + "shippingorg");
        e.getFieldKeys().add(entryPrefix + "executingorg");
        e.getFieldKeys().add(entryPrefix + "linetype");
        e.getFieldKeys().add(entryPrefix + "dirdemand");
        e.getFieldKeys().add(entryPrefix + "plannedcost");
        e.getFieldKeys().add(entryPrefix + "auxproperty");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators run before beginOperationTransaction. Bills they reject are not filled
        // or saved.
        e.addValidator(new MateriaReqBatSaveValidator());
        e.addValidator(new MaterialReqBatOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only the "save" operation key triggers work. Any other key passes through unchanged.
        switch (operationKey)
        {
            case "save":
                // Must precede saveOp so that the shipping orgs filled here are already on the
                // entries the helper persists.
                fillShippingOrgForImport(e);
                // The returned list from saveOp is discarded here.
                saveOp(e);
                break;
        }
    }

    /**
     * 导入或API场景下，为空的申请发货组织默认取任务的申请发货组织或WBS的核算组织（为发货组织类型）
     */
    private void fillShippingOrgForImport(BeginOperationTransactionArgs e){
        // Each flag defaults to "false" when the option variable is absent. Only the exact string
        // "true" counts.
        String fromImport= this.operateOption.getVariableValue("importtag_of_datasource", "false");
        String fromApi = this.operateOption.getVariableValue("webapitag_of_datasource", "false");
        // Rows entered by hand keep whatever shipping org the user left, even an empty one. Only
        // import or API sources are filled.
        if(!("true".equals(fromImport) || "true".equals(fromApi))){
            return;
        }

        DynamicObject[] bills = e.getDataEntities();
        if(bills==null){
            return;
        }
        for(DynamicObject bill : bills){
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");
            if(entryColl==null){
                continue;
            }

            // Each entry is resolved on its own, with one loadSingle per referenced WBS and task.
            // A large import therefore costs up to two lookups per empty row.
            for(DynamicObject entry : entryColl){
                DynamicObject shippingOrg = entry.getDynamicObject("shippingorg");
                if(shippingOrg!=null){
                    // A shipping org that is already set always wins and is never overwritten.
                    continue;
                }

                //取收发货组织（WBS核算组织、任务申请发货组织）
                //WBS核算组织
                DynamicObject wbs = entry.getDynamicObject("entrywbs");
                DynamicObject accountingOrg=null;
                if(wbs!=null){
                    // The entry's WBS reference is loaded again, with only the accountingorg
                    // field, to read its accounting org.
                    DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                            wbs.getPkValue(), "pmts_wbs", "accountingorg"
                    );
                    if(wbsFull!=null){
                        accountingOrg = wbsFull.getDynamicObject("accountingorg");
                    }
                }

                //任务的申请发货组织
                DynamicObject task = entry.getDynamicObject("entrytask");
                // The task's shipping org takes priority. For example, if the task has shipping
                // org T and the WBS has accounting org A, T is used and A is ignored.
                if(task!=null){
                    DynamicObject taskFull = BusinessDataServiceHelper.loadSingle(
                            task.getPkValue(), "pmts_task", "shippingorg"
                    );
                    if(taskFull!=null){
                        shippingOrg = taskFull.getDynamicObject("shippingorg");
                    }
                }

                //否则取WBS的核算组织，且核算组织为发货组织
                if(shippingOrg==null && accountingOrg!=null){
                    Long accountingOrgId = (Long)accountingOrg.getPkValue();
                    if(OrgUnitServiceHelper.checkOrgFunction(accountingOrgId,"05")){
                        shippingOrg = accountingOrg;
                    }
                }

                //如果都没有，则为空，不改变

                if(shippingOrg!=null){
                    // Stores the primary key rather than the loaded object, so the reference is
                    // set by id.
                    entry.set("shippingorg", shippingOrg.getPkValue());
                }
            }
        }
    }

    /**
     * 保存事件
     */
    private List<DynamicObject> saveOp(BeginOperationTransactionArgs e){
        // Hands the whole batch array to the helper, after the shipping orgs have been filled.
        DynamicObject[] bills = e.getDataEntities();
        // 保存事件
        return MaterialReqBatHelper.saveOP(bills);
    }

}
