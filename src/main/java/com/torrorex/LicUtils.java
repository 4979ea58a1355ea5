/*
 * Logs a title and one key/value line per map entry in a single info call.
 */
package com.torrorex;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;

public class LicUtils
{
    /**
     * 在日志中打印标题和每一项 "key: value", 数组按列表显示
     */
    public static void printBanner(Logger log, String title, Map<?, ?> items)
    {
        StringBuilder sb = new StringBuilder(title);
        for (Map.Entry<?, ?> entry : items.entrySet())
        {
            Object value = entry.getValue();
            // Arrays are wrapped as lists so they print their elements, such as [a, b], and not an
            // array identity string.
            if (value instanceof Object[])
                value = Arrays.asList((Object[]) value);
            sb.append("\n  ").append(entry.getKey()).append(": ").append(value);
        }
        log.info(sb.toString());
    }
}
