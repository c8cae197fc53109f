/*
 * Adds a WLPT_ prefix to locally produced error codes in a reply, working on the raw reply text.
 */
package com.symetor.wlpt.util;

/**
 * 返回码处理
 */
public class ReturnCode {

	/**
	 * 将本地产生的错误码（ErrXXXX）标记为 WLPT_ErrXXXX，成功码及其他错误码不变
	 * @param sResponse 应答报文
	 * @return 处理后的应答报文
	 */
	public static String changeReturnCode(String sResponse) {
		// A missing RETURN_CODE gives "" and the reply comes back unchanged. If the code is
		// padded, e.g. " Err1007 ", the trimmed value WLPT_Err1007 replaces the whole element
		// content.
		String sCode = StringUtil.getElement(sResponse, "RETURN_CODE").trim();
		if (sCode.startsWith("Err")) {
			sResponse = StringUtil.setElement(sResponse, "RETURN_CODE", "WLPT_" + sCode);
		}
		return sResponse;
	}
}
