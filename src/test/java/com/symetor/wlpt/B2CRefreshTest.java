/*
 * Uses the B2C road with a one-second address-query interval. It checks that a repeat address
 * query after the interval, answered with a channel name, still routes requests to the merchant
 * main path.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * 间隔过后再次查询商户地址
 */
class B2CRefreshTest {

	@Test
	void channelNameAfterFullUrlKeepsAddresses() throws Exception {
		start("TRADE_ROAD=B2C", "GET_SERVER_INFO_INTERVAL=1000");
		assertEquals("", init("M310", "OPERATOR007"));
		// 首次查询应答完整地址，间隔过后的查询应答相对的渠道名
		assertEquals("000000", code(RequestProcess.sendRequest(url(), request("M310", "OPERATOR007", "6W1001", ""))));
		server.setMerchantAnswer("MER00##MER00##MER00");
		// 1500 ms is more than the configured 1000 ms interval, so the next request has to query
		// the addresses again.
		Thread.sleep(1500);
		String sReply = RequestProcess.sendRequest(url(), request("M310", "OPERATOR007", "6W1001", ""));
		assertEquals("000000", code(sReply), sReply);
		// Both requests each made one address query, and both reached the same merchant path.
		assertEquals(2, count("TXCODE=NWWL01 CUSTOMERID=M310"));
		assertEquals(2, count("/NCCB/MER00B2BMainPlat TX_CODE=6W1001 CUST_ID=M310"));
	}
}
