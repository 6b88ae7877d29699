/*
 * A no-op MatReqBatExtendInterface: changeSingleReqDyn leaves all three objects untouched.
 */
package kd.pmc.pmts.opplugin.extend;

import kd.bos.dataentity.entity.DynamicObject;

public class MatReqBatExtendDefaultImpl implements MatReqBatExtendInterface {

	@Override
	public void changeSingleReqDyn(DynamicObject dataEntity, DynamicObject entryDyn, DynamicObject matReqDyn) {
		//默认这儿啥都不干
	}

}
