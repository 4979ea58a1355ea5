/*
 * Mutable pair held in two public fields, v1 and v2.
 */
package com.torrorex;

public class Tuple<T1, T2>
{
    public T1 v1;
    public T2 v2;

    public Tuple(T1 v1, T2 v2)
    {
        this.v1 = v1;
        this.v2 = v2;
    }
}
