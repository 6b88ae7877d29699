/*
 * Conversion plugin whose afterConvert does nothing, leaving converted target bills exactly as the
 * rules built them.
 */
package kd.pmc.pmts.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class PurchesOrderBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

    }

}
