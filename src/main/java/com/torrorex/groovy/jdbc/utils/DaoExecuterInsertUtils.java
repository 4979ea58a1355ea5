/*
 * Builds one multi-row INSERT with placeholders and the flat parameter list that fills it. The
 * column list and the per-row placeholder count come only from the first map. getInsertAnyParams
 * walks every map in its own key order. Every row must therefore have the same keys in the same
 * iteration order, or values land in the wrong columns. The SQL shape depends on dbType.
 */
package com.torrorex.groovy.jdbc.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.groovy.jdbc.DaoParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DaoExecuterInsertUtils {

    /**
     * 获取新增sql
     */
    @SuppressWarnings("Duplicates")
    public static String getInsertAnySql(String tableName, List<Map<String, Object>> fieldAndValueList, String dbType) {
        if (StringUtils.isBlank(tableName)) {
            throw new RuntimeException("表名不能为空");
        }
        if (fieldAndValueList == null || fieldAndValueList.size() == 0) {
            throw new RuntimeException("insert字段不能为空");
        }
        // Sets the placeholders per row; a later row with more or fewer keys still gets this many.
        int fieldCount = fieldAndValueList.get(0).size();
        List<String> fieldList = Lists.newArrayList();
        for (String key : fieldAndValueList.get(0).keySet()) {
            fieldList.add(key);
        }
        String sql = null;
        // For two rows with keys a,b this yields insert into t (a,b) values (?,?),(?,?).
        if ("mysql".equals(dbType) || "postgresql".equals(dbType)) {
            List<String> valueList = new ArrayList<>();
            for (int i = 0; i < fieldAndValueList.size(); i++) {
                List<String> values = new ArrayList<>();
                for (int j = 0; j < fieldCount; j++) {
                    values.add("?");
                }
                valueList.add("(" + Joiner.on(",").join(values) + ")");
            }
            String fieldSql = " (" + Joiner.on(",").join(fieldList) + ")";
            String valueSql = " values " + Joiner.on(",").join(valueList);
            sql = "insert into " + tableName + fieldSql + valueSql;
        } else if ("oracle".equals(dbType)) {
            // Oracle gets one select ... from dual per row, chained with UNION ALL, e.g. insert
            // into t (a,b) select ?,? from dual UNION ALL select ?,? from dual.
            List<String> valueList = new ArrayList<>();
            for (int i = 0; i < fieldAndValueList.size(); i++) {
                List<String> values = new ArrayList<>();
                for (int j = 0; j < fieldCount; j++) {
                    values.add("?");
                }
                if (i == 0) {
                    valueList.add("select " + Joiner.on(",").join(values) + " from dual");
                } else {
                    valueList.add("UNION ALL select " + Joiner.on(",").join(values) + " from dual");
                }
            }
            String fieldSql = " (" + Joiner.on(",").join(fieldList) + ")";
            String valueSql = " " + Joiner.on(" ").join(valueList);
            sql = "insert into " + tableName + fieldSql + valueSql;
        }
        // Any other dbType, including null, leaves sql null.
        return sql;
    }

    @SuppressWarnings("Duplicates")
    public static List<DaoParam> getInsertAnyParams(List<Map<String, Object>> fieldAndValueList) {
        List<DaoParam> values = Lists.newArrayList();
        // Rows are flattened in order, row 0's values first, which matches the row-by-row
        // placeholder order.
        for (Map<String, Object> entity : fieldAndValueList) {
            for (String key : entity.keySet()) {
                DaoParam param = new DaoParam(key, entity.get(key));
                values.add(param);
            }
        }
        return values;
    }
}
