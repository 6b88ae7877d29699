/*
 * Runs before the question-handling save transaction and, for each entity, writes one process-log
 * record into pmrp_myquestionprocess. That record copies the status, handler, description and
 * target question id. Any uploaded files listed in attachmentpanelap_data are bound to that saved
 * record. The referenced pmrp_myquestion is then loaded and its status and handler are updated and
 * saved. The myquestion field holds the question id as text and is parsed with Long.parseLong, so
 * a non-numeric value throws NumberFormatException and stops the operation.
 */
package kd.pmc.pmrp.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmrp.util.CommonUtils;

public class QuestionHandleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject dynamicObject : e.getDataEntities()) {

            List<DynamicObject> myQuestionProcessList = new ArrayList<>(1);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pmrp_myquestionprocess");
            obj.set("statustaggroup", dynamicObject.getString("statustaggroup"));
            obj.set("handlersys", dynamicObject.getLong("handlersys.id"));
            obj.set("desc", dynamicObject.getString("desc"));
            obj.set("myquestion", Long.parseLong(dynamicObject.getString("myquestion")));
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("createtime", new Date());
            myQuestionProcessList.add(obj);

            // The saved objects are returned and carry primary keys, which the attachment step
            // below needs as the owning record id.
            DynamicObject[] logPKs = SaveServiceHelper.save(myQuestionProcessList.toArray(new DynamicObject[]{}));

            // attach uploaded files to the saved process records
            String attachmentpanelap_data = dynamicObject.getString("attachmentpanelap_data");
            if (StringUtils.isNotEmpty(attachmentpanelap_data)) {

                // The panel data is a JSON array of maps. Each map is handed to
                // saveTempAttachments for every saved log, and here there is exactly one log.
                List<Map<String, Object>> attachmentInfos = JSONObject.parseObject(attachmentpanelap_data, List.class);
                for (DynamicObject logPK : logPKs) {
                    for (Map<String, Object> attachmentInfo : attachmentInfos) {
                        AttachmentServiceHelper.saveTempAttachments("pmrp_myquestionprocess", logPK.getPkValue(),
                                "pmrp", attachmentInfo);
                    }
                }
            }

            List<DynamicObject> myQuestionList = new ArrayList<>(1);

            QFilter idFilter = new QFilter("id", "=", Long.parseLong(dynamicObject.getString("myquestion")));
            
            String select = CommonUtils.getSelects("issuestatus","billstatus","handlersys");
            // Only issuestatus, billstatus and handlersys are loaded, since those are the only
            // fields changed before the save.
            DynamicObject myQuestion = BusinessDataServiceHelper.loadSingle("pmrp_myquestion", select, new QFilter[]{idFilter});
            // Any non-null status is copied to issuestatus and also forces billstatus to "C".
            if (dynamicObject.getString("statustaggroup") != null){
                myQuestion.set("issuestatus",dynamicObject.getString("statustaggroup"));
                myQuestion.set("billstatus","C");
            }
            // A handler id of 0 means none was chosen, so the question keeps its current handler.
            if (dynamicObject.getLong("handlersys.id") != 0L){
                myQuestion.set("handlersys",dynamicObject.getLong("handlersys.id"));
            }
            myQuestionList.add(myQuestion);

            SaveServiceHelper.save(myQuestionList.toArray(new DynamicObject[]{}));


        }
    }

}
