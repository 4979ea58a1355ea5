/*
 * Exposes static helpers that run SQL and MyBatis mapped statements through the SqlSessionFactory
 * bean of a Spring context. The Dao bean stores that context in a static field when the container
 * injects it and clears it on shutdown. Every helper that runs a statement opens its own
 * SqlSession and closes it in a finally block. Raw SQL helpers turn their arguments into DaoParam
 * lists for DaoExecuter, and executeQuery first sends a per-thread identity set by setMe. Rows
 * from selectListAny pass through convert, which turns LOBs into plain values and applies
 * DaoResultTransformService. An optional DaoExtention bean adds fields to inserts and updates.
 */
package com.torrorex.groovy.jdbc;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrorex.Conv;
import com.torrorex.ReflectUtil;
import com.torrorex.Tuple;
import com.torrorex.YvanUtil;
import com.torrorex.groovy.JdbcProperties;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.CommonDataSource;

import lombok.SneakyThrows;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * Instance methods exist only for container callbacks; every query helper is static and depends on
 * the injected context.
 */
public class Dao implements ApplicationContextAware, DisposableBean {

    private final static Logger log = LoggerFactory.getLogger(Dao.class);

    /**
     * The constructor writes the static properties field, so the most recently constructed Dao
     * decides autoDateConvert for every caller.
     */
    public Dao(JdbcProperties properties) {
        this.properties = properties;
    }
    /**
     * Returns the configured autoDateConvert flag, and defaults to true when no properties are
     * held or the flag is unset.
     */
    public static boolean autoDateConvert(){
        if(properties!=null && properties.getAutoDateConvert() != null){
            return properties.getAutoDateConvert();
        }else {
            return true;
        }
    }

    /**
     * 生成序列
     *
     * @param seqName
     * @return
     * @throws SQLException
     */
    public static Long nextval(String seqName) throws SQLException {
        Map<String, Object> param = Maps.newHashMap();
        // The sequence name is passed under key "0", the same index-as-text numbering that
        // executeSql uses for positional arguments.
        param.put("0", seqName);
        List<Map<String, Object>> list = executeQuery("select nextval(?) as value", param);
        // Reads the first row only; a query that returns no row makes list.get(0) throw
        // IndexOutOfBoundsException.
        return Conv.asLong(list.get(0).get("value"));
    }
    /**
     * 读取pg参数
     * @param name
     * @return
     * @throws SQLException
     */
    public static String getSession(String name) throws SQLException {
        Map<String, Object> param = Maps.newHashMap();
        param.put("0", name);
        List<Map<String, Object>> list = executeQuery("select current_setting(?) as value", param);
        return Conv.asString(list.get(0).get("value"));
    }

    /**
     * 执行SQL语句返回列表
     *
     * @param sql
     * @param params
     * @return 列表
     * @throws SQLException
     */
    public static List<Map<String, Object>> executeQuery(String sql, Map<String, Object> params)
            throws SQLException {
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            // The identity from setMe is sent on this same session before the query, so set_me
            // runs first on the session's connection.
            putMe(sqlSession);
            List<DaoParam> daoParams = new ArrayList<>();
            // Each map entry becomes one DaoParam under its own key, in the map's iteration order.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                DaoParam daoParam = new DaoParam(entry.getKey(), entry.getValue());
                daoParams.add(daoParam);
            }
            // DaoExecuter returns the rows, and the finally block closes the session whether or
            // not this throws.
            return new DaoExecuter(sqlSession).executeQuery(sql, daoParams);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * Stores an id and name for the current thread; each later executeQuery on this thread sends
     * them through set_me until another call replaces them.
     */
    public static void setMe(Long id, String name) throws SQLException {
        threadLocalMe.set(new Tuple<>(id, name));
    }

    /**
     * Per-thread identity read by putMe; a thread that never called setMe sends nothing.
     */
    static ThreadLocal<Tuple<Long, String>> threadLocalMe = new ThreadLocal<>();

