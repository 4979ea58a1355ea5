package com.torrorex;

import java.util.regex.Pattern;

public class StringUtils
{
    /**
     * 最多分成 limit 段, 最后一段保留剩余内容: "a:b:c:d" 按 ":" 分 3 段得到 a, b, c:d
     */
    public static String[] split(String text, String separator, int limit)
    {
        // The separator is quoted, so "." or "|" match literally. A limit of 0 drops trailing
        // empty parts.
        return text.split(Pattern.quote(separator), limit);
    }
}
