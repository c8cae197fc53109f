/*
 * One test server is shared with THREAD_CNT=1 and logging on, and each test uses its own customer
 * ID so record counts do not mix. The tests cover routing by transaction code, signing, removing a
 * certificate, URL and request checks, the request limit, and password masking in the log.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.symetor.wlpt.util.StringUtil;

/**
 * 经平台替身发送请求
 */
class RequestTest {

	@BeforeAll
	static void setUp() throws Exception {
		// THREAD_CNT=1 means one request still waiting is enough to fill the limit in
		// refusesRequestsPastThreadCount.
		start("THREAD_CNT=1", "RECORD_LOG=true", "RECORD_LOG_FILE=" + Files.createTempDirectory("log").resolve("wlpt.log"));
	}

	@Test
	void routesByP1ListAndQueriesAddressesOnce() {
		assertEquals("", init("C100", "O1"));
		String sReply = RequestProcess.sendRequest(url(), request("C100", "O1", "NW0100", "<ACC>中文</ACC>"));
		assertEquals("000000", code(sReply));
		// The Chinese TX_INFO returns unchanged, which shows the text survives encoding in both
		// directions.
		assertEquals("<ACC>中文</ACC>", StringUtil.getElement(sReply, "TX_INFO"));
		// NW0100 goes to the NECV6 main path and 6W1001 to the NECV5 path. Both requests share a
		// single NWCL02 address query for C100.
		assertEquals(1, count("/NCCB/NECV6B2BMainPlatWLPT TX_CODE=NW0100 CUST_ID=C100"));
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C100", "O1", "6W1001", ""))));
		assertEquals(1, count("/NCCB/NECV5B2BMainPlatWLPT TX_CODE=6W1001 CUST_ID=C100"));
		assertEquals(1, count("TXCODE=NWCL02 CUSTOMERID=C100"));
	}

	@Test
	void signsWhenAskedAndForSignListCodes() {
		assertEquals("", init("C101", "O1"));
		// Passing true forces a signature. 6W8010 is signed without the flag.
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C101", "O1", "6W1001", "<A>1</A>"), true)));
		assertEquals(1, count("TX_CODE=6W1001 CUST_ID=C101 USER_ID=O1 SIGN=verified"));
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C101", "O1", "6W8010", "<A>2</A>"))));
		assertEquals(1, count("TX_CODE=6W8010 CUST_ID=C101 USER_ID=O1 SIGN=verified"));
	}

	@Test
	void removedCertificateIsRefused() {
		assertEquals("", init("C102", "O1"));
		RequestProcess.removeFileCert("C102", "O1");
		// After removeFileCert the request is refused locally with R003, and nothing for C102
		// reaches the server.
		assertEquals("WLPTErr_R003", code(RequestProcess.sendRequest(url(), request("C102", "O1", "6W1001", ""))));
		assertEquals(0, count("CUST_ID=C102"));
	}

	@Test
	void checksUrlAndRequest() {
		// An empty URL or one without a scheme gives R001. Text that is not XML, or a request
		// without PASSWORD, gives R002.
		assertEquals("WLPTErr_R001", code(RequestProcess.sendRequest("", request("C100", "O1", "6W1001", ""))));
		assertEquals("WLPTErr_R001", code(RequestProcess.sendRequest("localhost/x", request("C100", "O1", "6W1001", ""))));
		assertEquals("WLPTErr_R002", code(RequestProcess.sendRequest(url(), "not xml")));
		String sNoPassword = request("C100", "O1", "6W1001", "").replace("<PASSWORD>pw123secret</PASSWORD>", "");
		assertEquals("WLPTErr_R002", code(RequestProcess.sendRequest(url(), sNoPassword)));
	}

	@Test
	void refusesRequestsPastThreadCount() throws Exception {
		assertEquals("", init("C103", "O1"));
		Thread first;
		Socket socket;
		// The socket accepts a connection but never answers, so the first request stays in
		// progress and holds the only slot.
		try (ServerSocket hold = new ServerSocket(0)) {
			// 第一笔请求连到一个不应答的端口，占住处理队列
			String sHoldUrl = "https://localhost:" + hold.getLocalPort() + "/NCCB/NECV5B2BMainPlatWLPT";
			first = new Thread(() -> RequestProcess.sendRequest(sHoldUrl, request("C103", "O1", "6W1001", "")));
			first.start();
			// accept returns only after the first request has connected, so the second request is
			// sure to find the slot taken and get R004.
			socket = hold.accept();
			assertEquals("WLPTErr_R004", code(RequestProcess.sendRequest(url(), request("C103", "O1", "6W1001", ""))));
		}
		// hold is already closed here. Closing the accepted connection ends the first request, and
		// join waits up to 60 s. The final success shows the slot was released.
		socket.close();
		first.join(60000);
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C103", "O1", "6W1001", ""))));
	}

	@Test
	void logsWithPasswordMasked() throws Exception {
		assertEquals("", init("C104", "O1"));
		RequestProcess.sendRequest(url(), request("C104", "O1", "6W1001", ""));
		String sLog = Files.readString(java.nio.file.Path.of(com.symetor.wlpt.config.SysConfig.getRECORD_LOG_FILE()));
		// The logged request keeps the neighbouring elements but shows ****** for the password.
		assertTrue(sLog.contains("<CUST_ID>C104</CUST_ID><USER_ID>O1</USER_ID><PASSWORD>******</PASSWORD>"), sLog);
		assertTrue(sLog.contains("服务端返回报文"));
		assertFalse(sLog.contains("pw123secret"));
	}
}
