/*
 * Stand-in for the platform's EntityMetadataCache: the entity type by key.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
