/*
 * Replaces the literal four-character text null in a result value with an empty string; real null
 * values and other strings do not match.
 */
package com.torrorex.groovy.jdbc.convert;

import com.torrorex.groovy.jdbc.DaoResultConvert;

import java.util.Map;

public class StringNullConvert implements DaoResultConvert {
    @Override
    public boolean isMatch(Map<String, Object> entity, String field, Object value) {
        return value instanceof String && "null".equals(value);
    }

    @Override
    public Object transform(Map<String, Object> entity, String field, Object value) {
        return "";
    }
}