    /**
     * Does nothing when the thread has no identity. Otherwise it binds the id as parameter "0" and
     * the name as "1", then runs set_me without reading a result.
     */
    private static void putMe(SqlSession sqlSession) throws SQLException {
        List<DaoParam> meParams = new ArrayList<>();
        Tuple<Long, String> me = threadLocalMe.get();
        if (me != null) {
            meParams.add(new DaoParam("0", me.v1));
            meParams.add(new DaoParam("1", me.v2));
            new DaoExecuter(sqlSession).executeNoResult("select set_me(?,?)", meParams);
        }
    }

    /**
     * 执行SQL语句返回元数据
     *
     * @param sql
     * @param params
     * @return Map<String, String>
     * @throws SQLException
     */
    public static Map<String, String> executeQueryGetMeta(String sql, List<Map<String, String>> params)
            throws SQLException {
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            List<DaoParam> daoParams = new ArrayList<>();
            for (Map<String, String> entry : params) {
                DaoParam daoParam;
                // Each entry is a map with KEY, TYPE and VALUE strings. TYPE DATE parses VALUE as
                // epoch milliseconds, so {KEY:"0", TYPE:"DATE", VALUE:"1000"} becomes a Timestamp
                // one second after the epoch. Any other TYPE passes VALUE as a string.
                if (entry.get("TYPE").equals("DATE")) {
                    Long value = Conv.asLong(entry.get("VALUE"));
                    daoParam = new DaoParam(entry.get("KEY"), new Timestamp(value));
                } else {
                    daoParam = new DaoParam(entry.get("KEY"), new String(entry.get("VALUE")));
                }
                daoParams.add(daoParam);
            }
            // Returns the metadata map that DaoExecuter produces for the query, not rows.
            return new DaoExecuter(sqlSession).executeQueryGetMeta(sql, daoParams);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 调用命令存储
     *
     * @param procedureName 存储名称
     */
    public static void call(String procedureName) {
        // Fails with IllegalStateException before the context is touched when no Dao bean has
        // injected one.
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            new DaoExecuter(sqlSession).call(procedureName);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 调用命令存储
     *
     * @param procedureName 存储名称
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void call(String procedureName, List parameters) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            new DaoExecuter(sqlSession).call(procedureName, parameters);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 调用命令函数
     *
     * @param procedureName 存储名称
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void callFunction(String procedureName, List parameters) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            // callFunction takes its arguments as an array, so the list is copied with toArray.
            new DaoExecuter(sqlSession).callFunction(procedureName, parameters.toArray());
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 向数据库插入数据
     *
     * @param tableName 表名称
     * @param params    参数(字段名-值对)
     * @return 影响行数
     */
    public static int insertAny(String tableName, Map<String, Object> params) {
        // When a DaoExtention bean exists, its insertSqlFields are copied into the caller's map
        // and replace any value under the same key. Without the bean, the
        // NoSuchBeanDefinitionException is ignored and params are used as given.
        try {
            DaoExtention bean = applicationContext.getBean(DaoExtention.class);
            Map<String, Object> map = bean.insertSqlFields();
            params.putAll(map);
        } catch (NoSuchBeanDefinitionException e) {
            //不存在不处理
        }
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return new DaoExecuter(sqlSession).insertAny(tableName, params);
        } finally {
            sqlSession.close();
        }
    }

    public static int insertAnyBatch(String tableName, List<Map<String, Object>> paramsList) {
        try {
            DaoExtention bean = applicationContext.getBean(DaoExtention.class);
            Map<String, Object> map = bean.insertSqlFields();
            // The same extension fields are merged into every row map, so all rows of the batch
            // carry identical values for them.
            for (Map<String, Object> params : paramsList) {
                params.putAll(map);
            }
        } catch (NoSuchBeanDefinitionException e) {
            //不存在不处理
        }
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return new DaoExecuter(sqlSession).insertAnyBatch(tableName, paramsList);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 向数据库修改数据
     *
     * @param tableName 表名称
     * @param sets      数据值(字段名-值对)
     * @param wheres    条件(字段名-值)
     * @return int
     */
    public static int updateAny(String tableName, Map<String, Object> sets, Map<String, Object> wheres) {
        try {
            DaoExtention bean = applicationContext.getBean(DaoExtention.class);
            Map<String, Object> map = bean.updateSqlFields();
            // Only the SET map receives updateSqlFields; the where map is passed on unchanged.
            sets.putAll(map);
        } catch (NoSuchBeanDefinitionException e) {
            //不存在不处理
        }
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return new DaoExecuter(sqlSession).updateAny(tableName, sets, wheres);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 执行SQL语句
     *
     * @param sql SQL语句
     * @return 影响行数
     */
    public static int executeSql(String sql, List<Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            int i = 0;
            List<DaoParam> list = Lists.newArrayList();
            for (Object object : params) {
                // Positional parameters are keyed by their index as text: [5, "a"] becomes
                // DaoParam("0", 5) and DaoParam("1", "a").
                DaoParam p = new DaoParam(Conv.asString(i++), object);
                list.add(p);
            }
            return new DaoExecuter(sqlSession).execute(sql, list);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            sqlSession.close();
        }
    }

    public static void execute(String sql, List<Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            int i = 0;
            List<DaoParam> list = Lists.newArrayList();
            for (Object object : params) {
                DaoParam p = new DaoParam(Conv.asString(i++), object);
                list.add(p);
            }
            // Uses the same numbering as executeSql, but the statement's result is discarded.
            new DaoExecuter(sqlSession).executeNoResult(sql, list);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 对数据库删除数据
     *
     * @param tableName 表名称
     * @param wheres    条件(字段名-值)
     * @return int
     */
    public static int deleteAny(String tableName, Map<String, Object> wheres) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return new DaoExecuter(sqlSession).deleteAny(tableName, wheres);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 对数据库删除数据
     *
     * @param tableName 表名称
     * @param idField   ID字段名
     * @param ids       ID值列表
     * @return int
     */
    public static int deleteByIds(String tableName, String idField, List<Object> ids) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return new DaoExecuter(sqlSession).deleteByIds(tableName, idField, ids);
        } finally {
            sqlSession.close();
        }
    }



    /**
     * 用于更新
     * @return
     */
    public static int save(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            // sqlId is a MyBatis mapped statement id and params its parameter object; the return
            // value is the count that MyBatis reports for the update.
            return sqlSession.update(sqlId, params);
        }finally {
            sqlSession.close();
        }
    }

