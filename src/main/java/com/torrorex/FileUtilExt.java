/*
 * Normalizes path separators, for example a\\b//c becomes a/b/c.
 */
package com.torrorex;

public class FileUtilExt
{
    /**
     * 反斜杠转为 '/', 连续的 '/' 合并为一个
     */
    public static String normalizePath(String path)
    {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
