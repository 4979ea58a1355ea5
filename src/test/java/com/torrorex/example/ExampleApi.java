/*
 * Plain static method called by its class path, such as hello ann.
 */
package com.torrorex.example;

/**
 * 关闭 dev-mode 时按类调用的示例
 */
public class ExampleApi
{
    public static String hello(String name)
    {
        return "hello " + name;
    }
}
