/*
 * Validator whose validate method adds no errors; the operation field holds the localized string
 * keyed RiskParaSetSaveValidator_0.
 */
package kd.pmc.pmrp.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

public class RiskParaSetSaveValidator extends AbstractValidator {

    private final String operation = ResManager.loadKDString("\u4fdd\u5b58\uff08\u5e9f\u5f03\uff09\u3002","RiskParaSetSaveValidator_0","mmc-pmts-opplugin");

    @Override
    public void validate() {

    }

}
