/*
 * Reads a field's value by name through reflection, looking in the class and then in each
 * superclass.
 */
package com.torrorex;

import java.lang.reflect.Field;

import lombok.SneakyThrows;

public class ReflectUtil
{
    /**
     * 读取字段值, 字段可以声明在父类中
     */
    @SneakyThrows
    public static Object getValue(Object obj, String fieldName)
    {
        // The nearest declaration wins, so a subclass field hides a parent field of the same name.
        // If no class declares it, NoSuchFieldException is thrown unchecked.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            try
            {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            }
            catch (NoSuchFieldException e)
            {
                // 继续查找父类
            }
        }
        throw new NoSuchFieldException(obj.getClass().getName() + "." + fieldName);
    }
}
