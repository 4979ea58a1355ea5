/*
 * End-to-end tests of the /api script endpoints. Most run over HTTP; some call WotuGroovyService
 * or the controller servlet directly. A path such as demo/Calls@list names a script and, after @,
 * its method. The tests cover argument binding, content types, validation, transactions,
 * datasource switching, grid filtering, reload, uploads and refused paths.
 */
package com.torrorex.groovy;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import com.torrorex.example.ExampleHttpTest;
import com.torrorex.platform.mvc.Model;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.LinkedMultiValueMap;

class GroovyServletTest extends ExampleHttpTest
{
    /**
     * The exact body a successful reload answers.
     */
    private static final String SUCCESS = "{\"success\":true,\"msg\":null,\"data\":null}";

    @Autowired
    private WotuGroovyService wotuGroovyService;

    @Autowired
    private ApplicationContext context;

    @Test
    void scriptCallAnswersText()
    {
        ResponseEntity<String> resp = post("/api/demo/Hello@hello", "{\"args\":[\"ann\"]}");
        // A string result is sent as text/plain. The following defaultDb call shows that a body
        // without args calls the method with no arguments.
        assertThat(resp.getHeaders().getContentType().toString()).startsWith("text/plain");
        assertThat(resp.getBody()).isEqualTo("你好, ann");
        assertThat(post("/api/demo/Calls@defaultDb", "{}").getBody()).isEqualTo("groovy_demo");
    }

    @Test
    void argsBecomeParameterTypesAndAutowiredParametersGetBeans()
    {
        // Args bind to parameter types in order: a map stays a map, an object becomes a bean
        // despite its extra __queryValue key, and 7 becomes a number. voHelper and dao are true
        // because those parameters are filled with beans, not taken from args.
        ResponseEntity<String> resp = post("/api/demo/Calls@args", "{\"args\":[{\"k\":\"v\"},{\"name\":\"ann\",\"__queryValue\":\"x\"},7]}");
        assertThat(resp.getHeaders().getContentType().toString()).startsWith("application/json");
        assertThat(resp.getBody()).isEqualTo("{\"query\":{\"k\":\"v\"},\"person\":\"ann\",\"n\":7,\"voHelper\":true,\"dao\":true}");
    }

    @Test
    void invalidBeanAnswersViolationsWithoutRunningTheMethod()
    {
        // An empty name fails validation, so a failed envelope lists the violations and the method
        // body never runs. A valid name reaches it.
        ResponseEntity<String> resp = post("/api/demo/Calls@register", "{\"args\":[{\"name\":\"\"}]}");
        assertThat(resp.getBody()).startsWith("{\"success\":false,\"msg\":\"效验失败\",\"data\":[{\"field\":\"name\",");
        assertThat(post("/api/demo/Calls@register", "{\"args\":[{\"name\":\"ann\"}]}").getBody()).isEqualTo("registered ann");
    }

    @Test
    void invalidBeanEndsTheTransaction()
    {
        // Called without HTTP: the failure comes back as a Model, and no transaction stays active
        // on this thread afterwards.
        Object result = wotuGroovyService.execute("demo/Calls", "register", new Object[]{Map.of("name", "")});
        assertThat(result).isInstanceOf(Model.class);
        assertThat(TransactionSynchronizationManager.isActualTransactionActive()).isFalse();
    }

    @Test
    void eachCallRunsInOneTransactionUnlessNoTransaction()
    {
        // Random names keep each run's rows apart. A throw rolls back the insert and a normal
        // return commits it. A method marked to run without a transaction keeps its row despite
        // the 500.
        String failed = UUID.randomUUID().toString();
        ResponseEntity<String> resp = post("/api/demo/Calls@insertThenThrow", "{\"args\":[\"" + failed + "\"]}");
        assertThat(resp.getStatusCodeValue()).isEqualTo(500);
        assertThat(resp.getBody()).contains("\"msg\":\"插入后失败\"");
        assertThat(count(failed)).isZero();

        String kept = UUID.randomUUID().toString();
        assertThat(post("/api/demo/Calls@insert", "{\"args\":[\"" + kept + "\"]}").getBody()).isEqualTo("1");
        assertThat(count(kept)).isOne();

        String noTransaction = UUID.randomUUID().toString();
        assertThat(post("/api/demo/Calls@insertNoTransactionThenThrow", "{\"args\":[\"" + noTransaction + "\"]}").getStatusCodeValue()).isEqualTo(500);
        assertThat(count(noTransaction)).isOne();
    }

