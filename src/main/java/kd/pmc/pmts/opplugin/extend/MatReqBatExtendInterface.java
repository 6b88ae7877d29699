/*
 * Declares a single hook through which implementations may adjust a requirement object, given its
 * batch bill and batch entry.
 */
package kd.pmc.pmts.opplugin.extend;

import kd.bos.dataentity.entity.DynamicObject;

public interface MatReqBatExtendInterface {

	/**
	 * 用于不同产品 的扩展 处理
	 * 单据数据、分录数据写关联出来的需求单的数据、实际需求单数据对象
	 * 在该方法中处理自定义逻辑、处理实际需求单上某些特殊字段的逻辑,单据状态等
	 */
	void changeSingleReqDyn(DynamicObject batDyo,DynamicObject batentryDyo, DynamicObject reqDyn);
}
