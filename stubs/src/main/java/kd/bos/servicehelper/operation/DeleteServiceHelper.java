/*
 * Stand-in for the platform's DeleteServiceHelper: deletes entities by pk, or the rows of an
 * entry type (by id or fpkid) in its owning entity's stored rows.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        if (type.getParentEntity() != null) {
            List<Long> ids = new ArrayList<>();
            for (Object pk : pks) {
                ids.add(DynamicObject.toLong(pk));
            }
            Store.deleteEntryRows(type.getParentEntity(), type.getName(), ids);
            return ids.size();
        }
        return delete(type.getName(), pks);
    }

    public static int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (Store.delete(entity, pk)) {
                n++;
            }
        }
        return n;
    }
}
