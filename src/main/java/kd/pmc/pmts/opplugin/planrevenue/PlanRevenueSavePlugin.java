/*
 * Guards the save of plan revenue bills so that one project never ends up with two such bills, and
 * renumbers the entries of bills that pass. beforeExecuteOperationTransaction checks each bill
 * with isDuplicateProject, which queries pmts_planrevenue for another row with the same project
 * but a different id. On the first hit it cancels the whole operation, using buildDuplicateMessage
 * to name the existing bill number. Bills that pass go to PlanRevenueHelper.resetEntrySeq, and
 * onPreparePropertys loads the entry seq, pid, id and reid fields for that step.
 */
package kd.pmc.pmts.opplugin.planrevenue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.helper.PlanRevenueHelper;

/**
 * 计划收入维护 - 保存操作插件
 * <p>
 * 执行流程（beforeExecuteOperationTransaction）：
 * 1. 校验：项目是否已存在其他单据，存在则取消操作
 * 2. 重置分录序号
 * <p>
 * 业务背景：
 * - 同一项目只能存在一张计划收入维护单据
 */
public class PlanRevenueSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("pmts_planrevenue_e.seq");
        e.getFieldKeys().add("pmts_planrevenue_e.pid");
        e.getFieldKeys().add("pmts_planrevenue_e.id");
        e.getFieldKeys().add("pmts_planrevenue_e.reid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }

        for (final DynamicObject dataEntity : dataEntities) {
            // 同一项目只允许存在一张计划收入维护单据
            if (isDuplicateProject(dataEntity)) {
                e.setCancel(true);
                e.setCancelMessage(buildDuplicateMessage(dataEntity));
                // Returning on the first duplicate cancels the operation for every selected bill.
                // Bills later in the array are neither checked nor renumbered.
                return;
            }
            // 重置分录序号
            PlanRevenueHelper.resetEntrySeq(dataEntity);
        }
    }

    /**
     * 校验项目是否已存在其他计划收入维护单据
     *
     * @param bill 计划收入维护单据
     * @return 是否重复
     */
    private boolean isDuplicateProject(final DynamicObject bill) {
        final DynamicObject project = bill.getDynamicObject("projectid");
        if (project == null) {
            // A bill with no project is never treated as a duplicate, so it passes this check.
            return false;
        }

        final Object projectId = project.getPkValue();
        final Object billId = bill.getPkValue();
        final QFilter projectFilter = new QFilter("projectid.id", "=", projectId);
        // Excluding the bill's own id keeps an existing bill from matching itself when it is saved
        // again.
        final QFilter notSelf = new QFilter("id", "!=", billId);

        final DynamicObject exist = QueryServiceHelper.queryOne(
                "pmts_planrevenue", "id", new QFilter[]{projectFilter, notSelf});
        return exist != null;
    }

    /**
     * 构建重复提示消息
     *
     * @param bill 当前单据
     * @return 提示消息
     */
    private String buildDuplicateMessage(final DynamicObject bill) {
        final DynamicObject project = bill.getDynamicObject("projectid");
        // project is not null here because this method is called only after isDuplicateProject
        // returned true, which requires a project.
        final Object projectId = project.getPkValue();
        final Object billId = bill.getPkValue();
        final QFilter projectFilter = new QFilter("projectid.id", "=", projectId);
        final QFilter notSelf = new QFilter("id", "!=", billId);

        final DynamicObject exist = QueryServiceHelper.queryOne(
                "pmts_planrevenue", "billno", new QFilter[]{projectFilter, notSelf});
        // The query is run again to fetch billno. If no other bill matches by then, the message
        // shows an empty bill number.
        final String existBillNo = exist != null ? exist.getString("billno") : "";

        return ResManager.loadKDString(
                "同一项目只能存在一张计划收入维护单据，项目已存在单据：{0}，请勿重复创建。",
                "PlanRevenueSubmitValidator_1",
                "mmc-pmts-opplugin",
                existBillNo);
    }
}
