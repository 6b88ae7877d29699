/*
 * Checks a return request against the rows picked on the page. The option selectedEntryRows names
 * those rows. For each data entity, every selected row first gets a return-quantity check. The
 * code then works out which source entries the return touches. When the ship-type option is "A",
 * these come straight from each row's associated bill. Otherwise they are traced from the material
 * requirement list through request bills to issue bill entries in status C. PrjShipLogHelper is
 * then asked whether a "return" operation is already running on those entries. If the selection
 * option is missing or cannot be parsed, nothing is validated at all.
 */
package kd.pmc.pmts.validator.prjdeliverywork;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;

/**
 * 退货校验器：
 * 1. 校验"退货基本数量"必须大于 0
 * 2. 校验"退货基本数量"不能大于"已发货基本数量"
 * 3. 检查同一退货来源单据+来源单据行是否存在正在进行的退货操作
 */
public class MatReqReturnValidator extends AbstractValidator {

    /**
     * The option value holds zero-based indexes into entryentity, separated by commas. For
     * example, "0,2" selects the first and third rows.
     */
    static final String OPTION_SELECTED_ROWS = "selectedEntryRows";
    static final String OPTION_SHIP_TYPE = "pageShipType";
    /**
     * Sets the initial capacity of the per-source detail maps, which each hold three keys.
     */
    private static final int SOURCE_DETAIL_CAPACITY = 4;
    /**
     * Return quantity so far per source entry (sales) or demand list (project) of the entity
     * being checked, as rows on one source return together.
     */
    private final Map<Object, BigDecimal> returnQtySums = new HashMap<>(16);

