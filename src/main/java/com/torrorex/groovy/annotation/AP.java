package com.torrorex.groovy.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类权限定义注解
 */

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AP {
    /**
     * 权限标识
     *
     * @return String[]
     */
    String[] permissions() default {};

    /**
     * 配置多个权限项的处理逻辑
     *
     * @return Enum
     */
    APLogic logic() default APLogic.OR;
}
