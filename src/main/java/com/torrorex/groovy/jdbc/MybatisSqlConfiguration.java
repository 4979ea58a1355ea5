/*
 * Registers a MybatisSqlInterceptor bean only when a DaoExtention bean is present in the
 * application context.
 */
package com.torrorex.groovy.jdbc;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisSqlConfiguration {
    @Bean
    @ConditionalOnBean(DaoExtention.class)
    public MybatisSqlInterceptor mybatisSqlInterceptor() {
        return new MybatisSqlInterceptor();
    }
}
