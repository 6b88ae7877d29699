/*
 * Tells a backend distributed-transaction branch to raise or lower the allocation pool when single
 * material request bills are audited or un-audited. Before the transaction it snapshots each
 * bill's status, auditor and audit date. When the transaction ends it builds one parameter map per
 * qualifying bill from header fields and registers the branch with only those bills' numbers.
 * After the transaction, a failed branch causes the snapshot to be written back, followed by a
 * KDBizException carrying the branch's error message.
 */
package kd.pmc.pmts.opplugin.materialreqlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提料单 审核/反审核 操作插件
 * 注册MrlAuditInvokeScmServiceImpl EC服务，通知调增/调减调拨池
 * 仅sourcetype为"A"(销售合同)或"B"(销售订单)的单据触发调拨池操作
 */
public class MaterialReqListInvokeServiceOP extends AbstractOperationServicePlugIn {

	private static final String OP_AUDIT = "audit";
	private static final String OP_UNAUDIT = "unaudit";

	private static final Log logger = LogFactory.getLog(MaterialReqListInvokeServiceOP.class);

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
		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("wbs");
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("sourceentryid");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
	}

	/**
	 * 事务提交前：快照所有原始值（状态/审核人/审核日期），供EC分支执行失败时回滚使用
	 * 快照包含：billstatus/auditor/auditdate，三者均用于回滚
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		// New maps on each call keep snapshots from different operations on this instance apart.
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
	 * 后端EC的执行结果在afterExecuteOperationTransaction中通过KDTXUtils.checkFailBranch()检查
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Only the unaudit key clears project and WBS; every other key sends the bill's values.
		boolean isUnaudit = OP_UNAUDIT.equals(operationKey);
		DynamicObject[] entities = e.getDataEntities();
		// 构建调用参数
		Map<Long, Map<String, Object>> params = buildInvokeParams(entities, isUnaudit);
		// No bill with source type A or B means no branch is registered, and the after-check is
		// skipped while dtxBusinessKey is still null.
		if (params.isEmpty()) {
			return;
		}
		// 提取参数列表和单据编号列表用于KDTX
		List<Map<String, Object>> invokeParamsList = new ArrayList<>(params.values());
		List<String> billNos = new ArrayList<>();
		for (DynamicObject entity : entities) {
			// Bill numbers are limited to bills that produced parameters, matched through the same
			// id key used in buildInvokeParams.
			if (params.containsKey(entity.getLong("id"))) {
				billNos.add(entity.getString("billno"));
			}
		}
		// 生成KDTX业务Key
		Long businessKey = ID.genLongId();
		this.dtxBusinessKey = businessKey;
		// 参数由后端EC解析
		CommonParam commonParam = new CommonParam();
		commonParam.put("sourceEntity", "pmts_materialreqlist");
		commonParam.put("invokeParamsList", invokeParamsList);
		// 注册KDTX事务：调拨池调增/调减
		KDTXUtils.executeEC(
				"pmts_mrlaudit",
				"invokeScmService",
				"mmc",
				"pmts",
				"pmc",
				"kd.mmc.pmts.mservice.dtx.MrlAuditInvokeScmServiceImpl",
				"pmts_materialreqlist",
				billNos,
				commonParam,
				String.valueOf(businessKey),
				false
		);
		String opLabel = isUnaudit ? "MrlUnaudit" : "MrlAudit";
		logger.info(String.format(
				"[%s] endOperationTransaction: 注册EC分支, scene=%s, branch=%s, businessKey=%d, paramCount=%d",
				opLabel, "pmts_mrlaudit", "invokeScmService", businessKey, invokeParamsList.size()));
	}

	/**
	 * 操作事务提交完成后：检查后端EC事务执行结果
	 * <p>
	 * 通过KDTXUtils.checkFailBranch()查询EC分支失败信息，如果后端EC分支执行失败，
	 * 将单据状态/审核人/审核日期回滚到审核前状态，并抛出KDBizException终止操作。
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// A null key means no branch was registered during this operation.
		if (dtxBusinessKey == null) {
			return;
		}
		// 查询后端EC分支失败信息
		List<String> targetBranchCodes = Collections.singletonList("invokeScmService");
		String errorMsg = KDTXUtils.checkFailBranch(String.valueOf(dtxBusinessKey), targetBranchCodes);
		if (StringUtils.isNotEmpty(errorMsg)) {
			logger.error(String.format(
					"[MrlAudit] afterExecuteOperationTransaction: EC分支执行失败, businessKey=%d, error=%s",
					dtxBusinessKey, errorMsg));
			// 立即将状态/审核人/审核日期回到审核前状态并持久化
			rollbackBillStatus(e.getDataEntities());
			// 抛出异常，提示EC分支的失败信息
			throw new KDBizException(errorMsg);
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
		// Without a snapshot nothing is restored, and the exception in the caller is still thrown.
		if (originalBillStatusMap == null || originalBillStatusMap.isEmpty()) {
			logger.warn("[MrlAudit] rollbackBillStatus: 原始状态快照为空，跳过回滚");
			return;
		}

		// 将快照中的状态/审核人/审核日期写回业务单据数据行
		for (DynamicObject entity : entities) {
			Object pk = entity.getPkValue();
			// 恢复单据状态
			String originalStatus = originalBillStatusMap.get(pk);
			// Only billstatus skips null; auditor and audit date are written back even when the
			// snapshot holds null.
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

		logger.info(String.format(
				"[MrlAudit] rollbackBillStatus: 已回滚%d张单据状态",
				entities.length));
	}

	/**
	 * 构建后端EC服务调用参数
	 * <p>
	 * 仅sourcetype为"A"(销售合同)或"B"(销售订单)的单据会被加入返回Map
	 *
	 * @param entities   操作的业务单据数组
	 * @param isUnaudit  true=反审核清空调拨池，false=审核写入调拨池
	 * @return 以billId为key、参数Map为value的映射，供后端EC解析
	 */
	private Map<Long, Map<String, Object>> buildInvokeParams(DynamicObject[] entities, boolean isUnaudit) {
		// Keyed by the bill's id, so bills sharing an id overwrite each other and only the last
		// map is kept.
		Map<Long, Map<String, Object>> params = new HashMap<>(16);
		for (DynamicObject entity : entities) {
			String sourceType = entity.getString("sourcetype");
			// 仅sourcetype为"A"(销售合同)或"B"(销售订单)的单据触发调拨池操作
			if (!StringUtils.equals("A", sourceType) && !StringUtils.equals("B", sourceType)) {
				// Bills of any other source type send nothing and are excluded from the branch's
				// bill numbers.
				continue;
			}
			Map<String, Object> map = new HashMap<>(16);
			// Example: an un-audited type-A bill sends projectid 0, wbsid 0 and sourcetype
			// conm_salcontract, plus its source bill and entry ids.
			if (isUnaudit) {
				// 反审核：清空调拨池
				map.put("projectid", 0L);
				map.put("wbsid", 0L);
			} else {
				// 审核：写入调拨池
				DynamicObject project = entity.getDynamicObject("project");
				// A missing project or WBS is sent as 0, the same value un-audit uses to clear
				// them.
				map.put("projectid", null == project ? Long.valueOf(0L) : project.getPkValue());
				DynamicObject wbs = entity.getDynamicObject("wbs");
				map.put("wbsid", null == wbs ? Long.valueOf(0L) : wbs.getPkValue());
			}
			// 源单据类型：A=销售合同(conm_salcontract), B=销售订单(sm_salorder)
			if (StringUtils.equals("A", sourceType)) {
				map.put("sourcetype", "conm_salcontract");
			} else {
				map.put("sourcetype", "sm_salorder");
			}
			// 源单据主键：对应字段sourcebillid
			map.put("sourcebillid", entity.getLong("sourcebillid"));
			// 源单据分录主键：对应字段sourceentryid
			map.put("sourcebillentryid", entity.getLong("sourceentryid"));
			params.put(entity.getLong("id"), map);
		}
		return params;
	}

}
