/*
 * Wraps HTTPS exchanges (POST of a text message, GET download into a file, POST upload of a file
 * as Base64 inside XML) using a client-certificate TLS context built from one PKCS12 file. The
 * constructor and updateCertFileInfo load that file twice: once into the signing helper and once
 * into sslContext, which every request method installs on its connection. Loading the key store
 * also fills pfxCert as a side effect, and getInvalidDate and getCertNO read it. Request methods
 * return a string instead of throwing: the response body, a fixed success code, or an error
 * message built by StringUtil.errMsg1 with a WLPTErr code.
 */
package com.symetor.wlpt.httpcomm;

import com.symetor.wlpt.log.ExceptionUtil;
import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.sign.SignXmlMessageForCertfile;
import com.symetor.wlpt.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.util.encoders.Base64;

public class JavaHttpsComm implements HttpsComm {

	private String custId = "";
	private String operId = "";
	/**
	 * Written by getSSLContext itself as well as by its callers; read by every request method when
	 * it sets the socket factory.
	 */
	private SSLContext sslContext = null;
	/**
	 * Set only inside getKeyStore, so it follows whichever certificate file was loaded last; null
	 * until then or when the store has no certificate under its first alias.
	 */
	private X509Certificate pfxCert = null;
	private SignXmlMessageForCertfile sign = null;

	/**
	 * The signer is built first, so if it throws, no TLS context is built and the object is never
	 * returned.
	 */
	public JavaHttpsComm(String custId, String operId, String sCertFile, String sCertPassword) throws Exception {
		this.custId = custId;
		this.operId = operId;
		sign = new SignXmlMessageForCertfile(sCertFile, sCertPassword);
		sslContext = getSSLContext(sCertFile, sCertPassword);
	}

	@Override
	public void updateCertFileInfo(String sCertFile, String sCertPassword) throws Exception {
		sign.updateCertInfo(sCertFile, sCertPassword);
		sslContext = getSSLContext(sCertFile, sCertPassword);
	}

	@Override
	public String sendPost(String url, String param) {
		PrintWriter out = null;
		BufferedReader in = null;
		String sResponseXml = "";
		try {
			URL realUrl = new URL(url);
			HttpsURLConnection conn = null;
			Proxy proxy = ProxyConfig.getProxy();
			if (proxy == null) {
				conn = (HttpsURLConnection)realUrl.openConnection();
			} else {
				conn = (HttpsURLConnection)realUrl.openConnection(proxy);
			}

			try {
				// If getSSLContext failed during init, sslContext can hold a context that was
				// never initialised; getSocketFactory then throws and the caller gets
				// WLPTErr_C000.
				conn.setSSLSocketFactory(this.sslContext.getSocketFactory());
			} catch (Exception e) {
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C000", "初始化网络连接异常，请检查证书信息是否正确。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			// Headers, timeouts and the hostname verifier must be set before getOutputStream opens
			// the connection.
			this.setHttpCommon(conn);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			try {
				// Both request and response use GB18030, so param is sent as characters and never
				// as raw bytes.
				out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "GB18030"));
			} catch (IOException e) {
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C001", "连接服务器失败，请核查网络情况。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			out.print(param);
			out.flush();
			
			// Any status other than 200 returns WLPTErr_C002 at once without reading the body; the
			// finally block still closes the writer.
			int nHttpStatusCode = conn.getResponseCode();
			if (nHttpStatusCode == HttpURLConnection.HTTP_OK) {
			    in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GB18030"));
			} else {
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C002", "服务端返回异常（HTTP状态码：" + String.valueOf(nHttpStatusCode) + "）（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
				return sResponseXml;
			}
			
			String sLine = null;
			StringBuffer sb = new StringBuffer();
			// readLine drops line endings, so a body of "<a>" and "</a>" on two lines comes back
			// as "<a></a>".
			while ((sLine = in.readLine()) != null) {
				sb.append(sLine);
			}
			sResponseXml = sb.toString();
		} catch (IOException e) {
			WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
			sResponseXml = StringUtil.errMsg1("", "WLPTErr_C003", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				// A close failure overwrites whatever was set before, including a complete
				// response, with WLPTErr_C004.
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C004", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
			}
		}
		return sResponseXml;
	}

