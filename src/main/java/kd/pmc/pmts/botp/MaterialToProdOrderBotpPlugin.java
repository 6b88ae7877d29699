/*
 * Conversion plugin whose afterConvert does nothing, so target bills keep what the conversion
 * rules produced.
 */
package kd.pmc.pmts.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class MaterialToProdOrderBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

    }

}
