/*
 * Immutable result envelope with a success flag, a message and data, exposed through getters for
 * JSON serialization.
 */
package com.torrorex.platform.mvc;

public class Model<T>
{
    private final boolean success;
    private final String msg;
    private final T data;

    private Model(boolean success, String msg, T data)
    {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Model<T> newSuccess(T data)
    {
        // A success carries no message.
        return new Model<>(true, null, data);
    }

    public static <T> Model<T> newFail(String msg)
    {
        return new Model<>(false, msg, null);
    }

    /**
     * A failure may also carry data, such as a list of validation violations.
     */
    public static <T> Model<T> newFail(String msg, T data)
    {
        return new Model<>(false, msg, data);
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getMsg()
    {
        return msg;
    }

    public T getData()
    {
        return data;
    }
}
