/*
 * Spring configuration that binds WotuGroovyProperties and YvanProperties and registers the Groovy
 * service, servlet, context helper and ValidationUtils as beans. It mounts the servlet under the
 * configured context path and, on initialisation, copies the relative directory into a static
 * YvanConfiguration field.
 */
package com.torrorex.groovy;

import com.torrorex.YvanConfiguration;
import com.torrorex.YvanProperties;
import com.torrorex.validate.ValidationUtils;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({WotuGroovyProperties.class, YvanProperties.class})
public class GroovyScriptAutoConfiguration implements InitializingBean
{

    @Autowired
    private WotuGroovyProperties properties;

    @Autowired
    private YvanProperties yvanProperties;

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Runs after injection, so the static YvanRelativeDirectory holds the configured value
        // only once this bean is initialised.
        YvanConfiguration.YvanRelativeDirectory = yvanProperties.getRelativeDirectory();
    }

    @Bean
    public WotuGroovyService wotuGroovyService()
    {
        return new WotuGroovyService();
    }

    @Bean
    public WotuGroovyServlet wotuGroovyServlet()
    {
        return new WotuGroovyServlet();
    }

    @Bean
    public GroovySpringContextHelper groovySpringContextHelper()
    {
        return new GroovySpringContextHelper();
    }

    @Bean
    public ValidationUtils validationUtils()
    {
        return new ValidationUtils();
    }

    @Bean
    public ServletRegistrationBean<WotuGroovyServlet> getServlet1(@Autowired WotuGroovyService wotuGroovyService)
    {
        String url = properties.getContextPath() + "/*";
        return new ServletRegistrationBean<>(this.wotuGroovyServlet(), url);
    }

}