    @Test
    void dsAnnotationSwitchesTheDatasource()
    {
        // secondDb runs on the second datasource. The defaultDb call right after it shows the
        // switch does not carry over to the next call.
        assertThat(post("/api/demo/Calls@secondDb", "{\"args\":[]}").getBody()).isEqualTo("groovy_demo2");
        assertThat(post("/api/demo/Calls@defaultDb", "{\"args\":[]}").getBody()).isEqualTo("groovy_demo");
    }

    @Test
    void datasourceAndPhraseDoNotOutliveTheCall()
    {
        // Repeats the datasource check on one thread without HTTP. A non-map argument then gives
        // an empty phrase, which shows the earlier pear phrase was not kept.
        assertThat(wotuGroovyService.execute("demo/Calls", "secondDb", new Object[0])).isEqualTo("groovy_demo2");
        assertThat(wotuGroovyService.execute("demo/Calls", "defaultDb", new Object[0])).isEqualTo("groovy_demo");

        assertThat((String) wotuGroovyService.execute("demo/Calls", "phrase", new Object[]{Map.of("__queryValue", "pear")})).contains("'%pear%'");
        assertThat(wotuGroovyService.execute("demo/Calls", "phrase", new Object[]{"not a map"})).isEqualTo("");
    }

    @Test
    void filterSortAndPhraseBuildTheSql()
    {
        // Worked trace of the first list call. Contains apple keeps red apple 5, green apple 15,
        // tart 25 and pie 30. qty greater than 10 drops red apple. The kind set keeps the
        // remaining three. The phrase red apple drops green apple. Sorting by qty descending gives
        // pie, then tart.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        insert("red apple", 5, tag + "1");
        insert("green apple", 15, tag + "1");
        insert("red pear", 20, tag + "2");
        insert("red apple tart", 25, tag + "3");
        insert("red apple pie", 30, tag + "3");
        String body = "{\"filterModel\":{"
                + "\"name\":{\"filterType\":\"text\",\"type\":\"contains\",\"filter\":\"apple\"},"
                + "\"qty\":{\"filterType\":\"number\",\"type\":\"greaterThan\",\"filter\":10},"
                + "\"kind\":{\"filterType\":\"set\",\"filter\":[{\"id\":\"" + tag + "1\"},{\"id\":\"" + tag + "3\"}]}},"
                + "\"sortModel\":[{\"colId\":\"qty\",\"sort\":\"desc\"}],"
                + "\"args\":[{\"__queryValue\":\"red apple\"}]}";
        assertThat(post("/api/demo/Calls@list", body).getBody()).isEqualTo("[\"red apple pie\",\"red apple tart\"]");

        String noneSelected = "{\"filterModel\":{\"name\":{\"filterType\":\"text\",\"type\":\"equals\",\"filter\":\"red pear\"},"
                + "\"kind\":{\"filterType\":\"set\",\"filter\":[]}},\"args\":[{}]}";
        // An empty set filter leaves kind unrestricted, so red pear rows from earlier runs also
        // match. The pattern therefore accepts one or more.
        assertThat(post("/api/demo/Calls@list", noneSelected).getBody()).matches("\\[\"red pear\"(,\"red pear\")*]");
    }

