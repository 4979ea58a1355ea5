/*
 * Turns BigDecimal result values into plain decimal strings: isMatch selects the value and
 * transform replaces it.
 */
package com.torrorex.groovy.jdbc.convert;

import com.torrorex.Conv;
import com.torrorex.groovy.jdbc.DaoResultConvert;

import java.math.BigDecimal;
import java.util.Map;

public class BigDecimalConvert implements DaoResultConvert {
    @Override
    public boolean isMatch(Map<String, Object> entity, String field, Object value) {
        return value instanceof BigDecimal;
    }

    @Override
    public Object transform(Map<String, Object> entity, String field, Object value) {
        // toPlainString avoids exponent notation, so 1E+3 is returned as 1000.
        return Conv.asDecimal(value).toPlainString();
    }
}
