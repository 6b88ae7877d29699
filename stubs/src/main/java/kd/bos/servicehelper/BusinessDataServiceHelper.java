/*
 * Stand-in for the platform's BusinessDataServiceHelper: whole entities (with their entries)
 * loaded from the store as copies. Select lists are accepted; every stored field comes back.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }

    /**
     * A new entity; of its form's default values the stand-in keeps only the one every bill has:
     * with setDefault, billstatus A (draft).
     */
    public static DynamicObject newDynamicObject(String entity, boolean setDefault, OperateOption option) {
        DynamicObject obj = newDynamicObject(entity);
        if (setDefault) {
            obj.set("billstatus", "A");
        }
        return obj;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get(type.getName(), pk);
            if (row != null) {
                list.add(row);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : Query.headers(entity, filters, orderBy)) {
            list.add(Store.copyOut(row));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] rows = load(entity, select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * No cache is kept here or in loadFromCache, unlike the platform, which serves these calls
     * from a cache: each call reads the store afresh, so rows saved earlier in the run show at
     * once.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, select, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
