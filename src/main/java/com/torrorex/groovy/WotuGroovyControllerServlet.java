/*
 * Serves HTTP calls that run a public static method of a loaded class and send back its result.
 * For a POST, doPost strips the configured context path from a URL ending in "@method", and
 * execute screens the class path and reads the "args" array from the JSON or multipart body. It
 * then hands both to WotuGroovyService inside an outer transaction from TransactionService. GET
 * requests rebuild the script engine, answer a health check or get a fixed text. Exceptions become
 * a failed ModelOps through ProcessException and go out as JSON with status 500.
 */
package com.torrorex.groovy;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.torrorex.FileUtilExt;
import com.torrorex.JsonWapper;
import com.torrorex.Tuple;
import com.torrorex.YvanUtil;
import com.torrorex.groovy.jdbc.TransactionService;
import com.torrorex.platform.mvc.HttpUtils;
import com.torrorex.platform.mvc.Model;
import com.torrorex.platform.mvc.ModelOps;

import groovy.lang.GroovyRuntimeException;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WotuGroovyControllerServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(WotuGroovyControllerServlet.class);
    /**
     * Request attribute key for the parsed body, so a second parseToJsonWapper call on the same
     * request reuses it instead of reading the already consumed input stream.
     */
    private static final String BODY_PARSED = "__BODY_PARSED__";

    @Autowired
    private WotuGroovyProperties properties;
    @Autowired
    private WotuGroovyService wotuGroovyService;

    @Autowired
    private TransactionService transactionService;

    @Override
    @SuppressWarnings("all")
    protected void doGet(HttpServletRequest request, HttpServletResponse resp)  {
        String url = request.getRequestURI();

        // The context path must be configured, since startsWith(null) throws; e.g. with context
        // path "/groovy", "/groovy/~" becomes "/~".
        if (url.startsWith(properties.getContextPath())) {
            url = url.substring(properties.getContextPath().length());
        }

        // "/~" rebuilds the script engine; an IllegalStateException from refresh is answered with
        // a failed JSON model, while a failure to write the reply is only logged.
        if (url.equalsIgnoreCase("/~")) {
            try {
                wotuGroovyService.refresh();
            } catch (IllegalStateException e) {
                try {
                    HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(ModelOps.newFail(e.getMessage())));
                } catch (Exception e1) {
                    log.error("error", e1);
                }
                return;
            }
            try {
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(ModelOps.newSuccess()));
            } catch (Exception exception) {
                log.error("error" + exception);
            }
            return;
        }else if("/ok".equalsIgnoreCase(url)){
            HttpUtils.writeToResponse(resp, "text/plain", "OK");
            return;
        }
        // Every other GET path gets the same fixed text, whatever it names.
        HttpUtils.writeToResponse(resp, "text/javascript;charset=utf-8", "还没有完成 api meta 内容");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp)  {

        Object result = null;
        String url = request.getRequestURI();
        // Unlike doGet, the URI is normalized before the context-path prefix is removed.
        url = FileUtilExt.normalizePath(url);

        if (url.startsWith(properties.getContextPath())) {
            url = url.substring(properties.getContextPath().length());
        }

        try {
            result = execute(url);
        } catch (Exception e) {
            // Exceptions from execute, including those it rethrows after rollback, become a failed
            // model with status 500; failure models that execute returns keep the default status.
            result = ProcessException(e);
            resp.setStatus(500);
        }
        try {

            // A String result is sent as plain text and any other non-null result as JSON; a null
            // result writes no body.
            if (result instanceof String) {
                HttpUtils.writeToResponse(resp, "text/plain;charset=utf-8", (String) result);
            } else if (result != null) {
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
            }

        } catch (Exception e) {
            log.error("error at response", e);
        }

    }


    /**
     * Unwraps one level of InvocationTargetException so the message comes from the invoked
     * method's own exception, logs it, and builds a failure model whose msg is the message, or
     * toString() when the message is null; data is always null.
     */
    public static ModelOps ProcessException(Throwable e) {
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        log.error("error at execute", e);
        ModelOps modelOps = new ModelOps();
        if (e instanceof GroovyRuntimeException) {
            modelOps.setMsg(e.getMessage());
        } else if (e.getMessage() == null) {
            modelOps.setMsg(e.toString());
        } else {
            modelOps.setMsg(e.getMessage());
        }
        modelOps.setSuccess(false);
        modelOps.setData(null);
        return modelOps;
    }

    /**
     * Example: "/sys/UserCtl@save" gives class path "/sys/UserCtl" and method "save"; a class path
     * with a quote or ".." returns a failure model before any class is loaded.
     */
    public Object execute(String path) {
        Tuple<String, String> tuplePath = parsePath(path);
        if (tuplePath.v1.contains("\"") || tuplePath.v1.contains("'")) {
            return Model.newFail("非法请求路径");
        }

        if (tuplePath.v1.contains("..")) {
            return Model.newFail("非法请求路径");
        }

        // Removes every leading "/" and "." so the path is relative, e.g. "//./a/B" becomes "a/B".
        while (tuplePath.v1.startsWith("/") || tuplePath.v1.startsWith(".")) {
            tuplePath.v1 = tuplePath.v1.substring(1);
        }


        JsonWapper jw = parseToJsonWapper();
        // Only the "args" entry of the body is passed on; other keys are not read here.
        Object[] argsBody = jw.asObject(Object[].class, "args");
        // Any @DS data source of the target method is selected before the outer transaction
        // begins; WotuGroovyService.execute clears the selection in its finally block.
        wotuGroovyService.setDataSource(tuplePath.v1, tuplePath.v2);
        // Commits when the service call returns and rolls back then rethrows on any exception, so
        // doPost still reports the error.
        TransactionStatus transactionStatus = transactionService.begin();
        try {
            Object obj = wotuGroovyService.execute(tuplePath.v1, tuplePath.v2, argsBody);
            transactionService.commit(transactionStatus);
            return obj;
        } catch (Exception e) {
            transactionService.rollback(transactionStatus);
            throw e;
        }
    }

    /**
     * Splits at the last "@", so "a@b@c" gives class path "a@b" and method "c"; a path without "@"
     * throws, which doPost turns into a 500 reply.
     */
    private Tuple<String, String> parsePath(String path) {
        int pos = path.lastIndexOf("@");
        if (pos < 0) {
            throw new RuntimeException("非法路径:" + path);
        }

        return new Tuple<>(path.substring(0, pos), path.substring(pos + 1));

    }


    /**
     * Reads the request from HttpUtils.currentRequest() rather than taking one as a parameter;
     * with no current request it returns an empty wrapper.
     */
    @SneakyThrows
    JsonWapper parseToJsonWapper() {
        HttpServletRequest request = HttpUtils.currentRequest();
        if (request == null) {
            return new JsonWapper();
        }

        JsonWapper jw;
        String contentType = request.getHeader("content-type");
        // Multipart bodies go to the GroovyUploadService bean and its list becomes "args"; without
        // a web application context the list stays empty, and this wrapper is not cached.
        if (contentType != null && contentType.startsWith("multipart/form-data")) {//判断是否是文件提交
            ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
            List list = new ArrayList();
            if (applicationContext != null) {//尝试解析 form-data
                GroovyUploadService contextBean = applicationContext.getBean(GroovyUploadService.class);
                list = contextBean.multipartContentUpload(request);
            }

            Map<String, Object> jsonMap = new LinkedHashMap<>();
            jsonMap.put("args", list);
            return new JsonWapper(jsonMap);
        }


        Object jwRaw = request.getAttribute(BODY_PARSED);
        if (jwRaw == null) {
            try (InputStream is = request.getInputStream()) {
                try {
                    jw = new JsonWapper(is);
                } catch (MismatchedInputException e) {
                    jw = new JsonWapper();
                }
                request.setAttribute(BODY_PARSED, jw);
                return jw;
            }
        } else {
            return (JsonWapper) jwRaw;
        }

    }

}
