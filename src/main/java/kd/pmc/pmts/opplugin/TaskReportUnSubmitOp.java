/*
 * Rolls each task back to its previous progress when task progress reports are un-submitted, after
 * the operation transaction completes. For each report it reloads the pmts_task and finds the
 * latest other submitted report (billstatus B) for the same task with an earlier reporttime. It
 * copies that report's figures onto the task, choosing which figures by the earlier report's
 * reporttype, and sets the execution status. It then removes the report's attachments from the
 * task's document entries, saves the task, and finally deletes, from a fresh load, the
 * report-sourced document entries that have no attachment. Each report triggers its own task save.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.DateUtil;

/**
 * 任务进度汇报反提交
 * 根据选中的进度汇报的汇报时间，找到该任务在此之前最近一次的汇报，然后将该汇报信息更新到任务上，如完成百分比、执行状态等
 */
public class TaskReportUnSubmitOp extends AbstractOperationServicePlugIn {

   private static final Log logger = LogFactory.getLog(TaskReportUnSubmitOp.class);

    /**
     * Adds the report header and entry fields read later, including task, reporttime and
     * entryentity, so they are loaded onto the data entities handed to
     * afterExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("actualpercent");
        e.getFieldKeys().add("actualenddate");	      //实际完成时间
        e.getFieldKeys().add("actualstartdate");      //实际开始时间
        e.getFieldKeys().add("actualperiod");	      //实际工期
        e.getFieldKeys().add("needperiod");		      //需要工期
        e.getFieldKeys().add("periodprecent");        //完成百分比
        e.getFieldKeys().add("actualhour");		      //实际工时
        e.getFieldKeys().add("needhour");		      //需要工时
        e.getFieldKeys().add("hourprecent");	      //完成百分比

        e.getFieldKeys().add("task");
        e.getFieldKeys().add("reporttime");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryid");
        e.getFieldKeys().add("docname");
        e.getFieldKeys().add("docnumber");
        e.getFieldKeys().add("doctype");
        e.getFieldKeys().add("docplandate");
        e.getFieldKeys().add("donestatus");
        e.getFieldKeys().add("uploaddate");
        e.getFieldKeys().add("reporttype");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Runs once per un-submitted report, so two reports on the same task each load, update and
        // save that task separately, in array order.
        for (DynamicObject dyo : e.getDataEntities()) {
            // 根据进度汇报找到对应的任务和任务进度汇报的提交时间
            DynamicObject task = BusinessDataServiceHelper.loadSingle(dyo.getDynamicObject("task").getPkValue(), "pmts_task");

            // 先找到任务其他已经提交的进度汇报,根据汇报时间降序
            QFilter statusfilter = new QFilter("billstatus","=","B");
            QFilter taskfilter = new QFilter("task","=",dyo.getDynamicObject("task").getPkValue()); // 同任务
            // The comparison is strictly earlier, so the report being un-submitted and any report
            // with the same reporttime are excluded. With reports on days 1, 2 and 3,
            // un-submitting day 2 matches only day 1.
            QFilter datefilter = new QFilter("reporttime","<",dyo.get("reporttime")); // 汇报时间早于当前进度汇报时间
            QFilter[] filters = {statusfilter,taskfilter,datefilter};
            // Descending order puts the most recent earlier report at index 0, which is the only
            // one used.
            String orders = "REPORTTIME DESC";
            String selectfileds = "reporttype,actualpercent,actualenddate,actualperiod,needperiod,periodprecent,actualhour,needhour,hourprecent";
            // Only the listed fields are loaded on the earlier reports; reading any other field
            // from dyobj would find no data.
            DynamicObject[] prevtaskrp = BusinessDataServiceHelper.load("pmts_taskreportbill", selectfileds,
                    filters, orders);
            // With no earlier submitted report, the task's progress figures and status stay as
            // they are. Document entries are still cleaned and the task is still saved.
            if (prevtaskrp.length > 0) { // 有以前的汇报需要处理
                DynamicObject dyobj = prevtaskrp[0];  //拿到汇报时间最大的,例如依次有1号、2号、3号的汇报，2被反提交后，取1的汇报数据来处理
                // 需要根据任务的完成类型类更新相应的工时/工期/百分比/完工状态等
                task.set("actualenddate", dyobj.get("actualenddate"));        //确认实际完成时间
                // actualenddate has already been copied for every report type. The switch copies
                // only the figures kept by that type. Any other reporttype copies nothing, so
                // finishpercent keeps the task's current value.
                switch (dyobj.getString("reporttype")) {
                    case "1": //按完成百分比
                        task.set("finishpercent", dyobj.get("actualpercent"));
                        break;
                    case "2": //按工期
                        task.set("actualtime", dyobj.get("actualperiod"));     //实际工期
                        task.set("needtime", dyobj.get("needperiod"));		   //剩余工期
                        task.set("finishpercent", dyobj.get("periodprecent")); //完成百分比
                        break;
                    case "3"://按工时
                        task.set("actualhours", dyobj.get("actualhour"));	 //实际工时
                        task.set("needhours", dyobj.get("needhour"));		 //剩余工时
                        task.set("finishpercent", dyobj.get("hourprecent"));//完成百分比
                        break;
                    default:
                        break;
                }
                // Completion at 100 or above gives status 4, for example 100.00; anything lower,
                // for example 99.5, gives status 2 and may recompute the end date.
                if(task.getBigDecimal("finishpercent").compareTo(new BigDecimal(100)) >= 0){ //大于等于100认为完工状态
                    task.set("executestatus", "4");
                }else {
                    task.set("executestatus", "2");
                    //重新计算实际完成时间
                    if(dyobj.getString("reporttype").equals("1")){ //任务进度计划才需要反算，工期和工时都是现有，只需要处理完成百分比就可以了
                        changeActualDate(task);
                    }
                }
            }

            //根据删除的分录，去除任务进度汇报的文档分录
            updateTaskDocEntry(dyo, task);

            //保存任务时忽略校验和警告
            OperateOption option = OperateOption.create();
            // Skipping validation and warnings lets the rolled-back task save even where its
            // restored values would fail the usual save checks.
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("ignorewarn", "true");
            OperationResult result = SaveServiceHelper.saveOperate("save", "pmts_task", new DynamicObject[] { task }, option);
            // A failed save is only logged; the loop carries on, and deleteReportRows still runs
            // for this task.
            if (!result.isSuccess()) {
                logger.warn("汇报失败任务保存失败");
            }
            // Runs after the save because deleteReportRows reloads the task from the database and
            // works on the stored entries.
            deleteReportRows(task); //删除任务文档分录中来自进度汇报且没有附件的分录数据
        }

    }

    /**
     * 根据完成百分比和计划工期，从实际开始时间反算实际完成时间
     */
    private void changeActualDate(DynamicObject taskobj) {
        // Example: plantime 10 and finishpercent 40 give 0.4 × 10 = 4 days, or 345600 seconds
        // added to actualstartdate.
        BigDecimal plantime = taskobj.getBigDecimal("plantime");
        BigDecimal finishpercent = taskobj.getBigDecimal("finishpercent");
        // Division by 100 always has a finite decimal result, so this divide without a scale or
        // rounding mode cannot throw.
        finishpercent = finishpercent.divide(new BigDecimal(100));
        // With no planned duration the end date is left unchanged.
        if (plantime != null) {
            BigDecimal actualtime = plantime.multiply(finishpercent);//计划*完成百分比得到实际工期
            Date actualStartDate = taskobj.getDate("actualstartdate");
            // plantime is treated as days; the fraction is converted to seconds, and any part
            // below one second is dropped by longValue.
            long seconds = actualtime.multiply(new BigDecimal(24 * 60 * 60)).longValue();
            Date actualEndDate = DateUtil.addSecond(actualStartDate, seconds);
            taskobj.set("actualdate", actualEndDate);
        }
    }

