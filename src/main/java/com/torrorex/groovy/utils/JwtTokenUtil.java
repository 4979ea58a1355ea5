/*
 * Checks JWTs signed with an HMAC key derived from a shared secret string. validateToken derives
 * the key, then parses and verifies the token, reads its exp claim and compares it with the
 * current time. A failure at any step ends as null, and the token then counts as expired.
 */
package com.torrorex.groovy.utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWT认证工具类
 **/
public class JwtTokenUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenUtil.class);

    /**
     * 获取密钥规则
     */
    private static SecretKey getHmacShaKey(String secretKey) {
        // The HMAC key is the Base64 text of the secret, not the secret's own bytes, so the signer
        // must derive it the same way. Keys.hmacShaKeyFor rejects keys under 256 bits. A secret
        // shorter than 22 bytes (21 bytes encode to only 28) makes this throw, and the exception
        // escapes validateToken.
        Base64.Encoder encoder = Base64.getEncoder();
        String encode = encoder.encodeToString(secretKey.getBytes());
        //工具类
        return Keys.hmacShaKeyFor(encode.getBytes());
    }

    /**
     * 验证令牌
     */
    public static boolean validateToken(String secretKey, String token) {
        return !isTokenExpired(getHmacShaKey(secretKey), token);
    }

    /**
     * 是否已过期
     */
    private static boolean isTokenExpired(SecretKey secretKey, String token) {
        Date expiredDate = getExpiredDateFromToken(secretKey, token);
        // 无法解析的令牌按已过期处理
        if (expiredDate == null) {
            return true;
        }
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        LOGGER.info("过期时间:{}", fmt.print(new DateTime(expiredDate)));
        return expiredDate.before(new Date());
    }

    /**
     * 从令牌中获取过期时间
     */
    private static Date getExpiredDateFromToken(SecretKey secretKey, String token) {
        Claims claims = getClaimsFromToken(secretKey, token);
        if (claims == null) {
            return null;
        }
        // A token with no exp claim gives null here and is therefore treated as expired.
        return claims.getExpiration();
    }

    /**
     * 从令牌中获取数据声明
     */
    private static Claims getClaimsFromToken(SecretKey secretKey, String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        Claims claims = null;
        try {
            //parse后验证并返回jwt或jws
            JwtParser parser = Jwts.parserBuilder().setSigningKey(secretKey).build();
            Jws<Claims> claimsJws = parser.parseClaimsJws(token);
            //验证失败，抛出异常
            claims = claimsJws.getBody();
        } catch (Exception e) {
            // Bad signatures, malformed text and tokens the parser already finds expired all end
            // here, so callers see false instead of an exception.
            LOGGER.error("JWT格式验证失败");
        }
        return claims;
    }
}
