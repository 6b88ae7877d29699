/*
 * Stand-in for MsProcessRouteQueryHelper of the manufacturing base module: process routes in the
 * store. Reads entity pdm_route (createorg; materialid: the material, or its material master;
 * routeversion: a reference holding effectdate; enable: false for a disabled route).
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class MsProcessRouteQueryHelper {

    private static final String ROUTE = "pdm_route";

    /**
     * Route id -> route (id and the selected fields) of the routes of the org for the material or
     * its master, usable ones only, the latest routeversion.effectdate first.
     */
    public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject material, DynamicObject org,
                                                                    String selectFields) {
        Map<Object, DynamicObject> routes = new LinkedHashMap<>();
        if (material == null || org == null) {
            return routes;
        }
        List<Long> materialIds = new ArrayList<>();
        materialIds.add(DynamicObject.toLong(material.getPkValue()));
        if (material.getLong("masterid.id") != 0L) {
            materialIds.add(material.getLong("masterid.id"));
        }
        QFilter filter = new QFilter("createorg", "=", org.getPkValue()).and("materialid", "in", materialIds);
        for (DynamicObject route : Query.headers(ROUTE, new QFilter[]{filter}, "routeversion.effectdate desc")) {
            if (route.get("enable") != null && !route.getBoolean("enable")) {
                continue;
            }
            DynamicObject result = new DynamicObject(new MainEntityType(ROUTE));
            result.set("id", route.getPkValue());
            for (String[] field : Query.parseSelect(selectFields)) {
                String name = field[0].split("\\.")[0];
                if (route.containsProperty(name)) {
                    Object v = route.get(name);
                    result.set(name, v instanceof DynamicObject ? ((DynamicObject) v).copy() : v);
                }
            }
            routes.put(route.getPkValue(), result);
        }
        return routes;
    }
}
