/*
 * Contract exposing a raw, untyped RedisTemplate.
 */
package com.torrorex.groovy;

import org.springframework.data.redis.core.RedisTemplate;

public interface UploadRedisService
{
    public RedisTemplate getRedisTemplate();
}
