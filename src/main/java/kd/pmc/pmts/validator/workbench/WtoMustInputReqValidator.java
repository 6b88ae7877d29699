/*
 * Does nothing unless ManuSysParamUtils.isWtoMustInputEnabled returns true. Otherwise each bill is
 * checked field by field, and each empty field adds its own message, so one bill can collect up to
 * four errors. The executing-org check depends on the dirdemand value.
 */
package kd.pmc.pmts.validator.workbench;

import kd.bd.mpdm.common.manusys.ManuSysParamUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 项目物料需求清单必录校验（参数开启时）：WBS、任务、发货组织；直接需求时还校验执行组织。
 */
public class WtoMustInputReqValidator extends AbstractValidator {

	private static final String FIELD_WBS = "wbs";
	private static final String FIELD_TASK = "task";
	private static final String FIELD_SHIPPINGORG = "shippingorg";
	private static final String FIELD_EXECUTINGORG = "executingorg";
	private static final String FIELD_DIRECTDEMAND = "dirdemand";

	@Override
	public void validate() {
		if (!ManuSysParamUtils.isWtoMustInputEnabled()) {
			// 参数关闭时不做校验
			return;
		}
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			validateFieldRequired(dataEntity, bill, FIELD_WBS, ResManager.loadKDString("WBS不能为空。", "WtoMustInputReqValidator_0", "mmc-pmts-opplugin"));
			validateFieldRequired(dataEntity, bill, FIELD_TASK, ResManager.loadKDString("任务不能为空。", "WtoMustInputReqValidator_1", "mmc-pmts-opplugin"));
			validateFieldRequired(dataEntity, bill, FIELD_SHIPPINGORG, ResManager.loadKDString("发货组织不能为空。", "WtoMustInputReqValidator_3", "mmc-pmts-opplugin"));
			// Boolean.TRUE.equals treats a null or non-Boolean dirdemand the same as false, so in
			// those cases the executing org is not checked.
			if (Boolean.TRUE.equals(bill.get(FIELD_DIRECTDEMAND))) {
				validateFieldRequired(dataEntity, bill, FIELD_EXECUTINGORG, ResManager.loadKDString("执行组织不能为空。", "WtoMustInputReqValidator_2", "mmc-pmts-opplugin"));
			}
		}
	}

	private void validateFieldRequired(ExtendedDataEntity dataEntity, DynamicObject bill, String fieldKey, String errorMsg) {
		// Only null counts as missing here. Any non-null value, such as an empty string, passes.
		Object value = bill.get(fieldKey);
		if (value == null) {
			addErrorMessage(dataEntity, errorMsg);
		}
	}
}
