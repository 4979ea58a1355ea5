/*
 * Contract that checks access for an AP annotation and returns an untyped result.
 */
package com.torrorex.groovy;

import com.torrorex.groovy.annotation.AP;

public interface IAccessPermission
{
    public Object checkPermission(AP annotation);
}
