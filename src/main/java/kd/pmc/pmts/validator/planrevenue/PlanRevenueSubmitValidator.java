/*
 * Checks a plan revenue bill and its revenue breakdown rows before submission, adding one error
 * message per violation rather than stopping at the first. validate runs the checks in a fixed
 * order for each bill: the currency amount precision is loaded first into a field that formatAmt
 * reads for every amount shown in messages; then come project uniqueness against stored bills, row
 * presence, per-row field checks, a grouped sum against each source contract or order's income
 * limit, and decimal-place checks. Every row check returns silently on an empty breakdown, so an
 * empty breakdown yields exactly one error. Rows with node type C or S carry the amount checks,
 * and M joins them only for the calculation-type requirement.
 */
package kd.pmc.pmts.validator.planrevenue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanRevenueSubmitValidator extends AbstractValidator {

    /** 当前单据所用币别的金额精度，在各项校验之前加载，供后续校验复用 */
    private int amtPrecision = 2;

    @Override
    public Set<String> preparePropertys() {
        // Starts from the base set and adds the header fields and every breakdown-row field the
        // checks below read; a field read below but missing here would not be available on the
        // bill.
        Set<String> fields = super.preparePropertys();
        fields.add("projectid");
        fields.add("currency");
        fields.add("pmts_planrevenue_e");
        fields.add("pmts_planrevenue_e.nodetype");
        fields.add("pmts_planrevenue_e.caltype");
        fields.add("pmts_planrevenue_e.rate");
        fields.add("pmts_planrevenue_e.ratestr");
        fields.add("pmts_planrevenue_e.qty");
        fields.add("pmts_planrevenue_e.planrevenue");
        fields.add("pmts_planrevenue_e.incomelimit");
        fields.add("pmts_planrevenue_e.taxunitprice");
        fields.add("pmts_planrevenue_e.srcbilltype");
        fields.add("pmts_planrevenue_e.srcbillid");
        fields.add("pmts_planrevenue_e.entrybillno");
        fields.add("pmts_planrevenue_e.entryname");
        fields.add("pmts_planrevenue_e.seq");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        // No bills means nothing to check and no errors.
        if (entities == null || entities.length == 0) {
            return;
        }
        for (ExtendedDataEntity extEntity : entities) {
            DynamicObject bill = extEntity.getDataEntity();
            // Must run before the checks, because formatAmt in their messages reads the precision
            // this sets.
            loadAmtPrecision(bill);
            validateUniqueness(extEntity, bill);
            validateEntryNotEmpty(extEntity, bill);
            validateCaltypeRequired(extEntity, bill);
            validateRateStrFormat(extEntity, bill);
            validateEntryAmountAndRate(extEntity, bill);
            validateContractRevenueNotNull(extEntity, bill);
            validateContractRevenueLimit(extEntity, bill);
            validatePrecision(extEntity, bill);
        }
    }

    // ==================== 基础信息加载 ====================

    /**
     * 加载当前单据所用币别的金额精度(amtprecision)。
     * 在所有校验之前调用，精度不大于0时保留原值。
     */
    private void loadAmtPrecision(DynamicObject bill) {
        // Each bill starts from 2, which stays when it has no currency or a non-positive precision.
        this.amtPrecision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        // The precision is read from a fresh load of the currency record by its key rather than
        // from the reference held on the bill.
        DynamicObject fullCurrency = BusinessDataServiceHelper.loadSingle(
                currency.getPkValue(), "bd_currency", "amtprecision");
        if (fullCurrency != null) {
            int precision = fullCurrency.getInt("amtprecision");
            if (precision > 0) {
                this.amtPrecision = precision;
            }
        }
    }

    /**
     * 将 BigDecimal 按当前币别精度格式化为字符串。
     */
    private String formatAmt(BigDecimal value) {
        if (value == null) {
            return "0";
        }
        // Rounds half up to the current precision, e.g. 1234.5 becomes 1234.50 and 1.005 becomes
        // 1.01 at precision 2.
        return value.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
    }

    // ==================== 一、项目唯一收入维护校验 ====================

    /**
     * 同一项目只能存在一张计划收入维护单据，避免重复创建
     */
    private void validateUniqueness(ExtendedDataEntity extEntity, DynamicObject bill) {
        // Without a project there is nothing to compare against, so the uniqueness check is
        // skipped.
        DynamicObject project = (DynamicObject) bill.get("projectid");
        if (project == null) {
            return;
        }
        Object projectId = project.getPkValue();
        Object billId = bill.getPkValue();

        // Matches any stored bill on the same project except this one; excluding the bill's own id
        // keeps an already saved bill from colliding with itself.
        QFilter projectFilter = new QFilter("projectid.id", "=", projectId);
        QFilter notSelf = new QFilter("id", "!=", billId);

        // One match is enough, since only its bill number is shown in the message.
        DynamicObject exist = QueryServiceHelper.queryOne(
                "pmts_planrevenue",
                "id,billno",
                new QFilter[]{projectFilter, notSelf});

        if (exist != null) {
            addErrorMessage(extEntity,
                    ResManager.loadKDString(
                            "同一项目只能存在一张计划收入维护单据，项目已存在单据：{0}，请勿重复创建。",
                            "PlanRevenueSubmitValidator_1", "mmc-pmts-opplugin",
                            exist.getString("billno")));
        }
    }

    // ==================== 二、收入分解明细必填校验 ====================

    /**
     * 收入分解明细不能为空
     */
    private void validateEntryNotEmpty(ExtendedDataEntity extEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        // Only this check reports an empty breakdown; the row checks that follow skip it silently,
        // so a single error results.
        if (entries == null || entries.isEmpty()) {
            addErrorMessage(extEntity,
                    ResManager.loadKDString(
                            "收入分解明细不能为空，请先完成树形收入分解再提交。",
                            "PlanRevenueSubmitValidator_2", "mmc-pmts-opplugin"));
        }
    }

    /**
     * 收入计算类型非空（节点类型为 C、S、M 时必填）
     */
    private void validateCaltypeRequired(ExtendedDataEntity extEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String nodeType = entry.getString("nodetype");
            // M rows need a calculation type too, although the amount and rate checks below apply
            // only to C and S rows.
            if ("C".equals(nodeType) || "S".equals(nodeType) || "M".equals(nodeType)) {
                String calType = entry.getString("caltype");
                // Null and the empty string both count as missing.
                if (calType == null || calType.isEmpty()) {
                    addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "第{0}行收入计算类型不能为空，请选择计算类型。",
                                    "PlanRevenueSubmitValidator_9", "mmc-pmts-opplugin",
                                    entry.getInt("seq")));
                }
            }
        }
    }

    /**
     * 比例格式校验：ratestr 字段非空时须为有效数字格式
     */
    private void validateRateStrFormat(ExtendedDataEntity extEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String rateStr = entry.getString("ratestr");
            // Blank or whitespace-only values are skipped here, and whether a blank rate is
            // allowed is decided for fixed-rate rows in validateEntryAmountAndRate; surrounding
            // spaces are trimmed, so " 12.5 " passes while "12,5" or "12%" fails.
            if (rateStr != null && !rateStr.trim().isEmpty()) {
                try {
                    new BigDecimal(rateStr.trim());
                } catch (NumberFormatException e) {
                    addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "第{0}行比例(%)值格式错误，请输入有效的数字。",
                                    "PlanRevenueSubmitValidator_11", "mmc-pmts-opplugin",
                                    entry.getInt("seq")));
                }
            }
        }
    }

    /**
     * 收入分解明细逐行校验：
     * 1. 计划总收入不能为负数
     * 2. 数量不能为负数
     * 3. 节点类型为 C、S 且按固定金额时，计划总收入必须大于0，且不能超过收入上限（上限为空按0处理）
     * 4. 节点类型为 C、S 且按固定比例时，比例(%)不能为空，且不能超出有效范围[0, 100]
     */
    private void validateEntryAmountAndRate(ExtendedDataEntity extEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String nodeType = entry.getString("nodetype");

            // 计划总收入不能为负数
            BigDecimal planRevenueAll = entry.getBigDecimal("planrevenue");
            // Applies to every row whatever its node type; a null amount passes here and, for C
            // and S rows, is caught by validateContractRevenueNotNull.
            if (planRevenueAll != null && planRevenueAll.compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(extEntity,
                        ResManager.loadKDString(
                                "第{0}行计划总收入（{1}）不能为负数，请检查。",
                                "PlanRevenueSubmitValidator_7", "mmc-pmts-opplugin",
                                entry.getInt("seq"), formatAmt(planRevenueAll)));
            }

            // 数量不能为负数
            BigDecimal qtyAll = entry.getBigDecimal("qty");
            // The quantity is shown without trailing zeros, e.g. 5.000 appears as 5 and 1000 stays
            // 1000.
            if (qtyAll != null && qtyAll.compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(extEntity,
                        ResManager.loadKDString(
                                "第{0}行数量（{1}）不能为负数，请检查。",
                                "PlanRevenueSubmitValidator_8", "mmc-pmts-opplugin",
                                entry.getInt("seq"),
                                qtyAll.stripTrailingZeros().toPlainString()));
            }

            // The remaining checks concern only C and S rows; other node types stop after the two
            // sign checks.
            if (!"C".equals(nodeType) && !"S".equals(nodeType)) {
                continue;
            }

            String calType = entry.getString("caltype");

            // Calculation types other than A and R get no further checks in this method.
            if ("A".equals(calType)) {
                // 按固定金额：计划总收入不能超过收入上限（上限为空按0处理）
                BigDecimal planRevenue = entry.getBigDecimal("planrevenue");
                BigDecimal incomeLimit = entry.getBigDecimal("incomelimit");
                // A missing limit counts as zero, so any positive amount with an empty limit
                // fails: 150 against 100 fails and 100 against 100 passes, shown as 150.00 and
                // 100.00 at precision 2; a negative amount falls to the else branch as well, so it
                // is reported both as negative and as missing.
                if (planRevenue != null && planRevenue.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal effectiveLimit = (incomeLimit != null) ? incomeLimit : BigDecimal.ZERO;
                    if (planRevenue.compareTo(effectiveLimit) > 0) {
                        addErrorMessage(extEntity,
                                ResManager.loadKDString(
                                        "第{0}行计划总收入（{1}）超过收入上限（{2}），请调整。",
                                        "PlanRevenueSubmitValidator_4", "mmc-pmts-opplugin",
                                        entry.getInt("seq"),
                                        formatAmt(planRevenue),
                                        formatAmt(effectiveLimit)));
                    }
                } else {
                    // 计算类型为固定金额时，计划总收入为空或不大于0均报错
                    addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "第{0}行计算类型为[按固定金额]，计划总收入不能为空。",
                                    "PlanRevenueSubmitValidator_3", "mmc-pmts-opplugin",
                                    entry.getInt("seq")));
                }
            } else if ("R".equals(calType)) {
                // 计算类型为固定比例时，比例(%)不能为空、不能超出有效范围
                String rateStr = entry.getString("ratestr");
                // A blank rate on a fixed-rate row is an error here even though
                // validateRateStrFormat accepts blanks.
                if (rateStr == null || rateStr.trim().isEmpty()) {
                    addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "第{0}行计算类型为[按固定比例]，比例(%)不能为空，请填写。",
                                    "PlanRevenueSubmitValidator_5", "mmc-pmts-opplugin",
                                    entry.getInt("seq")));
                } else {
                    try {
                        BigDecimal rate = new BigDecimal(rateStr.trim());
                        // Both bounds are inclusive: 0 and 100 pass, -0.5 and 100.01 fail; the
                        // shown value drops trailing zeros, so 120.50 appears as 120.5.
                        if (rate.compareTo(BigDecimal.ZERO) < 0
                                || rate.compareTo(BigDecimal.valueOf(100)) > 0) {
                            addErrorMessage(extEntity,
                                    ResManager.loadKDString(
                                            "第{0}行比例（{1}%）超出有效范围[0, 100]，请调整。",
                                            "PlanRevenueSubmitValidator_6", "mmc-pmts-opplugin",
                                            entry.getInt("seq"),
                                            rate.stripTrailingZeros().toPlainString()));
                        }
                    } catch (NumberFormatException e) {
                        // 格式错误已由 validateRateStrFormat 报告，此处不重复报错
                    }
                }
            }
        }
    }

    // ==================== 三、收入总和限制校验 ====================

    /**
     * 节点类型为 C、S 的行计划总收入不允许为空
     */
    private void validateContractRevenueNotNull(ExtendedDataEntity extEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String nodeType = entry.getString("nodetype");
            // Catches a null amount on C and S rows for every calculation type, while a zero
            // amount passes here.
            if ("C".equals(nodeType) || "S".equals(nodeType)) {
                BigDecimal planRevenue = entry.getBigDecimal("planrevenue");
                if (planRevenue == null) {
                    addErrorMessage(extEntity,
                            ResManager.loadKDString(
                                    "第{0}行合同/订单节点计划总收入尚未录入，提交前请确认数据完整。",
                                    "PlanRevenueSubmitValidator_revenue_not_null", "mmc-pmts-opplugin",
                                    entry.getInt("seq")));
                }
            }
        }
    }

    /**
     * 合同级汇总：同一合同/订单（srcbilltype + srcbillid）下，所有 C、S 行的计划总收入汇总
     * 不能超过 incomelimit（为空按0处理）。
     *
     * 例外情形（视为固定金额一次性收入，汇总校验豁免）：
     * 当同一分组的条目数 == 1，且该条条目的 caltype == "A" 时，跳过汇总校验。
     * 条目数 > 1 或 caltype 不为 "A" 时正常执行汇总校验。
     */
    private void validateContractRevenueLimit(ExtendedDataEntity extEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // Step 1: 按 srcbilltype + srcbillid 分组汇总
        // 同时统计每组的行数，以及其 caltype（单行时有效）
        Map<String, BigDecimal> sumMap = new HashMap<>();
        // Holds the first non-null income limit met for each group, and billNoMap holds the entry
        // bill number of that same row, used to name the group in the message.
        Map<String, BigDecimal> limitMap = new HashMap<>();
        Map<String, String> billNoMap = new HashMap<>();
        // 某一分组的行数：供"单行固定金额"豁免判断使用
        Map<String, Integer> rowCountMap = new HashMap<>();
        // 该分组下是否所有行 caltype 均为"A"（按固定金额）——仅当行数==1时才会参与豁免判断
        Map<String, Boolean> allFixedAmtMap = new HashMap<>();

        for (DynamicObject entry : entries) {
            String nodeType = entry.getString("nodetype");
            // Only C and S rows are grouped; M and other node types never count towards a
            // contract's sum.
            if (!"C".equals(nodeType) && !"S".equals(nodeType)) {
                continue;
            }

            Object srcBillIdObj = entry.get("srcbillid");
            if (srcBillIdObj == null) {
                continue;
            }
            // The id is read through its string form, so it must render as a decimal long; rows
            // with a null or zero id belong to no source bill and are left out of every group.
            long srcBillId = Long.parseLong(String.valueOf(srcBillIdObj));
            if (srcBillId == 0) {
                continue;
            }

            Object srcBillTypeObj = entry.get("srcbilltype");
            // A referenced bill type contributes its primary key, any other value its string form,
            // and a missing type the literal text null, so rows without a type still group
            // together by source bill id.
            String srcBillTypeKey = (srcBillTypeObj == null) ? "null"
                    : String.valueOf(srcBillTypeObj instanceof DynamicObject
                    ? ((DynamicObject) srcBillTypeObj).getPkValue()
                    : srcBillTypeObj);
            // E.g. type key 1001 and source id 5 give 1001_5; the type is part of the key so that
            // equal ids under different bill types stay apart.
            String groupKey = srcBillTypeKey + "_" + srcBillId;

            BigDecimal planRevenue = entry.getBigDecimal("planrevenue");
            if (planRevenue == null) {
                // A missing amount adds nothing to the sum but still counts as a row of the group.
                planRevenue = BigDecimal.ZERO;
            }
            sumMap.merge(groupKey, planRevenue, BigDecimal::add);
            rowCountMap.merge(groupKey, 1, Integer::sum);

            // 记录该条目是否为固定金额，用于后续"单行+固定金额"豁免判断
            String calType = entry.getString("caltype");
            boolean isFixedAmt = "A".equals(calType);
            // AND-merging means one non-A row turns the group's flag false for good; with a single
            // row the flag is just that row's own type.
            allFixedAmtMap.merge(groupKey, isFixedAmt, (prev, cur) -> prev && cur);

            // 每组取第一个非空的收入上限及其单据编号
            BigDecimal incomeLimit = entry.getBigDecimal("incomelimit");
            String entryBillNo = entry.getString("entrybillno");
            // Only non-null limits are ever stored, so this reduces to whether the group has a
            // limit yet; later rows with another limit are ignored, e.g. limits 100 then 80 give
            // 100.
            if ((!limitMap.containsKey(groupKey) || limitMap.get(groupKey) == null) && incomeLimit != null) {
                limitMap.put(groupKey, incomeLimit);
                billNoMap.put(groupKey, entryBillNo);
            }
        }

        // Step 2: 逐合同汇总校验
        for (Map.Entry<String, BigDecimal> sumEntry : sumMap.entrySet()) {
            // Groups are visited in HashMap order, so messages for several contracts come in no
            // fixed order.
            String groupKey = sumEntry.getKey();
            BigDecimal totalRevenue = sumEntry.getValue();
            BigDecimal incomeLimit = limitMap.get(groupKey);
            int rowCount = rowCountMap.getOrDefault(groupKey, 0);
            boolean allFixedAmt = allFixedAmtMap.getOrDefault(groupKey, false);

            // 例外豁免：同一合同下仅有1行条目，且该条目为"按固定金额"一次性收入
            // → 免去汇总校验（例如：某合同只录了一个固定金额节点，无需与收入上限比较）
            // 条目 > 1 或条目不为"按固定金额"时，汇总校验正常生效
            if (rowCount == 1 && allFixedAmt) {
                // That single fixed-amount row was already compared with its own limit in
                // validateEntryAmountAndRate.
                continue;
            }

            // E.g. rows of 60 and 50 under one contract with limit 100 sum to 110 and fail; a
            // group where no row had a limit is compared with zero, so any positive sum fails.
            BigDecimal effectiveLimitForGroup = (incomeLimit != null) ? incomeLimit : BigDecimal.ZERO;
            if (totalRevenue.compareTo(effectiveLimitForGroup) > 0) {
                // Falls back to an empty name when no row in the group had a limit.
                String billNo = billNoMap.getOrDefault(groupKey, "");
                addErrorMessage(extEntity,
                        ResManager.loadKDString(
                                "合同/订单[{0}]的计划总收入汇总（{1}）超过收入上限（{2}），请调整各WBS下的分配金额。",
                                "PlanRevenueSubmitValidator_contract_limit", "mmc-pmts-opplugin",
                                billNo,
                                formatAmt(totalRevenue),
                                formatAmt(effectiveLimitForGroup)));
            }
        }
    }

    // ==================== 四、精度校验 ====================

    /**
     * 精度校验：收入上限、计划总收入按币别金额精度（默认2位），
     * 含税单价按币别单价精度（默认6位）校验小数位数
     */
    private void validatePrecision(ExtendedDataEntity extEntity, DynamicObject bill) {
        // Reloads the currency with both precisions; the amount precision below is a local with
        // its own default and neither reads nor changes the field set by loadAmtPrecision.
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject fullCurrency = BusinessDataServiceHelper.loadSingle(
                currency.getPkValue(), "bd_currency", "amtprecision,priceprecision");
        if (fullCurrency == null) {
            return;
        }

        int amtPrecision = fullCurrency.getInt("amtprecision");
        int pricePrecision = fullCurrency.getInt("priceprecision");
        // Non-positive precisions fall back to 2 places for amounts and 6 for prices, so a
        // currency with zero decimal places is checked at 2.
        if (amtPrecision <= 0) {
            amtPrecision = 2;
        }
        if (pricePrecision <= 0) {
            pricePrecision = 6;
        }

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // Each row can produce up to three messages, one per checked field.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject row = entries.get(i);
            checkFieldPrecision(extEntity, row, "incomelimit", amtPrecision,
                    row.getInt("seq"),
                    ResManager.loadKDString("收入上限", "PlanRevenueSubmitValidator_precision_incomelimit_label", "mmc-pmts-opplugin"));
            checkFieldPrecision(extEntity, row, "planrevenue", amtPrecision,
                    row.getInt("seq"),
                    ResManager.loadKDString("计划总收入", "PlanRevenueSubmitValidator_precision_planrevenue_label", "mmc-pmts-opplugin"));
            checkFieldPrecision(extEntity, row, "taxunitprice", pricePrecision,
                    row.getInt("seq"),
                    ResManager.loadKDString("含税单价", "PlanRevenueSubmitValidator_precision_taxunitprice_label", "mmc-pmts-opplugin"));
        }
    }

    private void checkFieldPrecision(ExtendedDataEntity extEntity, DynamicObject row,
                                     String fieldKey, int maxPrecision,
                                     int rowNum, String fieldLabel) {
        BigDecimal value = row.getBigDecimal(fieldKey);
        // An empty field has nothing to check.
        if (value == null) {
            return;
        }
        // Trailing zeros don't count: 12.3450 has scale 3 and fails at precision 2, while 12.30
        // has scale 1 and passes; whole numbers such as 1200 strip to a negative scale and always
        // pass.
        int actualScale = value.stripTrailingZeros().scale();
        if (actualScale > maxPrecision) {
            // 消息模板含 {0}~{4} 五个占位符，{2} 无对应内容，传空串
            addErrorMessage(extEntity,
                    ResManager.loadKDString(
                            "第{0}行{1}的{2}小数位数（{3}位）超过币种精度（{4}位），请修改后再提交。",
                            "PlanRevenueSubmitValidator_precision", "mmc-pmts-opplugin",
                            rowNum, fieldLabel, "", actualScale, maxPrecision));
        }
    }
}
