/*
 * Stand-in for the platform's algo Row: one row of a DataSet, read by field name or alias.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String name) {
        return data.get(name);
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public Long getLong(String name) {
        return data.get(name) == null ? null : data.getLong(name);
    }

    public Integer getInteger(String name) {
        return data.get(name) == null ? null : data.getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return data.get(name) == null ? null : data.getBigDecimal(name);
    }

    public Date getDate(String name) {
        return data.getDate(name);
    }

    public Boolean getBoolean(String name) {
        return data.getBoolean(name);
    }
}
