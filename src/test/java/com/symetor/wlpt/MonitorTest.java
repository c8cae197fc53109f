/*
 * A single test with a 2000 ms address and report interval. The server's answer to the first
 * monitor report pushes SIGN_LIST and THREAD_CNT. The test checks that these are written into the
 * config copy and take effect. It also checks that reports and address queries repeat only after
 * the interval, and that a Chinese operator ID reaches the report unchanged.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * 监控上报，监控推送的配置改写配置文件并生效；空闲时由监控线程上报
 * 间隔过后的请求再次查询地址，仍发往平台
 */
class MonitorTest {

	@Test
	void reportsAndAppliesPushedSettings() throws Exception {
		start("GET_SERVER_INFO_INTERVAL=2000");
		assertEquals("", init("C200", "O1"));
		// The command is set before the first request, so it comes back in the answer to the
		// report that request triggers.
		server.setNewCommand("SIGN_LIST=6W1001;THREAD_CNT=5");
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C200", "O1", "6W1001", ""))));
		assertEquals(1, count("NECV5processServlet CUST_ID=C200 OPER_ID=O1 TRAN_COUNT=1"));
		String sConfig = Files.readString(Path.of(config));
		assertTrue(sConfig.contains("<SIGN_LIST>6W1001</SIGN_LIST>") && sConfig.contains("<THREAD_CNT>5</THREAD_CNT>"), sConfig);

		// 新的签名列表生效；间隔内不再上报
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C200", "O1", "6W1001", ""))));
		// The request is signed even though signing was not asked for, because the pushed
		// SIGN_LIST now names 6W1001.
		assertEquals(1, count("TX_CODE=6W1001 CUST_ID=C200 USER_ID=O1 SIGN=verified"));
		// There is still only one report in total, because the second request came within the
		// interval.
		assertEquals(1, count("NECV5processServlet"));

		// 推送之后首次请求的客户，地址只来自查询应答
		assertEquals("", init("C201", "O1"));
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C201", "O1", "6W0100", ""))));
		assertEquals(1, count("TXCODE=NWCL02 CUSTOMERID=C201"));

		// 4500 ms is more than twice the 2000 ms interval. The second report for C200 must then
		// come from the monitor thread, since no request was sent while waiting.
		Thread.sleep(4500);
		assertEquals(2, count("NECV5processServlet CUST_ID=C200"));

		// 间隔过后再次查询地址，平台域名的地址改指本机
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C201", "O1", "6W0100", ""))));
		assertEquals(2, count("TXCODE=NWCL02 CUSTOMERID=C201"));

		// 监控报文按 GB18030 发送，中文操作员号原样到达
		assertEquals("", init("C202", "操作员"));
		// The operator ID in the report must arrive unchanged, which needs GB18030 encoding on the
		// way out.
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("C202", "操作员", "6W0100", ""))));
		assertEquals(1, count("NECV5processServlet CUST_ID=C202 OPER_ID=操作员 TRAN_COUNT=1"));
	}
}
