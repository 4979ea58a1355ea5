/*
 * MyBatis plugin on Executor.update, which runs insert, update and delete statements. Before the
 * statement runs, a Map parameter gets extra columns from the DaoExtention bean, chosen by the
 * command type. Other parameter types and deletes pass through unchanged.
 */
package com.torrorex.groovy.jdbc;

import java.util.Map;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 参数为 Map 的 insert / update 语句补上 DaoExtention 提供的字段, 与 Dao.insertAny / updateAny 一致
 */
@Intercepts({@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})})
public class MybatisSqlInterceptor implements Interceptor {

    @Autowired
    private DaoExtention daoExtention;

    @Override
    @SuppressWarnings("unchecked")
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        Object parameter = invocation.getArgs()[1];
        // The caller's map is changed in place. putAll overwrites any key the map already has with
        // the same name, such as a create_user the caller supplied.
        if (parameter instanceof Map) {
            if (mappedStatement.getSqlCommandType() == SqlCommandType.INSERT) {
                ((Map<String, Object>) parameter).putAll(daoExtention.insertSqlFields());
            } else if (mappedStatement.getSqlCommandType() == SqlCommandType.UPDATE) {
                ((Map<String, Object>) parameter).putAll(daoExtention.updateSqlFields());
            }
        }
        // Always proceeds, so the statement runs whether or not fields were added.
        return invocation.proceed();
    }
}
