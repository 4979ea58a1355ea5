/*
 * A subclass of dbutils OutParameter that passes the JDBC SQL type and the Java result type
 * straight through.
 */
package com.torrorex.groovy.jdbc;

import org.apache.commons.dbutils.OutParameter;

public class DaoOutParameter<T> extends OutParameter<T> {

    public DaoOutParameter(int sqlType, Class<T> javaType) {
        super(sqlType, javaType);
    }
}
