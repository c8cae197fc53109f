/*
 * Tests the text-level message helpers on one fixed request REQ, which declares GB2312 and holds
 * Chinese text and an empty element. It covers getting and setting elements, masking passwords in
 * raw and URL-encoded form, error replies and code marking, zipping a folder whose subfolders hold
 * files of the same name, and SAX parsing.
 */
package com.symetor.wlpt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * 报文处理规则
 */
class UtilTest {
	static final String REQ = "<?xml version=\"1.0\" encoding=\"GB2312\"?><TX><REQUEST_SN>1001</REQUEST_SN><CUST_ID>C1</CUST_ID>"
			+ "<USER_ID>U1</USER_ID><PASSWORD>secret</PASSWORD><TX_CODE>6W9999</TX_CODE><LANGUAGE>CN</LANGUAGE>"
			+ "<TX_INFO><NAME>中文名称</NAME><EMPTY></EMPTY></TX_INFO></TX>";

	@Test
	void getsAndSetsElements() {
		assertEquals("C1", StringUtil.getCustomerId(REQ));
		assertEquals("6W9999", StringUtil.getTxcode(REQ));
		// A missing element or a null message both give "".
		assertEquals("", StringUtil.getElement(REQ, "MISSING"));
		assertEquals("", StringUtil.getElement(null, "TX_CODE"));
		// <EMPTY></EMPTY> gives a range whose start equals its end, so setElement inserts the new
		// value between the tags.
		String sXml = StringUtil.setElement(REQ, "EMPTY", "值");
		assertEquals("值", StringUtil.getElement(sXml, "EMPTY"));
		// An element that does not exist leaves the message exactly as it was.
		assertEquals(REQ, StringUtil.setElement(REQ, "MISSING", "x"));
	}

	@Test
	void hidesPasswords() throws Exception {
		String sHidden = StringUtil.hidePassword(REQ);
		assertFalse(sHidden.contains("secret"));
		// Masking must not eat the neighbouring elements, so USER_ID is still readable.
		assertEquals("U1", StringUtil.getUserId(sHidden));
		// URLEncoder writes <, > and / as %3C, %3E and %2F, which is the form the URL mask
		// matches. The USER_ID check shows the match stops at the first closing tag.
		String sEncoded = "txXml=" + URLEncoder.encode(REQ, "GB18030");
		String sHiddenEncoded = StringUtil.hidePasswordFromUrlencode(sEncoded);
		assertFalse(sHiddenEncoded.contains("secret"));
		assertTrue(sHiddenEncoded.contains("%3CUSER_ID%3EU1"));
	}

	@Test
	void buildsErrorReplyAndMarksOwnCodes() {
		String sErr = StringUtil.errMsg(REQ, "Err1007", "下载文件名不合法");
		// The error reply is well-formed XML and copies the serial number and customer from REQ.
		assertTrue(XmlUtil.isXmlFileUseSax(sErr));
		assertEquals("1001", StringUtil.getSN(sErr));
		assertEquals("C1", StringUtil.getCustomerId(sErr));
		assertEquals("下载文件名不合法", StringUtil.getElement(sErr, "RETURN_MSG"));
		// Err1007 becomes WLPT_Err1007, while 000000 and E1234 give back the very same string.
		assertEquals("WLPT_Err1007", StringUtil.getElement(ReturnCode.changeReturnCode(sErr), "RETURN_CODE"));
		String sOk = StringUtil.setElement(sErr, "RETURN_CODE", "000000");
		assertEquals(sOk, ReturnCode.changeReturnCode(sOk));
		String sServer = StringUtil.setElement(sErr, "RETURN_CODE", "E1234");
		assertEquals(sServer, ReturnCode.changeReturnCode(sServer));
	}

	@Test
	void zipsFolderWithSameNamesInSubfolders() throws Exception {
		Path dir = Files.createTempDirectory("zip");
		Files.createDirectories(dir.resolve("a"));
		Files.createDirectories(dir.resolve("b"));
		Files.writeString(dir.resolve("a/same.txt"), "1");
		Files.writeString(dir.resolve("b/same.txt"), "2");
		Path zip = Files.createTempDirectory("zipout").resolve("folder.zip");
		// The two same.txt files in a and b must end up as separate entries, a/same.txt and
		// b/same.txt.
		ZipUploadFile.zipOneFolder(dir.toString(), zip.toString());
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			assertEquals("1", new String(zf.getInputStream(zf.getEntry("a/same.txt")).readAllBytes()));
			assertEquals("2", new String(zf.getInputStream(zf.getEntry("b/same.txt")).readAllBytes()));
		}
	}

	@Test
	void parsesXml() throws Exception {
		assertTrue(XmlUtil.isXmlFileUseSax(REQ));
		// Mismatched tags and plain text both fail to parse.
		assertFalse(XmlUtil.isXmlFileUseSax("<TX><A></TX>"));
		assertFalse(XmlUtil.isXmlFileUseSax("not xml"));
		Hashtable<String, String> ht = XmlUtil.parseXmlString("<MSG><FLAG>1</FLAG><NEW_COMMAND>A=1;B=2</NEW_COMMAND><X></X></MSG>");
		assertEquals("1", ht.get("FLAG"));
		assertEquals("A=1;B=2", ht.get("NEW_COMMAND"));
		// An empty element maps to "", not null.
		assertEquals("", ht.get("X"));
		// Parsing works from characters, so the declared GB2312 does not matter and the Chinese
		// NAME comes through intact.
		assertEquals("中文名称", XmlUtil.parseXmlString(REQ).get("NAME"));
	}
}
