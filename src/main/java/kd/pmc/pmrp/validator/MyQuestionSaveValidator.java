/*
 * Validator of the question save: a question whose rich-text body (richtexteditorap_data_tag) is
 * blank gets one error. Markup alone, such as "<p><br></p>" or non-breaking spaces, counts as
 * blank, because the editor leaves it behind when its text is cleared.
 */
package kd.pmc.pmrp.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MyQuestionSaveValidator extends AbstractValidator {

    private static final String BODY_FIELD = "richtexteditorap_data_tag";

    @Override
    public void validate() {
        for (ExtendedDataEntity extEntity : getDataEntities()) {
            DynamicObject question = extEntity.getDataEntity();
            if (isBlankBody(question.getString(BODY_FIELD))) {
                addErrorMessage(extEntity, ResManager.loadKDString("问题描述不能为空，请填写后再保存。",
                        "MyQuestionSaveValidator_0", "mmc-pmts-opplugin"));
            }
        }
    }

    private static boolean isBlankBody(String body) {
        if (body == null) {
            return true;
        }
        String text = body.replaceAll("<[^>]*>", "").replace("&nbsp;", "").replace((char) 0xA0, ' ');
        return text.trim().isEmpty();
    }
}
