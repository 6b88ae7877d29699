/*
 * Handles the submission of task reports. Before the transaction, each report is stamped with the
 * current time. After it, the pmts_task the report points to is reloaded and gets the report's
 * dates, progress figures and status. The report's document rows and attachments are merged into
 * the task's document list, and the task is saved with validation and warnings switched off. Every
 * task whose initid points at that task then gets the same updates. Merging runs through
 * TaskReportConsumer, which is applied to every existing task document row and records whether one
 * matched the report row's docnumber. Each ORM instance is used only to make new objects and ids.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.pmts.common.util.DateUtil;

/**
 * 任务汇报，提交触发
 * 更新任务
 */
public class TaskReportSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(TaskReportSubmitOp.class);

    /**
     * The keys listed here are loaded onto the report entities, so the later events can read them,
     * including the entryentity document rows and their attachments.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("actualpercent");
        e.getFieldKeys().add("actualenddate");
        e.getFieldKeys().add("actualstartdate");
        e.getFieldKeys().add("actualperiod");
        e.getFieldKeys().add("needperiod");
        e.getFieldKeys().add("periodprecent");
        e.getFieldKeys().add("actualhour");
        e.getFieldKeys().add("needhour");
        e.getFieldKeys().add("hourprecent");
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
        e.getFieldKeys().add("attachment");
        e.getFieldKeys().add("reporttype");
    }

    /**
     * 更新汇报时间为当前时间
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Every report in the batch gets its own new Date while still inside the operation's
        // transaction, so the time is saved with the report itself.
        for (DynamicObject dyobj : e.getDataEntities()) {
            dyobj.set("reporttime", new Date());
        }
    }

    /**
     * 更新任务
     * 账期，工时，已完成
     *
     * @param e e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Each report is handled on its own, so a failed task save only skips the version tasks of
        // that one report.
        for (DynamicObject dyo : e.getDataEntities()) {
            //每个操作要重新加载任务数据
            DynamicObject task = BusinessDataServiceHelper.loadSingle(dyo.getDynamicObject("task").getPkValue(),
                    "pmts_task");
            //更新任务
            updateTaskStatus(dyo, task);
            //更新文档列表
            updateTaskDocEntry(dyo, task);

            // Validation and warnings are switched off so that the task's own form rules cannot
            // block the update from the report.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("ignorewarn", "true");
            OperationResult result = SaveServiceHelper.saveOperate("save", "pmts_task",
                    new DynamicObject[]{task}, option);
            // A failure is only logged here and nothing is rolled back. The version tasks of this
            // task are left unchanged.
            if (!result.isSuccess()) {
                logger.warn("汇报失败任务保存失败");
                continue;
            }
            //更新任务的版本任务
            List<Long> versionTaskIds = new ArrayList<>(16);
            // Version tasks are the pmts_task rows whose initid equals this task's id. Only their
            // ids are queried, and the full entities are loaded next so that their entries can be
            // changed.
            DynamicObjectCollection versionTasks = QueryServiceHelper.query("pmts_task", "id",
                    new QFilter("initid", "=", task.getPkValue()).toArray());
            for (DynamicObject versionTask : versionTasks) {
                versionTaskIds.add(versionTask.getLong("id"));
            }
            //如果任务存在版本任务，则更新版本任务的任务状态
            if (!versionTaskIds.isEmpty()) {
                DynamicObject[] tasks = BusinessDataServiceHelper.load(versionTaskIds.toArray(new Object[0]),
                        MetadataServiceHelper.getDataEntityType("pmts_task"));
                updateVersionTasks(dyo, tasks);
            }
        }
    }

    /**
     * 更新版本任务
     *
     * @param dyobj 汇报信息
     * @param tasks 所有版本任务
     */
    private void updateVersionTasks(DynamicObject dyobj, DynamicObject[] tasks) {
        // Each version task gets the same updates from the same report. updateTaskDocEntry runs
        // once per task, so saveAttachments is called again for each one.
        for (DynamicObject taskobj : tasks) {
            updateTaskStatus(dyobj, taskobj);
            updateTaskDocEntry(dyobj, taskobj);
        }
        // The version tasks are saved in one batch through save, not saveOperate, and the result
        // is not checked.
        SaveServiceHelper.save(tasks);
    }

    /**
     * 更新任务状态
     * 汇报完成后，根据汇报的百分比
     * 修改任务的完成百分比
     * 同时修改任务状态
     * 完成百分比100，任务状态已完成
     *
     * @param dyobj  汇报单
     * @param taskobj 任务单实体
     */
    private void updateTaskStatus(DynamicObject dyobj, DynamicObject taskobj) {
        // Both dates are copied without a check, so a null on the report also clears the task's
        // value.
        taskobj.set("actualenddate", dyobj.get("actualenddate"));
        // 设置任务的实际开始时间
        taskobj.set("actualstartdate", dyobj.get("actualstartdate"));
        //按汇报类型设置任务的完成百分比及实际/需要工期、工时
        switch (dyobj.getString("reporttype")) {
            // reporttype picks where finishpercent comes from: "1" uses actualpercent, "2" the
            // period figures, "3" the hour figures. Any other value keeps the finishpercent
            // already stored on the task.
            case "1":
                taskobj.set("finishpercent", dyobj.get("actualpercent"));
                break;
            case "2":
                taskobj.set("actualtime", dyobj.get("actualperiod"));
                taskobj.set("needtime", dyobj.get("needperiod"));
                taskobj.set("finishpercent", dyobj.get("periodprecent"));
                break;
            case "3":
                taskobj.set("actualhours", dyobj.get("actualhour"));
                taskobj.set("needhours", dyobj.get("needhour"));
                taskobj.set("finishpercent", dyobj.get("hourprecent"));
                break;
            default:
                break;
        }
        // The compareTo test treats any value of 100 or more as complete, so 100.00 and 120 both
        // set status "4", while 99.99 goes to the else branch.
        if (taskobj.getBigDecimal("finishpercent").compareTo(new BigDecimal(100)) >= 0) {
            taskobj.set("executestatus", "4");
            //如果开启了 参数键为 finishreleaseresource的参数设置，完成后同步到资源管理
            //获取任务的实际完成日期 如果该值不能大与硬件资源需求和设备资源需求日期
            String app = "pmpd";
            // The finishreleaseresource parameter is read for the app whose number is "pmpd", at
            // the root org.
            DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                    new QFilter[]{new QFilter("number", "=", app)});
            Object releaseResourceObj;
            //加载自定义参数
            releaseResourceObj = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"),
                    OrgUnitServiceHelper.getRootOrgId()), "finishreleaseresource");
            //没有实际完成时间时不处理资源需求
            if (Objects.isNull(dyobj.getDate("actualenddate"))) {
                // Status "4" is already set at this point. Only the resource demand dates are
                // skipped.
                return;
            }
            // A missing or non-Boolean parameter value counts as switched off.
            if (!(releaseResourceObj instanceof Boolean)) {
                return;
            }
            boolean flag = (boolean) releaseResourceObj;
            if (!flag) {
                return;
            }
            //“硬件资源需求”中的结束日期为空或大于任务的实际完成时间时，将结束日期设为实际完成时间；开始日期晚于结束日期时，开始日期设为结束日期。
            DynamicObjectCollection hmEntrys = taskobj.getDynamicObjectCollection("hmresourcesentity");
            // Example: the end is day 10, the actual end is day 5 and the begin is day 8. The end
            // becomes day 5, and since day 8 is after it, the begin also becomes day 5.
            for (DynamicObject hmEntry : hmEntrys) {
                Date demandendate = hmEntry.getDate("demandendate");
                Date demandbegdate = hmEntry.getDate("demandbegdate");
                // A demand row with no end date takes the actual end date.
                if (Objects.isNull(demandendate)) {
                    hmEntry.set("demandendate", dyobj.getDate("actualenddate"));
                } else {
                    if (demandendate.compareTo(dyobj.getDate("actualenddate")) > 0) {
                        hmEntry.set("demandendate", dyobj.getDate("actualenddate"));
                    }
                }
                // The end date is read again so that the begin date is checked against the value
                // that may have just been changed.
                demandendate = hmEntry.getDate("demandendate");
                if (Objects.nonNull(demandendate) && Objects.nonNull(demandbegdate) && demandbegdate.after(demandendate)) {
                    hmEntry.set("demandbegdate", demandendate);
                }
            }

            //“设备资源需求”中的结束日期为空或大于任务的实际完成时间时，将结束日期设为实际完成时间；开始日期晚于结束日期时，开始日期设为结束日期。
            DynamicObjectCollection eqEntrys = taskobj.getDynamicObjectCollection("equipmententry");
            // Equipment rows follow the same rule, but their field names are demandenddate and
            // demandbegindate, not the hardware row's names.
            for (DynamicObject eqEntry : eqEntrys) {
                Date demandenddate = eqEntry.getDate("demandenddate");
                if (Objects.isNull(demandenddate)) {
                    eqEntry.set("demandenddate", dyobj.getDate("actualenddate"));
                } else {
                    if (demandenddate.compareTo(dyobj.getDate("actualenddate")) > 0) {
                        eqEntry.set("demandenddate", dyobj.getDate("actualenddate"));
                    }
                }
                demandenddate = eqEntry.getDate("demandenddate");
                Date demandbegindate = eqEntry.getDate("demandbegindate");
                if (Objects.nonNull(demandenddate) && Objects.nonNull(demandbegindate)) {
                    if (demandbegindate.after(demandenddate)) {
                        eqEntry.set("demandbegindate", demandenddate);
                    }
                }
            }
        } else {
            //默认更新任务状态为进行中
            taskobj.set("executestatus", "2");
            // Only percent reports ("1") work out the estimated actualdate again. Period and hour
            // reports leave it as it is.
            if (dyobj.getString("reporttype").equals("1")) {
                changeActualDate(taskobj);
            }
        }


    }

    /**
     * 已完成比例变化，根据公式更新实际完工日期
     * 实际完成时间=实际开始时间+计划工时*完成百分比/100(天数）
     *
     * @param taskobj 任务实体
     */
    private void changeActualDate(DynamicObject taskobj) {
        // Example: plantime 10 and finishpercent 40 give 10 × 0.4 = 4 days, which adds 345600
        // seconds to actualstartdate.
        BigDecimal plantime = taskobj.getBigDecimal("plantime");
        BigDecimal finishpercent = taskobj.getBigDecimal("finishpercent");
        // Dividing by 100 always ends in a finite decimal, so divide without a rounding mode
        // cannot throw here.
        finishpercent = finishpercent.divide(new BigDecimal(100));
        BigDecimal actualtime;
        // If plantime is null, actualdate keeps its earlier value.
        if (plantime != null) {
            actualtime = plantime.multiply(finishpercent);
            Date actualStartDate = taskobj.getDate("actualstartdate");
            // 天换秒
            long seconds = actualtime.multiply(new BigDecimal(24 * 60 * 60)).longValue();
            Date actualEndDate = DateUtil.addSecond(actualStartDate, seconds);
            taskobj.set("actualdate", actualEndDate);
        }

    }

    /**
     * entryentity是汇报单的文档编辑列表
     *
     * @param entrys  entrys
     * @param orm     orm
     * @param taskdocs taskdocs
     * @param type    type
     */
    private void dealAlterEntryAtt(DynamicObjectCollection entrys, ORM orm, DynamicObjectCollection taskdocs, DynamicObjectType type) {
        // For each report document row, its attachments are copied as new attachment records. The
        // consumer then either updates a task document row with the same docnumber or a new row is
        // added.
        for (DynamicObject entry : entrys) {
            List<Map<String, Object>> attachments = new ArrayList<>(8);
            //汇报单列表中的数据
            String entryid = entry.getString("id");
            String docnumber = entry.getString("docnumber");
            String docname = entry.getString("docname");
            String doctype = entry.getString("doctype");
            String donestatus = entry.getString("donestatus");
            Date docplandate = entry.getDate("docplandate");
            DynamicObjectCollection rpattachments = entry.getDynamicObjectCollection("attachment");
            List pages = new ArrayList<>(8);
            // Column 1 of each attachment row holds the linked bd_attachment, and its key is
            // collected so the full record can be loaded.
            rpattachments.forEach(pg -> pages.add(pg.getDynamicObject(1).getPkValue()));
            DynamicObject[] rpatts = BusinessDataServiceHelper.load(pages.toArray(), MetadataServiceHelper.getDataEntityType("bd_attachment"));

            List<DynamicObject> rpattachment = Arrays.asList(rpatts);
            for (DynamicObject att : rpattachment) {
                // Each copy gets a new random uid, lastModified set to null and status "success",
                // so it is saved as a new upload.
                Map<String, Object> attch = new HashMap<>();
                attch.put("name", att.getString("name"));
                attch.put("uid", UUID.randomUUID().toString());
                attch.put("url", att.get("url"));
                attch.put("size", att.get("size"));
                attch.put("lastModified", null);
                attch.put("status", "success");
                attachments.add(attch);
            }
            // The report row's id is passed to saveAttachments. The consumer later deletes
            // bd_attachment records whose pageid equals this id.
            List<DynamicObject> dyos = saveAttachmentToTask(attachments, entryid);
            List<Object> ids = new ArrayList<>(8);
            dyos.forEach(dy -> ids.add(dy.getPkValue()));
            // The saved attachments are loaded again as full bd_attachment entities before they go
            // to the consumer.
            DynamicObject[] dyobjes = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType("bd_attachment"));
            // isnewline starts as true, and the consumer clears it only after it adds attachments
            // to a matching task row.
            TaskReportConsumer trc = new TaskReportConsumer(true, docnumber, entryid, type, dyobjes);
            trc.setOrm(orm);
            taskdocs.forEach(trc);
            // If no task row matched, a new document row is added, with one attachment link per
            // saved attachment.
            if (trc.isIsnewline()) {
                DynamicObjectCollection docsatt = new DynamicObjectCollection();
                for (DynamicObject dynamicObject : dyos) {
                    DynamicObject aoj = getDynamicObject(type);
                    aoj.set("fpkid", getLongId(type));
                    aoj.set("fbasedataid", dynamicObject);
                    aoj.set("fbasedataid_id", dynamicObject.getPkValue());
                    docsatt.add(aoj);
                }
                // uploaddate and uploadperson come from the current time and user, and reportid
                // keeps the report row's id.
                DynamicObject taskdoc = taskdocs.addNew();
                taskdoc.set("docnumber", docnumber);
                taskdoc.set("docname", docname);
                taskdoc.set("donestatus", donestatus);
                taskdoc.set("doctype", doctype);
                taskdoc.set("docplandate", docplandate);
                taskdoc.set("uploaddate", new Date());
                taskdoc.set("uploadperson", RequestContext.get().getCurrUserId());
                taskdoc.set("reportid", entryid);
                taskdoc.set("attachment", docsatt);
            }
        }
    }

    /**
     * All attachments in the list are saved in a single call, under the report row's id.
     */
    private List<DynamicObject> saveAttachmentToTask(List<Map<String, Object>> attachments, String entryid) {
        return AttachmentFieldServiceHelper.saveAttachments(null, entryid, attachments);
    }

    /**
     * 更新任务的文档列表
     *
     * @param dyo  汇报单头
     * @param task 任务实体头
     */
    private void updateTaskDocEntry(DynamicObject dyo, DynamicObject task) {
        // The attachment field's item type on pmts_task is the type for the link rows that the
        // consumer creates and deletes.
        DynamicObjectCollection taskdocs = task.getDynamicObjectCollection("documententry");
        MainEntityType tp = MetadataServiceHelper.getDataEntityType("pmts_task");
        AttachmentProp ap = (AttachmentProp) tp.getAllFields().get("attachment");
        DynamicObjectCollection entrys = dyo.getDynamicObjectCollection("entryentity");
        // This ORM is passed to the consumer only so it can make ids for new link rows.
        ORM orm = ORM.create();
        dealAlterEntryAtt(entrys, orm, taskdocs, ap._collectionItemPropertyType);
    }

    /**
     * Applied to each document row of a task. A row whose docnumber matches the report row loses
     * the attachments this report row added before, then gets the new ones.
     */
    public static class TaskReportConsumer implements Consumer<DynamicObject> {
        /**
         * 是否在文档列表中是新增行
         */
        private boolean isnewline;
        /**
         * 文档编号
         */
        private String docnumber;
        /**
         * 汇报单的编辑行标识用于附件动态属性pageid
         */
        private String entryid;
        /**
         * 新增文档那一行的附件类型
         */
        private DynamicObjectType type;

        /**
         * The attachments to add. When null, the row's link rows are only cleaned up and sorted.
         */
        private DynamicObject[] dyos;

        /**
         * Must be set with setOrm before accept adds link rows, because genLongId uses it.
         */
        private ORM orm;

        public TaskReportConsumer(boolean isnewline, String docnumber, String entryid, DynamicObjectType type, DynamicObject[] dyobjes) {
            this.isnewline = isnewline;
            this.docnumber = docnumber;
            this.entryid = entryid;
            this.type = type;
            this.dyos = dyobjes;
        }

        @Override
        public void accept(DynamicObject doc) {
            List ids = new ArrayList<>(8);
            // docnumber is compared without regard to case.
            if (doc.getString("docnumber").equalsIgnoreCase(docnumber)) {
                DynamicObjectCollection docatt = doc.getDynamicObjectCollection("attachment");
                // A matching row with no attachments yet, such as a planned document, is filled
                // with the new attachments like any other match; un-submit has nothing to remove.
                if (docatt == null || (docatt.isEmpty() && dyos == null)) {
                    return;
                }
                List pages = new ArrayList<>(4);
                List localids = new ArrayList<>(4);
                // Link rows with a bd_attachment in column 1 are kept for the pageid check. Rows
                // with only column 0 set are collected as loose link rows to delete.
                docatt.forEach(pg -> {
                    if (Objects.nonNull(pg.get(1))) {
                        pages.add(pg.getDynamicObject(1).getPkValue());
                    }
                    if (Objects.nonNull(pg.get(0)) && Objects.isNull(pg.get(1))) {
                        localids.add(pg.getLong(0));
                    }
                });
                // Only linked attachments whose pageid equals this report row's id are picked, so
                // other attachments stay.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryattch", "bd_attachment", "id,pageid",
                        new QFilter[]{new QFilter("id", "in", pages.toArray())},
                        null)) {
                    for (Row d : ds) {
                        if (d.get("pageid") != null && StringUtils.equalsIgnoreCase(d.getString("pageid"), entryid)) {
                            ids.add(d.get("id"));
                        }
                    }
                }
                //删除附件的动态属性关联
                DeleteServiceHelper.delete(type, localids.toArray());
                // The records found by pageid are deleted, and so are the link rows in docatt that
                // point to them.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_attachment"), ids.toArray());
                docatt.removeIf(att -> Objects.nonNull(att.get(1)) && ids.contains(att.getDynamicObject(1).getPkValue()));
                if (dyos == null) {
                    // When rows are left after the removal, the earliest one by modifytime gives the
                    // uploader and upload date.
                    docatt.removeIf(rmatt -> Objects.nonNull(rmatt.get(0)) && Objects.isNull(rmatt.get(1)));
                    //剩下的数据按更新时间升序排列，取第一条更新文档列表的上传人和上传时间
                    docatt.sort((do1, do2) -> do1.getDynamicObject(1).getDate("modifytime").compareTo(do2.getDynamicObject(1).getDate("modifytime")));
                    if (!docatt.isEmpty()) {
                        doc.set("uploadperson", docatt.get(0).getDynamicObject(1).get("creator"));
                        doc.set("uploaddate", docatt.get(0).getDynamicObject(1).get("modifytime"));
                    }
                } else {
                    //新增附件
                    for (DynamicObject dynamicObject : dyos) {
                        // Existing links are kept and the new attachments are added after them,
                        // each with an id from genLongId.
                        DynamicObject aoj = docatt.addNew();
                        aoj.set("fpkid", genLongId(type));
                        aoj.set("fbasedataid", dynamicObject);
                        aoj.set("fbasedataid_id", dynamicObject.getPkValue());
                    }
                    doc.set("uploaddate", new Date());
                    doc.set("uploadperson", RequestContext.get().getCurrUserId());
                    // The flag is not checked before adding, so every row with the same docnumber
                    // gets the new attachments.
                    this.setIsnewline(false);
                }
            }
        }

        public boolean isIsnewline() {
            return isnewline;
        }

        public void setIsnewline(boolean isnewline) {
            this.isnewline = isnewline;
        }

        public ORM getOrm() {
            return orm;
        }

        public void setOrm(ORM orm) {
            this.orm = orm;
        }

        /**
         * Uses the ORM set by setOrm.
         */
        public long genLongId(DynamicObjectType type) {
            return orm.genLongId(type);
        }
    }

    /**
     * A new ORM is made for each call. It is only used to create the empty link row.
     */
    private DynamicObject getDynamicObject(DynamicObjectType type) {
        return ORM.create().newDynamicObject(type);
    }

    /**
     * A new ORM is made for each call. It only supplies the id for a link row on a newly added
     * document row.
     */
    private long getLongId(DynamicObjectType type) {
        return ORM.create().genLongId(type);
    }
}
