/*
 * Sets the purchase org on each entry of converted purchase applications from the shipping org of
 * its source material-requirement row. A first pass gathers every positive srcbillentryid across
 * all bills. One cached load of pmts_materialreqlist then maps each source id to its shipping org
 * id. A second pass resolves each shipping org to a purchase org and writes it to entrypurog.
 * Entries whose source has no shipping org, or whose shipping org resolves to nothing, keep their
 * converted value.
 */
package kd.pmc.pmts.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MaterialReqToPurApplyBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(MaterialReqToPurApplyBotpPlugin.class);

    private static final String ENTITY_PM_PURAPPLYBILL = "pm_purapplybill";
    private static final String ENTRY_BILLENTRY = "billentry";
    private static final String ENTITY_MATERIALREQLIST = "pmts_materialreqlist";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();

        ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(ENTITY_PM_PURAPPLYBILL);
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Sized on a guess of about four entries per bill, since the real count is known only
        // after iterating.
        Set<Long> srcEntryIds = new HashSet<>(dataEntities.length * 4);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_BILLENTRY);
            if (CollectionUtils.isEmpty(entries)) {
                continue;
            }
            for (DynamicObject entry : entries) {
                Long srcEntryId = entry.getLong("srcbillentryid");
                // Null or non-positive ids mean the entry has no source row; both passes ignore
                // them.
                if (srcEntryId != null && srcEntryId > 0) {
                    srcEntryIds.add(srcEntryId);
                }
            }
        }

        if (srcEntryIds.isEmpty()) {
            return;
        }

        // Source rows without a shippingorg are left out of this map, so their entries are skipped
        // in the second pass.
        Map<Long, Long> srcEntryId2ShippingOrgId = new HashMap<>(srcEntryIds.size());
        Map<Object, DynamicObject> srcEntryMap = BusinessDataServiceHelper.loadFromCache(
                ENTITY_MATERIALREQLIST,
                "id,shippingorg",
                new QFilter[]{new QFilter("id", "in", srcEntryIds)}
        );
        if (srcEntryMap != null) {
            for (DynamicObject srcEntry : srcEntryMap.values()) {
                Long entryId = srcEntry.getLong("id");
                DynamicObject shippingOrg = srcEntry.getDynamicObject("shippingorg");
                if (shippingOrg != null) {
                    srcEntryId2ShippingOrgId.put(entryId, shippingOrg.getLong("id"));
                }
            }
        }

        // Shared across all bills so each shipping org is resolved once. computeIfAbsent stores no
        // mapping for a null result, so an org with no purchase org is resolved again each time it
        // appears.
        Map<Long, Long> shippingOrg2PurOrgCache = new HashMap<>(16);

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_BILLENTRY);
            if (CollectionUtils.isEmpty(entries)) {
                continue;
            }

            for (DynamicObject entry : entries) {
                Long srcEntryId = entry.getLong("srcbillentryid");
                if (srcEntryId == null || srcEntryId <= 0) {
                    continue;
                }

                Long shippingOrgId = srcEntryId2ShippingOrgId.get(srcEntryId);
                if (shippingOrgId == null) {
                    continue;
                }

                Long purOrgId = shippingOrg2PurOrgCache.computeIfAbsent(shippingOrgId, id -> {
                    return resolvePurchaseOrg(id);
                });

                if (purOrgId != null) {
                    entry.set("entrypurog", purOrgId);
                    logger.debug("\u8bbe\u7f6e\u91c7\u8d2d\u7533\u8bf7\u5355\u5206\u5f55\u91c7\u8d2d\u7ec4\u7ec7\uff0c\u6e90\u5206\u5f55ID\uff1a{}\uff0c\u53d1\u8d27\u7ec4\u7ec7\uff1a{}\uff0c\u91c7\u8d2d\u7ec4\u7ec7\uff1a{}",
                            srcEntryId, shippingOrgId, purOrgId);
                }
            }
        }
    }

    // Prefers the shipping org itself when it is among the entrusted purchase orgs
    private Long resolvePurchaseOrg(Long shippingOrgId) {
        // Gets every org linked to the shipping org for the "05" and "02" arguments with the flag
        // true. A null or empty result is logged as a warning and gives null.
        List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("05", "02", shippingOrgId, true);
        if (purchaseOrgIds == null || purchaseOrgIds.isEmpty()) {
            logger.warn("\u53d1\u8d27\u7ec4\u7ec7 {} \u672a\u627e\u5230\u5e93\u5b58\u59d4\u6258\u91c7\u8d2d\u7684\u53d7\u6258\u65b9", shippingOrgId);
            return null;
        }

        if (purchaseOrgIds.contains(shippingOrgId)) {
            return shippingOrgId;
        }

        // Otherwise the first id in the returned order is used. With shipping org 100, the list
        // [200, 100] yields 100 and the list [200, 300] yields 200.
        return purchaseOrgIds.get(0);
    }
}
