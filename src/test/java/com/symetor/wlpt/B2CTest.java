/*
 * Runs requests on the B2C road. One test server and one certificate for customer M300 are shared
 * by both tests, so record counts include everything these tests send.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 商户渠道
 */
class B2CTest {

	@BeforeAll
	static void setUp() throws Exception {
		start("TRADE_ROAD=B2C");
		assertEquals("", init("M300", "OPERATOR007"));
	}

	@Test
	void sendsToMerchantPathWithShortUserId() {
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("M300", "OPERATOR007", "6W1001", ""))));
		assertEquals(1, count("TXCODE=NWWL01 CUSTOMERID=M300"));
		// The request carries USER_ID OPERATOR007, but the test server records it as 007. The
		// trailing space makes the match exact, so a longer value such as 0071 would not count.
		assertEquals(1, count("/NCCB/MER00B2BMainPlat TX_CODE=6W1001 CUST_ID=M300 USER_ID=007 "));
	}

	@Test
	void downloadsInBlocks() throws Exception {
		// Files written under files/ are the ones the test server serves for download.
		byte[] data = writeFile("files/b2c.dat", 250000);
		Path dir = Files.createTempDirectory("down");
		String sInfo = "<FILEPATH>bill</FILEPATH><LOCAL_REMOTE>0</LOCAL_REMOTE><DOWNLOAD_DATE>20261212</DOWNLOAD_DATE><SOURCE>";
		String sReply = RequestProcess.downloadFile(url(), request("M300", "OPERATOR007", "6W0111", sInfo + "b2c.dat</SOURCE>"), dir.toString());
		assertEquals("000000", code(sReply));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("b2c.dat")));
		// 250000 bytes arrive in three range requests on the merchant download path.
		assertEquals(3, count("/NCCB/MER00FileDownload4WLPT source=b2c.dat rangeStart="));
		sReply = RequestProcess.downloadFile(url(), request("M300", "OPERATOR007", "6W0111", sInfo + "none.dat</SOURCE>"), dir.toString());
		// A source the server does not have gives Err1007, which appears with the local WLPT_
		// prefix.
		assertEquals("WLPT_Err1007", code(sReply));
	}
}
