/*
 * Checks a ship request against the rows picked on the page. For each data entity, every selected
 * row contributes a source detail for the concurrency check, and rows with a positive ship
 * quantity go on to the limit check. For ship type "A", each row's ship quantity plus its
 * delivered quantity must not exceed deliverbaseqtyup on the source entry. That limit is read with
 * one batched query per source entity. Finally PrjShipLogHelper is asked about a running "ship"
 * operation. A missing, non-positive or unreadable limit means no limit is enforced.
 */
package kd.pmc.pmts.validator.prjdeliverywork;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.PrjShipLogHelper;

/**
 * 发货校验器：
 * 1. 校验"发货基本数量"必须大于0
 * 2. 查询来源单据的"累计可发货上限基本数量"，校验发货合计不能超过上限
 * 3. 检查是否存在同一来源单据+来源单据行的正在进行发货操作（Concurrency Guard）
 */
public class MatReqShipValidator extends AbstractValidator {

    /**
     * Logs only the limit queries that were skipped because of an exception.
     */
    private static final Log logger = LogFactory.getLog(MatReqShipValidator.class);

    private static final String ENTRY_NAME = "billentry";
    private static final int SOURCE_DETAIL_CAPACITY = 4;

    static final String OPTION_SELECTED_ROWS = "selectedEntryRows";
    static final String OPTION_SHIP_TYPE = "pageShipType";

