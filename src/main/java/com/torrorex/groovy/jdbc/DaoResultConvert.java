/*
 * A converter first reports through isMatch whether it handles a field, then transform returns the
 * replacement value.
 */
package com.torrorex.groovy.jdbc;

import java.util.Map;

public interface DaoResultConvert {
    boolean isMatch(Map<String,Object> dataRow,String fieldName,Object fieldValue);
    Object transform(Map<String,Object> dataRow,String fieldName,Object fieldValue);
}
