/*
 * Delegates hostname checks to the JVM default verifier that is captured once at class load.
 */
package com.symetor.wlpt.httpcomm;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 主机名校验，交由平台默认的主机名校验器处理
 */
public class MyHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) {
		// Rejects every host if there is no default, or if the default is this class, which would
		// otherwise call itself.
		if (platformVerifier == null || platformVerifier instanceof MyHostnameVerifier) {
			return false;
		}
		return platformVerifier.verify(hostname, session);
	}

}
