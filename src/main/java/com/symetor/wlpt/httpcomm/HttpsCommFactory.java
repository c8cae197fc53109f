/*
 * Keeps at most one HttpsComm per customer and operator pair in a static Vector. The initial
 * overloads create or refresh an entry, getInstance looks it up and remove drops it. Every lookup
 * is a linear scan that matches both ids with equals, so initial must run before getInstance
 * returns anything.
 */
package com.symetor.wlpt.httpcomm;

import com.symetor.wlpt.config.SysConfig;

import java.util.Vector;

/**
 * HttpsComm的工厂类，保证每个柜员在单个客户中有唯一HttpsComm对象
 */
public class HttpsCommFactory {
	private static Vector<HttpsComm> vtHttpscomm = new Vector<HttpsComm>();
	/**
	 * 创建柜员带证书的HttpsComm对象
	 * @param sCustId
	 * @param sOperId
	 * @param sCertFile
	 * @param sPassword
	 * @throws Exception
	 */
	public static void initial(String sCustId,String sOperId, String sCertFile, String sPassword) throws Exception{
		HttpsComm homeObj = null;	
		HttpsComm tempObj = null;
		for(int i=0;i<vtHttpscomm.size();i++){
			tempObj = vtHttpscomm.elementAt(i);
			if(tempObj.getCustId().equals(sCustId)&&tempObj.getOperId().equals(sOperId)){
				// An existing pair keeps its object and only gets the new certificate file and
				// password; in WinhttpHttpsComm this call does nothing.
				tempObj.updateCertFileInfo(sCertFile, sPassword);
				return;
			}
		}
		// Only the exact string "1" selects the native WinHttp channel, which ignores the file and
		// password. Any other value, including null, builds JavaHttpsComm with them.
		if("1".equals(SysConfig.getIsUKey())) homeObj = new WinhttpHttpsComm(sCustId,sOperId);
		else
		homeObj = new JavaHttpsComm(sCustId,sOperId,sCertFile, sPassword);
		vtHttpscomm.add(homeObj);
	}
	/**
	 * 创建柜员的HttpsComm对象
	 * @param sCustId
	 * @param sOperId
	 * @throws Exception
	 */
	public static void initial(String sCustId,String sOperId) throws Exception{
		HttpsComm homeObj = null;	
		HttpsComm tempObj = null;
		for(int i=0;i<vtHttpscomm.size();i++){
			tempObj = vtHttpscomm.elementAt(i);
			if(tempObj.getCustId().equals(sCustId)&&tempObj.getOperId().equals(sOperId)){
				return;
			}
		}
		// Unlike the four-argument overload, this one builds the native channel whatever getIsUKey
		// returns.
		homeObj = new WinhttpHttpsComm(sCustId,sOperId);
		vtHttpscomm.add(homeObj);
	}
	/**
	 * 删除柜员在某个客户的HttpsComm对象
	 * @param sCustId
	 * @param sOperId
	 */
	public static void remove(String sCustId,String sOperId){
		HttpsComm homeObj = null;	
		for(int i=0;i<vtHttpscomm.size();i++){
			homeObj = vtHttpscomm.elementAt(i);
			if(homeObj.getCustId().equals(sCustId)&&homeObj.getOperId().equals(sOperId)){
				// Returning at the first match is enough because initial never adds a second entry
				// for the same pair.
				vtHttpscomm.removeElementAt(i);
				return;
			}
		}		
	}
	/**
	 * 获取柜员在某个客户的HttpsComm对象
	 * @param sCustId
	 * @param sOperId
	 * @return
	 */
	public static HttpsComm getInstance(String sCustId,String sOperId){
		HttpsComm homeObj = null;	
		for(int i=0;i<vtHttpscomm.size();i++){
			homeObj = vtHttpscomm.elementAt(i);
			if(homeObj.getCustId().equals(sCustId)&&homeObj.getOperId().equals(sOperId)){
				return homeObj;
			}
		}
		// Null means initial was never called for this pair, or remove has since dropped it.
		return null;
	}
}
