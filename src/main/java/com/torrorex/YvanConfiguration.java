/*
 * Resolves relative locations against a base directory kept in a static field shared by the whole
 * process.
 */
package com.torrorex;

import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.common.base.Strings;

public class YvanConfiguration
{
    public static String YvanRelativeDirectory;

    /**
     * 相对路径按 YvanRelativeDirectory 解析; 未设置时原样返回
     */
    public static String tryReplaceRelativeDirectory(String location)
    {
        Path path = Paths.get(location);
        if (Strings.isNullOrEmpty(YvanRelativeDirectory) || path.isAbsolute())
            return location;
        // Example: base /opt/app and conf/a.sql give /opt/app/conf/a.sql.
        return Paths.get(YvanRelativeDirectory).resolve(path).toString();
    }
}
