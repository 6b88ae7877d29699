/*
 * Stand-in for the platform's database: entity name -> rows by id, held in memory. Save copies
 * in and gives every header and entry row without an id a new one (written back into the saved
 * object too); load copies out. Reads and writes the store as JSON for the launcher.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>();

    /** A JSON string of this shape is a date field's value, read in as a Date (as toJson writes it). */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored rows of an entity, not copied: for reading only. */
    public static Collection<DynamicObject> rows(String entity) {
        Map<Long, DynamicObject> t = TABLES.get(entity);
        return t == null ? new ArrayList<>() : t.values();
    }

    /** The names of the entities that have rows (or had), in name order. */
    public static java.util.Set<String> entities() {
        return TABLES.keySet();
    }

    public static DynamicObject get(String entity, Object pk) {
        Map<Long, DynamicObject> t = TABLES.get(entity);
        DynamicObject row = t == null || pk == null ? null : t.get(DynamicObject.toLong(pk));
        return row == null ? null : copyOut(row);
    }

    /**
     * A stored row copied out as a load gives it: the link rows of its attachment fields (entries
     * named "attachment", with fbasedataid_id) read their bd_attachment row, as the platform reads
     * base data; one deleted since reads null. Stored, such a link keeps only the id.
     */
    public static DynamicObject copyOut(DynamicObject row) {
        DynamicObject copy = row.copy();
        linkAttachments(copy, true);
        return copy;
    }

    private static void linkAttachments(DynamicObject obj, boolean read) {
        for (Map.Entry<String, Object> en : obj.getValues().entrySet()) {
            if (en.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) en.getValue()) {
                    if (r != null && "attachment".equals(en.getKey()) && r.containsProperty("fbasedataid_id")) {
                        Object id = r.get("fbasedataid_id");
                        r.set("fbasedataid", read ? get("bd_attachment", id) : id);
                    } else if (r != null) {
                        linkAttachments(r, read);
                    }
                }
            }
        }
    }

    public static boolean exists(String entity, Object pk) {
        Map<Long, DynamicObject> t = TABLES.get(entity);
        return t != null && pk != null && t.containsKey(DynamicObject.toLong(pk));
    }

    public static void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        DynamicObject copy = obj.copy();
        linkAttachments(copy, false);
        table(entity).put(DynamicObject.toLong(obj.getPkValue()), copy);
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static boolean delete(String entity, Object pk) {
        Map<Long, DynamicObject> t = TABLES.get(entity);
        return t != null && t.remove(DynamicObject.toLong(pk)) != null;
    }

    /** Removes the rows of entries named entryName, at any depth of the entity's rows, by id or fpkid. */
    public static void deleteEntryRows(String entity, String entryName, Collection<Long> pks) {
        for (DynamicObject row : rows(entity)) {
            removeFrom(row, entryName, pks);
        }
    }

    private static void removeFrom(DynamicObject obj, String entryName, Collection<Long> pks) {
        for (Map.Entry<String, Object> en : obj.getValues().entrySet()) {
            if (en.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) en.getValue();
                if (en.getKey().equals(entryName)) {
                    c.removeIf(r -> pks.contains(DynamicObject.toLong(r.getPkValue()))
                            || pks.contains(DynamicObject.toLong(r.get("fpkid"))));
                }
                for (DynamicObject r : c) {
                    removeFrom(r, entryName, pks);
                }
            }
        }
    }

    // ---- JSON ----

    public static void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : root.keySet()) {
            for (Object o : root.getJSONArray(entity)) {
                DynamicObject row = fromJson((JSONObject) o, new MainEntityType(entity), entity);
                save(row);
            }
        }
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type, String entity) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> en : json.entrySet()) {
            obj.set(en.getKey(), fromJsonValue(en.getKey(), en.getValue(), entity));
        }
        if (obj.getPkValue() != null) {
            ID.seen(DynamicObject.toLong(obj.getPkValue()));
        }
        return obj;
    }

    /**
     * Field types come from each JSON value's shape, not from entity metadata as in the platform's
     * loader: Integer and Short widen to Long, Double and Float become BigDecimal, date-shaped
     * strings become Date, arrays become entry collections and objects become rows with no type.
     */
    private static Object fromJsonValue(String key, Object v, String entity) {
        if (v instanceof JSONArray) {
            DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(key, entity), null);
            for (Object o : (JSONArray) v) {
                c.add(fromJson((JSONObject) o, c.getDynamicObjectType(), entity));
            }
            return c;
        }
        if (v instanceof JSONObject) {
            return fromJson((JSONObject) v, null, entity);
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            return DynamicObject.toDate(v);
        }
        return v;
    }

    public static String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : t.getValue().values()) {
                rows.add(toJsonValue(row));
            }
            root.put(t.getKey(), rows);
        }
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat);
    }

    public static Object toJsonValue(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> en : ((DynamicObject) v).getValues().entrySet()) {
                if (en.getValue() != null) {
                    m.put(en.getKey(), toJsonValue(en.getValue()));
                }
            }
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(en.getKey()), toJsonValue(en.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(toJsonValue(o));
            }
            return list;
        }
        if (v instanceof Date) {
            return DynamicObject.format((Date) v);
        }
        if (v instanceof Object[]) {
            return toJsonValue(java.util.Arrays.asList((Object[]) v));
        }
        return v;
    }
}
