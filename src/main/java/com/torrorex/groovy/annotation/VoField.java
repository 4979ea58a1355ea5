/*
 * Runtime-retained metadata for types or fields; each use gives a value string, a data type string
 * and a data length.
 */
package com.torrorex.groovy.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VoField {
    String value();

    String dataType();

    int dataLength();
}
