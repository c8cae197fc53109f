package stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 替身：CCBComm 本地库在 Java 一侧的实现（厂商库以 USB Key 证书做 HTTPS 通讯），libCCBComm.so 把调用转到这里。
 * 模拟 USB Key：系统属性 ukey.file（PKCS12 文件）与 ukey.password（口令）；没有 Key 时不建立连接，返回错误应答。
 * 信任库取 JVM 缺省（javax.net.ssl.trustStore）。
 */
public class UKeyComm {
	private static final String ENCODING = "GB18030";

	/** 在第一个 ? 处拆开地址，其余部分作为报文体 POST */
	public static byte[] sendRequest(byte[] url, int length, int type) throws IOException {
		String sUrl = new String(url, 0, length, ENCODING);
		int nIndex = sUrl.indexOf('?');
		String sParam = nIndex == -1 ? "" : sUrl.substring(nIndex + 1);
		return post(nIndex == -1 ? sUrl : sUrl.substring(0, nIndex), sParam.getBytes(ENCODING));
	}

	/** 以与 JavaHttpsComm 相同的 <root>…<uploadcontent> 报文上传文件 */
	public static byte[] uploadFile(byte[] url, int urlLength, byte[] fileName, int fileNameLength) throws IOException {
		String sFileName = new String(fileName, 0, fileNameLength, ENCODING);
		byte[] data = Files.readAllBytes(Paths.get(sFileName));
		String sBody = "<?xml version=\"1.0\"?><root><uploadfilename>" + sFileName + "</uploadfilename><uploadfilesize>" + data.length
				+ "</uploadfilesize><uploadcontent xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"bin.base64\">"
				+ Base64.getEncoder().encodeToString(data) + "</uploadcontent></root>";
		return post(new String(url, 0, urlLength, ENCODING), sBody.getBytes(ENCODING));
	}

	/** GET 下载，收到的字节写在文件的 startPos 处 */
	public static byte[] downloadFile(byte[] url, int urlLength, byte[] fileName, int fileNameLength, int startPos, int downSize)
			throws IOException {
		try {
			HttpsURLConnection conn = open(new String(url, 0, urlLength, ENCODING));
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				return error("WLPTErr_C002", "服务端返回异常（HTTP状态码：" + conn.getResponseCode() + "）");
			}
			try (InputStream in = conn.getInputStream();
					RandomAccessFile out = new RandomAccessFile(new String(fileName, 0, fileNameLength, ENCODING), "rw")) {
				out.seek(startPos);
				out.write(in.readAllBytes());
			}
			return "<RETURN_CODE>000000</RETURN_CODE>".getBytes(ENCODING);
		} catch (Exception e) {
			return error("WLPTErr_C003", "请求处理异常(" + e.getMessage() + ")");
		}
	}

	/** Key 中证书的到期日 yyyy-MM-dd */
	public static byte[] getInvalidDate() throws IOException {
		X509Certificate cert = keyCert();
		return cert == null ? new byte[0] : new SimpleDateFormat("yyyy-MM-dd").format(cert.getNotAfter()).getBytes(ENCODING);
	}

	/** Key 中证书的 CN */
	public static byte[] getCertNum() throws Exception {
		X509Certificate cert = keyCert();
		if (cert == null) {
			return new byte[0];
		}
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString().getBytes(ENCODING);
			}
		}
		return new byte[0];
	}

	private static byte[] post(String sUrl, byte[] body) throws IOException {
		try {
			HttpsURLConnection conn = open(sUrl);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				return error("WLPTErr_C002", "服务端返回异常（HTTP状态码：" + conn.getResponseCode() + "）");
			}
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return error("WLPTErr_C003", "请求处理异常(" + e.getMessage() + ")");
		}
	}

	/** 以 Key 中的证书建立连接；没有 Key 时抛出异常 */
	private static HttpsURLConnection open(String sUrl) throws Exception {
		KeyStore ks = keyStore();
		if (ks == null) {
			throw new IOException("未检测到USB Key");
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, System.getProperty("ukey.password").toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsURLConnection conn = (HttpsURLConnection) new URL(sUrl).openConnection();
		conn.setSSLSocketFactory(ssl.getSocketFactory());
		return conn;
	}

	private static KeyStore keyStore() {
		String sFile = System.getProperty("ukey.file");
		String sPassword = System.getProperty("ukey.password");
		if (sFile == null || sPassword == null) {
			return null;
		}
		try (InputStream in = new FileInputStream(sFile)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, sPassword.toCharArray());
			return ks;
		} catch (Exception e) {
			return null;
		}
	}

	private static X509Certificate keyCert() {
		try {
			KeyStore ks = keyStore();
			return ks == null ? null : (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] error(String sCode, String sMsg) throws IOException {
		return ("<?xml version=\"1.0\" encoding=\"GB18030\"?><TX><RETURN_CODE>" + sCode + "</RETURN_CODE><RETURN_MSG>" + sMsg
				+ "</RETURN_MSG></TX>").getBytes(ENCODING);
	}
}
