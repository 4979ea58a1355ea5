/*
 * Matches java.sql.Timestamp result values so they can be replaced by a plain number.
 */
package com.torrorex.groovy.jdbc.convert;

import com.torrorex.groovy.jdbc.DaoResultConvert;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Timestamp属性自动转成时间戳
 */
public class TimestampConvert implements DaoResultConvert {
    @Override
    public boolean isMatch(Map<String, Object> entity, String field, Object value) {
        return value instanceof Timestamp;
    }

    @Override
    public Object transform(Map<String, Object> entity, String field, Object value) {
        // Epoch milliseconds as a long; precision finer than a millisecond is dropped.
        return ((Timestamp) value).getTime();
    }
}
