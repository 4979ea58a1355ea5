/*
 * Provides two maps of names to values, one named for inserts and one for updates; registering an
 * implementation as a bean enables MybatisSqlInterceptor.
 */
package com.torrorex.groovy.jdbc;

import java.util.Map;

public interface DaoExtention {
    Map<String,Object> insertSqlFields();

    Map<String, Object> updateSqlFields();
}
