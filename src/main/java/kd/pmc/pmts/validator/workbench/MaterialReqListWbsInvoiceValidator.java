/*
 * Blocks submitting demand-list bills whose source is a sales contract line or sales order line
 * with an invoicing arrangement that requires invoicing, unless the bill's WBS is flagged as an
 * invoicing object. Checks run only for the submit operation, in two passes over the batch. The
 * first pass collects source entry ids, split by source type, and WBS ids. Bulk queries then build
 * an entry-to-arrangement map and a WBS-to-flag map, and the second pass reads both maps for each
 * bill. Bills of any other source type, or with no source entry, are never checked.
 */
package kd.pmc.pmts.validator.workbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialReqListWbsInvoiceValidator extends AbstractValidator {

    /**
     * These are the arrangement codes that trigger the WBS check in needCheckInvoice. Any other
     * value, including null for an entry the queries did not find, skips the bill.
     */
    private static final String SHIPMENTINVOICE_ONLY_INVOICE = "B";
    private static final String SHIPMENTINVOICE_SHIP_AND_INVOICE = "C";
    private static final String ENTITY_WBS = "pmts_wbs";
    private static final String WBS_ISINVOICE = "isinvoice";
    private static final String SELECT_ENTRY_FIELDS = "billentry.id,billentry.shipmentinvoice";

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        if (!"submit".equals(opKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        Set<Long> contractEntryIds = new HashSet<>();
        Set<Long> orderEntryIds = new HashSet<>();
        Set<Long> wbsIds = new HashSet<>();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceType = bill.getString("sourcetype");
            if (!isContractOrSaleSourceType(sourceType)) {
                continue;
            }
            long sourceEntryId = bill.getLong("sourceentryid");
            // A zero id means there is no source entry to look up. Source type "A" goes to the
            // conm_salcontract query and "B" to the sm_salorder query.
            if (sourceEntryId != 0) {
                if ("A".equals(sourceType)) {
                    contractEntryIds.add(sourceEntryId);
                } else {
                    orderEntryIds.add(sourceEntryId);
                }
            }
            // The WBS id is collected even when the source entry id is zero, but the second pass
            // skips such bills anyway.
            Long wbsId = getWbsId(bill);
            if (wbsId != null) {
                wbsIds.add(wbsId);
            }
        }

        // With no source entries the second pass could never raise an error, so both the
        // arrangement query and the WBS query are skipped.
        if (contractEntryIds.isEmpty() && orderEntryIds.isEmpty()) {
            return;
        }

        // 批量查源单分录发票安排：entryId -> shipmentinvoice
        Map<Long, String> entryIdToShipmentInvoice = new HashMap<>(16);
        // Both entities fill one map keyed only by entry id, so the second pass looks up the
        // arrangement without knowing which query supplied it.
        loadShipmentInvoice("conm_salcontract", contractEntryIds, entryIdToShipmentInvoice);
        loadShipmentInvoice("sm_salorder", orderEntryIds, entryIdToShipmentInvoice);

        // 批量查 WBS 开票对象：wbsId -> isinvoice
        Map<Long, Boolean> wbsIdToIsInvoice = new HashMap<>(16);
        if (!wbsIds.isEmpty()) {
            DynamicObjectCollection wbsColl = QueryServiceHelper.query(ENTITY_WBS, "id," + WBS_ISINVOICE,
                new QFilter[]{new QFilter("id", "in", wbsIds)});
            for (DynamicObject wbs : wbsColl) {
                wbsIdToIsInvoice.put(wbs.getLong("id"), wbs.getBoolean(WBS_ISINVOICE));
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceType = bill.getString("sourcetype");
            if (!isContractOrSaleSourceType(sourceType)) {
                continue;
            }
            long sourceEntryId = bill.getLong("sourceentryid");
            if (sourceEntryId == 0) {
                continue;
            }

            String shipmentInvoice = entryIdToShipmentInvoice.get(sourceEntryId);
            if (!needCheckInvoice(shipmentInvoice)) {
                continue;
            }

            Long wbsId = getWbsId(bill);
            // Boolean.TRUE.equals makes three cases fail the check: no WBS, a WBS id missing from
            // the query result, or a false flag. For example, wbsId 500 with isinvoice false adds
            // the error.
            boolean wbsIsInvoice = wbsId != null && Boolean.TRUE.equals(wbsIdToIsInvoice.get(wbsId));
            if (!wbsIsInvoice) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("请选择“开票对象”为是的WBS。", "MaterialReqListWbsInvoiceValidator_0", "mmc-pmts-opplugin"));
            }
        }
    }

    /**
     * Fills result with entry id to arrangement for one entity in a single query. An empty id set
     * skips the query and leaves result untouched, and rows with entry id zero are dropped.
     */
    private void loadShipmentInvoice(String entity, Set<Long> entryIds, Map<Long, String> result) {
        if (entryIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection coll = QueryServiceHelper.query(entity, SELECT_ENTRY_FIELDS,
            new QFilter[]{new QFilter("billentry.id", "in", entryIds)});
        for (DynamicObject row : coll) {
            long entryId = row.getLong("billentry.id");
            if (entryId != 0) {
                result.put(entryId, row.getString("billentry.shipmentinvoice"));
            }
        }
    }

    /**
     * Returns null when the bill has no WBS or its primary key is not a Number; both callers treat
     * that as having no WBS.
     */
    private Long getWbsId(DynamicObject bill) {
        DynamicObject wbs = bill.getDynamicObject("wbs");
        if (wbs == null) {
            return null;
        }
        Object pkValue = wbs.getPkValue();
        return pkValue instanceof Number ? ((Number) pkValue).longValue() : null;
    }

    private boolean needCheckInvoice(String shipmentInvoice) {
        return SHIPMENTINVOICE_ONLY_INVOICE.equals(shipmentInvoice)
            || SHIPMENTINVOICE_SHIP_AND_INVOICE.equals(shipmentInvoice);
    }

    private boolean isContractOrSaleSourceType(String sourceType) {
        return "A".equals(sourceType) || "B".equals(sourceType);
    }
}
