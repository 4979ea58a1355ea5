/*
 * Settings bound from the wotu.groovy.jdbc prefix; unknown keys under it are ignored.
 */
package com.torrorex.groovy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Groovy 相关
 */
@ConfigurationProperties(prefix = JdbcProperties.PREFIX, ignoreUnknownFields = true)
public class JdbcProperties
{

    private static final Logger log = LoggerFactory.getLogger(JdbcProperties.class);

    public static final String PREFIX = "wotu.groovy.jdbc";

    /**
     * Bound from wotu.groovy.jdbc.auto-date-convert; as a Boolean wrapper it stays null rather
     * than false when the key is unset.
     */
    private Boolean autoDateConvert;

    public Boolean getAutoDateConvert()
    {
        return autoDateConvert;
    }

    public void setAutoDateConvert(Boolean autoDateConvert)
    {
        this.autoDateConvert = autoDateConvert;
    }

}
