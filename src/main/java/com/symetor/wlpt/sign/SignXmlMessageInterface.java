package com.symetor.wlpt.sign;

/**
 * 
 * @ClassName: SignXmlMessageInterface 
 * @Description: 提供对请求报文进行签名处理接口 
 *
 */
public interface SignXmlMessageInterface {

	/**
	 * 
	 * 请求报文签名接口
	 *
	 */
	String signRequestXml(String sRequestXml) throws Exception;

}
