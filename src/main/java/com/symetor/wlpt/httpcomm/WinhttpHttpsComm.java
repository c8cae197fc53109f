/*
 * Sends requests and file transfers through the native CCBComm library, converting strings to
 * bytes and back in one static encoding. All instances share one CCBComm and one UKey signer, both
 * created by the first constructor call. Each instance holds only its customer and operator ids.
 */
package com.symetor.wlpt.httpcomm;

import com.symetor.wlpt.jni.CCBComm;
import com.symetor.wlpt.sign.SignXmlMessageForUkey;
import com.symetor.wlpt.sign.SignXmlMessageInterface;
import com.symetor.wlpt.util.StringUtil;

public class WinhttpHttpsComm implements HttpsComm {
	private static CCBComm comm = null;
	private static boolean isInit = false;
	private static String encoding = "GB18030";	
	private String custId = "";
	private String operId = "";
	private static SignXmlMessageForUkey sign = null;
	public WinhttpHttpsComm(String sCustId,String sOperId){
		// Only the first construction loads the native library and creates the signer; later
		// instances reuse them.
		if(!isInit){
			comm = new CCBComm();
			isInit = true;
			sign = new SignXmlMessageForUkey();
		}
		custId = sCustId;
		operId = sOperId;
	}
	@Override
	public String sendPost(String sURL, String param) {
		String request = sURL;
		if(param!=null&&!"".equals(param))
			request += ("?"+param);
		byte[] urlByte = StringUtil.StrToBytes(request, encoding);
		// Type 1 selects the traditional server mode described on CCBComm.sendRequest; the length
		// passed is the byte count, not the character count.
		byte[] resultByte = comm.sendRequest(urlByte, urlByte.length,1);
		return StringUtil.BytesToStr(resultByte, encoding);
	}
	@Override
	public String downloadFile(String sURL, String sLocalFile,
			int nStartPos, int nForwardSize) {
		byte[] urlByte = StringUtil.StrToBytes(sURL, encoding);
		byte[] fileNameByte = StringUtil.StrToBytes(sLocalFile, encoding); 
		byte[] resultByte = comm.downloadFile(urlByte, urlByte.length,fileNameByte,fileNameByte.length,nStartPos,nForwardSize);
		return StringUtil.BytesToStr(resultByte, encoding);
	}
	@Override
	public String uploadFile(String sURL, String sFileName) {
		byte[] urlByte = StringUtil.StrToBytes(sURL, encoding);
		byte[] fileNameByte = StringUtil.StrToBytes(sFileName, encoding);
		byte[] resultByte = comm.uploadFile(urlByte, urlByte.length,fileNameByte,fileNameByte.length);
		return StringUtil.BytesToStr(resultByte, encoding);
	}
	@Override
	public String getInvalidDate() {
		byte[] resultByte = comm.getInvalidDate();
		return StringUtil.BytesToStr(resultByte, encoding);
	}
	@Override
	public String getCertNO() {
		byte[] resultByte = comm.getCertNum();
		return StringUtil.BytesToStr(resultByte, encoding);
	}
	public static String getEncoding() {
		return encoding;
	}
	/**
	 * Changes the encoding for every instance, in both directions.
	 */
	public static void setEncoding(String encoding) {
		WinhttpHttpsComm.encoding = encoding;
	}
	public String getCustId() {
		return custId;
	}
	public String getOperId() {
		return operId;
	}
	public void setCustId(String custId) {
		this.custId = custId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	/**
	 * The certificate is held by the UKey, so there is nothing to update; the factory's refresh
	 * call has no effect here.
	 */
	@Override
	public void updateCertFileInfo(String sCertFileName, String sPassword)
			throws Exception {
		
	}
	@Override
	public SignXmlMessageInterface getSign() {
		// Every instance returns the same shared signer.
		return sign;
	}

}
