/*
 * Stand-in for the platform's AttachmentServiceHelper: binds an uploaded file to a saved record
 * by storing a bd_attachment row: the upload's fields (name, url, size, uid, status...), the
 * owner's entity (entitynum), pk (interid) and app (appid), creator = current user, createtime
 * and modifytime = now.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.stub.Store;

public class AttachmentServiceHelper {

    public static void saveTempAttachments(String entity, Object pkId, String appId, Map<String, Object> attachment) {
        for (DynamicObject row : AttachmentFieldServiceHelper.saveAttachments(entity, null,
                Collections.singletonList(attachment))) {
            row.set("interid", pkId);
            row.set("appid", appId);
            Store.save(row);
        }
    }
}
