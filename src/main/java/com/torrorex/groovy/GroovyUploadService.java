/*
 * Contract that takes a servlet request and returns a raw List from its multipart content.
 */
package com.torrorex.groovy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface GroovyUploadService
{

	/**
	 * uplaod 正规信息服务
	 */
	public List multipartContentUpload(HttpServletRequest req);
}
