/*
 * Validates a project material list on save in three independent passes over its 'entryentity'
 * rows. First, required dates must fall inside the project's calendar. Second, rows whose line
 * type carries one of two service-attribute numbers must be marked as direct demand. Third, when
 * the WTO must-input system parameter is on, every row needs WBS, task and shipping organization,
 * and direct-demand rows also need an executing organization. Every pass adds messages to the same
 * data entity and none stops the others.
 */
package kd.pmc.pmts.validator.workbench;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manusys.ManuSysParamUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目管理办公桌-批次管理保存数据校验
 */
public class MateriaReqBatSaveValidator extends AbstractValidator{
    
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        
        // All three passes run even after an earlier one has added errors, so one save reports
        // every problem at once.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject materialReqList = dataEntity.getDataEntity();

            // 1.所需日期 允许用户自由修改，只校验所需日期是否在项目日历范围内
            validateReqDate(dataEntity, materialReqList);
            // 2.直接需求 （行类型-服务或费用：直接需求需为是）
            validateDirectDemand(dataEntity, materialReqList);
            // 3.校验WTO必填字段（任务、WBS、发货组织、执行组织），启用WTO必填校验时生效
            validateWtoMustInputFields(dataEntity, materialReqList);
        }
         
    }
    /*
     * 所需日期 校验
     */
    private void validateReqDate(ExtendedDataEntity dataEntity, DynamicObject materialReqList) {
        // 行所需日期需要在项目日历的开始时间与结束时间之间
        //获取对应项目的日历
        DynamicObject pj = (DynamicObject) materialReqList.get("project");
        // A project without a calendar skips the date check entirely.
        DynamicObject pjcale =(DynamicObject) pj.get("pjcale");
        if(pjcale != null ){
            Object pjcaleId=pjcale.get("id");
            // Loaded from cache by the calendar id; if no calendar is found, the date check is
            // skipped as well.
            DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", new QFilter[]{new QFilter("id", "=", pjcaleId)});
            if(calendarObj != null){
                // 获取日历数据
                Date startdate = (Date) calendarObj.get("startdate");
                Date enddate = (Date) calendarObj.get("enddate");
                // 获取分录中的行信息进行校验
                DynamicObjectCollection  coll = materialReqList.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : coll) {
                    // 需求日期
                    Date reqdatedate =dynamicObject.getDate("reqdate");
                    // Rows without a required date are not checked. Both bounds are inclusive:
                    // with a calendar from the 1st to the 30th, the 30th passes and only the 31st
                    // fails. The message carries the row's seq value.
                    if(reqdatedate != null){
                        // 当前行不满足的情况  如果项目日历的开始时间在需求日期之后   或者 结束时间在需求时间之前 则提示用户
                        if(startdate.compareTo(reqdatedate) > 0 || enddate.compareTo(reqdatedate) < 0 )    
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("第%s行需求日期超出项目日历范围，请修改。", "MateriaReqBatSaveValidator_0", "mmc-pmts-opplugin",
                            dynamicObject.getString("seq"))); 
                    } 
                }
            } 
        }
        
        
        
    }
    

    /*
     * 校验WTO必填字段（任务、WBS、发货组织、执行组织）
     */
    private void validateWtoMustInputFields(ExtendedDataEntity dataEntity, DynamicObject materialReqList) {
        // The system parameter is read once per data entity; when it is off, none of the four
        // fields is required.
        if (!ManuSysParamUtils.isWtoMustInputEnabled()) {
            return;
        }
        
        DynamicObjectCollection entryColl = materialReqList.getDynamicObjectCollection("entryentity");
        if(entryColl != null ){
            // Each missing field on each row adds its own message, and none of these messages
            // names the row.
            for (DynamicObject entry : entryColl) {
                // wbs
                DynamicObject entryWbs = entry.getDynamicObject("entrywbs");
                if (entryWbs == null) {
                    this.addErrorMessage(dataEntity, 
                        ResManager.loadKDString("WBS不能为空。", "MateriaReqBatSaveValidator_2", "mmc-pmts-opplugin"));
                }
                // 任务
                DynamicObject entryTask = entry.getDynamicObject("entrytask");
                if (entryTask == null) {
                    this.addErrorMessage(dataEntity, 
                        ResManager.loadKDString("任务不能为空。", "MateriaReqBatSaveValidator_3", "mmc-pmts-opplugin"));
                }              
                
                //发货组织
                DynamicObject shippingOrg = entry.getDynamicObject("shippingorg");
                if (shippingOrg == null) {
                    this.addErrorMessage(dataEntity, 
                        ResManager.loadKDString("发货组织不能为空。", "MateriaReqBatSaveValidator_5", "mmc-pmts-opplugin"));
                }
 
                //执行组织（仅直接需求时必填）
                boolean isDirectDemand = entry.getBoolean("dirdemand");
                // Executing organization is checked only when the row's dirdemand flag is set;
                // WBS, task and shipping organization are checked on every row.
                if(isDirectDemand){
                    DynamicObject executingOrg = entry.getDynamicObject("executingorg");
                    if (executingOrg == null) {
                        this.addErrorMessage(dataEntity, 
                            ResManager.loadKDString("执行组织不能为空。", "MateriaReqBatSaveValidator_4", "mmc-pmts-opplugin"));
                    } 
                }                
            }
        } 

         
    }
    
    
    /*
     * 直接需求
     */
    private void validateDirectDemand(ExtendedDataEntity dataEntity, DynamicObject materialReqList) {
        
        DynamicObjectCollection entryColl = materialReqList.getDynamicObjectCollection("entryentity"); 
        
            // 首先收集所有需要查询服务属性的行类型ID
            Set<Long> lineTypeIds = new HashSet<>();
            // Line type ids are collected first so that one query can fetch the service attributes
            // for all rows; rows sharing a line type collapse in the set.
            for (DynamicObject entry : entryColl) {
                DynamicObject linetype = entry.getDynamicObject("linetype");
                if (linetype != null) {
                    lineTypeIds.add(linetype.getLong("id"));
                }
            }
            
            // 批量查询行类型的服务属性
            Map<Long, String> lineTypeServiceAttrMap = new HashMap<>();
            // No query is issued when no row has a line type.
            if (!lineTypeIds.isEmpty()) {
                DynamicObjectCollection lineTypeColl = QueryServiceHelper.query("bd_linetype", 
                    "id, serviceattribute.number", 
                    new QFilter[]{new QFilter("id", "in", lineTypeIds)});
                for (DynamicObject lineTypeObj : lineTypeColl) {
                    String serviceAttrNumber = lineTypeObj.getString("serviceattribute.number");
                    lineTypeServiceAttrMap.put(lineTypeObj.getLong("id"), serviceAttrNumber);
                }
            }
            
            // 遍历明细分录，校验直接需求
            for (DynamicObject entry : entryColl) {
                // 获取行类型
                DynamicObject linetype = entry.getDynamicObject("linetype");
                
                // Rows without a line type are exempt from the direct-demand rule.
                if (linetype == null) {
                    continue;
                }
                
                // 获取行类型的服务属性
                Long lineTypeId = linetype.getLong("id");
                // A line type missing from the query result, or one with no attribute number,
                // yields null here and is never treated as service or expense.
                String serviceAttrNumber = lineTypeServiceAttrMap.get(lineTypeId);
                
                // 判断是否是服务或者是费用
                boolean isServiceOrExpense = "2001".equals(serviceAttrNumber) || "2002".equals(serviceAttrNumber);
                
                // Only the two listed attribute numbers trigger the rule; any other value lets the
                // row through whatever its dirdemand flag.
                if (isServiceOrExpense) {
                    // 如果是服务或者是费用类型的采购必须直接采购：直接需求必需是
                    boolean dirdemand = entry.getBoolean("dirdemand");
                    // Each offending row adds one message, and the message does not name the row.
                    if (!dirdemand) {
                        this.addErrorMessage(dataEntity, 
                            ResManager.loadKDString("在项目上的服务或费用型的采购必须走直接采购：直接需求必须为'是'！", "MateriaReqBatSaveValidator_1", "mmc-pmts-opplugin"));
                    }
                }
            }
    }
}
