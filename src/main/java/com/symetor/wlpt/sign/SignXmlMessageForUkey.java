/*
 * Signs the whole request with a WLPTJNINetSign agent and returns the same <SIGN_INFO> and
 * <SIGNCERT> fragment as the certificate-file signer. The agent and the CSP version are created
 * lazily on first use and kept in static fields that all instances share.
 */
package com.symetor.wlpt.sign;

import cn.com.infosec.netsign.agent.jni.WLPTJNINetSign;

/**
 * 
 * @ClassName: SignXmlMessageForUkey 
 * @Description:  对请求报文进行UKey签名处理 
 *
 */
public class SignXmlMessageForUkey implements SignXmlMessageInterface {

	private static WLPTJNINetSign netsign = null;
	private static int cspVer = -1;
			
	/**
	 * 请求报文签名处理
	 */
	@Override
	public synchronized String signRequestXml(String sRequestXml) throws Exception {
		
		String mergeSignMessage = "";
		try {
			if (netsign == null) {
				netsign = new WLPTJNINetSign();
			}
			// -1 marks the version as not yet read, so getCSPVersion is called again on each
			// request until it returns a value other than -1.
			if (cspVer == -1) {
				cspVer = WLPTJNINetSign.getCSPVersion();
			}
			// Unlike the certificate-file signer, this signs the full message, encoded as GB18030.
			byte[] b = sRequestXml.getBytes("GB18030");
			int result = netsign.signMsg(b, cspVer);
			if (result != 0) {
				mergeSignMessage = new StringBuilder("签名失败，可能证书有问题！Code:").append(Integer.toString(result)).toString();
				throw new Exception(mergeSignMessage);
			}
	
			// 获得签名后数据
			String signedData = netsign.getSignedData();
			signedData = signedData.replaceAll("\\+", "%2B");// 将签名中的“+”替换成“%2B”
	
			// 获得签名证书
			String userSignCert = netsign.getSignCert();
			userSignCert = userSignCert.trim();
			userSignCert = userSignCert.replaceAll("\\+", "%2B");
	
			// 生成最终的签名报文
			mergeSignMessage = new StringBuilder("<SIGN_INFO>")
					.append(signedData).append("</SIGN_INFO>")
					.append("<SIGNCERT>").append(userSignCert)
					.append("</SIGNCERT>").toString();
			mergeSignMessage = mergeSignMessage.replaceAll("&#xD;", "");
		} catch (Exception e) {
			mergeSignMessage = new StringBuilder("签名出错:").append(e.getMessage()).toString();
			throw new Exception(e);
		}
		return mergeSignMessage;
	}

}
