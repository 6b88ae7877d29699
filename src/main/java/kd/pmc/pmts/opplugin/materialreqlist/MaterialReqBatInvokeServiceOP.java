/*
 * Tells a backend distributed-transaction branch to raise or lower the allocation pool when batch
 * material request bills are audited or un-audited. The flow runs in three phases on the same
 * plugin instance. Before the transaction it snapshots each bill's status, auditor and audit date.
 * When the transaction ends it builds one parameter map per qualifying entry and registers the
 * branch under a new business key. After the transaction it checks that key for a failed branch;
 * on failure it marks the operation failed and writes the snapshot back to the database. It does
 * not throw.
 */
package kd.pmc.pmts.opplugin.materialreqlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提料单批量 审核/反审核 操作插件
 * 注册MrlAuditInvokeScmServiceImpl EC服务，通知调增/调减调拨池
 * 仅sourcetype为"A"(销售合同)或"B"(销售订单)的分录触发调拨池操作
 */
public class MaterialReqBatInvokeServiceOP extends AbstractOperationServicePlugIn {

	private static final String OP_AUDIT = "audit";
	private static final String OP_UNAUDIT = "unaudit";

	private static final Log logger = LogFactory.getLog(MaterialReqBatInvokeServiceOP.class);

	/** 后端EC事务业务Key，用于afterExecuteOperationTransaction中检查EC执行结果 */
	private Long dtxBusinessKey;

	/** 审核操作前的原始单据状态快照，key=单据主键, value=原始billstatus */
	private Map<Object, String> originalBillStatusMap;

	/** 审核操作前的原始审核人快照，key=单据主键, value=原始auditor */
	private Map<Object, Object> originalAuditorMap;

	/** 审核操作前的原始审核日期快照，key=单据主键, value=原始auditdate */
	private Map<Object, Object> originalAuditDateMap;

	/**
	 * 准备操作属性，补充调拨池调增/调减所需的关键字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
		// The WBS and source fields are read per entry in buildInvokeParams, not from the bill
		// header.
		e.getFieldKeys().add("entrywbs");
		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("sourceentryid");
		e.getFieldKeys().add("singlebill");
	}

	/**
	 * 事务提交前：快照所有原始值（状态/审核人/审核日期），供EC分支执行失败时回滚使用
	 * 快照包含：billstatus/auditor/auditdate，三者均用于回滚
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		// The maps are rebuilt on every call, so each operation's snapshot replaces the previous
		// one on this instance.
		originalBillStatusMap = new HashMap<>(entities.length);
		originalAuditorMap = new HashMap<>(entities.length);
		originalAuditDateMap = new HashMap<>(entities.length);
		for (DynamicObject entity : entities) {
			Object pk = entity.getPkValue();
			originalBillStatusMap.put(pk, entity.getString("billstatus"));
			originalAuditorMap.put(pk, entity.get("auditor"));
			originalAuditDateMap.put(pk, entity.get("auditdate"));
		}
	}

	/**
	 * 事务结束时：构建调用参数并注册后端EC分支执行调增/调减调拨池操作
	 * <p>
	 * 后端EC的执行结果在afterExecuteOperationTransaction中通过dtxBusinessKey检查
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Any operation key other than unaudit is treated as an audit and sends the project and
		// WBS.
		boolean isUnaudit = OP_UNAUDIT.equals(operationKey);
		DynamicObject[] entities = e.getDataEntities();
		// 构建调用参数
		List<Map<String, Object>> paramsList = buildInvokeParams(entities, isUnaudit);
		// When no entry has source type A or B, no branch is registered and dtxBusinessKey keeps
		// its current value.
		if (paramsList.isEmpty()) {
			return;
		}
		// 提取单据编号用于KDTX
		List<String> billNos = new ArrayList<>(entities.length);
		// Bill numbers are collected for every bill in the operation, including bills with no
		// qualifying entries.
		for (DynamicObject entity : entities) {
			billNos.add(entity.getString("billno"));
		}
		// 生成KDTX业务Key
		Long businessKey = ID.genLongId();
		// Kept on the instance so the after-transaction check can look up this branch's result.
		this.dtxBusinessKey = businessKey;
		// 注册EC事务，参数由后端EC解析
		CommonParam commonParam = new CommonParam();
		commonParam.put("sourceEntity", "pmts_materialreqlistbat");
		commonParam.put("invokeParamsList", paramsList);
		KDTXUtils.executeEC(
				"pmts_mrlaudit",
				"invokeScmService",
				"mmc",
				"pmts",
				"pmc",
				"kd.mmc.pmts.mservice.dtx.MrlAuditInvokeScmServiceImpl",
				"pmts_materialreqlistbat",
				billNos,
				commonParam,
				String.valueOf(businessKey),
				false
		);
		String opLabel = isUnaudit ? "MrlUnaudit" : "MrlAudit";
		logger.info(String.format(
				"[%s] endOperationTransaction: 注册EC分支(批量), scene=%s, branch=%s, businessKey=%d, paramCount=%d",
				opLabel, "pmts_mrlaudit", "invokeScmService", businessKey, paramsList.size()));
	}

	/**
	 * 操作事务提交完成后：检查后端EC事务执行结果
	 * <p>
	 * 通过{@link KDTXUtils#checkFailBranch}查询EC分支失败信息，
	 * 查询到失败信息时设置操作结果为失败，并将状态/审核人/审核日期回滚到审核前状态。
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// No branch was registered for this instance, so there is nothing to check or roll back.
		if (dtxBusinessKey == null) {
			return;
		}
		// 查询后端EC分支失败信息
		List<String> targetBranchCodes = Collections.singletonList("invokeScmService");
		String errorMsg = KDTXUtils.checkFailBranch(String.valueOf(dtxBusinessKey), targetBranchCodes);
		if (StringUtils.isNotEmpty(errorMsg)) {
			logger.error(String.format(
					"[MrlAudit] afterExecuteOperationTransaction: EC分支执行失败(批量), businessKey=%d, error=%s",
					dtxBusinessKey, errorMsg));
			// 设置操作结果为失败，并提示异常信息
			getOperationResult().setSuccess(false);
			getOperationResult().setMessage(errorMsg);
			getOperationResult().setShowMessage(true);
			// 立即将状态/审核人/审核日期回到审核前状态并持久化
			rollbackBillStatus(e.getDataEntities());
		}
	}

	/**
	 * 将单据状态/审核人/审核日期回到审核前状态并持久化到数据库。
	 * <p>
	 * 此方法在afterExecuteOperationTransaction中EC分支失败时调用，
	 * 使用SaveServiceHelper.update()将原始状态快照写回数据库。
	 *
	 * @param entities 操作的业务单据数组
	 */
	private void rollbackBillStatus(DynamicObject[] entities) {
		// With no snapshot there are no values to restore, so the bills keep their new state.
		if (originalBillStatusMap == null || originalBillStatusMap.isEmpty()) {
			logger.warn("[MrlAudit] rollbackBillStatus(批量): 原始状态快照为空，跳过回滚");
			return;
		}

		// 将快照中的状态/审核人/审核日期写回业务单据数据行
		for (DynamicObject entity : entities) {
			Object pk = entity.getPkValue();
			// 恢复单据状态
			String originalStatus = originalBillStatusMap.get(pk);
			// A missing status leaves the current billstatus in place, while auditor and audit
			// date below are restored even when the snapshot holds null.
			if (originalStatus != null) {
				entity.set("billstatus", originalStatus);
			}
			// 恢复审核人
			Object originalAuditor = originalAuditorMap.get(pk);
			entity.set("auditor", originalAuditor);
			// 恢复审核日期
			Object originalAuditDate = originalAuditDateMap.get(pk);
			entity.set("auditdate", originalAuditDate);
		}

		// 持久化到数据库：将原始状态/审核人/审核日期写回DB
		SaveServiceHelper.update(entities);
	}

