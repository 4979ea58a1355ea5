/*
 * Servlet helpers: one finds the request bound to the current thread, and one writes a text body
 * to a response.
 */
package com.torrorex.platform.mvc;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpUtils
{
    /**
     * 当前线程绑定的请求, 没有时返回 null
     */
    public static HttpServletRequest currentRequest()
    {
        // RequestContextHolder holds nothing on threads outside a Spring-handled request, which
        // gives null here.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes)
            return ((ServletRequestAttributes) attributes).getRequest();
        return null;
    }

    @SneakyThrows
    public static void writeToResponse(HttpServletResponse resp, String contentType, String text)
    {
        // Content type and UTF-8 encoding are set before getWriter, because the writer's charset
        // is fixed when the writer is first obtained.
        resp.setContentType(contentType);
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.getWriter().write(text);
        // Flushing commits the response. An IOException is rethrown unchecked.
        resp.getWriter().flush();
    }
}
