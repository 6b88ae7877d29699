/*
 * Stand-in for the platform's AbstractConvertPlugIn: a conversion (BOTP) plug-in, called after
 * the conversion has made the target bills.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
