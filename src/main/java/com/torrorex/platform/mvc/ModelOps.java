/*
 * Mutable result envelope with the same three properties as Model, but with untyped data and
 * setters.
 */
package com.torrorex.platform.mvc;

public class ModelOps
{
    private boolean success;
    private String msg;
    private Object data;

    /**
     * data stays null until setData is called.
     */
    public static ModelOps newSuccess()
    {
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        return ops;
    }

    /**
     * success keeps its default of false, so a failure only needs the message.
     */
    public static ModelOps newFail(String msg)
    {
        ModelOps ops = new ModelOps();
        ops.setMsg(msg);
        return ops;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getMsg()
    {
        return msg;
    }

    public Object getData()
    {
        return data;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public void setData(Object data)
    {
        this.data = data;
    }
}