	@Override
	public String downloadFile(String url, String sFileName, int nStarPos, int nDownSize) {
		String sResponseXml = "";
		FileOutputStream fileOutStream = null;
		try {
			// Opened in append mode, so each call adds bytes to the end of an existing file; the
			// file is opened before any network work, so a bad path gives WLPTErr_DF01 without
			// connecting.
			fileOutStream = new FileOutputStream(new File(sFileName), true);
		} catch (FileNotFoundException e1) {
			sResponseXml = StringUtil.errMsg1("", "WLPTErr_DF01", e1.getMessage());
			return sResponseXml;
		}
		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(fileOutStream);
		BufferedInputStream bufferedInput = null;
		try {
			URL realUrl = new URL(url);
			HttpsURLConnection conn = null;
			Proxy proxy = ProxyConfig.getProxy();
			if (proxy == null) {
				conn = (HttpsURLConnection)realUrl.openConnection();
			} else {
				conn = (HttpsURLConnection)realUrl.openConnection(proxy);
			}
			
			try {
				conn.setSSLSocketFactory(this.sslContext.getSocketFactory());
			} catch (Exception e) {
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C000", "初始化网络连接异常，请检查证书信息是否正确。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			this.setHttpCommon(conn);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			try {
				// Early returns from here and from the socket factory step still pass through the
				// finally block, which closes the file streams.
				conn.connect();
			} catch (IOException e) {
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C001", "连接服务器失败，请核查网络情况。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			int nHttpStatusCode = conn.getResponseCode();
			if (nHttpStatusCode == HttpURLConnection.HTTP_OK) {
			    bufferedInput = new BufferedInputStream(conn.getInputStream());
				byte[] in_data = new byte[8192];
				int count;
				while ((count = bufferedInput.read(in_data)) != -1) {
					bufferedOutStream.write(in_data, 0, count);
				}
				bufferedOutStream.flush();
				// Success returns only this fixed code; the downloaded bytes are in the file, not
				// the string.
				sResponseXml = "<RETURN_CODE>000000</RETURN_CODE>";
			} else {
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C002", "服务端返回异常（HTTP状态码：" + String.valueOf(nHttpStatusCode) + "）（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
			}
		} catch (IOException e) {
			WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
			sResponseXml = StringUtil.errMsg1("", "WLPTErr_C003", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
		} finally {
			try {
				if (bufferedInput != null) {
					bufferedInput.close();
				}
				if (bufferedOutStream != null) {
					bufferedOutStream.close();
				}
				if (fileOutStream != null) {
					fileOutStream.close();
				}
			} catch (IOException e) {
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C004", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
			}
		}
		return sResponseXml;
	}

	@Override
	public String uploadFile(String url, String sFileName) {
		String sResponseXml = "";
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		PrintWriter out = null;
		BufferedReader in = null;
		try {
			// The file is opened before connecting, so a missing file gives WLPTErr_UF01 with no
			// request sent.
			fileInputStream = new FileInputStream(new File(sFileName));
			bufferedInputStream = new BufferedInputStream(fileInputStream);
		} catch (FileNotFoundException e1) {
			sResponseXml = StringUtil.errMsg1("", "WLPTErr_UF01", e1.getMessage());
			return sResponseXml;
		}
		try {
			URL realUrl = new URL(url);
			HttpsURLConnection conn = null;
			Proxy proxy = ProxyConfig.getProxy();
			if (proxy == null) {
				conn = (HttpsURLConnection)realUrl.openConnection();
			} else {
				conn = (HttpsURLConnection)realUrl.openConnection(proxy);
			}
			
			try {
				conn.setSSLSocketFactory(this.sslContext.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C000", "初始化网络连接异常，请检查证书信息是否正确。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			this.setHttpCommon(conn);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			StringBuffer sbUploadData = new StringBuffer();
			int nReadUnit = 1024 * 10;
			int nReadIndex = 0;
			byte in_data[] = new byte[nReadUnit];
			int nReadLen = 0;
			long nTotalRead = 0;
			// Each read of up to 10240 bytes is encoded on its own, so a 25000-byte file gives
			// three elements for 10240, 10240 and 4520 bytes; since 10240 is not a multiple of 3,
			// every full chunk ends with Base64 padding and each element must be decoded
			// separately.
			while ((nReadLen = bufferedInputStream.read(in_data, nReadIndex, nReadUnit)) != -1) {
				byte data[] = new byte[nReadLen];
				System.arraycopy(in_data, 0, data, 0, nReadLen);
				String sBase64Encoder = Base64.toBase64String(data);
				nTotalRead = nTotalRead + nReadLen;
				sbUploadData.append("<uploadcontent xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" " + "dt:dt=\"bin.base64\">" + sBase64Encoder + "</uploadcontent>");
			}
			// The whole request is built in memory before sending; sFileName goes in exactly as
			// passed, and an empty file yields size 0 with no uploadcontent element.
			String sSendParam = "<?xml version=\"1.0\"?><root>" + "<uploadfilename>" + sFileName + "</uploadfilename><uploadfilesize>" + String.valueOf(nTotalRead) + "</uploadfilesize>" + sbUploadData.toString() + "</root>";
			try {
				out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "GB18030"));
			} catch (IOException e) {
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C001", "连接服务器失败，请核查网络情况。(" + e.getMessage() + ")");
				return sResponseXml;
			}
			out.print(sSendParam);
			out.flush();
			
			int nHttpStatusCode = conn.getResponseCode();
			if (nHttpStatusCode == HttpURLConnection.HTTP_OK) {
			    in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GB18030"));
				String sLine = null;
				StringBuffer sb = new StringBuffer();
				while ((sLine = in.readLine()) != null) {
					sb.append(sLine);
				}
				sResponseXml = sb.toString();
			} else {
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C002", "服务端返回异常（HTTP状态码：" + String.valueOf(nHttpStatusCode) + "）（如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！）");
			}
		} catch (IOException e) {
			WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
			sResponseXml = StringUtil.errMsg1("", "WLPTErr_C003", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				WlptLogger.getInstance().info(ExceptionUtil.printStackTraceToString(e));
				sResponseXml = StringUtil.errMsg1("", "WLPTErr_C004", "请求处理异常，如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！(" + e.getMessage() + ")");
			}
		}
		return sResponseXml;
	}

	/**
	 * Builds the context from the key store's key manager; passing null trust managers makes JSSE
	 * use its default trust store. The four listed checked exceptions are re-thrown as plain
	 * Exception carrying only the message, while other exceptions from getKeyStore pass through
	 * unchanged.
	 */
	private SSLContext getSSLContext(String sCertFile, String sCertPassword) throws Exception {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(getKeyStore(sCertFile, sCertPassword), sCertPassword.toCharArray());
			KeyManager[] keyManagers = kmf.getKeyManagers();
			// Assigns the field directly, so the instance's context is replaced before init has
			// succeeded.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			throw new Exception(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new Exception(e.getMessage());
		} catch (KeyStoreException e) {
			throw new Exception(e.getMessage());
		} catch (KeyManagementException e) {
			throw new Exception(e.getMessage());
		}
		return sslContext;
	}

	/**
	 * Returns the loaded store and, as a side effect, sets pfxCert from its first alias.
	 */
	private KeyStore getKeyStore(String sCertFile, String sCertPassword) throws Exception {
		KeyStore keyStore = null;
		FileInputStream fis = null;
		try {
			keyStore = KeyStore.getInstance("PKCS12");
			fis = new FileInputStream(new File(sCertFile));
			// An empty password loads the store with a null password, while getSSLContext still
			// passes an empty char array to the key manager.
			if (!"".equals(sCertPassword)) {
				keyStore.load(fis, sCertPassword.toCharArray());
			} else {
				keyStore.load(fis, null);
			}
			String alias = "";
			Enumeration<String> enumas = keyStore.aliases();
			// Only the first alias is used; with no aliases, alias stays "" and getCertificate
			// returns null, leaving pfxCert null.
			if (enumas.hasMoreElements()) {
				alias = enumas.nextElement();
			}
			pfxCert = (X509Certificate)keyStore.getCertificate(alias);
		} catch (Exception e) {
			throw e;
		} finally {
			// Errors while closing are ignored so they cannot hide a load failure or a successful
			// result.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return keyStore;
	}

	@Override
	public String getInvalidDate() {
		if (pfxCert == null) {
			return null;
		}
		// Formats the certificate's notAfter date in the JVM's default time zone, for example
		// "2030-01-31".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(pfxCert.getNotAfter());
	}

	@Override
	public String getCertNO() {
		if (pfxCert == null) {
			return "";
		}
		String sCertNo = "";
		String sUserInfo = pfxCert.getSubjectDN().getName();
		// The last "CN=" is used and cut at the next comma: for "OU=a, CN=12345, O=b" the result
		// is "12345"; with no "CN=", the result is "".
		int nIndex = sUserInfo.lastIndexOf("CN=");
		if (nIndex != -1) {
			sCertNo = sUserInfo.substring(nIndex + 3);
			nIndex = sCertNo.indexOf(",");
			if (nIndex != -1) {
				sCertNo = sCertNo.substring(0, nIndex);
			}
		}
		return sCertNo;
	}

	@Override
	public String getCustId() {
		return custId;
	}

	@Override
	public String getOperId() {
		return operId;
	}

	@Override
	public SignXmlMessageForCertfile getSign() {
		return sign;
	}

	private void setHttpCommon(HttpsURLConnection conn) {
		conn.setHostnameVerifier(new MyHostnameVerifier());
		// Connect timeout is 20 seconds and read timeout 130 seconds, applied to every request
		// because each method calls this before choosing its HTTP method.
		conn.setConnectTimeout(1000 * 20);
		conn.setReadTimeout(1000 * 130);
		conn.setRequestProperty("accept", "*/*");
		conn.setRequestProperty("connection", "Keep-Alive");
		conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
		// Called last so the proxy header is added after the fixed headers on the same connection.
		ProxyConfig.setHttpRequestProxyHeader(conn);
	}
}
