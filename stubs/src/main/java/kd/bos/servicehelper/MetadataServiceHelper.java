/*
 * Stand-in for the platform's MetadataServiceHelper: the entity type by key.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
