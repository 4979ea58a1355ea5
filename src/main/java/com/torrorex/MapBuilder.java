/*
 * Fluent builder over a LinkedHashMap that keeps insertion order. put returns the builder, and
 * getMap hands out the same live map, not a copy.
 */
package com.torrorex;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V>
{
    private final Map<K, V> map;

    private MapBuilder(Map<K, V> map)
    {
        this.map = map;
    }

    public static <K, V> MapBuilder<K, V> newLinkedHashMap()
    {
        return new MapBuilder<>(new LinkedHashMap<>());
    }

    public MapBuilder<K, V> put(K key, V value)
    {
        map.put(key, value);
        return this;
    }

    public Map<K, V> getMap()
    {
        return map;
    }
}
