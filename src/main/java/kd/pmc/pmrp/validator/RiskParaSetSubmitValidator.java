/*
 * Validator whose validate method adds no errors; the operation field holds the localized string
 * keyed RiskParaSetSubmitValidator_0.
 */
package kd.pmc.pmrp.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

public class RiskParaSetSubmitValidator extends AbstractValidator {

    private final String operation = ResManager.loadKDString("\u63d0\u4ea4\uff08\u5e9f\u5f03\uff09\u3002","RiskParaSetSubmitValidator_0","mmc-pmts-opplugin");

    @Override
    public void validate() {

    }

}
