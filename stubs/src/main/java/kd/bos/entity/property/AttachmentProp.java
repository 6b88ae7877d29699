/*
 * Stand-in for the platform's AttachmentProp: an attachment field, whose link rows (fpkid,
 * fbasedataid, fbasedataid_id) have the type _collectionItemPropertyType.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp {

    public DynamicObjectType _collectionItemPropertyType;

    public AttachmentProp(String name, String entity) {
        _collectionItemPropertyType = new DynamicObjectType(name, entity, "fpkid", "fbasedataid", "fbasedataid_id");
    }
}
