package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 任务4、6（B2C）：商户渠道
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
		assertEquals(1, count("/NCCB/MER00B2BMainPlat TX_CODE=6W1001 CUST_ID=M300 USER_ID=007 "));
	}
}