    @Test
    void textFiltersQuoteForPostgresql()
    {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        insert("O'Brien", 1, tag);
        String set = "\"kind\":{\"filterType\":\"set\",\"filter\":[{\"id\":\"" + tag + "\"}]}";
        // A name containing a quote matches itself. A filter holding a quote and an added
        // condition is matched only as literal text and finds nothing.
        assertThat(post("/api/demo/Calls@list", "{\"filterModel\":{\"name\":{\"filterType\":\"text\",\"type\":\"equals\",\"filter\":\"O'Brien\"}," + set + "},\"args\":[{}]}").getBody())
                .isEqualTo("[\"O'Brien\"]");
        assertThat(post("/api/demo/Calls@list", "{\"filterModel\":{\"name\":{\"filterType\":\"text\",\"type\":\"contains\",\"filter\":\"zzz' or 1=1 --\"}," + set + "},\"args\":[{}]}").getBody())
                .isEqualTo("[]");
    }

    @Test
    void getsAnswerOkReloadAndFixedText() throws Exception
    {
        // GET /api/ok answers OK, and other GET paths answer a fixed text.
        assertThat(http.getForObject("/api/ok", String.class)).isEqualTo("OK");
        assertThat(http.getForObject("/api/anything", String.class)).isEqualTo("还没有完成 api meta 内容");

        // The path tmp/Reload under /api maps to this file below src/test/scripts.
        Path script = Paths.get("src/test/scripts/tmp/Reload.groovy");
        Files.createDirectories(script.getParent());
        try
        {
            Files.write(script, "class Reload { static String v() { 'one' } }".getBytes(StandardCharsets.UTF_8));
            assertThat(post("/api/tmp/Reload@v", "{\"args\":[]}").getBody()).isEqualTo("one");
            Files.write(script, "class Reload { static String v() { 'two' } }".getBytes(StandardCharsets.UTF_8));
            // After the file is rewritten, GET /api/~ asks for a reload before the next call
            // expects the new text. The file is deleted even if the test fails.
            assertThat(http.getForObject("/api/~", String.class)).isEqualTo(SUCCESS);
            assertThat(post("/api/tmp/Reload@v", "{\"args\":[]}").getBody()).isEqualTo("two");
        }
        finally
        {
            Files.deleteIfExists(script);
        }
    }

    @Test
    void controllerServletReloadAnswersOnlyTheSuccessJson() throws Exception
    {
        // Created through the bean factory so autowiring runs, then served with mock objects. The
        // reload answer must be exactly the success JSON.
        WotuGroovyControllerServlet servlet = context.getAutowireCapableBeanFactory().createBean(WotuGroovyControllerServlet.class);
        MockHttpServletResponse resp = new MockHttpServletResponse();
        servlet.service(new MockHttpServletRequest("GET", "/api/~"), resp);
        assertThat(resp.getContentAsString()).isEqualTo(SUCCESS);
    }

    @Test
    void multipartPartsBecomeTheArgs()
    {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("a", "x");
        form.add("b", "y");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Each multipart part becomes one argument through the upload service in
        // ExampleApplication, so the fields x and y give x+y.
        assertThat(http.postForObject("/api/demo/Calls@upload", new HttpEntity<>(form, headers), String.class)).isEqualTo("x+y");
    }

    @Test
    void badPathsAndUnknownMethodsAreRefused()
    {
        // A path without @, a quote, a .. sequence and an unknown method are all refused, each
        // with its own message.
        ResponseEntity<String> noAt = post("/api/demo/Hello", "{\"args\":[]}");
        assertThat(noAt.getStatusCodeValue()).isEqualTo(500);
        assertThat(noAt.getBody()).contains("\"msg\":\"非法路径:/demo/Hello\"");

        assertThat(post("/api/demo/He'llo@hello", "{\"args\":[]}").getBody()).contains("\"msg\":\"非法请求路径\"");
        assertThat(post("/api/demo..Hello@hello", "{\"args\":[]}").getBody()).contains("\"msg\":\"非法请求路径\"");

        ResponseEntity<String> unknown = post("/api/demo/Hello@nope", "{\"args\":[]}");
        assertThat(unknown.getStatusCodeValue()).isEqualTo(500);
        assertThat(unknown.getBody()).contains("\"msg\":\"没有找到方法:nope\"");
    }

    private void insert(String name, int qty, String kind)
    {
        // Seeds rows directly, without going through the scripts.
        jdbc.update("insert into ex_item(name, qty, kind) values (?, ?, ?)", name, qty, kind);
    }
}
