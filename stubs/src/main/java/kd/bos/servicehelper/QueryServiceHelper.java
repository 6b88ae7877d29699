/*
 * Stand-in for the platform's QueryServiceHelper: flat query rows read from the store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Query.select(entity, select, filters, orderBy));
        return rows;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = Query.select(entity, select, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * This stub ignores algoKey; the platform uses it to name the DataSet it opens.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
                                       String orderBy) {
        return new DataSet(Query.select(entity, select, filters, orderBy));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Query.headers(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }
}
