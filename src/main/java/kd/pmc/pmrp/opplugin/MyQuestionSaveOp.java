/*
 * Writes process-log records of type pmrp_myquestionprocess for each saved question.
 * onPreparePropertys makes sure the rich-text tag field is loaded with the entities, and
 * onAddValidators registers MyQuestionSaveValidator to check the save.
 * afterExecuteOperationTransaction runs after the save transaction. It reads the existing log rows
 * that carry a handler for all saved question ids in a single query. Then, for each question, it
 * writes a first-time history of entry, handler and status rows when no handler row exists, or a
 * single handler row when the handler has changed.
 */
package kd.pmc.pmrp.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmrp.util.CommonUtils;
import kd.pmc.pmrp.validator.MyQuestionSaveValidator;


public class MyQuestionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("richtexteditorap_data_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MyQuestionSaveValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // One time value serves the whole batch; each record after the first on a question moves
        // it forward by 1000 ms, and each record is stamped with its own copy of the value.
        Long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // question id -> handler already recorded in the process log
        Map<Long, Long> map = new HashMap<>(1);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Collecting every id first lets the existing logs of all questions be fetched in one
        // query instead of one per question.
        Set<Long> ids = new HashSet<>(dataEntities.length);

        for (DynamicObject dynamicObject : dataEntities) {
            ids.add(dynamicObject.getLong("id"));
        }
        
        String selectFields = CommonUtils.getSelects("myquestion", "handlersys.id");
        
        // Only log rows with a non-zero handler count, so a question whose logs never named a
        // handler is treated as new.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("myquestion", "in", ids),
                new QFilter("handlersys", "!=", 0L)
        };


        try(DataSet ds = QueryServiceHelper.queryDataSet("queryqueue","pmrp_myquestionprocess", selectFields, qFilters, "createtime");){
            // Rows come oldest first, so when a question has several handler rows the newest one
            // is left in the map.
            for (Row d : ds) {
                map.put(d.getLong("myquestion"), d.getLong("handlersys.id"));
            }
            
        }

        for (DynamicObject dynamicObject : e.getDataEntities()) {

            Long id = dynamicObject.getLong("id");
            dynamicObject.getLong("handlersys.id");
            
            List<DynamicObject> myQuestionProcessList = new ArrayList<>(1);

            // No handler row was found, so this is treated as the first save. Three rows are
            // written in order: entry, then handler, then the current issuestatus. For example,
            // question 42 with handler 7 and no logged handler gets all three rows.
            if (map.get(id) == null){
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pmrp_myquestionprocess");
                obj.set("myquestion",id);
                obj.set("active",ResManager.loadKDString("\u5f55\u5165","MyQuestionSaveOp_0","mmc-pmts-opplugin"));
                obj.set("creator",currUserId);
                obj.set("createtime",(Date) date.clone());
                myQuestionProcessList.add(obj);

                DynamicObject obj1 = BusinessDataServiceHelper.newDynamicObject("pmrp_myquestionprocess");
                obj1.set("myquestion",id);
                obj1.set("handlersys",dynamicObject.getLong("handlersys.id"));
                obj1.set("creator",currUserId);
                date.setTime(date.getTime() + 1000);
                obj1.set("createtime",(Date) date.clone());
                myQuestionProcessList.add(obj1);


                DynamicObject obj2 = BusinessDataServiceHelper.newDynamicObject("pmrp_myquestionprocess");
                obj2.set("myquestion", id);

                obj2.set("statustaggroup", dynamicObject.getString("issuestatus"));
                obj2.set("creator",currUserId);
                date.setTime(date.getTime() + 1000);
                obj2.set("createtime",(Date) date.clone());
                myQuestionProcessList.add(obj2);
            }else if(!map.get(id).equals(dynamicObject.getLong("handlersys.id"))){
                DynamicObject obj1 = BusinessDataServiceHelper.newDynamicObject("pmrp_myquestionprocess");
                obj1.set("myquestion",id);
                obj1.set("handlersys",dynamicObject.getLong("handlersys.id"));
                obj1.set("creator",currUserId);
                date.setTime(date.getTime() + 1000);
                obj1.set("createtime",(Date) date.clone());
                myQuestionProcessList.add(obj1);
            }
            // Each question's rows are saved in a separate call, and questions with nothing to log
            // skip the save.
            if(myQuestionProcessList.size()>0){
                SaveServiceHelper.save(myQuestionProcessList.toArray(new DynamicObject[0]));
            }
        }
    }
}
