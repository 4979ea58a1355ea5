/*
 * Spring service that collects an entity's annotated field values for one table and validates
 * models built from JSON. groupByTable reflects over the fields declared on the entity's own
 * class, not inherited ones, and keys each value by its VoField name. fillValidate converts the
 * JSON to the given class and passes the result to the injected ValidationUtils.
 */
package com.torrorex.groovy.voResolver;

import com.google.common.collect.Maps;
import com.torrorex.JsonWapper;
import com.torrorex.ReflectUtil;
import com.torrorex.groovy.annotation.VoField;
import com.torrorex.groovy.annotation.VoTable;
import com.torrorex.validate.ValidationResults;
import com.torrorex.validate.ValidationUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoHelper {

    @Autowired
    private ValidationUtils validationUtils;

    public <T> Map<String, Object> groupByTable(T entity, String tableName) {
        Field[] fields = entity.getClass().getDeclaredFields();
        Map<String, Object> ret = Maps.newLinkedHashMap();
        for (Field f : fields) {
            VoTable tableAttr = f.getAnnotation(VoTable.class);
            VoField fieldAttr = f.getAnnotation(VoField.class);
            // A field counts only when it carries both annotations, and the table match ignores
            // case, so "Users" matches "users".
            if (tableAttr != null && fieldAttr != null && tableName.equalsIgnoreCase(tableAttr.value())) {
                // putIfAbsent keeps the first field found for a column name and drops any later
                // duplicate.
                ret.putIfAbsent(fieldAttr.value(), ReflectUtil.getValue(entity, f.getName()));
            }
        }
        return ret;
    }

    public <T> ValidationResults fillValidate(JsonWapper json, Class<T> clazz) {
        T model = json.asObject(clazz);
        return validationUtils.validateEntity(model);
    }
}
