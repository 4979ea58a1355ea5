/*
 * Static holder for the Spring ApplicationContext. Spring fills it when an instance of this class
 * is registered as a bean; until then the getter returns null.
 */
package com.torrorex.groovy;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 供脚本代码取得 Spring 上下文
 */
public class GroovySpringContextHelper implements ApplicationContextAware
{
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        // Because the field is static, the most recent context set is seen by all callers.
        GroovySpringContextHelper.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }
}
