/*
 * Checks that JwtTokenUtil.validateToken accepts a token only when it is unexpired and signed with
 * the given secret, building each case's token with jjwt.
 */
package com.torrorex.groovy.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.junit.jupiter.api.Test;

class JwtTokenUtilTest
{
    private static final String SECRET = "an-example-secret-of-32-bytes!!!";

    private static String token(String secret, long expiresInMillis)
    {
        // The HMAC key is the UTF-8 bytes of the secret's Base64 text, not the raw secret: 32
        // secret bytes become 44 characters, a 352-bit key.
        byte[] key = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        return Jwts.builder().setSubject("ann").setExpiration(new Date(System.currentTimeMillis() + expiresInMillis))
                .signWith(Keys.hmacShaKeyFor(key)).compact();
    }

    @Test
    void acceptsOnlyUnexpiredTokensSignedWithTheSecret()
    {
        assertThat(JwtTokenUtil.validateToken(SECRET, token(SECRET, 60_000))).isTrue();
        // A negative offset sets the expiration a minute in the past.
        assertThat(JwtTokenUtil.validateToken(SECRET, token(SECRET, -60_000))).isFalse();
        assertThat(JwtTokenUtil.validateToken(SECRET, token("another-secret-of-32-bytes!!!!!!", 60_000))).isFalse();
        // Blank input must give false rather than throw.
        assertThat(JwtTokenUtil.validateToken(SECRET, " ")).isFalse();
    }
}
