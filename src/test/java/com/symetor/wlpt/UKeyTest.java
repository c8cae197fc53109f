/*
 * Runs the USB Key mode with a key taken from the PKCS12 file named by the ukey.file and
 * ukey.password properties. These are set once for all tests. The tests cover requests, signing,
 * block download and upload after initUKey, and certificate name and expiry for both communication
 * types. They also check that a config with IS_UKEY=1 selects WinhttpHttpsComm even through
 * initFileCert, and that a signed request answers S001 when the key file property is missing.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.symetor.wlpt.httpcomm.HttpsComm;
import com.symetor.wlpt.httpcomm.HttpsCommFactory;
import com.symetor.wlpt.httpcomm.WinhttpHttpsComm;
import com.symetor.wlpt.util.StringUtil;

/**
 * USB Key 模式（本地库替身与模拟 Key）
 */
class UKeyTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
		// These properties stay set across tests. The S001 test clears ukey.file and restores it
		// in finally.
		System.setProperty("ukey.file", KEYS + "/ukey.p12");
		System.setProperty("ukey.password", "ukey123");
	}

	/**
	 * Gives the expiry date of the certificate under the first alias, formatted as yyyy-MM-dd so
	 * it can be compared with getInvalidDate.
	 */
	static String endDate(String sFile, String sPassword) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(sFile), sPassword.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		return new SimpleDateFormat("yyyy-MM-dd").format(cert.getNotAfter());
	}

	@Test
	void runsRequestsThroughNativePath() throws Exception {
		assertEquals("", RequestProcess.initUKey("U500", "O1", config));
		String sReply = RequestProcess.sendRequest(url(), request("U500", "O1", "6W1001", "<A>键</A>"));
		assertEquals("000000", code(sReply), sReply);
		assertEquals("<A>键</A>", StringUtil.getElement(sReply, "TX_INFO"));
		// The flag forces signing, and the server records the signature as verified.
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("U500", "O1", "6W1001", "<A>2</A>"), true)));
		assertEquals(1, count("TX_CODE=6W1001 CUST_ID=U500 USER_ID=O1 SIGN=verified"));

		// 1024 × 1024 + 5000 = 1053576 bytes, more than one mebibyte, for both the download and
		// the upload in key mode.
		byte[] data = writeFile("files/ukey.dat", 1024 * 1024 + 5000);
		Path dir = Files.createTempDirectory("down");
		String sInfo = "<FILEPATH>bill</FILEPATH><LOCAL_REMOTE>0</LOCAL_REMOTE><SOURCE>ukey.dat</SOURCE>";
		assertEquals("000000", code(RequestProcess.downloadFile(url(), request("U500", "O1", "6W0111", sInfo), dir.toString())));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("ukey.dat")));

		Path source = work.resolve("send.dat");
		Files.write(source, data);
		sReply = RequestProcess.uploadFile(url(), request("U500", "O1", "6W2102", "<SEND_FILE>" + source + "</SEND_FILE>"));
		assertEquals("000000", code(sReply), sReply);
		assertArrayEquals(data, Files.readAllBytes(work.resolve("upload/send.dat")));
	}

	@Test
	void tellsCertificateFactsAndIsUkeySelectsNativePath() throws Exception {
		assertEquals("", init("F600", "O1"));
		// For a file certificate, the name and expiry come from client.p12.
		HttpsComm fileComm = HttpsCommFactory.getInstance("F600", "O1");
		assertEquals("WLPT Test Client", fileComm.getCertNO());
		assertEquals(endDate(CERT, "client123"), fileComm.getInvalidDate());

		Path ukeyConfig = work.resolve("ukey_config.xml");
		// The config copy differs only in IS_UKEY=1. With it, initFileCert still succeeds, but
		// name and expiry come from ukey.p12, not client.p12.
		Files.writeString(ukeyConfig, StringUtil.setElement(Files.readString(Path.of(config)), "IS_UKEY", "1"));
		assertEquals("", RequestProcess.initFileCert("F601", "O1", CERT, "client123", ukeyConfig.toString()));
		assertEquals("", RequestProcess.initFileCert("F602", "O1", CERT, "client123", ukeyConfig.toString()));
		HttpsComm ukeyComm = HttpsCommFactory.getInstance("F602", "O1");
		assertTrue(ukeyComm instanceof WinhttpHttpsComm);
		assertEquals("WLPT UKey Holder", ukeyComm.getCertNO());
		assertEquals(endDate(KEYS + "/ukey.p12", "ukey123"), ukeyComm.getInvalidDate());
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("F602", "O1", "6W1001", ""))));
		// A new customer loaded with the normal config still succeeds after the IS_UKEY=1
		// customers.
		assertEquals("", init("F603", "O1"));
	}

	@Test
	void signedRequestWithoutKeyAnswersS001() {
		assertEquals("", RequestProcess.initUKey("U501", "O1", config));
		// Without ukey.file there is no key to sign with, so the reply is S001 and nothing for
		// U501 reaches the server. finally restores the property for the other tests.
		System.clearProperty("ukey.file");
		try {
			assertEquals("WLPTErr_S001", code(RequestProcess.sendRequest(url(), request("U501", "O1", "6W1001", ""), true)));
			assertEquals(0, count("CUST_ID=U501"));
		} finally {
			System.setProperty("ukey.file", KEYS + "/ukey.p12");
		}
	}
}