    /**
     * 任务文档分录中来自进度汇报且没有附件的分录数据都删除
     */
    private void deleteReportRows(DynamicObject task) {
        // Loads only the document entries with their attachment and reportid, so the decision uses
        // the task as it was saved.
        DynamicObject currtask = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmts_task",
                "documententry,documententry.attachment,documententry.reportid");
        DynamicObjectCollection currentrys = currtask.getDynamicObjectCollection("documententry");
        List<Object> ids = new ArrayList<>(8);
        for(DynamicObject curentry:currentrys) {
            // A reportid above zero marks an entry created from a progress report; manually added
            // entries are never deleted here.
            if(curentry.getLong("reportid")>0) {
                boolean isneeddel = true;
                DynamicObjectCollection atts = curentry.getDynamicObjectCollection("attachment");
                for(DynamicObject at:atts) {
                    // An attachment row counts only when it references base data; an entry whose
                    // rows all lack it is treated as empty and deleted.
                    if(Objects.nonNull(at.get("fbasedataid"))) {
                        isneeddel = false;
                        break;
                    }
                }
                if(isneeddel) {
                    ids.add(curentry.getPkValue());
                }
            }
        }
        // Deletes the chosen entry rows directly by their entry type and primary keys, without
        // saving the task again.
        DeleteServiceHelper.delete(task.getDynamicObjectCollection("documententry").getDynamicObjectType(),ids.toArray());
    }

    /**
     * 根据进度汇报分录，返写任务的文档分录
     */
    private void updateTaskDocEntry(DynamicObject dyo , DynamicObject task){
        //任务的文档分录
        DynamicObjectCollection taskdocs = task.getDynamicObjectCollection("documententry");
        //获取文档附件字段
        MainEntityType tp = MetadataServiceHelper.getDataEntityType("pmts_task");
        // The attachment field's collection item type is handed to the consumer to describe the
        // attachment rows it handles.
        AttachmentProp ap = (AttachmentProp)tp.getAllFields().get("attachment");
        //单据上的文档分录
        DynamicObjectCollection entrys = dyo.getDynamicObjectCollection("entryentity");
        ORM orm  = ORM.create();
        //处理修改或者删除的分录
        dealAlterEntryAtt(entrys,orm,taskdocs,ap._collectionItemPropertyType);
    }

    /**
     * For each report entry, a TaskReportSubmitOp.TaskReportConsumer built with the un-submit flag
     * true, the entry's docnumber and id, and the attachment type is applied to every task
     * document entry, sharing one ORM. After each pass, report-sourced document entries whose
     * attachment collection is now empty are removed from the in-memory task. That removal only
     * takes effect when the caller saves the task.
     */
    private void dealAlterEntryAtt(DynamicObjectCollection entrys, ORM orm, DynamicObjectCollection taskdocs,DynamicObjectType type) {
        TaskReportSubmitOp.TaskReportConsumer trc;
        for(DynamicObject entry:entrys) {
            //反提交，删除的分录，移除进度汇报分录关联的附件
            String entryid = entry.getString("id");
            String docnumber = entry.getString("docnumber");
            trc = new TaskReportSubmitOp.TaskReportConsumer(true,docnumber,entryid,type,null);
            trc.setOrm(orm);
            taskdocs.forEach(trc);
            //删除附件为空的文档分录
            taskdocs.removeIf(doc->doc.getLong("reportid")>0 && doc.getDynamicObjectCollection("attachment").isEmpty());
        }
    }
}
