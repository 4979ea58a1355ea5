/*
 * Converts loosely typed values to strings, longs and decimals: null becomes an empty string, and
 * blank text becomes null for the number conversions.
 */
package com.torrorex;

import java.math.BigDecimal;

import com.google.common.base.Strings;

public class Conv
{

    public static String NS(Object value)
    {
        return value == null ? "" : value.toString();
    }

    public static String asString(Object value)
    {
        return NS(value);
    }

    public static Long asLong(Object value)
    {
        if (value instanceof Number)
            return ((Number) value).longValue();
        String text = NS(value).trim();
        // The text goes through BigDecimal, so "3.9" gives 3 with the fraction dropped.
        // Non-numeric text throws NumberFormatException.
        return Strings.isNullOrEmpty(text) ? null : new BigDecimal(text).longValue();
    }

    public static BigDecimal asDecimal(Object value)
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        String text = NS(value).trim();
        return Strings.isNullOrEmpty(text) ? null : new BigDecimal(text);
    }
}
