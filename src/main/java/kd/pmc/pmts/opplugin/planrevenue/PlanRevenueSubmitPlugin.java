/*
 * Attaches PlanRevenueSubmitValidator to the submit operation and renumbers the entry sequence of
 * every bill being submitted. onPreparePropertys registers projectid and the entry fields
 * nodetype, caltype, rate, planrevenue, incomelimit, pid, type, seq, id and reid. This puts them
 * on the data entities that the validator and PlanRevenueHelper.resetEntrySeq read.
 */
package kd.pmc.pmts.opplugin.planrevenue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmts.common.helper.PlanRevenueHelper;
import kd.pmc.pmts.validator.planrevenue.PlanRevenueSubmitValidator;

/**
 * 计划收入维护 - 提交操作插件
 * <p>
 * 执行流程：
 * 1. 注册提交校验器
 * 2. 执行操作事务前：重新分配分录序号
 */
public class PlanRevenueSubmitPlugin extends AbstractOperationServicePlugIn {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(PlanRevenueSubmitPlugin.class);

    /**
     * 准备属性字段事件，指定需要加载的单据字段和分录字段
     *
     * @param e 参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预注册主单字段
        e.getFieldKeys().add("projectid");
        // 预注册分录字段
        e.getFieldKeys().add("pmts_planrevenue_e");
        e.getFieldKeys().add("pmts_planrevenue_e.nodetype");
        e.getFieldKeys().add("pmts_planrevenue_e.caltype");
        e.getFieldKeys().add("pmts_planrevenue_e.rate");
        e.getFieldKeys().add("pmts_planrevenue_e.planrevenue");
        e.getFieldKeys().add("pmts_planrevenue_e.incomelimit");
        e.getFieldKeys().add("pmts_planrevenue_e.pid");
        e.getFieldKeys().add("pmts_planrevenue_e.type");
        e.getFieldKeys().add("pmts_planrevenue_e.seq");
        e.getFieldKeys().add("pmts_planrevenue_e.id");
        e.getFieldKeys().add("pmts_planrevenue_e.reid");
    }

    /**
     * 操作事务执行前的处理器：重置每个单据的分录序号
     *
     * @param e 操作事务执行前参数对象，携带即将提交的单据数据数组
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 获取即将被提交的单据数据数组
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Only a null array is checked here. An empty array simply makes the loop do nothing.
        if (dataEntities == null) {
            return;
        }

        // 遍历每个单据，重新分配序号
        for (final DynamicObject dataEntity : dataEntities) {
            // Each bill is renumbered independently, and no bill is cancelled or skipped at this
            // stage.
            PlanRevenueHelper.resetEntrySeq(dataEntity);
        }
    }

    /**
     * 添加提交校验器
     *
     * @param e 添加校验器事件参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A new validator instance is created each time this event fires, so no validator state is
        // shared between operations.
        e.addValidator(new PlanRevenueSubmitValidator());
    }
}
