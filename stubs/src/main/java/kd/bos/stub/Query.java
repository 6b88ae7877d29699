/*
 * Stand-in for the platform's query engine over the in-memory store: select lists of paths with
 * optional "as alias", filters, order by. A path or filter that reaches into an entry
 * ("billentry.qty") gives one row per entry row (a header without entry rows gives one row with
 * the entry's fields empty).
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** One header row with one row bound for each entry that the paths reach into. */
    static final class Context {
        final DynamicObject header;
        final Map<String, DynamicObject> bound = new LinkedHashMap<>();

        Context(DynamicObject header) {
            this.header = header;
        }

        Object resolve(String path) {
            int dot = path.indexOf('.');
            if (dot > 0 && bound.containsKey(path.substring(0, dot))) {
                DynamicObject row = bound.get(path.substring(0, dot));
                return row == null ? null : row.get(path.substring(dot + 1));
            }
            if (bound.containsKey(path)) {
                DynamicObject row = bound.get(path);
                return row == null ? null : row.getPkValue();
            }
            return header.get(path);
        }
    }

    public static List<String[]> parseSelect(String select) {
        List<String[]> fields = new ArrayList<>();
        if (select == null) {
            return fields;
        }
        for (String part : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] words = p.split("\\s+");
            String path = words[0];
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : path;
            fields.add(new String[]{path, alias});
        }
        return fields;
    }

    static List<Context> contexts(String entity, Collection<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(f.properties());
                }
            }
        }
        List<Context> out = new ArrayList<>();
        for (DynamicObject header : Store.rows(entity)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String p : all) {
                String first = p.split("\\.")[0];
                if (header.get(first) instanceof DynamicObjectCollection) {
                    entries.add(first);
                }
            }
            expand(header, new ArrayList<>(entries), 0, new Context(header), filters, out);
        }
        return out;
    }

    private static void expand(DynamicObject header, List<String> entries, int i, Context ctx,
                               QFilter[] filters, List<Context> out) {
        if (i == entries.size()) {
            if (matches(ctx, filters)) {
                Context c = new Context(header);
                c.bound.putAll(ctx.bound);
                out.add(c);
            }
            return;
        }
        DynamicObjectCollection rows = header.getDynamicObjectCollection(entries.get(i));
        if (rows.isEmpty()) {
            ctx.bound.put(entries.get(i), null);
            expand(header, entries, i + 1, ctx, filters, out);
        }
        for (DynamicObject row : rows) {
            ctx.bound.put(entries.get(i), row);
            expand(header, entries, i + 1, ctx, filters, out);
        }
        ctx.bound.remove(entries.get(i));
    }

    private static boolean matches(Context ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx::resolve)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Query rows: one flat row per context, keyed by alias (or the path as written). */
    public static List<DynamicObject> select(String entity, String select, QFilter[] filters, String orderBy) {
        List<String[]> fields = parseSelect(select);
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        List<String[]> orders = parseOrder(orderBy);
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        List<Context> ctxs = contexts(entity, paths, filters);
        sort(ctxs, orders);
        List<DynamicObject> rows = new ArrayList<>();
        for (Context ctx : ctxs) {
            DynamicObject row = new DynamicObject();
            for (String[] f : fields) {
                Object v = ctx.resolve(f[0]);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof DynamicObjectCollection) {
                    v = null;
                }
                row.set(f[1], v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Whole stored rows (not copied) that match the filters in some entry row, in order. */
    public static List<DynamicObject> headers(String entity, QFilter[] filters, String orderBy) {
        List<String[]> orders = parseOrder(orderBy);
        List<String> paths = new ArrayList<>();
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        List<Context> ctxs = contexts(entity, paths, filters);
        sort(ctxs, orders);
        Set<DynamicObject> seen = new LinkedHashSet<>();
        for (Context c : ctxs) {
            seen.add(c.header);
        }
        return new ArrayList<>(seen);
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return orders;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            // ORM names are not case-sensitive ("REPORTTIME DESC"); field keys are lower case.
            orders.add(new String[]{w[0].toLowerCase(), w.length > 1 ? w[1].toLowerCase() : "asc"});
        }
        return orders;
    }

    private static void sort(List<Context> ctxs, List<String[]> orders) {
        Comparator<Context> cmp = (a, b) -> 0;
        for (String[] o : orders) {
            Comparator<Context> c = (a, b) -> QFilter.order(a.resolve(o[0]), b.resolve(o[0]));
            cmp = cmp.thenComparing("desc".equals(o[1]) ? c.reversed() : c);
        }
        ctxs.sort(cmp);
    }
}
