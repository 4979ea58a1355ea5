/*
 * Holds one bound parameter: the column name used to look up its type and the value passed to
 * setObject. Both are mutable, so a value can be converted in place before binding.
 */
package com.torrorex.groovy.jdbc;

public class DaoParam
{
    private String colName;
    private Object colValue;

    public DaoParam(String colName,Object colValue){
        this.colName = colName;
        this.colValue = colValue;
    }

    public String getColName() {
        return colName;
    }

    public Object getColValue() {
        return colValue;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public void setColValue(Object colValue) {
        this.colValue = colValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DaoParam)) return false;
        DaoParam other = (DaoParam) o;
        // canEqual lets a subclass refuse equality with a plain DaoParam, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;

        Object thisColName = getColName(), otherColName = other.getColName();
        if (thisColName == null ? otherColName != null : !thisColName.equals(otherColName)) return false;

        Object thisColValue = getColValue(), otherColValue = other.getColValue();
        if (thisColValue == null ? otherColValue != null : !thisColValue.equals(otherColValue)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof DaoParam;
    }

    @Override
    public int hashCode() {
        // Mixes both fields with prime 59, using 43 for null; with both fields null the result is
        // (1*59+43)*59+43 = 6061. Changing a field after insertion into a hash set changes this
        // value.
        int PRIME = 59;
        int result = 1;
        Object colName = getColName();
        result = result * PRIME + (colName == null ? 43 : colName.hashCode());
        Object colValue = getColValue();
        result = result * PRIME + (colValue == null ? 43 : colValue.hashCode());
        return result;
    }
    @Override
    public String toString() {
        return "DaoParam(colName=" + getColName() + ", colValue=" + getColValue() + ")";
    }
}
