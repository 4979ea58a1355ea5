/*
 * Holds the settings bound from the "yvan.groovy" configuration prefix: the URL context path the
 * servlets strip, the packages classes may be loaded from outside dev mode, the dev-mode switch,
 * and the source roots the Groovy engine reads.
 */
package com.torrorex.groovy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = WotuGroovyProperties.PREFIX, ignoreUnknownFields = true)
public class WotuGroovyProperties {
    private static final Logger log = LoggerFactory.getLogger(WotuGroovyProperties.class);
    public final static String PREFIX = "yvan.groovy";
    private String contextPath;
    private String[] scanPackage;
    /**
     * Defaults to false, and devSrcLocation to an empty array; contextPath and scanPackage stay
     * null unless configured.
     */
    private Boolean devMode = false;
    private String[] devSrcLocation = {};

    public String getContextPath() {
        return contextPath;
    }

    public String[] getScanPackage() {
        return scanPackage;
    }

    public Boolean getDevMode() {
        return devMode;
    }

    public String[] getDevSrcLocation() {
        return devSrcLocation;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setScanPackage(String[] scanPackage) {
        this.scanPackage = scanPackage;
    }

    public void setDevMode(Boolean devMode) {
        this.devMode = devMode;
    }

    public void setDevSrcLocation(String[] devSrcLocation) {
        this.devSrcLocation = devSrcLocation;
    }
}
