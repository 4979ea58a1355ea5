/*
 * Wraps a string-keyed map and reads nested values by a chain of keys. The map is often parsed
 * from a JSON stream by the Jackson mapper shared with YvanUtil. Every typed accessor goes through
 * get, so a missing key or a step that is not a map gives null instead of an exception.
 */
package com.torrorex;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON 对象包装, 按键路径读取嵌套的值; 路径不存在时返回 null
 */
public class JsonWapper
{
    private final Map<String, Object> innerMap;

    public JsonWapper()
    {
        this(new LinkedHashMap<>());
    }

    public JsonWapper(Map<String, Object> map)
    {
        this.innerMap = map;
    }

    @SuppressWarnings("unchecked")
    public JsonWapper(InputStream is) throws IOException
    {
        this.innerMap = YvanUtil.objectMapper.readValue(is, LinkedHashMap.class);
    }

    public Object get(String... keys)
    {
        // With no keys, the whole inner map is returned.
        Object current = innerMap;
        for (String key : keys)
        {
            if (!(current instanceof Map))
                return null;
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public boolean contains(String... keys)
    {
        return get(keys) != null;
    }

    public String asStr(String... keys)
    {
        Object value = get(keys);
        return value == null ? null : value.toString();
    }

    public Integer asInt(String... keys)
    {
        Object value = get(keys);
        // Any non-null value is turned into a decimal through its text, so 12.7 gives 12. A value
        // whose text is not a number throws NumberFormatException.
        return value == null ? null : Integer.valueOf(Conv.asDecimal(value).intValue());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap(String... keys)
    {
        Object value = get(keys);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public <T> T asObject(Class<T> clazz, String... keys)
    {
        Object value = get(keys);
        return value == null ? null : YvanUtil.objectMapper.convertValue(value, clazz);
    }
}
