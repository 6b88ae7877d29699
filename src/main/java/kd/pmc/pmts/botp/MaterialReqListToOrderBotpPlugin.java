/*
 * Fills the BOM and process route on each tree entry of converted manufacturing orders, for both
 * pom_mftorder and om_mftorder targets. afterConvert calls processOrderData once per target entity
 * key. An order needs an org and a transaction type, whose BOM types are loaded through a cache.
 * Each entry with a material and a material master then gets a BOM valid at its expansion time and
 * the first process route found for that material and org. Orders or entries missing any of these
 * are skipped and keep their converted values.
 */
package kd.pmc.pmts.botp;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MaterialReqListToOrderBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(MaterialReqListToOrderBotpPlugin.class);

    private static final String ENTITY_POM_MFTORDER = "pom_mftorder";
    private static final String ENTITY_OM_MFTORDER = "om_mftorder";
    private static final String ENTRY_TREEENTRYENTITY = "treeentryentity";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();

        // Each target key is handled on its own; a key with no converted entities returns at once.
        processOrderData(targetExtDataEntitySet, ENTITY_POM_MFTORDER);

        processOrderData(targetExtDataEntitySet, ENTITY_OM_MFTORDER);
    }

    private void processOrderData(ExtendedDataEntitySet targetExtDataEntitySet, String entityKey) {
        ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(entityKey);
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // The cache lives for one processOrderData call and is keyed by transaction type id, so
        // each type is loaded at most once per entity key.
        Map<Long, DynamicObject> transactionTypeCache = new HashMap<>(16);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObject org = dataEntity.getDynamicObject("org");
            if (org == null) {
                continue;
            }

            DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
            if (transactionType == null) {
                continue;
            }

            // The reference from the order may lack the bomtypes collection, so it is swapped for
            // a fully loaded copy. A type that cannot be loaded skips the whole order.
            transactionType = loadTransactionTypeWithBomTypes(transactionType, transactionTypeCache);
            if (transactionType == null) {
                continue;
            }

            DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection(ENTRY_TREEENTRYENTITY);
            if (CollectionUtils.isEmpty(entryCollection)) {
                continue;
            }

            for (DynamicObject entry : entryCollection) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }

                Date expendBomTime = entry.getDate("expendbomtime");
                // An entry without a BOM expansion date is matched against the current time.
                if (expendBomTime == null) {
                    expendBomTime = new Date();
                }

                DynamicObject materialMaster = material.getDynamicObject("masterid");
                if (materialMaster == null) {
                    continue;
                }

                DynamicObject bom = findBom(org, transactionType, expendBomTime, materialMaster, entry);

                // When no BOM is found the entry keeps whatever bomid the conversion set.
                if (bom != null) {
                    entry.set("bomid", bom);
                    logger.info("\u4e0b\u63a8\u5de5\u5355\u5206\u5f55\u8bbe\u7f6eBOM\u6210\u529f\uff0c\u7269\u6599\uff1a{}\uff0cBOM\uff1a{}",
                            material.getString("number"), bom.getString("number"));

                }

                // The route lookup does not depend on the BOM result and runs even when no BOM was
                // found.
                Map<Object, DynamicObject> processrouteMap = MsProcessRouteQueryHelper.queryRouteMapFromCache(
                        material,
                        org,
                        "id,routeversion.effectdate");

                // take the first route found for the material
                if (!(processrouteMap == null || processrouteMap.isEmpty())) {
                    // Which route counts as first depends on the iteration order of the returned
                    // map.
                    DynamicObject processRoute = processrouteMap.values().iterator().next();
                    if (processRoute != null) {
                        entry.set("processroute", processRoute);
                    }
                }

            }
        }
    }


    /**
     * Returns the cached copy when one exists. Otherwise it loads mpdm_transactproduct by id with
     * its BOM type, stock material and expansion config fields. Only non-null results are cached,
     * so a failed load is retried for the next order with the same type.
     */
    private DynamicObject loadTransactionTypeWithBomTypes(DynamicObject transactionType, Map<Long, DynamicObject> cache) {
        if (transactionType == null) {
            return null;
        }

        Long transactionTypeId = transactionType.getLong("id");
        if (cache.containsKey(transactionTypeId)) {
            return cache.get(transactionTypeId);
        }

        String selectProperties = "id,number,bomtypes,stockmaterials,bomexpandconfig";

        DynamicObject fullTransactionType = BusinessDataServiceHelper.loadSingle(
                transactionTypeId,
                "mpdm_transactproduct",
                selectProperties
        );

        if (fullTransactionType != null) {
            cache.put(transactionTypeId, fullTransactionType);
        }

        return fullTransactionType;
    }


    /**
     * Builds the set of allowed BOM type ids from the transaction type's bomtypes collection,
     * keeping only positive fbasedataid_id values; ids 0 and 5 give {5}. It then queries
     * getBomFromCache with the org id, expansion date, the entry's aux property and its
     * configuration code id.
     */
    private DynamicObject findBom(DynamicObject org, DynamicObject transactionType, Date expendBomTime,
                                  DynamicObject materialMaster, DynamicObject entry) {
        if (org == null || materialMaster == null) {
            return null;
        }

        Set<Long> transBomTypeIdSet = new HashSet<>(16);
        if (transactionType != null) {
            DynamicObjectCollection bomTypes = transactionType.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomTypes)) {
                for (DynamicObject bomType : bomTypes) {
                    Long bomTypeId = bomType.getLong("fbasedataid_id");
                    if (bomTypeId != null && bomTypeId > 0) {
                        transBomTypeIdSet.add(bomTypeId);
                    }
                }
            }
        }

        DynamicObject auxProperty = entry.getDynamicObject("auxproperty");

        Long entryConfigCode = null;
        // The configuration code is read only when the entry has that property and it holds a
        // DynamicObject; otherwise null is passed.
        if (entry.containsProperty("configurecode")) {
            Object configCode = entry.get("configurecode");
            if (configCode instanceof DynamicObject) {
                entryConfigCode = ((DynamicObject) configCode).getLong("id");
            }
        }

        return MsBomQueryHelper.getBomFromCache(
                materialMaster,
                org.getLong("id"),
                null,
                transBomTypeIdSet,
                expendBomTime,
                "id,number,materialid,type,version,replaceno,createorg,auxproperty,ecn,yieldrate",
                "",
                auxProperty,
                entryConfigCode
        );
    }

}