    @Override
    public void validate() {
        // Null means the option was missing, empty or unparsable. No checks run in that case.
        Set<Integer> selectedSet = getSelectedRowSet();
        if (selectedSet == null || selectedSet.isEmpty()) return;

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject pageObj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = pageObj.getDynamicObjectCollection("entryentity");
            // Only the exact value "A" enables the limit check and the sale-contract or sale-order
            // source keys.
            String shipType = getOption().getVariableValue(OPTION_SHIP_TYPE);

            List<DynamicObject> validRows = new ArrayList<>();
            List<Map<String, Object>> entryDetailsForCheck = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                if (selectedSet.contains(i)) {
                    DynamicObject row = entries.get(i);
                    // 第一步：抽取来源，用于并发校验
                    entryDetailsForCheck.add(collectSourceInfo(row, shipType));
                    // 必填校验：发货基本数量
                    BigDecimal shipQty = row.getBigDecimal("shipqty");
                    if (shipQty == null || shipQty.compareTo(BigDecimal.ZERO) <= 0) {
                        String assBillNo = row.getString("assbillno");
                        Object assBillSeq = row.get("assbillseq");
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("来源单据编号【%1$s】来源单据行号【%2$s】物料【%3$s】的【发货数量】必须大于0。",
                                        "MatReqShipValidator_0", "mmc-pmts-opplugin"),
                                assBillNo, assBillSeq, getMaterialCode(row)));
                    } else {
                        // Only rows with a strictly positive shipqty reach validateShipLimit, so
                        // shipQty is never null there.
                        validRows.add(row);
                    }
                }
            }
            // 第二步：业务额度校验
            if ("A".equals(shipType) && !validRows.isEmpty()) {
                validateShipLimit(dataEntity, validRows);
            }
            // 第三步：并发日志查询
            checkConcurrency(dataEntity, entryDetailsForCheck);
        }
    }

    private Map<String, Object> collectSourceInfo(DynamicObject row, String shipType) {
        Map<String, Object> detail = new HashMap<>(SOURCE_DETAIL_CAPACITY);
        if ("A".equals(shipType)) {
            String sourceType = row.getString("sourcetype");
            // A row whose sourcetype is "A" maps to conm_salcontract. Any other value, null
            // included, maps to sm_salorder.
            String sourceEntity = "A".equals(sourceType)
                    ? "conm_salcontract" : "sm_salorder";
            detail.put("srcBillType", sourceEntity);
            detail.put("srcBillId", row.get("assbillid"));
            detail.put("srcEntryId", row.get("assbillentryid"));
        } else {
            // Non-"A" rows are keyed on the requirement list header, with no entry id. Rows from
            // the same list therefore share one identity.
            detail.put("srcBillType", "pmts_materialreqlist");
            detail.put("srcBillId", row.get("srcbillid"));
            detail.put("srcEntryId", null);
        }
        return detail;
    }

    /**
     * 检查是否存在正在进行的发货操作。
     */
    private void checkConcurrency(ExtendedDataEntity dataEntity, List<Map<String, Object>> entryDetailsForCheck) {
        if (!entryDetailsForCheck.isEmpty()
                && PrjShipLogHelper.hasOngoingOperations("ship", entryDetailsForCheck)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("存在正在进行的发货操作，请稍后再试。",
                            "MatReqShipValidator_2", "mmc-pmts-opplugin"));
        }
    }

    /**
     * 校验发货数量是否超过上限。
     * 对于销售发货(type=A)，查询来源单据的"累计可发货上限基本数量"进行校验。
     */
    private void validateShipLimit(ExtendedDataEntity pageEntity, List<DynamicObject> rows) {
        // 按实体类型收集 (assbillnumber -> Set<entryId>)，用于批量查询
        Map<String, Set<Long>> entityEntryIds = new HashMap<>(4);
        // Rows on the same source entry ship together, so their quantities are checked as one sum.
        Map<String, BigDecimal> shipQtySums = new HashMap<>(16);
        // Groups entry ids by assbillnumber, which serves as the entity name to query. Rows with a
        // blank number, a null id or id 0 are skipped. A non-numeric id makes Long.valueOf throw.
        for (DynamicObject row : rows) {
            String assBillNumber = row.getString("assbillnumber");
            Object assBillEntryIdObj = row.get("assbillentryid");
            if (assBillNumber == null || assBillNumber.isEmpty() || assBillEntryIdObj == null) continue;
            Long entryId = Long.valueOf(assBillEntryIdObj.toString());
            shipQtySums.merge(assBillNumber + ":" + assBillEntryIdObj, row.getBigDecimal("shipqty"), BigDecimal::add);
            if (entryId != 0L) {
                entityEntryIds.computeIfAbsent(assBillNumber, k -> new HashSet<>()).add(entryId);
            }
        }

        // 批量查询各来源单据的 deliverbaseqtyup 和精度
        Map<String, BigDecimal> entryLimitMap = new HashMap<>(16);
        Map<String, Integer> entryPrecisionMap = new HashMap<>(16);
        // Issues one query per distinct source entity, not one per row.
        for (Map.Entry<String, Set<Long>> entry : entityEntryIds.entrySet()) {
            queryDeliverQtyUp(entry.getKey(), entry.getValue(), entryLimitMap, entryPrecisionMap);
        }

        // 逐行校验
        for (DynamicObject row : rows) {
            String assBillNumber = row.getString("assbillnumber");
            Object assBillEntryIdObj = row.get("assbillentryid");
            if (assBillEntryIdObj == null || assBillNumber == null || assBillNumber.isEmpty()) continue;

            // The key format matches queryDeliverQtyUp, for example "sm_salorder:1001". The id
            // text must equal the Long's decimal form for the lookup to hit.
            String limitKey = assBillNumber + ":" + assBillEntryIdObj;
            BigDecimal shipLimitQty = entryLimitMap.get(limitKey);
            // Rows with no stored limit, or with a limit of zero or less, are treated as
            // unlimited. This includes rows whose entry id was 0 or whose query failed.
            if (shipLimitQty == null || shipLimitQty.compareTo(BigDecimal.ZERO) <= 0) continue;

            BigDecimal shipQty = shipQtySums.get(limitKey);
            BigDecimal deliveryQty = row.getBigDecimal("deliveryqty");
            if (deliveryQty == null) deliveryQty = BigDecimal.ZERO;

            // For example, shipqty 3 (summed over the rows on this entry) with 8 already delivered
            // against a limit of 10 gives 11, which is over the limit. shipqty 2 gives exactly 10
            // and passes.
            if (shipQty.add(deliveryQty).compareTo(shipLimitQty) > 0) {
                Integer precision = entryPrecisionMap.get(limitKey);
                String displayQty;
                // With precision 0, a limit of 10.5 displays as "11" because of HALF_UP rounding.
                // With no usable precision, 10.500 displays as "10.5".
                if (precision != null && precision >= 0) {
                    BigDecimal displayBigDecimal = shipLimitQty.setScale(precision, RoundingMode.HALF_UP);
                    displayQty = displayBigDecimal.toPlainString();
                } else {
                    displayQty = shipLimitQty.stripTrailingZeros().toPlainString();
                }
                String assBillNo = row.getString("assbillno");
                Object assBillSeq = row.get("assbillseq");
                this.addErrorMessage(pageEntity, String.format(
                        ResManager.loadKDString(
                                "来源单据编号【%1$s】来源单据行号【%2$s】物料【%3$s】的可发货上限基本数量为【%4$s】，"
                                        + "请减少【发货基本数量】。",
                                "MatReqShipValidator_1", "mmc-pmts-opplugin"),
                        assBillNo, assBillSeq, getMaterialCode(row), displayQty));
            }
        }
    }

    /**
     * 批量查询 entryIds 对应的 deliverbaseqtyup（累计可发货上限基本数量）及基本单位精度。
     */
    private void queryDeliverQtyUp(String entityName, Set<Long> entryIds,
                                   Map<String, BigDecimal> resultMap,
                                   Map<String, Integer> precisionMap) {
        // Guards against an empty IN list. Callers only pass sets that already hold at least one
        // id.
        if (entryIds.isEmpty()) return;
        String selectFields = "billentry.id,billentry.deliverbaseqtyup,billentry.baseunit.precision";
        QFilter filter = new QFilter("billentry.id", "in", entryIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MatReqShipValidator_limit", entityName, selectFields, new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                Long entryId = r.getLong("billentry.id");
                BigDecimal limitQty = r.getBigDecimal("billentry.deliverbaseqtyup");
                // Entries without a limit get no key, so their rows skip the check entirely.
                if (entryId == null || limitQty == null) {
                    continue;
                }
                String key = entityName + ":" + entryId;
                resultMap.put(key, limitQty);
                Integer precision = r.getInteger("billentry.baseunit.precision");
                // A negative or missing precision is not stored, which sends the message
                // formatting to its stripped plain-string form.
                if (precision != null && precision >= 0) {
                    precisionMap.put(key, precision);
                }
            }
        } catch (Exception e) {
            // Any query failure, such as an entity lacking these fields, is logged at info level
            // and swallowed. Every row of that entity then passes the limit check.
            logger.info("Query deliverbaseqtyup from " + entityName + " skipped: " + e.getMessage());
        }
    }

    private String getMaterialCode(DynamicObject row) {
        // Falls back to the row's primary key when the dotted read throws or yields null, so the
        // message always names something.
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
            if (val == null || val.isEmpty()) return null;
            String[] parts = val.split(",");
            Set<Integer> result = new HashSet<>(parts.length);
            // A single blank or non-numeric part throws, and the catch below turns that into no
            // selection at all.
            for (String s : parts) result.add(Integer.parseInt(s.trim()));
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
