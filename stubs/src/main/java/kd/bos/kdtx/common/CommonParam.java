/*
 * Stand-in for the platform's distributed-transaction CommonParam: the named parameters handed
 * to a branch service, kept in the order they were put.
 */
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    /** The parameters, not copied. */
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
