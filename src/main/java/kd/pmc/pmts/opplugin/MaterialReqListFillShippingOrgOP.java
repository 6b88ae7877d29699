/*
 * Fills an empty shipping org on demand-list records during save, but only for data that arrived
 * by import or the web API. For each record without a shipping org, it prefers the task's shipping
 * org. Otherwise it uses the WBS accounting org if checkOrgFunction accepts that org for code
 * "05". Records entered by hand, or already filled, are left unchanged.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 需求列表保存时补全申请发货组织。
 */
public class MaterialReqListFillShippingOrgOP extends AbstractOperationServicePlugIn
{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        // The fields wbs, task and shippingorg must be loaded for the filler below to read and
        // write them.
        e.getFieldKeys().add("wbs");//WBS
        e.getFieldKeys().add("task");//任务
        e.getFieldKeys().add("shippingorg");//申请发货组织
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
        // Only the "save" key fills. Other operations bound to this plugin do nothing.
        if ("save".equals(e.getOperationKey()))
        {
            //补全申请发货组织
            fillShippingOrgForImport(e.getDataEntities());
        }
    }


    /**
     * 导入或API场景下，为空的申请发货组织默认取任务的申请发货组织或WBS的核算组织（为发货组织类型）
     * @param bills 需求列表数据
     */
    private void fillShippingOrgForImport(DynamicObject[] bills)
    {
        String fromImport = this.operateOption.getVariableValue("importtag_of_datasource", "false");
        String fromApi = this.operateOption.getVariableValue("webapitag_of_datasource", "false");
        // Only the exact string "true" in either option variable enables filling. Both default to
        // "false".
        if (!("true".equals(fromImport) || "true".equals(fromApi)))
        {
            return;
        }


        if (bills == null)
        {
            return;
        }

        for (DynamicObject bill : bills)
        {
            DynamicObject shippingOrg = bill.getDynamicObject("shippingorg");
            // An existing shipping org is never replaced.
            if (shippingOrg != null)
            {
                continue;
            }

            //取收发货组织（WBS核算组织、任务申请发货组织）
            //WBS核算组织
            DynamicObject wbs = bill.getDynamicObject("wbs");
            DynamicObject accountingOrg = null;
            if (wbs != null)
            {
                // Reloads the WBS with only its accountingorg field. This is one query per record
                // that needs filling.
                DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                        wbs.getPkValue(), "pmts_wbs", "accountingorg"
                );
                if (wbsFull != null)
                {
                    accountingOrg = wbsFull.getDynamicObject("accountingorg");
                }
            }

            //任务的申请发货组织
            DynamicObject task = bill.getDynamicObject("task");
            if (task != null)
            {
                // The task's shipping org, when present, overrides the WBS fallback.
                DynamicObject taskFull = BusinessDataServiceHelper.loadSingle(
                        task.getPkValue(), "pmts_task", "shippingorg"
                );
                if (taskFull != null)
                {
                    shippingOrg = taskFull.getDynamicObject("shippingorg");
                }
            }

            //否则取WBS的核算组织，且核算组织为发货组织
            if (shippingOrg == null && accountingOrg != null)
            {
                Long accountingOrgId = (Long) accountingOrg.getPkValue();
                // Falls back to the accounting org only when checkOrgFunction accepts it for the
                // function code "05".
                if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "05"))
                {
                    shippingOrg = accountingOrg;
                }
            }


            //如果都没有，则为空，不改变
            if (shippingOrg != null)
            {
                // Sets the reference by primary key. Records with no result stay empty.
                bill.set("shippingorg", shippingOrg.getPkValue());
            }

        }
    }

}
