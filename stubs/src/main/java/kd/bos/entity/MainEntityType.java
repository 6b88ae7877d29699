/*
 * Stand-in for the platform's MainEntityType: the type of an entity. Its display name is the
 * name of the bos_formmeta row whose number is the entity key (the key itself when none is
 * stored); its fields hold the attachment field, whose link rows are fpkid, fbasedataid,
 * fbasedataid_id.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.stub.Store;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        for (DynamicObject meta : Store.rows("bos_formmeta")) {
            if (getName().equals(meta.getString("number"))) {
                return new LocaleString(meta.getString("name"));
            }
        }
        return new LocaleString(getName());
    }

    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("attachment", new AttachmentProp("attachment", getName()));
        return fields;
    }
}
