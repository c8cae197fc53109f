/*
 * Signs a request message with a certificate file. The constructor loads the keystore through
 * MD5SoftSign. signRequestXml then signs the part of the XML from <REQUEST_SN> to the end of
 * </TX_INFO> and returns <SIGN_INFO> and <SIGNCERT> elements for the caller to add to the message.
 */
package com.symetor.wlpt.sign;

/**
 * 
 * @ClassName: SignXmlMessageForCertfile 
 * @Description:  对请求报文进行软证书签名处理 
 *
 */
public class SignXmlMessageForCertfile implements SignXmlMessageInterface {

	private MD5SoftSign ms = null;
			
	public SignXmlMessageForCertfile(
			String sCertFile, 
			String sCertPassword) 
			throws Exception{
		
		updateCertInfo(sCertFile, sCertPassword);
	}


	public void updateCertInfo(
			String sCertFile,
			String sCertPassword) throws Exception {
		ms = new MD5SoftSign(sCertFile);
		ms.setPSWD(sCertPassword);
		// Only code -6, the read failure that a rejected password produces, aborts here. Any other
		// nonzero code still leaves ms set, and signing later fails with its own code.
		if(ms.verifyPWD() == -6){
			throw new Exception("文件证书密码错误");
		}
	}
	
	
	/**
	 * 
	 * 请求报文签名处理
	 *
	 */
	@Override
	public synchronized String signRequestXml(String sRequestXml) throws Exception {

		String mergeSignMessage = "";
		try {
			if (ms == null) {
				mergeSignMessage = "未初始化文件证书，请先调用初始化方法。";
				throw new Exception(mergeSignMessage);
			}
			
			if (sRequestXml == null || "".equals(sRequestXml)) {
				mergeSignMessage = "请求报文为空";
				throw new Exception(mergeSignMessage);
			}
	
			// Both tags must be present. The slice below runs from the start of <REQUEST_SN>
			// through the 10 characters of </TX_INFO>; for example, a closing tag at index 200
			// ends the slice at 210. If the closing tag comes before the opening one, substring
			// throws.
			if (sRequestXml.indexOf("<REQUEST_SN>") == -1
					|| sRequestXml.indexOf("</TX_INFO>") == -1) {
				mergeSignMessage = "请求报文格式不正确";
				throw new Exception(mergeSignMessage);
			}
		
			
			// 截取签名报文 （请求流水号到TX_INFO报文末尾）
			mergeSignMessage = sRequestXml.substring(sRequestXml.indexOf("<REQUEST_SN>"),
					sRequestXml.indexOf("</TX_INFO>") + 10);
			
			// 对签名报文进行签名
			byte[] b = mergeSignMessage.getBytes("GB18030");
			// The method is synchronized because ms keeps the last signature and certificate in
			// fields between this call and the getters below.
			int result = ms.signMsg(b, 1);
			if (result != 0) {
				mergeSignMessage = new StringBuilder("签名失败，可能证书有问题！Code:").append(Integer.toString(result)).toString();
				throw new Exception(mergeSignMessage);
			}
	
			// 获得签名后数据
			String signedData = ms.getSignedData();
			// '+' is written as %2B so that URL form decoding restores it as '+' instead of
			// reading a space.
			signedData = signedData.replaceAll("\\+", "%2B");// 将签名中的“+”替换成“%2B”
	
			// 获得签名证书
			String userSignCert = ms.getUserSignCert();
			userSignCert = userSignCert.trim();
			userSignCert = userSignCert.replaceAll("\\+", "%2B");
	
			// 生成最终的签名报文
			mergeSignMessage = new StringBuilder("<SIGN_INFO>")
					.append(signedData).append("</SIGN_INFO>")
					.append("<SIGNCERT>").append(userSignCert)
					.append("</SIGNCERT>").toString();
			mergeSignMessage = mergeSignMessage.replaceAll("&#xD;", "");
		} catch (Exception e) {
			// Rewrapping puts the cause's class name in front of its message.
			throw new Exception(e);
		}
		return mergeSignMessage;
	}

}
