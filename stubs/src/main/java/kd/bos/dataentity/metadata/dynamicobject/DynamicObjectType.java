/*
 * Stand-in for the platform's DynamicObjectType: the name of an entity or entry row type, with
 * the owning entity for an entry, and an optional fixed list of properties (read by index).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DynamicObjectType {

    private final String name;
    private final String parentEntity;
    private final List<String> propertyNames = new ArrayList<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, String parentEntity, String... propertyNames) {
        this.name = name;
        this.parentEntity = parentEntity;
        this.propertyNames.addAll(Arrays.asList(propertyNames));
    }

    public String getName() {
        return name;
    }

    /** The entity that holds rows of this type as an entry; null for an entity's own type. */
    public String getParentEntity() {
        return parentEntity;
    }

    public List<String> getPropertyNames() {
        return propertyNames;
    }
}
