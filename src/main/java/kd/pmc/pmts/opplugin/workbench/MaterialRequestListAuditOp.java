/*
 * An operation service plug-in whose property-preparation and end-of-transaction hooks have empty
 * bodies and whose static error-info helper returns null for any record and message, so attaching
 * it adds no loaded fields, checks or updates.
 */
package kd.pmc.pmts.opplugin.workbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class MaterialRequestListAuditOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public static OperateErrorInfo buildMultiErrorInfo(DynamicObject dy, String errMsg) {
		return null;
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}
