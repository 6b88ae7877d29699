/*
 * Stand-in for the platform's AttachmentFieldServiceHelper: stores each upload of an attachment
 * field as a bd_attachment row: the upload's fields (name, url, size, uid, status...), the page
 * it was made on (pageid), the entity when given (entitynum), creator = current user, createtime
 * and modifytime = now. Returns the saved rows, with their ids.
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class AttachmentFieldServiceHelper {

    public static List<DynamicObject> saveAttachments(String entity, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = newAttachment(entity, attachment);
            row.set("pageid", pageId);
            Store.save(row);
            saved.add(row);
        }
        return saved;
    }

    private static DynamicObject newAttachment(String entity, Map<String, Object> attachment) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        for (Map.Entry<String, Object> en : attachment.entrySet()) {
            if (!"id".equals(en.getKey())) {
                row.set(en.getKey(), en.getValue());
            }
        }
        if (entity != null) {
            row.set("entitynum", entity);
        }
        Date now = new Date();
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", now);
        row.set("modifytime", now);
        return row;
    }
}
