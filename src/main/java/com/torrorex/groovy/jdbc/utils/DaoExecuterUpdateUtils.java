/*
 * Builds a parameterized UPDATE from a map of columns to set and a map of equality conditions,
 * plus the parameter list in placeholder order. Both methods iterate the maps' key sets, so each
 * map must keep the same contents and iteration order between the two calls.
 */
package com.torrorex.groovy.jdbc.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.groovy.jdbc.DaoParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("Duplicates")
public class DaoExecuterUpdateUtils {

    /**
     * 获取修改sql
     */
    public static String getUpdateAnySql(String tableName, Map<String, Object> sets, Map<String, Object> wheres) {
        if (StringUtils.isBlank(tableName)) {
            throw new RuntimeException("表名不能为空");
        }
        if (sets == null || sets.size() <= 0) {
            throw new RuntimeException("update字段不能为空");
        }
        if (wheres == null || wheres.size() <= 0) {
            throw new RuntimeException("where字段不能为空");
        }
        List<String> setFieldList = new ArrayList<>();
        List<String> whereList = new ArrayList<>();
        for (String key : sets.keySet()) {
            // Set clauses are comma-joined and conditions joined with and: sets {name=x} and
            // wheres {id=1} give update t set name=? where id=?.
            setFieldList.add(key + "=?");
        }
        for (String key : wheres.keySet()) {
            whereList.add(key + "=?");
        }
        return "update " + tableName + " set " + Joiner.on(",").join(setFieldList) + " where " + Joiner.on(" and ").join(whereList);
    }

    public static List<DaoParam> getUpdateAnyParams(Map<String, Object> sets, Map<String, Object> wheres) {
        List<DaoParam> values = Lists.newArrayList();
        List<DaoParam> setValueList = new ArrayList<>();
        List<DaoParam> whereList = new ArrayList<>();
        for (String key : sets.keySet()) {
            DaoParam param = new DaoParam(key, sets.get(key));
            setValueList.add(param);
        }
        for (String key : wheres.keySet()) {
            DaoParam param = new DaoParam(key, wheres.get(key));
            whereList.add(param);
        }
        // Set values go before where values because their placeholders come first in the SQL; the
        // example above yields [(name,x),(id,1)].
        values.addAll(setValueList);
        values.addAll(whereList);
        return values;
    }
}