    /**
     * 用于删除
     * @return
     */
    public static int remove(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return sqlSession.delete(sqlId, params);
        }finally {
            sqlSession.close();
        }
    }

    /**
     * 查询如果参数为任意类型时使用
     * @return
     */
    public static List<Map<String, Object>> selectListAny(String sqlId) {
        return selectListAny(sqlId, null);
    }

    public static List<Map<String, Object>> selectListAny(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            // Map rows are rewritten in place by convert before the list is returned.
            List<Map<String, Object>> result = sqlSession.selectList(sqlId, params);
            convert(result);
            return result;
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 选一条
     * @param sqlId
     * @return
     */
    public static Object selectOneAny(String sqlId) {
        // Passes an empty LinkedHashMap rather than null, unlike the one-argument selectListAny.
        return selectOneAny(sqlId, Maps.newLinkedHashMap());
    }

    /**
     * 选一条
     * @param sqlId
     * @param params
     * @return
     */
    public static Object selectOneAny(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            // MyBatis selectOne returns null for no row and throws TooManyResultsException for
            // more than one; the row is not passed through convert.
            return sqlSession.selectOne(sqlId, params);
        }finally {
            sqlSession.close();
        }
    }

    public static Object execInsertSql(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            // Returns the insert count from MyBatis, boxed as an Object.
            return sqlSession.insert(sqlId, params);
        }finally {
            sqlSession.close();
        }
    }

    public static Object execUpdateSql(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return sqlSession.update(sqlId, params);
        }finally {
            sqlSession.close();
        }
    }

    /**
     * 使用应用上下文获取实例
     */
    private static ApplicationContext applicationContext = null;
    /**
     * Shared by every caller through autoDateConvert; the constructor sets it and destroy clears
     * it.
     */
    private static JdbcProperties properties = null;

    private static void convert(List<Map<String, Object>> result) {
        // The transform bean is looked up on every call and is required: getBean throws when the
        // context lacks it.
        DaoResultTransformService daoResultTransformService = applicationContext.getBean(DaoResultTransformService.class);
        for (Object row : result) {
            if (row == null) {
                continue;
            }
            if (row instanceof Map) {
                // LOB columns are replaced before the transform service runs, so the service sees
                // Strings and byte arrays instead of Clob and Blob handles.
                clobToStr((Map) row);
                blobToByte((Map) row);
                daoResultTransformService.convert((Map<String, Object>) row);
            } else {
                // A non-map row is first turned into a map by YvanUtil.entityToMap, and that map
                // is what the service converts.
                Map<String, Object> dataRow = YvanUtil.entityToMap(row);

                daoResultTransformService.convert(dataRow);
            }
        }
    }

    @SneakyThrows
    private static void clobToStr(Map row) {
        // Only values of keys already present are replaced, so nothing is added to or removed from
        // the key set while it is being iterated.
        for (Object key : row.keySet()) {
            if (row.get(key) instanceof Clob) {
                Clob clob = (Clob) row.get(key);
                // JDBC LOB positions start at 1, so getSubString(1, length) reads the whole text;
                // a Clob of length 5 yields characters 1 through 5. The length is cast to int.
                row.put(key, clob.getSubString(1, (int) clob.length()));
            }
        }
    }

    @SneakyThrows
    private static void blobToByte(Map row) {
        for (Object key : row.keySet()) {
            if (row.get(key) instanceof Blob) {
                Blob blob = (Blob) row.get(key);
                // Uses the same 1-based read as clobToStr and copies the whole Blob into a byte
                // array.
                row.put(key, blob.getBytes(1, (int) blob.length()));
            }
        }
    }

    private static void assertContextInjected() {
        // Throws IllegalStateException with this message when no context has been injected or
        // destroy has cleared it.
        Assert.state(applicationContext != null, "applicaitonContext属性未注入");
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        log.info("set applicationContext to Dao:" + applicationContext);
        // The context is static, so a second Dao bean replaces the first one's context for all
        // callers; the warning records the context being replaced.
        if (Dao.applicationContext != null) {
            log.warn("Dao中的ApplicationContext被覆盖, 原有ApplicationContext为:" + Dao.applicationContext);
        }
        Dao.applicationContext = applicationContext;
    }

    @Override
    public void destroy() throws Exception {
        log.info("clear Dao applicationContext:" + applicationContext);
        // After this, helpers that call assertContextInjected fail and getDbType returns null.
        applicationContext = null;
        properties = null;
    }

    /**
     * 判断数据库类型
     */
    public static String getDbType() {
        if (applicationContext == null) {
            return null; // 没有运行的应用, 也就没有数据库类型
        }
        SqlSessionFactory sqlSessionFactory = applicationContext.getBean(SqlSessionFactory.class);
        SqlSession sqlSession = sqlSessionFactory.openSession();
        // A session is opened only to reach the configured DataSource and is closed right away; no
        // statement runs.
        CommonDataSource dataSource =sqlSession.getConfiguration().getEnvironment().getDataSource();
        sqlSession.close();

        String dbType = null;
        // A DynamicRoutingDataSource is replaced by the source that its determineDataSource
        // currently resolves to.
        if (dataSource instanceof DynamicRoutingDataSource) {
            DynamicRoutingDataSource dynamicRoutingDataSource = (DynamicRoutingDataSource) dataSource;
            dataSource = dynamicRoutingDataSource.determineDataSource();
        }
        // Wrapper classes are matched by name and unwrapped by reading their realDataSource field
        // reflectively: first a p6spy wrapper, then an ItemDataSource. Matching by name means the
        // p6spy class need not be on the compile classpath.
        if ("com.p6spy.engine.spy.P6DataSource".equals(dataSource.getClass().getName())) {
            dataSource = (CommonDataSource) ReflectUtil.getValue(dataSource, "realDataSource");
        }
        if ("com.baomidou.dynamic.datasource.ds.ItemDataSource".equals(dataSource.getClass().getName())) {
            dataSource = (CommonDataSource) ReflectUtil.getValue(dataSource, "realDataSource");
        }
        try {
            // dbTypeName is read reflectively from the innermost source. If the field is missing,
            // null or unreadable, the error is logged and null is returned.
            dbType = ReflectUtil.getValue(dataSource, "dbTypeName").toString();
        } catch (Exception e) {
            log.error("获取数据库类型失败", e);
        }
        return dbType;
    }
}
