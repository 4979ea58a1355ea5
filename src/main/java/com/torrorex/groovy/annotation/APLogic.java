package com.torrorex.groovy.annotation;

/**
 * 权限多项逻辑
 *
 */

public enum APLogic {

    /**
     * 且: 需要全部满足此权限配置
     */
    AND("AND"),
    /**
     * 或: 只需要满足任何一个或多个权限配置即可
     */
    OR("OR"),
    /**
     * 非且: 不全是满足此权限配置即可
     */
    NOTALL("NOTALL"),
    /**
     * 非或: 不能满足任何一个或多个权限配置
     */
    ALLNOT("ALLNOT");

    public String getValue() {
        return value;
    }

    /**
     * Each constant passes its own name, so getValue() equals name().
     */
    private final String value;

    APLogic(String value) {
        this.value = value;
    }
}
