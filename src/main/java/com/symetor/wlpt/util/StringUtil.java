/*
 * Handles messages as plain text, not as parsed XML. getElement and setElement find the first
 * <NAME>…</NAME> pair by string search. The named getters and errMsg are built on them, and the
 * two hide methods mask passwords before logging. Small helpers for time text, OS name and charset
 * conversion follow.
 */
package com.symetor.wlpt.util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串及报文处理
 */
public class StringUtil {

	/**
	 * @return 字符串是否为null或空串
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || "".equals(s);
	}

	/**
	 * 取报文中第一个名为sName的元素的内容
	 * @return 元素内容，报文为空或不含该元素时返回空串
	 */
	public static String getElement(String sXml, String sName) {
		int[] range = findElement(sXml, sName);
		// Example: for "<A>1</A>" findElement gives {3, 4}, so the result is "1".
		return range == null ? "" : sXml.substring(range[0], range[1]);
	}

	/**
	 * 将报文中第一个名为sName的元素的内容替换为sValue
	 * @return 替换后的报文，不含该元素时原样返回
	 */
	public static String setElement(String sXml, String sName, String sValue) {
		int[] range = findElement(sXml, sName);
		// The tags are kept and only the text between them is replaced. Only the first matching
		// element changes.
		return range == null ? sXml : sXml.substring(0, range[0]) + sValue + sXml.substring(range[1]);
	}

	/**
	 * @return 第一个名为sName的元素内容的起止位置，报文为空或不含该元素时为null
	 */
	private static int[] findElement(String sXml, String sName) {
		if (sXml == null) {
			return null;
		}
		// Only a bare opening tag matches, so <NAME attr="x"> or <NAME/> is not found. The closing
		// tag is searched from the end of the opening tag, so a nested element of the same name
		// ends at the first closing tag.
		String sBegin = "<" + sName + ">";
		int nBegin = sXml.indexOf(sBegin);
		if (nBegin == -1) {
			return null;
		}
		nBegin += sBegin.length();
		int nEnd = sXml.indexOf("</" + sName + ">", nBegin);
		return nEnd == -1 ? null : new int[] { nBegin, nEnd };
	}

	public static String getCustomerId(String sXml) {
		return getElement(sXml, "CUST_ID");
	}

	public static String getUserId(String sXml) {
		return getElement(sXml, "USER_ID");
	}

	public static String getTxcode(String sXml) {
		return getElement(sXml, "TX_CODE");
	}

	public static String getSN(String sXml) {
		return getElement(sXml, "REQUEST_SN");
	}

	/**
	 * 屏蔽报文中PASSWORD元素的内容，用于记录日志
	 */
	public static String hidePassword(String sXml) {
		if (sXml == null) {
			return sXml;
		}
		// (?s) lets the match span line breaks. The lazy .*? stops at the nearest closing tag, so
		// every PASSWORD element is masked on its own and the text between two of them is left
		// alone.
		return sXml.replaceAll("(?s)(<PASSWORD>).*?(</PASSWORD>)", "$1******$2");
	}

	/**
	 * 屏蔽URL编码后报文中PASSWORD元素的内容，用于记录日志
	 */
	public static String hidePasswordFromUrlencode(String sText) {
		if (sText == null) {
			return sText;
		}
		// (?i) is needed because percent-encoding may use lower-case hex, such as %3c. Only the
		// encoded form of the tags matches, not the raw < and >.
		return sText.replaceAll("(?i)(%3CPASSWORD%3E).*?(%3C%2FPASSWORD%3E)", "$1******$2");
	}

	/**
	 * 生成错误应答报文，流水号、客户号、交易码取自请求报文
	 * @param sRequestXml 请求报文
	 * @param sCode 返回码
	 * @param sMsg 返回信息
	 * @return 错误应答报文
	 */
	public static String errMsg(String sRequestXml, String sCode, String sMsg) {
		// A null request, or a request that lacks a field, gives an empty element, because the
		// getters return "" in both cases.
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?>"
				+ "<TX><REQUEST_SN>" + getSN(sRequestXml) + "</REQUEST_SN>"
				+ "<CUST_ID>" + getCustomerId(sRequestXml) + "</CUST_ID>"
				+ "<TX_CODE>" + getTxcode(sRequestXml) + "</TX_CODE>"
				+ "<RETURN_CODE>" + sCode + "</RETURN_CODE>"
				+ "<RETURN_MSG>" + sMsg + "</RETURN_MSG>"
				+ "<LANGUAGE>CN</LANGUAGE></TX>";
	}

	/**
	 * 生成错误应答报文（通讯层使用，无请求报文时传空串）
	 */
	public static String errMsg1(String sRequestXml, String sCode, String sMsg) {
		return errMsg(sRequestXml, sCode, sMsg);
	}

	/**
	 * @return 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurTime() {
		// A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
		// is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * @return 操作系统名称及版本
	 */
	public static String getOSVersion() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	public static byte[] StrToBytes(String s, String sEncoding) {
		try {
			// If the charset name is not supported, the platform default charset is used instead
			// of raising an error.
			return s.getBytes(sEncoding);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	public static String BytesToStr(byte[] bytes, String sEncoding) {
		// A null array gives "" rather than an exception.
		if (bytes == null) {
			return "";
		}
		try {
			return new String(bytes, sEncoding);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}
}
