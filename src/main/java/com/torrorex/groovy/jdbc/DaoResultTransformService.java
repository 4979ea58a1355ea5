/*
 * Rewrites the values of a result row in place, using every DaoResultConvert bean in the Spring
 * context. The context arrives through setApplicationContext, which must happen before convert is
 * used.
 */
package com.torrorex.groovy.jdbc;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DaoResultTransformService implements InitializingBean, ApplicationContextAware {
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    @Override
    public void afterPropertiesSet() throws Exception {
    }

    public void convert(Map<String,Object> dataRow){
        if (dataRow == null)return;

        // Converters are looked up on each call, so beans added later are seen; for each field,
        // the first matching converter in map order wins.
        Map<String, DaoResultConvert> convertMap = this.applicationContext.getBeansOfType(DaoResultConvert.class);
        for (Map.Entry<String, Object> entry : dataRow.entrySet() ) {
            for (DaoResultConvert convert : convertMap.values()){
                if (convert.isMatch(dataRow,entry.getKey(),entry.getValue())){
                    // For a HashMap, putting a new value under an existing key is not a structural
                    // change, so iteration over entrySet continues without
                    // ConcurrentModificationException.
                    dataRow.put(entry.getKey(),convert.transform(dataRow,entry.getKey(),entry.getValue()));
                    break;
                }
            }
        }
    }
}
