/*
 * Loads a target class by path and calls a public static method on it with arguments taken from a
 * request body, managing data source, transaction and validation around the call. refresh builds a
 * GroovyScriptEngine over the dev source roots at startup and on demand. In dev mode classes come
 * from that engine as .groovy scripts, otherwise from Class.forName within the scan packages.
 * setDataSource pushes a method's @DS value; execute binds parameters, runs the method in a
 * transaction unless it carries @NoTransaction, and clears the data source and query slot
 * afterwards.
 */
package com.torrorex.groovy;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.torrorex.Conv;
import com.torrorex.FileUtilExt;
import com.torrorex.LicUtils;
import com.torrorex.MapBuilder;
import com.torrorex.Sql;
import com.torrorex.YvanConfiguration;
import com.torrorex.YvanUtil;
import com.torrorex.groovy.annotation.NoTransaction;
import com.torrorex.groovy.jdbc.TransactionService;
import com.torrorex.platform.mvc.Model;
import com.torrorex.validate.ValidationResults;
import com.torrorex.validate.ValidationUtils;

import groovy.util.GroovyScriptEngine;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.validation.Valid;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.TransactionStatus;

public class WotuGroovyService implements InitializingBean, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(WotuGroovyService.class);

    /**
     * Replaced as a whole by each refresh; loadTargetClass reads it only in dev mode.
     */
    public GroovyScriptEngine engine;
    public ApplicationContext applicationContext;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private WotuGroovyProperties properties;
    @Autowired
    private ValidationUtils validationUtils;

    @Override
    public void afterPropertiesSet() throws Exception {
        refresh();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    @SneakyThrows
    public void refresh() {

        // Each source root is resolved through tryReplaceRelativeDirectory into an array of the
        // same length, which seeds the new engine.
        String[] srcLocations = new String[ properties.getDevSrcLocation().length ];

        YvanUtil.map(properties.getDevSrcLocation(), v->{
                return YvanConfiguration.tryReplaceRelativeDirectory(v);
        }).toArray( srcLocations );

        LicUtils.printBanner(log, "GroovyEngine", MapBuilder.newLinkedHashMap()
                .put("context-path", properties.getContextPath())
                .put("scan-package", properties.getScanPackage() )
                .put("dev-mode", properties.getDevMode())
                .put( "dev-src-location", YvanUtil.map( srcLocations, v->FileUtilExt.normalizePath(v))  )
                .getMap());

        // The new engine replaces the old one, so scripts are loaded from these roots afresh.
        engine = new GroovyScriptEngine( srcLocations );

    }


    /**
     * In dev mode "sys/UserCtl" loads the script "sys/UserCtl.groovy" from the engine roots with
     * no package check; otherwise it becomes the class name "sys.UserCtl", which must lie in a
     * scan package.
     */
    private Class<?> loadTargetClass(String path) throws Exception {
        if (properties.getDevMode()) {
            return engine.loadScriptByName(path + ".groovy");
        }
        String cp = path.replaceAll("/", ".");
        if (!isInScanPackage(cp)) {
            throw new RuntimeException("非法路径:" + path);
        }
        return Class.forName(cp);
    }

    /**
     * A null list matches nothing, blank entries are skipped, and a dot is added to each prefix,
     * so package "com.a" accepts "com.a.X" but not "com.ab.X".
     */
    private boolean isInScanPackage(String className) {
        String[] packages = properties.getScanPackage();
        if (packages == null) {
            return false;
        }
        for (String pkg : packages) {
            if (pkg == null || pkg.trim().isEmpty()) {
                continue;
            }
            String prefix = pkg.trim().endsWith(".") ? pkg.trim() : pkg.trim() + ".";
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @SneakyThrows
    public Object execute(String path, String methodName, Object[] argsBody) {
        Class<?> theClass = loadTargetClass(path);

        // Matches public static methods by name alone, so overloads are not told apart by their
        // parameters.
        Method method = YvanUtil.find(theClass.getMethods() , v -> methodName.equals(v.getName()) && Modifier.isStatic(v.getModifiers()));
        if (method == null) {
            throw new RuntimeException("没有找到方法:" + methodName);
        }

        // A missing args array counts as no arguments.
        if (argsBody == null) {
            argsBody = new Object[0];
        }

        TransactionStatus transactionStatus = null;

        this.setDataSource(path, methodName);

        //把第一个参数作为额外的 自由查询的参数
        if( argsBody.length >= 1 && argsBody[0] instanceof Map ) {
            // The "__queryValue" entry of a Map first argument, converted by Conv.asString, is
            // stored in Sql.PHRASE_SLOT for this call and removed in the finally block.
            String query = Conv.asString( ((Map<?, ?>) argsBody[0]).get("__queryValue") );
            Sql.PHRASE_SLOT.set( query );
        }

        NoTransaction noTransactionAnno =  method.getAnnotation( NoTransaction.class );

        // A method annotated @NoTransaction runs with transactionStatus null, so the commit and
        // rollback steps below are skipped.
        if (noTransactionAnno == null) {
            transactionStatus = transactionService.begin();
            log.info("Transaction begin:[{}],[{}]", path, methodName);
        }

        try {

            Class<?>[] paramTypes = method.getParameterTypes();

            Annotation[][] annoListList = method.getParameterAnnotations();

            Object[] args = new Object[ method.getParameterCount() ];

            // i counts body arguments apart from idx, so parameters filled from the Spring context
            // consume no entry of argsBody; e.g. f(@Autowired Svc s, Dto d) binds d from
            // argsBody[0].
            int i = 0;

            for (int idx = 0; idx < paramTypes.length; idx++) {

                Class<?> paramType = paramTypes[ idx ];

                Annotation[] annoList = annoListList[idx];

                Annotation isAutowired = YvanUtil.find(annoList, anno-> anno.annotationType() == Autowired.class);

                // @Autowired parameters are resolved by bean name from @Qualifier, or else by
                // parameter type.
                if( isAutowired != null ) {
                    Annotation qualifierAnno = YvanUtil.find(annoList, anno-> anno.annotationType() == Qualifier.class );

                    if(qualifierAnno  != null) {
                        Qualifier qualifier = (Qualifier) qualifierAnno;
                        args[idx] = applicationContext.getBean( qualifier.value() );

                    }else {
                        args[idx] = applicationContext.getBean( paramType );
                    }
                }else {

                    // A Map argument is converted to the parameter type by a JSON round trip; any
                    // other value is passed unchanged.
                    if( argsBody[i] instanceof Map ) {

                        args[idx] = YvanUtil.jsonToObj(  YvanUtil.toJson(argsBody[i])  , paramType );

                        Annotation isValid = YvanUtil.find(annoList, anno-> anno.annotationType() == Valid.class);
                        if( isValid != null ) {//如果传入的是 Valid
                            // A non-empty validation result rolls back any open transaction and
                            // returns a failure model carrying the results, without invoking the
                            // method.
                            ValidationResults validateResult = validationUtils.validateEntity( args[idx] );

                            if( validateResult.size() > 0 ){
                                if (transactionStatus != null) {
                                    transactionService.rollback(transactionStatus);
                                }
                                return Model.newFail("效验失败" , validateResult );
                            }

                        }
                    }else {
                        args[idx] = argsBody[i];
                    }

                    i++;
                }
            }


            // The method is static, so the receiver is null; its own exceptions arrive wrapped in
            // InvocationTargetException, which the servlets' ProcessException unwraps.
            Object ret = method.invoke(null, args);

            if (transactionStatus != null) {
                transactionService.commit(transactionStatus);
                log.info("Transaction commit:[{}],[{}]", path, methodName);
            }

            return ret;

        } catch (Exception e) {
            // Rolls back, then rethrows; @SneakyThrows lets checked exceptions pass without being
            // declared.
            if (transactionStatus != null) {
                transactionService.rollback(transactionStatus);
                log.info("Transaction rollback:[{}],[{}]", path, methodName);
            }

            throw e;
        } finally {
            // Runs on every exit, including the validation-failure return, so the pushed data
            // source and query value do not carry over to a later call.
            DynamicDataSourceContextHolder.clear();
            Sql.PHRASE_SLOT.remove();
        }
    }

    @SneakyThrows
    public void setDataSource(String path, String methodName) {
        Class<?> theClass = loadTargetClass(path);

        Method method = YvanUtil.find(theClass.getMethods() , v -> methodName.equals( v.getName()  ) && Modifier.isStatic(v.getModifiers()));
        if (method == null) {
            throw new RuntimeException("没有找到方法:" + methodName);
        }

        DS dsAnno = method.getAnnotation(DS.class);
        if (dsAnno != null) {
            DynamicDataSourceContextHolder.push( dsAnno.value() );
            log.info("Set DataSource:[{}],[{}],[{}]", path, methodName, dsAnno.value());
        }
    }

}
