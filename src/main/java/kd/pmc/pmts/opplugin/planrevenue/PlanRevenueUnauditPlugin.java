package kd.pmc.pmts.opplugin.planrevenue;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计划收入维护 - 撤销审核操作插件
 * <p>
 * 当前不做任何拦截或附加处理。
 */
public class PlanRevenueUnauditPlugin extends AbstractOperationServicePlugIn {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(PlanRevenueUnauditPlugin.class);

}