	/**
	 * 构建后端EC服务调用参数
	 * <p>
	 * 仅sourcetype为"A"(销售合同)或"B"(销售订单)的分录会被加入返回列表
	 * <p>
	 * 返回参数格式（Map）：
	 * <ul>
	 *   <li>projectid: 项目主键, 0L表示清空</li>
	 *   <li>wbsid: WBS主键, 0L表示清空</li>
	 *   <li>sourcetype: "conm_salcontract"或"sm_salorder"</li>
	 *   <li>sourcebillid: 源单据主键，对应分录字段sourcebillid</li>
	 *   <li>sourcebillentryid: 源单据分录主键，对应分录字段sourceentryid</li>
	 * </ul>
	 *
	 * @param entities   操作的业务单据数组
	 * @param isUnaudit  true=反审核清空调拨池，false=审核写入调拨池
	 * @return 需要调拨池处理的参数列表，每条分录一条记录
	 */
	private List<Map<String, Object>> buildInvokeParams(DynamicObject[] entities, boolean isUnaudit) {
		List<Map<String, Object>> paramsList = new ArrayList<>();
		for (DynamicObject entity : entities) {
			// 反审核时项目/WBS传0清空
			long projectId;
			// On un-audit every entry gets project 0; on audit a bill without a project also sends
			// 0.
			if (isUnaudit) {
				projectId = 0L;
			} else {
				DynamicObject project = entity.getDynamicObject("project");
				projectId = null == project ? 0L : (Long)project.getPkValue();
			}
			DynamicObjectCollection entryRows = entity.getDynamicObjectCollection("entryentity");
			// A bill with no entry collection contributes no parameters.
			if (entryRows == null) {
				continue;
			}
			for (DynamicObject entry : entryRows) {
				// 仅sourcetype为"A"(销售合同)或"B"(销售订单)的分录触发调拨池操作
				String sourceType = entry.getString("sourcetype");
				// Entries with any other source type, including empty or null, are skipped.
				if (!StringUtils.equals("A", sourceType) && !StringUtils.equals("B", sourceType)) {
					continue;
				}
				Map<String, Object> map = new HashMap<>(16);
				map.put("projectid", projectId);
				if (isUnaudit) {
					map.put("wbsid", 0L);
				} else {
					DynamicObject wbs = entry.getDynamicObject("entrywbs");
					// Example: a bill audited with project P and two type-B entries, one without
					// WBS, gives two maps, both with projectid P and sourcetype sm_salorder, with
					// the second having wbsid 0.
					map.put("wbsid", null == wbs ? Long.valueOf(0L) : wbs.getPkValue());
				}
				// 源单据类型：A=销售合同(conm_salcontract), B=销售订单(sm_salorder)
				if (StringUtils.equals("A", sourceType)) {
					map.put("sourcetype", "conm_salcontract");
				} else {
					map.put("sourcetype", "sm_salorder");
				}
				// 源单据主键：对应分录字段sourcebillid
				map.put("sourcebillid", entry.getLong("sourcebillid"));
				// 源单据分录主键：对应分录字段sourceentryid
				map.put("sourcebillentryid", entry.getLong("sourceentryid"));
				paramsList.add(map);
			}
		}
		return paramsList;
	}

}
