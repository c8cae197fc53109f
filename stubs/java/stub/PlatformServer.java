package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * 替身：银行外网平台服务端（不是平台本身）。
 * 本机回环上的一个 HTTPS 服务，提供交易、地址查询、文件上传下载与监控各路径，其他路径取 files 目录中的文件，
 * 文件只在 files 目录中读取、只写入 upload 目录；每个请求打印一行记录（路径与主要参数）。
 * 参数取自查询串或表单报文体，按 GB18030 做 URL 解码；应答为 GB18030。
 * 服务端证书：系统属性 server.keystore（缺省 target/keys/server.p12，口令 changeit）。
 * 用法：java stub.PlatformServer 端口 files目录 upload目录 [NEW_COMMAND]
 */
public class PlatformServer {
	private static final String ENCODING = "GB18030";
	private final HttpsServer server;
	private final File filesDir;
	private final File uploadDir;
	private final List<String> record = Collections.synchronizedList(new ArrayList<String>());
	private volatile String newCommand;
	private volatile String merchantAnswer;

	public static void main(String[] args) throws Exception {
		new PlatformServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args.length > 3 ? args[3] : null);
		System.out.println("platform stand-in listening on https://localhost:" + args[0]);
	}

	public PlatformServer(int nPort, File filesDir, File uploadDir, String newCommand) throws Exception {
		this.filesDir = filesDir.getCanonicalFile();
		this.uploadDir = uploadDir.getCanonicalFile();
		this.newCommand = newCommand;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/keys/server.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", nPort), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 已收到请求的记录，每个请求一行 */
	public List<String> getRecord() {
		return record;
	}

	/** 下一次监控应答以 FLAG 1 推送该命令 */
	public void setNewCommand(String newCommand) {
		this.newCommand = newCommand;
	}

	/** 下一次商户地址查询（NWWL01）以该内容应答，如相对的渠道名 MER00##MER00##MER00 */
	public void setMerchantAnswer(String merchantAnswer) {
		this.merchantAnswer = merchantAnswer;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String sPath = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			boolean bUpload = sPath.endsWith("B2BFile4WLPT");
			if (!bUpload) {
				params.putAll(parse(new String(body, ENCODING)));
			}
			String sHost = ex.getRequestHeaders().getFirst("Host");
			String sTxXml = params.getOrDefault("txXml", "");
			switch (sPath) {
			case "/NCCB/NECV6B2BMainPlatWLPT":
			case "/NCCB/NECV5B2BMainPlatWLPT":
				trade(ex, sPath, sTxXml);
				break;
			case "/NCCB/MER00B2BMainPlat":
				if ("NWWL01".equals(params.get("TXCODE"))) {
					log(sPath + " TXCODE=NWWL01 CUSTOMERID=" + params.get("CUSTOMERID"));
					String sBase = "https://" + sHost + "/NCCB/MER00";
					String sAnswer = merchantAnswer;
					merchantAnswer = null;
					reply(ex, 200, text("success::" + (sAnswer != null ? sAnswer
							: sBase + "B2BMainPlat##" + sBase + "FileDownload4WLPT##" + sBase + "File4WLPT")));
				} else {
					trade(ex, sPath, sTxXml);
				}
				break;
			case "/NCCB/NECV6PubQuery_W":
				log(sPath + " TXCODE=" + params.get("TXCODE") + " CUSTOMERID=" + params.get("CUSTOMERID") + " USERID=" + params.get("USERID"));
				// 与真实平台一样以平台域名公布地址，由库的专线逻辑改指请求的主机
				reply(ex, 200, text(addressList("https://b2b.bank.example")));
				break;
			case "/NCCB/NECV5B2BFile4WLPT":
			case "/NCCB/NECV6B2BFile4WLPT":
				upload(ex, sPath, params, new String(body, ENCODING));
				break;
			case "/NCCB/NECV5B2BFileDownload4WLPT":
				sendFile(ex, sPath + " SOURCE=" + element(sTxXml, "SOURCE"), element(sTxXml, "SOURCE"));
				break;
			case "/WLPT_MON/NECV5FileSize4WLPT":
				fileSize(ex, sPath, params, "0");
				break;
			case "/WLPT_MON/NECV5DownloadFile4WinWLPT":
				block(ex, sPath, params);
				break;
			case "/NCCB/MER00FileDownload4WLPT":
				if ("0".equals(params.get("flag"))) {
					fileSize(ex, sPath, params, "-3");
				} else {
					block(ex, sPath, params);
				}
				break;
			case "/WLPT_MON/NECV5processServlet":
				monitor(ex, sPath, params.getOrDefault("msg", ""));
				break;
			default:
				// 其他路径：files 目录中的普通网页文件
				sendFile(ex, sPath, sPath);
			}
		} catch (Exception e) {
			log(ex.getRequestURI().getPath() + " 500 " + e);
			reply(ex, 500, new byte[0]);
		}
	}

	/** 交易：复制流水号、客户号、交易码，回显 TX_INFO；带签名时验签 */
	private void trade(HttpExchange ex, String sPath, String sTxXml) throws IOException {
		String sSign = "none";
		String sCode = "000000";
		String sMsg = "交易成功";
		if (sTxXml.contains("<SIGN_INFO>")) {
			boolean bVerified = verify(sTxXml);
			sSign = bVerified ? "verified" : "failed";
			if (!bVerified) {
				sCode = "YBLA01";
				sMsg = "验签失败";
			}
		}
		log(sPath + " TX_CODE=" + element(sTxXml, "TX_CODE") + " CUST_ID=" + element(sTxXml, "CUST_ID") + " USER_ID="
				+ element(sTxXml, "USER_ID") + " SIGN=" + sSign);
		reply(ex, 200, text(tx(sTxXml, sCode, sMsg, element(sTxXml, "TX_INFO"))));
	}

	/** MD5withRSA 验签：签名内容为 <REQUEST_SN>…</TX_INFO>，或去掉签名块后的整个报文 */
	private static boolean verify(String sTxXml) {
		try {
			String sBlock = sTxXml.substring(sTxXml.indexOf("<SIGN_INFO>"), sTxXml.indexOf("</SIGNCERT>") + "</SIGNCERT>".length());
			byte[] sig = Base64.getMimeDecoder().decode(element(sTxXml, "SIGN_INFO"));
			Signature verifier = Signature.getInstance("MD5withRSA");
			verifier.initVerify(CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(element(sTxXml, "SIGNCERT").getBytes("ISO-8859-1"))));
			String sPart = sTxXml.substring(sTxXml.indexOf("<REQUEST_SN>"), sTxXml.indexOf("</TX_INFO>") + "</TX_INFO>".length());
			verifier.update(sPart.getBytes(ENCODING));
			if (verifier.verify(sig)) {
				return true;
			}
			verifier.update(sTxXml.replace(sBlock, "").getBytes(ENCODING));
			return verifier.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	private static String addressList(String sBase) {
		String[][] keys = { { "EBS_URL", "/NCCB/NEC%sB2BMainPlatWLPT" }, { "WEB_URL", "/WLPT_MON/NEC%sprocessServlet" },
				{ "UPLOAD_URL", "/NCCB/NEC%sB2BFile4WLPT" }, { "DOWNLOAD_URL", "/NCCB/NEC%sB2BFileDownload4WLPT" },
				{ "BIG_DOWNLOAD_URL", "/WLPT_MON/NEC%sDownloadFile4WinWLPT" },
				{ "BIG_DOWNLOAD_FILE_SIZE_URL", "/WLPT_MON/NEC%sFileSize4WLPT" }, { "BIG_UPLOAD_URL", "/WLPT_MON/NEC%sUploadFile4WLPT" } };
		StringBuilder sb = new StringBuilder("success::");
		for (String[] key : keys) {
			sb.append("P1_").append(key[0]).append('=').append(sBase).append(String.format(key[1], "V6")).append("##");
			sb.append("NEC_").append(key[0]).append('=').append(sBase).append(String.format(key[1], "V5")).append("##");
		}
		return sb.append("end::").toString();
	}

	/** 上传：拼接各段 base64 内容，核对压缩包与原文件大小，解压到 upload 目录 */
	private void upload(HttpExchange ex, String sPath, Map<String, String> params, String sBody) throws IOException {
		String sTxXml = params.getOrDefault("txXml", "");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		Matcher m = Pattern.compile("<uploadcontent[^>]*>(.*?)</uploadcontent>", Pattern.DOTALL).matcher(sBody);
		while (m.find()) {
			zip.write(Base64.getMimeDecoder().decode(m.group(1)));
		}
		String sName = "";
		long nSize = -1;
		if (String.valueOf(zip.size()).equals(params.get("uploadzipfilesize"))) {
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
				ZipEntry entry = in.getNextEntry();
				File target = entry == null ? null : new File(uploadDir, new File(entry.getName()).getName());
				if (target != null && target.getCanonicalFile().getParentFile().equals(uploadDir)) {
					nSize = Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					sName = target.getName();
				}
			}
		}
		boolean bOk = nSize >= 0 && String.valueOf(nSize).equals(params.get("uploadfilesize"));
		log(sPath + " TX_CODE=" + element(sTxXml, "TX_CODE") + " FILE=" + sName + " SIZE=" + nSize + " ZIP=" + zip.size()
				+ (bOk ? "" : " size mismatch"));
		String sInfo = "<FILE_NAME>" + sName + "</FILE_NAME><FILE_SIZE>" + nSize + "</FILE_SIZE>";
		reply(ex, 200, text(bOk ? tx(sTxXml, "000000", "文件上传成功", sInfo) : tx(sTxXml, "YBLF01", "上传文件大小不符", sInfo)));
	}

	/** 整个文件，不存在时 404 */
	private void sendFile(HttpExchange ex, String sLine, String sName) throws IOException {
		File file = inFiles(sName);
		log(sLine + (file.isFile() ? "" : " 404"));
		reply(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
	}

	private void fileSize(HttpExchange ex, String sPath, Map<String, String> params, String sAbsent) throws IOException {
		File file = inFiles(params.get("source"));
		String sSize = file.isFile() ? String.valueOf(file.length()) : sAbsent;
		log(sPath + " source=" + params.get("source") + " size=" + sSize);
		reply(ex, 200, text(sSize));
	}

	/** 分块下载：从 rangeStart 起最多 blockSize 字节 */
	private void block(HttpExchange ex, String sPath, Map<String, String> params) throws IOException {
		File file = inFiles(params.get("source"));
		long nStart = Long.parseLong(params.getOrDefault("rangeStart", "0"));
		int nBlock = Integer.parseInt(params.getOrDefault("blockSize", "0"));
		log(sPath + " source=" + params.get("source") + " rangeStart=" + nStart + " blockSize=" + nBlock);
		if (!file.isFile() || nStart < 0 || nBlock < 0) {
			reply(ex, 404, new byte[0]);
			return;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			byte[] data = new byte[(int) Math.max(0, Math.min(nBlock, raf.length() - nStart))];
			raf.seek(nStart);
			raf.readFully(data);
			reply(ex, 200, data);
		}
	}

	private void monitor(HttpExchange ex, String sPath, String sMsg) throws IOException {
		String sCommand = newCommand;
		newCommand = null;
		log(sPath + " CUST_ID=" + element(sMsg, "CUST_ID") + " OPER_ID=" + element(sMsg, "OPER_ID") + " TRAN_COUNT="
				+ element(sMsg, "TRAN_COUNT") + (sCommand == null ? "" : " NEW_COMMAND=" + sCommand));
		reply(ex, 200, text("<MSG><FLAG>" + (sCommand == null ? "0" : "1") + "</FLAG><NEW_COMMAND>" + (sCommand == null ? "" : sCommand)
				+ "</NEW_COMMAND></MSG>"));
	}

	/** files 目录内的文件；离开该目录的名字指向一个不存在的文件 */
	private File inFiles(String sName) throws IOException {
		File file = new File(filesDir, sName == null ? "" : sName).getCanonicalFile();
		return file.toPath().startsWith(filesDir.toPath()) ? file : new File(filesDir, "\0");
	}

	private static String tx(String sTxXml, String sCode, String sMsg, String sInfo) {
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?><TX><REQUEST_SN>" + element(sTxXml, "REQUEST_SN") + "</REQUEST_SN><CUST_ID>"
				+ element(sTxXml, "CUST_ID") + "</CUST_ID><TX_CODE>" + element(sTxXml, "TX_CODE") + "</TX_CODE><RETURN_CODE>" + sCode
				+ "</RETURN_CODE><RETURN_MSG>" + sMsg + "</RETURN_MSG><LANGUAGE>CN</LANGUAGE><TX_INFO>" + sInfo + "</TX_INFO></TX>";
	}

	private static String element(String sXml, String sName) {
		Matcher m = Pattern.compile("<" + sName + ">(.*?)</" + sName + ">", Pattern.DOTALL).matcher(sXml == null ? "" : sXml);
		return m.find() ? m.group(1) : "";
	}

	/** 解析 a=b&c=d，值按 GB18030 做 URL 解码 */
	private static Map<String, String> parse(String sText) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (sText == null || sText.startsWith("<")) {
			return params;
		}
		for (String sPair : sText.split("&")) {
			int nIndex = sPair.indexOf('=');
			if (nIndex > 0) {
				params.put(sPair.substring(0, nIndex), URLDecoder.decode(sPair.substring(nIndex + 1), ENCODING));
			}
		}
		return params;
	}

	private void log(String sLine) {
		record.add(sLine);
		System.out.println("[platform] " + sLine);
	}

	private static byte[] text(String s) throws IOException {
		return s.getBytes(ENCODING);
	}

	private static void reply(HttpExchange ex, int nStatus, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=GB18030");
		ex.sendResponseHeaders(nStatus, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
