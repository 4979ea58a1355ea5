/*
 * Runs SQL against the JDBC connection of a MyBatis SqlSession and returns update counts, rows as
 * label-keyed maps, or column type names. Each public method prepares one statement, binds
 * DaoParam values through setParam and releases the statement and result set in closeAll. The
 * pstmt, rs and tableName fields are therefore shared across a single call, and an instance runs
 * one statement at a time. The database type is resolved once in the constructor by unwrapping the
 * data source, and it selects the call syntax and Oracle date conversion. The insert, update and
 * delete helpers build SQL through the utils classes and record the table name so setParam can
 * fetch column types, then run through execute.
 */
package com.torrorex.groovy.jdbc;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.Conv;
import com.torrorex.ReflectUtil;
import com.torrorex.StringUtils;
import com.torrorex.groovy.jdbc.utils.DaoExecuterDeleteUtils;
import com.torrorex.groovy.jdbc.utils.DaoExecuterInsertUtils;
import com.torrorex.groovy.jdbc.utils.DaoExecuterUpdateUtils;
import com.torrorex.groovy.jdbc.utils.DbValueUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.CommonDataSource;

import lombok.SneakyThrows;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoExecuter {
    private static final Logger log = LoggerFactory.getLogger(DaoExecuter.class);

    private Connection conn = null;
    private PreparedStatement pstmt = null;
    private ResultSet rs = null;
    /**
     * Compared against "oracle", "postgresql" and "mysql"; when it could not be read it stays
     * null, so neither Oracle conversion nor the PostgreSQL select form applies.
     */
    private String dbType = null;
    /**
     * Set by the insert, update and delete helpers just before execute and cleared by closeAll, so
     * only those calls can get Oracle date conversion in setParam.
     */
    private String tableName = null;

    /**
     * If reading the connection or data source fails, the error is only logged, leaving conn
     * and/or dbType null for later calls.
     */
    DaoExecuter(SqlSession sqlSession) {
        try {
            this.conn = sqlSession.getConnection();
            this.dbType = getDbType(sqlSession.getConfiguration().getEnvironment().getDataSource());
        } catch (Exception e) {
            log.error(e.getMessage());
            closeAll();
        }
    }

    /**
     * Returns the update count; the statement is closed before it returns.
     */
    public int execute(String sql,List<DaoParam> params) throws SQLException{

        // Re-applies the connection's current auto-commit flag, so the mode is left as it was.
        this.setAutoCommit(this.conn.getAutoCommit());
        try {
            this.pstmt = this.conn.prepareStatement(sql);
            // setParam binds into this.pstmt, so the statement must be prepared first.
            setParam(params);

            return this.pstmt.executeUpdate();
        }finally{
            closeAll();
        }
    }

    public void executeNoResult(String sql,List<DaoParam> params) throws SQLException{

        this.setAutoCommit(this.conn.getAutoCommit());
        try {
            this.pstmt = this.conn.prepareStatement(sql);
            setParam(params);

            this.pstmt.execute();
        }finally{
            closeAll();
        }
    }

    /**
     * Each row becomes a map keyed by column label, so two columns with the same label keep only
     * the last value.
     */
    public List<Map<String,Object>> executeQuery(String sql,List<DaoParam> params) throws SQLException{

        this.setAutoCommit(this.conn.getAutoCommit());
        try {
            this.pstmt = this.conn.prepareStatement(sql);
            this.setParam(params);
            this.rs = this.pstmt.executeQuery();

            List<Map<String, Object>> reList = new ArrayList<>();
            Map<String, Object> rowData;

            ResultSetMetaData md = this.rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (this.rs.next()) {
                rowData = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), this.rs.getObject(i));
                }
                reList.add(rowData);
            }
            return reList;
        }finally{
            closeAll();
        }
    }

    /**
     * Maps each column label to its database type name; only the metadata of the result is read, no
     * rows.
     */
    public Map<String,String> executeQueryGetMeta(String sql,List<DaoParam> params) throws SQLException{

        this.setAutoCommit(this.conn.getAutoCommit());
        try {
            this.pstmt = this.conn.prepareStatement(sql);
            this.setParam(params);
            // The query is executed because result metadata is taken from the ResultSet.
            this.rs = this.pstmt.executeQuery();


            Map<String, String> metaMap = new HashMap<>();
            ResultSetMetaData md = this.rs.getMetaData();
            int columnCount = md.getColumnCount();

            for (int i = 1; i <= columnCount; i++) {
                metaMap.put(md.getColumnLabel(i), md.getColumnTypeName(i));
            }
            return metaMap;
        }finally{
            closeAll();
        }
    }

    /**
     * Builds one placeholder per argument and names each DaoParam by its position ("0", "1", ...).
     * PostgreSQL functions are invoked with select and other databases with call: for function f
     * with two arguments this gives "select f(?,?)" on PostgreSQL and "call f(?,?)" elsewhere,
     * including when dbType is null. Expects a non-null array; callFunction's varargs pass an
     * empty one when no arguments are given.
     */
    private List<Map<String,Object>> executeCallFunction(String fun,Object[] params) throws SQLException{

        this.setAutoCommit(this.conn.getAutoCommit());
        List<String> prepareList = new ArrayList<>();
        List<DaoParam> values = Lists.newArrayList();

        if(params.length>0){
            int i = 0;
            for (Object in : params) {
                prepareList.add("?");
                values.add(new DaoParam(Conv.asString(i++), in));
            }
        }
        String sql;
        if("postgresql".equals(dbType)){
            sql = "select " + fun + "(" + Joiner.on(",").join(prepareList) + ")";
        }
        else {
            sql = "call " + fun + "(" + Joiner.on(",").join(prepareList) + ")";
        }

        List<Map<String,Object>> reList = Lists.newArrayList();
        try {
            this.pstmt = this.conn.prepareStatement(sql);
            this.setParam(values);
            this.rs = this.pstmt.executeQuery();

            Map<String, Object> rowData;

            ResultSetMetaData md = this.rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (this.rs.next()) {
                rowData = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), this.rs.getObject(i));
                }
                reList.add(rowData);
            }
            return reList;
        }finally{
            closeAll();
        }
    }

    /**
     * Hands the connection and values to QueryRunner, so the statement is handled inside
     * QueryRunner and the pstmt and rs fields are not touched; no rows are returned. A null list
     * gives an empty placeholder list and so "call name()".
     */
    private void executeCall(String procedureName,List params) {
        List<String> prepareList = new ArrayList<>();
        Object[] valueList = new Object[params == null ? 0 : params.size()];

        if (params != null && params.size() > 0) {
            int i = 0;
            for (Object in : params) {
                prepareList.add("?");
                valueList[i] = in;
                i++;
            }
        }
        String sql = " call " + procedureName + "(" + Joiner.on(",").join(prepareList) + ") ";

        QueryRunner run = new QueryRunner();
        try {
            run.execute(this.conn, sql, valueList);
        } catch (SQLException e) {
            String errMsg = e.toString();
            // Only the first line of the exception text is kept; e.toString() starts with the
            // exception class name and a colon. When that line has at least three colon-separated
            // parts, the piece at index 2 of StringUtils.split(…, 3) is thrown, and the length
            // check guards that index.
            String sqlErrMsg = errMsg.split("\n")[0];
            log.error("ExecuteCall Error", e);

            String[] sqlErrMsgArray = sqlErrMsg.split(":");
            if (sqlErrMsgArray.length >= 3){
                throw new RuntimeException(StringUtils.split(sqlErrMsg,":",3)[2]);
            }else{
                throw new RuntimeException(sqlErrMsg);
            }
        }
    }

    /**
     * SneakyThrows lets checked exceptions pass unchecked; executeCall already turns SQLException
     * into RuntimeException.
     */
    @SneakyThrows
    public void call(String procedureName, List params) {
        this.executeCall(procedureName,params);
    }

    @SneakyThrows
    public void call(String procedureName) {
        this.executeCall(procedureName,null);
    }

    @SneakyThrows
    public List<Map<String,Object>> callFunction(String procedureName, Object... params) {
        return this.executeCallFunction(procedureName,params);
    }




    /**
     * A single row is wrapped in a list so the same SQL and parameter builders serve insertAny and
     * insertAnyBatch. A checked SQLException escapes unchecked through SneakyThrows, whereas the
     * other helpers wrap failures in RuntimeException.
     */
    @SneakyThrows
    public int insertAny(String tableName,Map<String, Object> fieldAndValue){
        int rz = 0;
        try{
            // Must be set before execute, because setParam reads it to fetch Oracle column types
            // and execute's closeAll clears it.
            this.tableName = tableName;
            List<Map<String, Object>> fieldAndValueList = Lists.newArrayList();
            fieldAndValueList.add(fieldAndValue);

            String sql = DaoExecuterInsertUtils.getInsertAnySql(tableName, fieldAndValueList, this.dbType);
            List<DaoParam> values = DaoExecuterInsertUtils.getInsertAnyParams(fieldAndValueList);

            rz = execute(sql,values);

        }finally{
            closeAll();
        }
        return  rz;
    }

    /**
     * The whole list becomes one statement executed once, and the return is that statement's
     * update count.
     */
    public int insertAnyBatch(String tableName,List<Map<String, Object>> fieldAndValueList){
        int rz = 0;
        try{
            this.tableName = tableName;
            String sql = DaoExecuterInsertUtils.getInsertAnySql(tableName, fieldAndValueList,this.dbType);
            List<DaoParam> values = DaoExecuterInsertUtils.getInsertAnyParams(fieldAndValueList);
            rz = execute(sql,values);

        }catch(Exception e) {
            throw new RuntimeException(e);
        }finally {
            closeAll();
        }
        return  rz;
    }


    public int updateAny(String tableName,Map<String, Object> sets,Map<String, Object> wheres){
        int rz = 0;
        try{
            this.tableName = tableName;
            String sql = DaoExecuterUpdateUtils.getUpdateAnySql(tableName, sets, wheres);
            // Set values and where values are all bound as parameters, in the order
            // getUpdateAnyParams returns them.
            List<DaoParam> values = DaoExecuterUpdateUtils.getUpdateAnyParams(sets, wheres);

            rz = execute(sql,values);

        }catch(Exception e) {
            throw new RuntimeException(e);
        }finally {
            closeAll();
        }
        return  rz;
    }

    public int deleteAny(String tableName, Map<String, Object> wheres){
        int rz = 0;
        try{
            this.tableName = tableName;
            String sql = DaoExecuterDeleteUtils.getDeleteAnySql(tableName,wheres);
            List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteAnyParams(wheres);

            rz = execute(sql,values);

        }catch(Exception e) {
            throw new RuntimeException(e);
        }finally {
            closeAll();
        }
        return  rz;
    }

    public int deleteByIds(String tableName, String idField, List<Object> ids){
        int rz = 0;
        try{
            this.tableName = tableName;
            String sql = DaoExecuterDeleteUtils.getDeleteByIdsSql(tableName,idField,ids);
            List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteByIdsParams(idField,ids);

            rz = execute(sql,values);

        }catch(Exception e) {
            throw new RuntimeException(e);
        }finally {
            closeAll();
        }
        return  rz;
    }


    /**
     * On Oracle with automatic date conversion, when a table is named, its column types are fetched
     * and values are converted before binding. Parameters bind in list order from index 1.
     */
    private void setParam(List<DaoParam> values) throws SQLException {
        Map<String, String> columnsTypeMap = null;
        // Conversion needs Oracle, the Dao.autoDateConvert switch and a table name; column types
        // are fetched once per call, not once per parameter.
        if ("oracle".equals(this.dbType) && Dao.autoDateConvert() && this.tableName != null){
            columnsTypeMap = this.getColumnsType(this.tableName);
            log.info("date类型自动转换:{}",this.tableName);
        }

        int n=0;
        for (DaoParam param : values) {
            // An empty map (no columns found for the table) skips conversion instead of letting
            // parseParamValue throw.
            if (columnsTypeMap != null && columnsTypeMap.size()>0) {
                parseParamValue(param, columnsTypeMap);
            }
            // getColValue is read after parseParamValue, so the converted value is the one bound.
            this.pstmt.setObject(++n, param.getColValue());
        }
    }

    /**
     * Unwraps the routing data source to the one it currently selects, then the realDataSource
     * field of the P6Spy and ItemDataSource wrappers, before reading dbTypeName by reflection. Any
     * failure is logged and null is returned.
     */
    private String getDbType(CommonDataSource dataSource) {
        String dbType = null;
        if(dataSource instanceof DynamicRoutingDataSource){
            DynamicRoutingDataSource dynamicRoutingDataSource = (DynamicRoutingDataSource) dataSource;
            dataSource = dynamicRoutingDataSource.determineDataSource();
        }

        if("com.p6spy.engine.spy.P6DataSource".equals(dataSource.getClass().getName())){
            dataSource = (CommonDataSource) ReflectUtil.getValue(dataSource, "realDataSource");
        }
        if("com.baomidou.dynamic.datasource.ds.ItemDataSource".equals(dataSource.getClass().getName())){
            dataSource = (CommonDataSource) ReflectUtil.getValue(dataSource, "realDataSource");
        }
        try {
            dbType = ReflectUtil.getValue(dataSource, "dbTypeName").toString();
        } catch (Exception ex) {
            log.error("获取数据库类型失败", ex);
        }
        return dbType;
    }
    /**
     * Keys are lower-cased column names so parseParamValue can match parameter names
     * case-insensitively; for example, column CREATE_TIME is found for parameter create_time or
     * Create_Time.
     */
    private Map<String, String> getColumnsType(String tableName) throws SQLException {
        Map<String, String> columns = new HashMap<String, String>();

        ResultSet rs = null;
        try {
            DatabaseMetaData metaData = this.conn.getMetaData();
            rs = metaData.getColumns(this.conn.getCatalog(), null, tableName, null);

            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                String colType = rs.getString("TYPE_NAME");
                columns.put(colName.toLowerCase(), colType);

            }
        }finally {
            if (rs != null) {
                rs.close();
            }
        }
        return columns;
    }
    /**
     * Null values return unchanged before any lookup, so they never fail on an unknown column. A
     * non-null value whose column is missing throws RuntimeException, which aborts the whole
     * statement.
     */
    private void parseParamValue(DaoParam param,Map<String, String> columnsTypeMap) throws SQLException {
        if ( this.tableName == null ){
            throw new RuntimeException("表名不能为空");
        }

        String colName = param.getColName().toLowerCase();
        Object colValue = param.getColValue();

        if (colValue==null){
            return;
        }
        if (columnsTypeMap == null || columnsTypeMap.size()==0) {
            throw new RuntimeException("未找到字段类型,请检查表名是否正确");
        }

        String colType = columnsTypeMap.get(colName);
        if (colType == null) {
            throw new RuntimeException("未找到字段类型,请检查字段名是否正确");
        }

        // For MySQL, TIME columns get java.sql.Time and TIMESTAMP, DATETIME and DATE columns get a
        // Timestamp; other columns keep the caller's value.
        if ("mysql".equals(this.dbType)) {
            if ("TIMESTAMP".equals(colType) || "DATETIME".equals(colType) || "DATE".equals(colType) || "TIME".equals(colType)) {
                if ("TIME".equals(colType)){
                    Time time = DbValueUtils.toTime(colValue);
                    param.setColValue(time);
                }else{
                    Timestamp timestamp = DbValueUtils.toTimestamp(colValue);
                    param.setColValue(timestamp);
                }

            }
        } else if("oracle".equals(this.dbType)) {
            // A prefix match covers Oracle type names with precision or zone suffixes, such as
            // "TIMESTAMP(6)", and DATE columns are bound as Timestamp too.
            if (colType.startsWith("TIMESTAMP") || colType.startsWith("DATE")){
                Timestamp timestamp = DbValueUtils.toTimestamp(colValue);
                param.setColValue(timestamp);
            }
        }
    }

    @SneakyThrows
    private void setAutoCommit(boolean autoCommit){
        this.conn.setAutoCommit(autoCommit);
    }
    /**
     * Leaves the connection open; it belongs to the SqlSession. The table name is forgotten.
     */
    private void closeAll(){
        // Cleared so the next call does not inherit date conversion for this table.
        this.tableName = null;
        if (this.rs != null) {
            try {
                // Close errors are logged, not thrown, so cleanup in a finally block never hides
                // the statement's own exception.
                this.rs.close();
            } catch (SQLException e) {
                log.error("error", e);
            }
        }
        if (this.pstmt != null) {
            try {
                this.pstmt.close();
            } catch (SQLException e) {
                log.error("error", e);
            }
        }
    }
}
