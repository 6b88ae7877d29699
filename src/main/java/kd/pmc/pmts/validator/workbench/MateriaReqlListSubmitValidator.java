/*
 * Checks project material requirement list bills before several operations, choosing the checks by
 * operation key. Every handled operation first blocks bills flagged isbat unless the batgenerate
 * option is present. Submit and audit then require direct demand for line types whose service
 * attribute number is 2001 or 2002. Unsubmit rejects requirement dates outside the project's
 * calendar. Each check only adds per-bill error messages, so all checks run and their errors
 * accumulate on the same bills.
 */
package kd.pmc.pmts.validator.workbench;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MateriaReqlListSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(MateriaReqlListSubmitValidator.class);

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Keys not listed, such as save, fall to the default branch and are not checked here;
        // unaudit and delete get only the batch check.
        switch (operateKey) {
            case "unsubmit":
                checkIsBat();
                unsubmitOp();
                break;
            case "submit":
            case "audit":
                checkIsBat();
                validateDirectDemand();
                break;
            case "unaudit":
            case "delete":
                checkIsBat();
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否批量界面操作
     */
    private void checkIsBat() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the presence of the batgenerate option variable is tested, not its value, so any
        // caller that sets it lets bills with isbat true through.
        final boolean batgenerate = this.getOption().containsVariable("batgenerate");
        logger.info(this.getOperateKey());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            final boolean isbat = bill.getBoolean("isbat");
            // Example: isbat true and no batgenerate option gives the error; isbat false never
            // does, whatever the option holds.
            if (isbat && !batgenerate) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("该单据为批量生成单据，需到批量界面进行操作。","MateriaReqlListSubmitValidator_1", "mmc-pmts-opplugin"));
            }
        }
    }

    /**
     * 行类型的服务属性为服务或费用型时，直接需求必须为是
     */
    private void validateDirectDemand() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();


        // Line type ids are gathered first so the service attributes of all bills come from one
        // query instead of one per bill; the set also drops duplicate ids.
        Set<Long> lineTypeIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject linetype = bill.getDynamicObject("linetype");
            if (linetype != null) {
                lineTypeIds.add(linetype.getLong("id"));
            }
        }

        Map<Long, String> lineTypeServiceAttrMap = new HashMap<>();
        // Skipping the query when no bill has a line type avoids an in-filter over an empty set,
        // and leaves the map empty.
        if (!lineTypeIds.isEmpty()) {
            DynamicObjectCollection lineTypeColl = QueryServiceHelper.query(
                    "bd_linetype",
                    "id, serviceattribute.number",
                    new QFilter[]{new QFilter("id", "in", lineTypeIds)}
            );
            for (DynamicObject lineTypeObj : lineTypeColl) {
                String serviceAttrNumber = lineTypeObj.getString("serviceattribute.number");
                lineTypeServiceAttrMap.put(lineTypeObj.getLong("id"), serviceAttrNumber);
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject linetype = bill.getDynamicObject("linetype");
            if (linetype != null) {
                Long lineTypeId = linetype.getLong("id");
                // A line type id missing from the query result maps to null, which equals neither
                // number, so such bills pass.
                String serviceAttrNumber = lineTypeServiceAttrMap.get(lineTypeId);
                // Example: a line type whose service attribute number is 2001 on a bill with
                // dirdemand false yields the error; with dirdemand true, or any other number,
                // nothing is added.
                boolean isServiceOrExpense = "2001".equals(serviceAttrNumber) ||
                        "2002".equals(serviceAttrNumber);


                if (isServiceOrExpense) {
                    boolean dirdemand = bill.getBoolean("dirdemand");
                    if (!dirdemand) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("在项目上的服务或费用型的采购必须走直接采购：直接需求必须为'是'！","MateriaReqlListSubmitValidator_2", "mmc-pmts-opplugin"));
                    }
                }
            }
        }
    }

    /**
     * 撤销提交时 对于有日历的项目：需求日期不在项目日历范围内的不允许操作
     */
    private void unsubmitOp() {
        final ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject materialReqList = dataEntity.getDataEntity();
            // reqdate may be null; such bills skip the range comparison below.
            final Date reqdatedate = (Date) materialReqList.get("reqdate");
            final DynamicObject pj = (DynamicObject) materialReqList.get("project");
            // Bills whose project has no calendar are not checked at all.
            final DynamicObject pjcale = (DynamicObject) pj.get("pjcale");
            if (pjcale != null) {
                final Object pjcaleId = pjcale.get("id");
                // The calendar is loaded through the cache by id; a calendar that cannot be found
                // also skips the check.
                final DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", new QFilter[]{new QFilter("id", "=", pjcaleId)});
                if (calendarObj != null) {
                    final Date startdate = (Date) calendarObj.get("startdate");
                    final Date enddate = (Date) calendarObj.get("enddate");
                    // Both bounds are inclusive: a requirement date equal to startdate or enddate
                    // passes, while one before startdate or after enddate fails.
                    if (reqdatedate != null && (startdate.compareTo(reqdatedate) > 0 || enddate.compareTo(reqdatedate) < 0)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("需求日期超出项目日历范围，请修改。","MateriaReqlListSubmitValidator_0", "mmc-pmts-opplugin"));
                    }
                }
            }
        }
    }
}
