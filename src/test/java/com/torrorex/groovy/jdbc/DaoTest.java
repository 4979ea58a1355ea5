/*
 * Tests the DAO layer through the demo/DaoDemo script and the /sql servlet. They cover built and
 * plain SQL, guards against empty conditions, PostgreSQL calls, MyBatis statements, value
 * conversion in results, datasource choice and VO helpers.
 */
package com.torrorex.groovy.jdbc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.jayway.jsonpath.JsonPath;
import com.torrorex.example.ExampleHttpTest;
import com.torrorex.groovy.WotuSqlServlet;
import com.torrorex.groovy.jdbc.utils.DaoExecuterUpdateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class DaoTest extends ExampleHttpTest
{
    /**
     * JUnit creates one instance per test method by default, so each test sees a new
     * eight-character tag.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    private WotuSqlServlet sqlServlet;

    /**
     * arg goes into the args array unchanged, so string values must already carry their JSON
     * quotes.
     */
    private String call(String method, String arg)
    {
        return post("/api/demo/DaoDemo@" + method, "{\"args\":[" + arg + "]}").getBody();
    }

    @Test
    void builtSqlWritesRowsWithTheExtensionFields()
    {
        // The example values in the row strings come from ExampleDaoExtention through map-based
        // writes.
        assertThat(call("builtSql", "\"" + tag + "\"")).isEqualTo("[\"a:10:example:example\",\"d:4:example:null\"]");
    }

    @Test
    void emptyWheresAndSetsAreRefused()
    {
        // Deletes with an empty condition map or an empty id list are refused. So are updates with
        // no fields to set.
        ResponseEntity<String> noWhere = post("/api/demo/DaoDemo@deleteAny", "{\"args\":[{}]}");
        assertThat(noWhere.getStatusCodeValue()).isEqualTo(500);
        assertThat(noWhere.getBody()).contains("where字段不能为空");
        assertThat(call("deleteByIds", "[]")).contains("where字段不能为空");
        assertThatThrownBy(() -> DaoExecuterUpdateUtils.getUpdateAnySql("ex_item", Map.of(), Map.of("id", 1))).hasMessage("update字段不能为空");
    }

    @Test
    void plainSqlTakesParameters()
    {
        // null:null shows that plain SQL gets no extension columns. meta maps each result column
        // to its database type.
        assertThat(call("plainSql", "\"" + tag + "\""))
                .isEqualTo("{\"inserted\":1,\"rows\":[\"e:6:null:null\"],\"meta\":{\"created_at\":\"timestamp\",\"name\":\"varchar\"}}");
    }

    @Test
    void postgresqlSequenceSessionProceduresAndFunctions()
    {
        assertThat(call("postgresql", "\"" + tag + "\"")).isEqualTo("[1,1,1,1,\"7\",\"ann\",\"postgresql\"]");
    }

    @Test
    void failingProcedureAnswersItsMessage()
    {
        ResponseEntity<String> resp = post("/api/demo/DaoDemo@fail", "{\"args\":[]}");
        assertThat(resp.getStatusCodeValue()).isEqualTo(500);
        // The text raised by the procedure, including its leading space, becomes msg in the failed
        // answer.
        assertThat(resp.getBody()).contains("\"msg\":\" 库存不足\"");
    }

    @Test
    void mapperStatementsGetTheExtensionFields()
    {
        // Statements from a MyBatis mapper also get the extension columns, added through
        // MybatisSqlInterceptor.
        assertThat(call("mybatis", "\"" + tag + "\"")).isEqualTo("[2,[\"3:example:example\",\"3:example:example\"],0]");
    }

    @Test
    void selectListAnyConvertsTimestampsDecimalsAndNullText()
    {
        jdbc.update("insert into ex_item(name, price, kind) values (?, 12.5, 'null')", tag);
        String body = post("/sql/example.items", "{\"args\":[{\"name\":\"" + tag + "\"}]}").getBody();
        // The decimal 12.5 comes back as the string 12.50, the stored text null as an empty
        // string, and the timestamp as a number.
        assertThat((Object) JsonPath.read(body, "$.data[0].price")).isEqualTo("12.50");
        assertThat((Object) JsonPath.read(body, "$.data[0].kind")).isEqualTo("");
        assertThat((Object) JsonPath.read(body, "$.data[0].created_at")).isInstanceOf(Long.class);
    }

    @Test
    void sqlServletRunsStatementsWithArgsOnTheChosenDatasource() throws Exception
    {
        jdbc.update("insert into ex_item(name) values (?), (?)", tag, tag + "x");
        String body = post("/sql/example.items", "{\"args\":[{\"name\":\"" + tag + "\"}]}").getBody();
        assertThat((Object) JsonPath.read(body, "$.success")).isEqualTo(true);
        // Of the rows tag and tagx, only tag comes back, so the name argument is matched exactly.
        assertThat((Object) JsonPath.read(body, "$.data[*].name")).asList().containsExactly(tag);

        // Without a db key the default datasource answers; db second selects the other database.
        assertThat(post("/sql/example.db", "{}").getBody()).isEqualTo("{\"success\":true,\"msg\":null,\"data\":[{\"db\":\"groovy_demo\"}]}");
        assertThat(post("/sql/example.db", "{\"db\":\"second\"}").getBody()).isEqualTo("{\"success\":true,\"msg\":null,\"data\":[{\"db\":\"groovy_demo2\"}]}");

        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/sql/example.db");
        req.setContent("{\"db\":\"second\"}".getBytes(StandardCharsets.UTF_8));
        // The servlet is called directly with the mock request bound to the thread. Afterwards no
        // datasource is left on the dynamic datasource stack. The finally block unbinds the
        // request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
        try
        {
            sqlServlet.service(req, new MockHttpServletResponse());
            assertThat(DynamicDataSourceContextHolder.peek()).isNull();
        }
        finally
        {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void voHelperGroupsFieldsByTableAndValidates()
    {
        // The row holds only the table's fields plus create_user, the violations name itemName,
        // and exactly one row is written.
        assertThat(call("vo", "\"" + tag + "\""))
                .isEqualTo("{\"row\":{\"name\":\"" + tag + "\",\"qty\":3,\"create_user\":\"example\"},\"violations\":[\"itemName\"]}");
        assertThat(count(tag)).isOne();
    }
}
