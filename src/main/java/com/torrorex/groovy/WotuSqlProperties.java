/*
 * Spring Boot properties under wotu.sql. contextPath binds from wotu.sql.context-path, and unknown
 * keys under the prefix are ignored.
 */
package com.torrorex.groovy;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = WotuSqlProperties.PREFIX, ignoreUnknownFields = true)
public class WotuSqlProperties {
    public final static String PREFIX = "wotu.sql";
    private String contextPath;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
}
