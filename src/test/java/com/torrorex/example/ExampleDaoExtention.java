/*
 * Supplies the fixed columns added to map-based writes: create_user on insert and update_user on
 * update, both set to example, as the DAO tests expect.
 */
package com.torrorex.example;

import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.torrorex.groovy.jdbc.DaoExtention;
import org.springframework.stereotype.Component;

@Component
public class ExampleDaoExtention implements DaoExtention
{
    @Override
    public Map<String, Object> insertSqlFields()
    {
        return ImmutableMap.of("create_user", "example");
    }

    @Override
    public Map<String, Object> updateSqlFields()
    {
        return ImmutableMap.of("update_user", "example");
    }
}