    @Override
    public void validate() {
        // Null here means the option was absent or empty, or one of its parts was not an integer.
        // In those cases even the quantity checks are skipped.
        Set<Integer> selectedSet = getSelectedRowSet();
        if (selectedSet == null || selectedSet.isEmpty()) return;

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject pageObj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");
            // Only the exact value "A" takes the sale branch. Null or any other value goes to the
            // project branch.
            String shipType = getOption().getVariableValue(OPTION_SHIP_TYPE);
            boolean isSaleShip = "A".equals(shipType);

            List<DynamicObject> selectedRows = new ArrayList<>(selectedSet.size());
            returnQtySums.clear();
            // Indexes at or beyond entries.size() never match and are ignored without error. Rows
            // are always visited in entry order, whatever order the option lists them in.
            for (int i = 0; i < entries.size(); i++) {
                if (selectedSet.contains(i)) {
                    DynamicObject row = entries.get(i);
                    // A quantity error does not drop the row, so it still feeds the concurrency
                    // check. One entity can therefore report both kinds of error.
                    validateReturnQuantity(dataEntity, row, isSaleShip);
                    selectedRows.add(row);
                }
            }

            List<Map<String, Object>> entryDetailsForCheck;
            if (isSaleShip) {
                entryDetailsForCheck = collectSaleReturnSourceInfo(selectedRows);
            } else {
                entryDetailsForCheck = collectPrjReturnSourceInfo(selectedRows);
            }
            checkConcurrency(dataEntity, entryDetailsForCheck);
        }
    }

    /**
     * Builds the three keys that PrjShipLogHelper receives: bill type taken from assbillnumber,
     * bill id, and entry id.
     */
    private Map<String, Object> collectSourceInfo(DynamicObject row) {
        Map<String, Object> detail = new HashMap<>(SOURCE_DETAIL_CAPACITY);
        detail.put("srcBillType", row.getString("assbillnumber"));
        detail.put("srcBillId", row.get("assbillid"));
        detail.put("srcEntryId", row.get("assbillentryid"));
        return detail;
    }

    private List<Map<String, Object>> collectSaleReturnSourceInfo(List<DynamicObject> selectedRows) {
        List<Map<String, Object>> result = new ArrayList<>(selectedRows.size());
        for (DynamicObject row : selectedRows) {
            result.add(collectSourceInfo(row));
        }
        return result;
    }

    /**
     * Each issue entry found becomes one detail, so the result can be longer or shorter than
     * selectedRows.
     */
    private List<Map<String, Object>> collectPrjReturnSourceInfo(List<DynamicObject> selectedRows) {
        List<Map<String, Object>> result = new ArrayList<>();

        Set<Object> mrlIds = new HashSet<>(selectedRows.size());
        Set<Object> materialMasterIds = new HashSet<>(selectedRows.size());
        for (DynamicObject row : selectedRows) {
            // A row with no srcbillid or material still adds null to the set, and duplicate ids
            // collapse.
            mrlIds.add(row.get("srcbillid"));
            materialMasterIds.add(getMaterialMasterId(row));
        }
        // Because nulls are added too, both sets are non-empty whenever at least one row is
        // selected. This early return therefore only fires for an empty selection.
        if (mrlIds.isEmpty() || materialMasterIds.isEmpty()) return result;

        Set<Object> reqEntryIds = new HashSet<>();
        // This first query finds request bill entries whose source is one of the selected
        // requirement lists; material is narrowed only in the second query.
        QFilter reqSrcFilter = new QFilter("billentry.srcbillid", "in", mrlIds);
        QFilter reqEntityFilter = new QFilter("billentry.srcbillentity", "=", "pmts_materialreqlist");
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                MatReqReturnValidator.class.getSimpleName(),
                "im_materialreqbill",
                "billentry.id as entryid",
                new QFilter[]{reqSrcFilter, reqEntityFilter},
                null)) {
            while (ds.hasNext()) {
                reqEntryIds.add(ds.next().get("entryid"));
            }
        }
        // With no request entries there is nothing to trace. The empty result then makes
        // checkConcurrency skip the helper call.
        if (reqEntryIds.isEmpty()) return result;

        QFilter issueSrcFilter = new QFilter("billentry.srcbillentryid", "in", reqEntryIds);
        QFilter issueEntityFilter = new QFilter("billentry.srcbillentity", "=", "im_materialreqbill");
        // Material and source are filtered as separate sets, not as per-row pairs. Any selected
        // material issued under any selected list's request entries therefore matches.
        QFilter materialFilter = new QFilter("billentry.materialmasterid", "in", materialMasterIds);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                MatReqReturnValidator.class.getSimpleName(),
                "im_materialreqoutbill",
                "id,billentry.id as entryid",
                new QFilter[]{issueSrcFilter, issueEntityFilter, materialFilter, statusFilter},
                null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> detail = new HashMap<>(SOURCE_DETAIL_CAPACITY);
                // The bill type is fixed here, so the project branch checks in-progress operations
                // on issue entries, not on the page rows' own sources.
                detail.put("srcBillType", "im_materialreqoutbill");
                detail.put("srcBillId", row.get("id"));
                detail.put("srcEntryId", row.get("entryid"));
                result.add(detail);
            }
        }
        return result;
    }

    /**
     * 校验退货基本数量
     */
    private void validateReturnQuantity(ExtendedDataEntity dataEntity, DynamicObject row, boolean isSaleShip) {
        BigDecimal returnQty = row.getBigDecimal("returnqty");
        String materialCode = getMaterialCode(row);

        if (isSaleShip) {
            String assBillNo = row.getString("assbillno");
            Object assBillSeq = row.get("assbillseq");

            // A null quantity fails the same way as zero or a negative one. The early return keeps
            // the comparison below from ever seeing a null returnQty.
            if (returnQty == null || returnQty.compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("来源单据编号【%1$s】来源单据行号【%2$s】物料【%3$s】的【退货基本数量】必须大于0。",
                                "MatReqReturnValidator_0", "mmc-pmts-opplugin"),
                        assBillNo, assBillSeq, materialCode));
                return;
            }

            BigDecimal deliveryQty = row.getBigDecimal("deliveryqty");
            BigDecimal totalQty = returnQtySums.merge(row.get("assbillentryid"), returnQty, BigDecimal::add);
            // A missing delivered quantity skips the upper bound. Equal values pass: returning 5
            // of 5 delivered (with the rows before it on the same entry) is accepted, while 6 of 5
            // is rejected.
            if (deliveryQty != null && totalQty.compareTo(deliveryQty) > 0) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("来源单据编号【%1$s】来源单据行号【%2$s】物料【%3$s】的退货基本数量不能大于已发货基本数量。",
                                "MatReqReturnValidator_1", "mmc-pmts-opplugin"),
                        assBillNo, assBillSeq, materialCode));
            }
        } else {
            // Project rows are identified in messages by the list number, because they have no
            // associated bill number or sequence.
            String mrlBillNo = row.getString("srcbillno");

            if (returnQty == null || returnQty.compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("项目物料需求清单编号【%1$s】物料【%2$s】的【退货基本数量】必须大于0。",
                                "MatReqReturnValidator_3", "mmc-pmts-opplugin"),
                        mrlBillNo, materialCode));
                return;
            }

            BigDecimal deliveryQty = row.getBigDecimal("deliveryqty");
            BigDecimal totalQty = returnQtySums.merge(row.get("srcbillid"), returnQty, BigDecimal::add);
            if (deliveryQty != null && totalQty.compareTo(deliveryQty) > 0) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("项目物料需求清单编号【%1$s】物料【%2$s】的退货基本数量不能大于已发货基本数量。",
                                "MatReqReturnValidator_4", "mmc-pmts-opplugin"),
                        mrlBillNo, materialCode));
            }
        }
    }

    private void checkConcurrency(ExtendedDataEntity dataEntity, List<Map<String, Object>> entryDetailsForCheck) {
        // The helper is only consulted for a non-empty list. It yields at most one generic error
        // per entity, without row detail.
        if (!entryDetailsForCheck.isEmpty()
                && PrjShipLogHelper.hasOngoingOperations("return", entryDetailsForCheck)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("存在正在进行的退货操作，请稍后再试。",
                            "MatReqReturnValidator_2", "mmc-pmts-opplugin"));
        }
    }

    /**
     * 取物料的主档 ID。
     */
    private static Object getMaterialMasterId(DynamicObject row) {
        // materialid may be a loaded object or a raw value. A raw value is returned unchanged, and
        // a masterid that is itself an object is reduced to its primary key.
        Object material = row.get("materialid");
        if (!(material instanceof DynamicObject)) return material;
        DynamicObject matObj = (DynamicObject) material;
        Object masterid = matObj.get("masterid");
        if (masterid instanceof DynamicObject) {
            return ((DynamicObject) masterid).getPkValue();
        }
        return masterid;
    }

    private String getMaterialCode(DynamicObject row) {
        // Reading the dotted path can throw, for example when the material is not loaded. Any
        // failure or null falls back to the row's primary key as text.
        try {
            String code = row.getString("materialid.number");
            if (code != null) return code;
        } catch (Exception e) {
            // 忽略，使用 ID 代替
        }
        return String.valueOf(row.getPkValue());
    }

    private Set<Integer> getSelectedRowSet() {
        try {
            String val = this.getOption().getVariableValue(OPTION_SELECTED_ROWS);
            // Spaces around each part are trimmed. An empty or non-numeric part, as in "1,,2",
            // makes parseInt throw, which discards the whole selection.
            if (val == null || val.isEmpty()) return null;
            String[] parts = val.split(",");
            Set<Integer> result = new HashSet<>(parts.length);
            for (String s : parts) result.add(Integer.parseInt(s.trim()));
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
