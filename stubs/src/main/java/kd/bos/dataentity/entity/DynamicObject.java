/*
 * Stand-in for the platform's DynamicObject: a schemaless row, field name -> value, kept in
 * insertion order (or in the order of its type's properties). Dotted paths navigate references;
 * an entry is a DynamicObjectCollection; a reference is a nested DynamicObject or a bare id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (String p : type.getPropertyNames()) {
                values.put(p, null);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Any name is accepted and added as a new field, unlike the platform, where setting a property
     * the entity type does not define throws.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    private String nameAt(int index) {
        if (type != null && index < type.getPropertyNames().size()) {
            return type.getPropertyNames().get(index);
        }
        List<String> names = new ArrayList<>(values.keySet());
        return index < names.size() ? names.get(index) : null;
    }

    public Object get(int index) {
        String name = nameAt(index);
        return name == null ? null : values.get(name);
    }

    /** Reads a field or a dotted path through references; ".id" on a bare id is the id itself. */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id")) {
                return idOf(values.get(path.substring(0, path.length() - 3)));
            }
            // A plain name that is neither stored nor ends in "_id" reads as null here, unlike the
            // platform, where getting a property the entity type does not define throws.
            return null;
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? format((Date) v) : v instanceof DynamicObject
                ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return toDynamicObject(get(name));
    }

    public DynamicObject getDynamicObject(int index) {
        return toDynamicObject(get(index));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(
                new DynamicObjectType(name, type == null ? null
                        : type.getParentEntity() != null ? type.getParentEntity() : type.getName()), this);
        if (name.indexOf('.') < 0) {
            values.put(name, c);
        }
        return c;
    }

    /** A deep copy: entries and nested references are copied too. */
    public DynamicObject copy() {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> en : values.entrySet()) {
            o.values.put(en.getKey(), copyValue(en.getValue(), o));
        }
        return o;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            for (DynamicObject row : src) {
                c.add(row == null ? null : row.copy());
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    // ---- conversions shared by the query rows ----

    public static long toLong(Object v) {
        v = idOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = idOf(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private static DynamicObject toDynamicObject(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            throw new ClassCastException("entry is not a reference");
        }
        if (toLong(v) == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", v);
        return ref;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
