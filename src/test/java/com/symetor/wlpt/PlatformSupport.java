/*
 * Static helpers shared by the tests. start makes a fresh work directory with files/ and upload/,
 * writes a copy of conf/wlpt_config.xml with the given elements changed, and starts a test server.
 * The other helpers build requests, load certificates and read the server's record. server, work
 * and config are static, so each call to start replaces them for every call that follows.
 */
package com.symetor.wlpt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import com.symetor.wlpt.util.StringUtil;

import stub.PlatformServer;

/**
 * 测试辅助：配置副本、平台替身、请求报文
 */
class PlatformSupport {
	/**
	 * Read from the keys.dir system property. If it is missing, the paths begin with "null".
	 */
	static final String KEYS = System.getProperty("keys.dir");
	static final String CERT = KEYS + "/client.p12";
	static PlatformServer server;
	static Path work;
	static String config;

	/** 启动平台替身；settings 为 元素=值，改写到配置副本中 */
	static void start(String... settings) throws Exception {
		work = Files.createTempDirectory("wlpt");
		Files.createDirectories(work.resolve("files"));
		Files.createDirectories(work.resolve("upload"));
		String sXml = Files.readString(Path.of("conf/wlpt_config.xml"));
		for (String sSetting : settings) {
			// The text is split at the first '=', so a value may itself contain '='. A setting
			// with no '=' throws StringIndexOutOfBoundsException. An element name the config lacks
			// is left out silently by setElement.
			int nIndex = sSetting.indexOf('=');
			sXml = StringUtil.setElement(sXml, sSetting.substring(0, nIndex), sSetting.substring(nIndex + 1));
		}
		config = work.resolve("wlpt_config.xml").toString();
		Files.writeString(Path.of(config), sXml);
		// Port 0 is passed in. url and the tests read the actual port through getPort.
		server = new PlatformServer(0, work.resolve("files").toFile(), work.resolve("upload").toFile(), null);
	}

	/** 写一个随机内容的文件，文件名相对于工作目录（files/… 即替身的文件目录） */
	static byte[] writeFile(String sName, int nSize) throws Exception {
		byte[] data = new byte[nSize];
		// The seed is the size, so two files of the same size get the same bytes.
		new Random(nSize).nextBytes(data);
		Files.write(work.resolve(sName), data);
		return data;
	}

	static String init(String sCustId, String sOperId) {
		return RequestProcess.initFileCert(sCustId, sOperId, CERT, "client123", config);
	}

	static String url() {
		return "https://localhost:" + server.getPort() + "/NCCB/NECV5B2BMainPlatWLPT";
	}

	static String request(String sCustId, String sUserId, String sTxCode, String sTxInfo) {
		// System.nanoTime gives each request a new REQUEST_SN. The fixed password lets tests check
		// that logging masks it.
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?><TX><REQUEST_SN>" + System.nanoTime() + "</REQUEST_SN><CUST_ID>" + sCustId
				+ "</CUST_ID><USER_ID>" + sUserId + "</USER_ID><PASSWORD>pw123secret</PASSWORD><TX_CODE>" + sTxCode
				+ "</TX_CODE><LANGUAGE>CN</LANGUAGE><TX_INFO>" + sTxInfo + "</TX_INFO></TX>";
	}

	static String code(String sReply) {
		return StringUtil.getElement(sReply, "RETURN_CODE");
	}

	/** 替身记录中含 sPart 的行数 */
	static long count(String sPart) {
		// The record is counted while holding the list's lock, so the count is taken on a
		// consistent list.
		synchronized (server.getRecord()) {
			return server.getRecord().stream().filter(s -> s.contains(sPart)).count();
		}
	}
}
