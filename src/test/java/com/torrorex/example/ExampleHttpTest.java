/*
 * Base for the HTTP tests. Subclasses get a TestRestTemplate bound to the started server and a
 * JdbcTemplate for checking rows in ex_item.
 */
package com.torrorex.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 在随机端口启动示例程序, 经 HTTP 调用
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ExampleHttpTest
{
    @Autowired
    protected TestRestTemplate http;

    @Autowired
    protected JdbcTemplate jdbc;

    protected ResponseEntity<String> post(String path, String json)
    {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Relative paths resolve against the random port. The body is sent as application/json,
        // which carries the call's args.
        return http.postForEntity(path, new HttpEntity<>(json, headers), String.class);
    }

    protected int count(String name)
    {
        // Counts the rows whose name equals the given value exactly.
        return jdbc.queryForObject("select count(*) from ex_item where name = ?", Integer.class, name);
    }
}
