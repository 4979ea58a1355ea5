/*
 * Static JSON and array helpers built on one shared Jackson ObjectMapper, which JsonWapper also
 * reads through. Checked Jackson exceptions are rethrown unchecked.
 */
package com.torrorex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

public class YvanUtil
{
    /**
     * 忽略未知属性: 参数的 map 里可能带有 __queryValue 等 bean 之外的字段
     */
    static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @SneakyThrows
    public static String toJson(Object obj)
    {
        return objectMapper.writeValueAsString(obj);
    }

    @SneakyThrows
    public static <T> T jsonToObj(String json, Class<T> clazz)
    {
        return objectMapper.readValue(json, clazz);
    }

    public static <T, R> List<R> map(T[] array, Function<T, R> mapper)
    {
        // The result keeps array order, with one mapped element per input element.
        List<R> list = new ArrayList<>(array.length);
        for (T item : array)
            list.add(mapper.apply(item));
        return list;
    }

    /**
     * Returns the first match. A null result means either no match or a matching null element.
     */
    public static <T> T find(T[] array, Predicate<T> predicate)
    {
        for (T item : array)
        {
            if (predicate.test(item))
                return item;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> entityToMap(Object entity)
    {
        // Conversion goes through Jackson's bean properties, so the map keys are the entity's JSON
        // property names.
        return objectMapper.convertValue(entity, Map.class);
    }
}
