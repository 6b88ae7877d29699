/*
 * Rebuilds the entry tree of each selected plan revenue bill in full and writes it back inside the
 * operation transaction. onPreparePropertys registers the header and entry columns that the
 * refresh reads and writes, because the operation's data entities carry only registered fields.
 * beginOperationTransaction then takes each bill through three steps in a fixed order:
 * TreeDiffRefreshService.fullRefresh, PlanRevenueHelper.resetEntrySeq, and a save of that single
 * bill. The service instance is static and shared by every invocation of the plugin.
 */
package kd.pmc.pmts.opplugin.planrevenue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.planrevenue.TreeDiffRefreshService;
import kd.pmc.pmts.common.helper.PlanRevenueHelper;

/**
 * 计划收入维护 - 刷新操作插件
 * 职责：计划收入维护 全量刷新树形（refresh）操作的处理逻辑
 * <p>
 * - 委托 TreeDiffRefreshService 对每条单据执行全量刷新
 * - 刷新后重置分录序号并保存
 */
public class PlanRevenueRefreshPlugin extends AbstractOperationServicePlugIn
{

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(PlanRevenueRefreshPlugin.class);

    /** 差异刷新服务实例 */
    private static final TreeDiffRefreshService refreshService = new TreeDiffRefreshService();

    /**
     * 准备属性字段事件，指定需要加载的单据字段和分录字段
     *
     * @param e 参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // 预注册主单字段
        e.getFieldKeys().add("projectid");
        e.getFieldKeys().add("billno");
        // 预注册分录字段（用于差异刷新）
        e.getFieldKeys().add("pmts_planrevenue_e");
        e.getFieldKeys().add("pmts_planrevenue_e.nodetype");
        e.getFieldKeys().add("pmts_planrevenue_e.pid");
        e.getFieldKeys().add("pmts_planrevenue_e.reid");
        e.getFieldKeys().add("pmts_planrevenue_e.caltype");
        e.getFieldKeys().add("pmts_planrevenue_e.planrevenue");
        e.getFieldKeys().add("pmts_planrevenue_e.srcbillid");
        e.getFieldKeys().add("pmts_planrevenue_e.entrybillno");
        e.getFieldKeys().add("pmts_planrevenue_e.entryname");
        e.getFieldKeys().add("pmts_planrevenue_e.incomelimit");
        e.getFieldKeys().add("pmts_planrevenue_e.qty");
        e.getFieldKeys().add("pmts_planrevenue_e.taxunitprice");
        e.getFieldKeys().add("pmts_planrevenue_e.rate");
        e.getFieldKeys().add("pmts_planrevenue_e.type");
        // seq is loaded so the resequencing step after the refresh has the field it works on.
        e.getFieldKeys().add("pmts_planrevenue_e.seq");
    }

    /**
     * 操作事务开始时的处理器
     * <p>
     * 执行流程：
     * 1. 检查选中的单据数组是否为空
     * 2. 遍历每条单据，委托 TreeDiffRefreshService 执行全量刷新
     * 3. 重新排序分录序号
     * 4. 持久化变更到数据库
     *
     * @param e 操作事务开始参数对象，携带选中的单据数据数组
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);

        // 获取选中单据数组
        final DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty selection returns before any refresh or save, so the completion log is
        // not written either.
        if (dataEntities == null || dataEntities.length == 0)
        {
            // 未选中任何数据，直接返回
            return;
        }

        // 遍历每条单据，委托差异刷新服务执行全量刷新
        for (final DynamicObject bill : dataEntities)
        {
            // Resequencing runs after fullRefresh so seq numbers are assigned to the entries as
            // the refresh left them. The save follows both steps so it persists the refreshed,
            // renumbered bill.
            refreshService.fullRefresh(bill);

            // 重新排序分录序号
            PlanRevenueHelper.resetEntrySeq(bill);

            // 持久化变更到数据库
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }

        // This log is written only once every bill has been processed. The count is the number of
        // selected bills, not the number of entries changed.
        logger.info("计划收入维护刷新树形操作完成 | 处理单据数={}", dataEntities.length);
    }
}
