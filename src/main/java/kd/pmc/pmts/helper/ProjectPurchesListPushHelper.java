/*
 * Reads purchase-application defaults for a push to a purchase list, using bill-type parameters,
 * business-type and line-type base data, and org accounting info. getDefaultBizType maps each bill
 * type to one enabled default business type. Its result can be passed to getDefaultLineType, which
 * keys its output by the business type's own id rather than by the input map keys. getCurrency is
 * independent: it resolves an org's company and then the company's base currency, returning 0 when
 * either lookup finds nothing.
 */
package kd.pmc.pmts.helper;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class ProjectPurchesListPushHelper {

    /**
     * 从缓存中获取默认业务类型
     *
     * @param billTypeIds 单据类型 id
     * @return key 为单据类型 id, value 为默认业务类型动态对象
     */
    public static Map<Long, DynamicObject> getDefaultBizType(Set<Long> billTypeIds) {
        // The expected size is only a capacity hint for both linked maps. Bill types whose
        // parameter is not a DynamicObject, or that have no entry collection, never get a key and
        // are absent from the result.
        int size = billTypeIds.size();
        // 查询单据参数设置, 获取默认业务类型
        Map<Long, Set<Object>> billTypeId2BizTypeIds = Maps.newLinkedHashMapWithExpectedSize(size);
        Set<Object> allBizTypeId = new HashSet<>();

        for (Long billTypeId : billTypeIds) {
            // Reads the per-bill-type parameter of pm_purapplybill. Each entry row that is flagged
            // isdefault contributes its business-type id.
            Object billTypeParameter = SystemParamServiceHelper.getBillTypeParameter("pm_purapplybill", "pm_billtypeparameter", billTypeId);
            if (billTypeParameter instanceof DynamicObject) {
                DynamicObject typeParameter = (DynamicObject) billTypeParameter;
                Object entryentityObj = typeParameter.get("entryentity");
                if (entryentityObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection collection = (DynamicObjectCollection)entryentityObj;
                    // More than one row may be flagged default, so a set is kept. Collectors.toSet
                    // gives no defined order, so when several candidates are enabled, which one
                    // wins below is not fixed.
                    Set<Object> bizTypeIds = collection.stream()
                            .filter(dynamicObject -> dynamicObject.getBoolean("isdefault"))
                            .map(dynamicObject -> dynamicObject.get("biztypenumber.id"))
                            .collect(Collectors.toSet());
                    billTypeId2BizTypeIds.put(billTypeId, bizTypeIds);
                    // The union of candidates across all bill types lets one cached load fetch
                    // every needed business type at once.
                    allBizTypeId.addAll(bizTypeIds);
                }
            }
        }
        // 获取存在需要的业务类型
        QFilter[] filters = {
                new QFilter("id", "in", allBizTypeId),
                new QFilter("enable", "=", "1")
        };
        // Returns only business types that are both among the candidates and enabled, keyed by id.
        // Disabled or missing candidates drop out here.
        Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper.loadFromCache("bd_biztype", filters);

        // If no candidate is enabled, the method returns early with an immutable empty map.
        // Callers must not try to add to it.
        if (MapUtils.isEmpty(enableBaseDatas)) {
            return Collections.emptyMap();
        }
        // 与原数据进行关联
        Map<Long, DynamicObject> billTypeId2BizType = Maps.newLinkedHashMapWithExpectedSize(size);
        for (Map.Entry<Long, Set<Object>> entry : billTypeId2BizTypeIds.entrySet()) {
            Set<Object> bizTypeIds = entry.getValue();
            // Uses the first candidate that survived the enable filter. For example, with
            // candidates {10, 11} where only 11 is enabled, the bill type maps to business type
            // 11.
            for (Object bizTypeId : bizTypeIds) {
                DynamicObject bizType = enableBaseDatas.get(bizTypeId);
                if (bizType == null) {
                    continue;
                }
                billTypeId2BizType.put(entry.getKey(), bizType);
                // break keeps exactly one business type per bill type. A bill type with no enabled
                // candidate gets no entry at all.
                break;
            }
        }
        return billTypeId2BizType;
    }

    /**
     * 获取业务类型的默认行类型
     *
     * @param bizTypeMap key 为业务类型 id
     * @return key 为业务类型 id, value 行类型 id
     */
    public static Map<Long, Long> getDefaultLineType(Map<Long, DynamicObject> bizTypeMap) {
        // An empty input returns an immutable empty map and skips the query.
        if (bizTypeMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> bizTypeId2LineTypeId = Maps.newLinkedHashMapWithExpectedSize(bizTypeMap.size());

        // The input keys are ignored. The output key is each business type's own id.
        for (DynamicObject bizType : bizTypeMap.values()) {
            // 获取默认行类型
            DynamicObjectCollection collection = bizType.getDynamicObjectCollection("linetypeentry");
            // Only the first row of linetypeentry that is flagged isdefault is used. A business
            // type with no default row gets no entry.
            Optional<DynamicObject> optional = collection.stream()
                    .filter(dynamicObject -> dynamicObject.getBoolean("isdefault"))
                    .findFirst();
            if (optional.isPresent()) {
                long lingTypeId = optional.get().getLong("linetypeid.id");
                bizTypeId2LineTypeId.put(bizType.getLong("id"), lingTypeId);
            }
        }
        // 过滤未启用的行类型
        QFilter[] filters = {
            new QFilter("id", "in", bizTypeId2LineTypeId.values()),
            new QFilter("enable", "=", "1"),
        };
        // Queries the enabled line types among the chosen ids. try-with-resources closes the
        // DataSet after iteration.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryline", "bd_linetype",
            "id", filters, null)) {
            Set<Object> ids = new HashSet<>();
            for (Row d : ds) {
                ids.add(d.get("id"));
            }
            // Drops every business type whose default line type is disabled or missing, so every
            // value that remains is an enabled line type.
            bizTypeId2LineTypeId.entrySet().removeIf(entry -> !ids.contains(entry.getValue()));
        }
        return bizTypeId2LineTypeId;
    }
    
    /**
     * Returns 0 as the "not found" result when the org has no company or the company has no
     * accounting info.
     */
    public static long getCurrency(long orgId) {
    	long companyId;
		// Looks up the company that owns orgId. The two Boolean flags are passed exactly as given.
		Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		if(mapOrg != null && mapOrg.get("id") != null){
			companyId = (Long) mapOrg.get("id");
		}else{
			return 0;
		}

		// Reads the company's base accounting info, whose baseCurrencyID entry is the returned
		// value.
		Map<String,Long> map =  BaseDataServiceHelper.getBaseAccountingInfo(companyId);
		long baseCurrencyID = 0l;
		if(map != null && map.size() !=0 ){
			baseCurrencyID = map.get("baseCurrencyID");
		}else{
			return 0;
		}
		return baseCurrencyID;
    }
}
