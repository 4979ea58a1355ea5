/*
 * Runtime-retained marker for types or methods whose required value holds a description that
 * reflection can read.
 */
package com.torrorex.groovy.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NoTransaction {
    /**
     * 说明
     */
    String value();
}
