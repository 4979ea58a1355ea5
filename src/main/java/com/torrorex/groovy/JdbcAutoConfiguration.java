/*
 * Spring configuration that binds JdbcProperties and registers the Dao, the transaction service
 * and the result transform service. It also registers converter beans for Timestamp, String null
 * and BigDecimal.
 */
package com.torrorex.groovy;

import com.torrorex.groovy.jdbc.Dao;
import com.torrorex.groovy.jdbc.DaoResultTransformService;
import com.torrorex.groovy.jdbc.TransactionService;
import com.torrorex.groovy.jdbc.convert.BigDecimalConvert;
import com.torrorex.groovy.jdbc.convert.StringNullConvert;
import com.torrorex.groovy.jdbc.convert.TimestampConvert;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
@EnableConfigurationProperties({JdbcProperties.class})
public class JdbcAutoConfiguration
{

    // Optional injection: Dao receives whatever instance is present, or null if none.
    @Autowired(required = false)
    JdbcProperties properties;

    @Bean
    public Dao dao()
    {
        return new Dao(properties);
    }

    // Prototype scope behind a class-based proxy: injection points get the proxy, and each call
    // through it fetches a fresh TransactionService from the container.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS, value = "prototype")
    public TransactionService transactionService()
    {
        return new TransactionService();
    }

    @Bean
    public DaoResultTransformService daoResultTransform()
    {
        return new DaoResultTransformService();
    }

    @Bean
    public TimestampConvert timestampConvert()
    {
        return new TimestampConvert();
    }

    @Bean
    public StringNullConvert stringNullConvert()
    {
        return new StringNullConvert();
    }

    @Bean
    public BigDecimalConvert bigDecimalConvert()
    {
        return new BigDecimalConvert();
    }

}
