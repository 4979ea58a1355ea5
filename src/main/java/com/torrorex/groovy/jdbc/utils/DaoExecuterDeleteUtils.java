/*
 * Builds parameterized DELETE statements and their matching parameter lists: one pair of methods
 * takes equality conditions from a map, the other pair takes an IN list of ids. Each Sql method
 * and its Params partner walk the same collection in the same order, so the n-th ? lines up with
 * the n-th DaoParam. The collection must not change between the two calls.
 */
package com.torrorex.groovy.jdbc.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.groovy.jdbc.DaoParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DaoExecuterDeleteUtils {

    /**
     * 获取删除sql
     */
    public static String getDeleteAnySql(String tableName, Map<String, Object> wheres) {
        if (StringUtils.isBlank(tableName)) {
            throw new RuntimeException("表名不能为空");
        }
        if (wheres == null || wheres.size() <= 0) {
            throw new RuntimeException("where字段不能为空");
        }
        List<String> whereFieldList = new ArrayList<>();
        for (String key : wheres.keySet()) {
            // Each key becomes an equality test, and the tests are joined with and; {a=1,b=2}
            // gives delete from t where a=? and b=?.
            whereFieldList.add(key + "=?");
        }
        return "delete from " + tableName + " where " + Joiner.on(" and ").join(whereFieldList);
    }

    public static List<DaoParam> getDeleteAnyParams(Map<String, Object> wheres) {
        List<DaoParam> values = Lists.newArrayList();
        // This method has no null check, so a null map throws NullPointerException here instead of
        // the message the Sql method gives.
        for (String key : wheres.keySet()) {
            DaoParam param = new DaoParam(key, wheres.get(key));
            values.add(param);
        }
        return values;
    }

    public static String getDeleteByIdsSql(String tableName, String idField, List<Object> ids) {
        if (StringUtils.isBlank(tableName)) {
            throw new RuntimeException("表名不能为空");
        }
        if (ids == null || ids.size() <= 0) {
            throw new RuntimeException("where字段不能为空");
        }
        List<String> whereFieldList = new ArrayList<>();
        for (Object id : ids) {
            // Adds one placeholder per id whatever its value, so ids [5,7,9] give id in (?,?,?).
            whereFieldList.add("?");
        }
        return "delete from " + tableName + " where " + idField + " in (" + Joiner.on(",").join(whereFieldList) + ")";
    }

    public static List<DaoParam> getDeleteByIdsParams(String idField, List<Object> ids) {
        List<DaoParam> values = Lists.newArrayList();
        for (Object id : ids) {
            DaoParam param = new DaoParam(idField, id);
            values.add(param);
        }
        return values;
    }
}
