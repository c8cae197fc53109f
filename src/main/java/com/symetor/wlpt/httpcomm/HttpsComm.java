/*
 * Declares what each per-operator HTTPS channel offers: posting, file transfer, certificate
 * queries and replacement, its customer and operator ids, and its signer.
 */
package com.symetor.wlpt.httpcomm;

import com.symetor.wlpt.sign.SignXmlMessageInterface;

/**
 * 封装https技术进行请求的接口
 */
public interface HttpsComm {
	public String sendPost(String sURL,String param);
    /**
     * In WinhttpHttpsComm, nStartPos and nForwardSize go unchanged to the native download as start
     * point and length.
     */
    public String downloadFile(String sURL,String sLocalFile,int nStartPos,int nForwardSize);
    public String uploadFile(String sURL,String sFileName);
    public String getInvalidDate();
    public String getCertNO();
    public void   updateCertFileInfo(String sCertFileName,String sPassword)throws Exception;
    public String getCustId();
    public String getOperId();
    public SignXmlMessageInterface getSign();
}
