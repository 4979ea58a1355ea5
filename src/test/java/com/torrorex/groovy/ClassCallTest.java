/*
 * Checks that, with dev-mode off, classes inside the scanned package can be called by path and
 * classes outside it are refused.
 */
package com.torrorex.groovy;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.example.ExampleHttpTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "yvan.groovy.dev-mode=false")
class ClassCallTest extends ExampleHttpTest
{
    @Test
    void callsClassesInScanPackageOnly()
    {
        assertThat(post("/api/com/torrorex/example/ExampleApi@hello", "{\"args\":[\"ann\"]}").getBody()).isEqualTo("hello ann");

        // java/lang/System lies outside com.torrorex, so the call is refused with status 500 and a
        // message naming the path.
        ResponseEntity<String> outside = post("/api/java/lang/System@lineSeparator", "{\"args\":[]}");
        assertThat(outside.getStatusCodeValue()).isEqualTo(500);
        assertThat(outside.getBody()).contains("\"msg\":\"非法路径:java/lang/System\"");
    }
}
