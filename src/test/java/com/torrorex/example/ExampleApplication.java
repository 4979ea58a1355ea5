/*
 * Spring Boot entry point that scans all of com.torrorex and adds two beans for uploads. The first
 * is a GroovyUploadService that turns multipart parts into call arguments. The second is a Tomcat
 * customizer that lets servlets read those parts.
 */
package com.torrorex.example;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import com.torrorex.groovy.GroovyUploadService;
import lombok.SneakyThrows;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StreamUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 使用本 starter 的示例程序, 测试启动的也是它
 */
@SpringBootApplication(scanBasePackages = "com.torrorex")
public class ExampleApplication
{
    public static void main(String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * multipart/form-data 提交: 每个 part 的内容作为一个参数
     */
    @Bean
    public GroovyUploadService groovyUploadService()
    {
        return new GroovyUploadService()
        {
            @Override
            @SneakyThrows
            public List multipartContentUpload(HttpServletRequest req)
            {
                // Each part's body is read as UTF-8 text in request order, so the fields a=x and
                // b=y give the list [x, y].
                List<String> args = new ArrayList<>();
                for (Part part : req.getParts())
                    args.add(StreamUtils.copyToString(part.getInputStream(), UTF_8));
                return args;
            }
        };
    }

    /**
     * 脚本 servlet 不经过 DispatcherServlet, 让 Tomcat 直接解析 multipart
     */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> casualMultipartParsing()
    {
        // Without this, Tomcat refuses getParts on a servlet that has no multipart configuration.
        return factory -> factory.addContextCustomizers(context -> context.setAllowCasualMultipartParsing(true));
    }
}
