/*
 * Serves POST requests below the configured context path by running the MyBatis statement named by
 * the rest of the URI and writing its rows as a JSON success model. The body is parsed once into a
 * JsonWapper and cached on the request. Its "args" array supplies the statement parameter, and its
 * "db" value selects a data source for the current thread until the query ends. Multipart bodies
 * go to GroovyUploadService instead of being parsed as JSON.
 */
package com.torrorex.groovy;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.google.common.base.Strings;
import com.torrorex.FileUtilExt;
import com.torrorex.JsonWapper;
import com.torrorex.YvanUtil;
import com.torrorex.groovy.jdbc.Dao;
import com.torrorex.groovy.jdbc.TransactionService;
import com.torrorex.platform.mvc.HttpUtils;
import com.torrorex.platform.mvc.Model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WotuSqlServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(WotuSqlServlet.class);
    /**
     * Request attribute that holds the parsed body, so later calls on the same request reuse it
     * instead of rereading an input stream that has already been consumed.
     */
    private static final String BODY_PARSED="__BODY_PARSED__";
    @Autowired
    private WotuSqlProperties properties;
    @Autowired
    private TransactionService transactionService;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String url = request.getRequestURI();
        url = FileUtilExt.normalizePath(url);
        if(url.startsWith(properties.getContextPath())){
            // Drops the context path and the slash after it: with context path "/sql", URI
            // "/sql/user.list" gives statement id "user.list".
            String sqlId = url.substring(properties.getContextPath().length() + 1);
            JsonWapper jw = parseToJsonWapper();
            Object[] argsBody = jw.asObject(Object[].class, "args");
            String db = jw.asStr("db");
            if(!Strings.isNullOrEmpty(db)){
                DynamicDataSourceContextHolder.push(db);
            }
            try {
                // Only the first args element is used, cast to a map; missing or empty args pass a
                // null parameter object.
                List<Map<String,Object>> result = Dao.selectListAny(sqlId, argsBody == null || argsBody.length == 0 ? null : (Map<String,Object>) argsBody[0]);
                HttpUtils.writeToResponse(resp,"application/json;charset=utf-8", YvanUtil.toJson(Model.newSuccess(result)));
            } finally {
                // Runs even when no key was pushed, so the thread does not carry a data source key
                // into a later request.
                DynamicDataSourceContextHolder.clear();
            }
        }
    }

    @SneakyThrows
    JsonWapper parseToJsonWapper() {
        // Reads the request bound to the current thread, not a parameter; when there is none, an
        // empty wrapper is returned.
        HttpServletRequest request = HttpUtils.currentRequest();
        if(request==null){
            return new JsonWapper();
        }
        String contentType = request.getHeader("content-type");
        if(contentType!=null && contentType.startsWith("multipart/form-data")){
            ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
            List list = new ArrayList<>();
            if(applicationContext!=null){
                GroovyUploadService contextBean = applicationContext.getBean(GroovyUploadService.class);
                list = contextBean.multipartContentUpload(request);
            }
            Map<String,Object> jsonMap = new LinkedHashMap<>();
            jsonMap.put("args",list);
            return new JsonWapper(jsonMap);
        }else {
            Object jwRaw = request.getAttribute(BODY_PARSED);
            if(jwRaw==null){
                try(InputStream is = request.getInputStream()) {
                    JsonWapper jw;
                    try{
                        jw = new JsonWapper(is);
                    }catch (MismatchedInputException e){
                        jw = new JsonWapper();
                    }
                    request.setAttribute(BODY_PARSED, jw);
                    return jw;
                }
            }else{
                return (JsonWapper) jwRaw;
            }
        }
    }

}
