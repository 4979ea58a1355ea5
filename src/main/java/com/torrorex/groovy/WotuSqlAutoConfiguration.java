/*
 * Registers WotuSqlServlet as a bean and maps it below the context path read from the bound
 * WotuSqlProperties.
 */
package com.torrorex.groovy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "wotu.sql.context-path", matchIfMissing = false) //未配置context-path属性时，该配置不生效
@EnableConfigurationProperties({WotuSqlProperties.class})
public class WotuSqlAutoConfiguration {

    @Autowired
    private WotuSqlProperties properties;

    @Bean
    public WotuSqlServlet wotuSqlServlet() {
        return new WotuSqlServlet();
    }

    @Bean
    public ServletRegistrationBean<WotuSqlServlet> getWotuSqlServlet(@Autowired WotuSqlServlet wotuSqlServlet) {
        String url = properties.getContextPath() + "/*";
        return new ServletRegistrationBean(wotuSqlServlet(), url);
    }

}
