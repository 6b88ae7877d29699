/*
 * An operation service plug-in that adds the actual quantity, source type, source bill and source
 * entry fields to the properties loaded for the operated bills, then registers one validator,
 * which receives bills carrying these fields; the plug-in itself makes no checks or updates.
 */
package kd.pmc.pmts.opplugin.workbench;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmts.validator.workbench.MaterialRequestListUnAuditValidator;

public class MaterialRequestListUnAuditOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("actualqty");
		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("sourceentryid");
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MaterialRequestListUnAuditValidator());
	}
}
