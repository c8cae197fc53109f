/*
 * Holds one process-wide proxy setting in static fields. getProxy turns it into a java.net.Proxy,
 * and setHttpRequestProxyHeader adds Basic proxy credentials to a connection.
 */
package com.symetor.wlpt.httpcomm;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URLConnection;

import org.bouncycastle.util.encoders.Base64;

/**
 * 代理配置
 */
public class ProxyConfig {
	/**
	 * Zero means an HTTP proxy; any other value means SOCKS.
	 */
	private static int proxyType = 0;
	private static String proxyHost = "";
	/**
	 * Used only when proxyHost is non-blank.
	 */
	private static int proxyPort = 8080;
	private static String proxyUserName = "";
	private static String proxyPassword = "";
	public static int getProxyType() {
		return proxyType;
	}
	public static void setProxyType(int proxyType) {
		ProxyConfig.proxyType = proxyType;
	}
	
	public static String getProxyHost() {
		return proxyHost;
	}
	public static int getProxyPort() {
		return proxyPort;
	}
	public static String getProxyUserName() {
		return proxyUserName;
	}
	public static String getProxyPassword() {
		return proxyPassword;
	}
	public static void setProxyHost(String proxyHost) {
		ProxyConfig.proxyHost = proxyHost;
	}

	public static void setProxyPort(int proxyPort) {
		ProxyConfig.proxyPort = proxyPort;
	}
	public static void setProxyUserName(String proxyUserName) {
		ProxyConfig.proxyUserName = proxyUserName;
	}
	public static void setProxyPassword(String proxyPassword) {
		ProxyConfig.proxyPassword = proxyPassword;
	}
	public static Proxy getProxy(){
		Proxy proxy = null;
		// A null or blank host gives a null result, meaning no proxy is configured.
		if(proxyHost!=null&&!"".equals(proxyHost.trim())){
			// InetSocketAddress tries to resolve the host name here, on every call.
			SocketAddress proxyaddr = new InetSocketAddress(proxyHost, proxyPort);
			if(proxyType==0)
				proxy = new Proxy(java.net.Proxy.Type.HTTP,proxyaddr);
			else
				proxy = new Proxy(java.net.Proxy.Type.SOCKS,proxyaddr);
		}
		return proxy;
	}
	
	public static void setHttpRequestProxyHeader(URLConnection conn)
    {
        // With no user name, no header is set, so the password alone is never sent.
        if(proxyUserName == null || "".equals(proxyUserName.trim())){
            return;
        }
        String headerkey = "Proxy-Authorization";
        // User "u" and password "p" give "Basic dTpw", the Base64 of "u:p" in the platform default
        // charset. A null password is appended as the text null.
        String headerValue = "Basic " + new String(Base64.encode((new StringBuilder(String.valueOf(proxyUserName))).append(":").append(proxyPassword).toString().getBytes()));
        conn.setRequestProperty(headerkey, headerValue);
    }
}
