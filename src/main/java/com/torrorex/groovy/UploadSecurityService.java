package com.torrorex.groovy;

/**
 * Supplies the header name, token prefix and signing key used to check upload JWTs.
 */
public interface UploadSecurityService
{

    /**
     * 前端登陆验证后，将jwt令牌存放headr的值， 如：header = "YvanToken"               <br/>
     * String headerValue = headerValue + " " + jwt            <br/>
     * <p>
     * 对比可发现 headerValue 包含 tokenHead（如：Bear） 与jwt令牌两个值
     */
    String getTokenHeader();

    /**
     * 默认与 web 协议保持一致：“Bearer”或者Basic，具体按照前端登陆协议保持一致
     */
    String getTokenHead();

    /**
     * 与 jwt 登陆令牌生成的秘钥保持一致
     */
    String getSecretKey();

}
