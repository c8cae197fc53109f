/*
 * Resolves request addresses through a request's UrlInfoInterface and refreshes each customer's
 * cached addresses by asking the server. Both query methods take the customer's cached object from
 * UrlinfoManager. Each posts a form to that object's multi-channel URL through HttpsCommFactory,
 * parses a reply marked by "success::", and writes the result into the same cached object. Every
 * later caller for that customer sees the update. Empty or unmarked replies return without
 * changes, and exceptions are logged rather than rethrown.
 */
package com.symetor.wlpt.url;

import com.symetor.wlpt.httpcomm.HttpsCommFactory;
import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.request.RequestUnit;

import java.net.URLEncoder;
import java.util.Hashtable;

public class QueryServerUrlInfo {
	public static String getServerUrl(RequestUnit requestUnit){
		String sTxcode = requestUnit.getTxcode();
		UrlInfoInterface urlInfo = requestUnit.getUrlInfo();			
		return urlInfo.getTradeUrl(sTxcode);
	}
	
	public static void updateServerUrl(RequestUnit requestUnit){
		String sCustId = requestUnit.getCustId();
		String sOperId = requestUnit.getUserid();
		UrlInfoInterface urlInfo = requestUnit.getUrlInfo();			
		urlInfo.updateServerUrlInfo(sCustId, sOperId);
	}
	
	public static void queryB2BServerUrl(String CUST_ID, String OPER_ID){
	    // 查询服务器地址
		EnterpriseUrlInfo urlInfo = (EnterpriseUrlInfo) UrlinfoManager.getInstance().getServerUrlInfo(true, CUST_ID);	
		String sServerUrl = urlInfo.getMultiChannelUrl();	    
	    String sEncoding = "UTF-8";
	    String sResponse = null;
	    try {
		    // Ids are URL-encoded as UTF-8; URLEncoder throws on a null id, and the catch below
		    // turns that into a log line.
		    String reqStr = "CCB_IBSVersion=V6" + "&" + "PT_LANGUAGE=CN" + "&" + "PT_STYLE=6" + "&" + "resType=jsp" + "&" + "colorCSS=" + "&" + "TXCODE=NWCL02" + "&" + "USERID=" + URLEncoder.encode(OPER_ID, sEncoding) + "&" + 
		                    "CUSTOMERID=" + URLEncoder.encode(CUST_ID, sEncoding);	
		    
		    WlptLogger.getInstance().info("查询企业地址发送：" + sServerUrl + "\r\n报文:" + reqStr);   
		    sResponse = HttpsCommFactory.getInstance(CUST_ID, OPER_ID).sendPost(sServerUrl, reqStr);
		    WlptLogger.getInstance().info("查询企业地址返回：" + sResponse);	
		    if ((sResponse == null) || "".equals(sResponse)){
		    	return ;
		    }
		    
		    int beginIndex = sResponse.indexOf("success::");
		    // If "end::" precedes "success::", the substring below throws and the catch logs it.
		    int endIndex = sResponse.indexOf("end::");
		    if ((beginIndex == -1) || (endIndex == -1)){
		    	return ;
		    }
		    sResponse = sResponse.substring(beginIndex + "success::".length(), endIndex);
		    //去掉不必要的换行符
		    sResponse = sResponse.replaceAll("\r", "").replaceAll("\n", "");
		    
		    String[] sItemList = sResponse.split("##");
		    Hashtable<String, String> htB2BServerUrl = new Hashtable<String, String>();
		    if ((sItemList != null) && (sItemList.length > 0)){						
				for (int j = 0; j < sItemList.length; j++){
					// Only entries with exactly one '=' are kept. For "success::A=x##B=y##end::"
					// the table is {A=x, B=y}, while a value that itself contains '=' splits into
					// three parts and is dropped.
					String[] itemDef = sItemList[j].split("=");																			
					if ((itemDef != null) && (itemDef.length == 2)){							
						htB2BServerUrl.put(itemDef[0], itemDef[1]);								
					}
				}						    	
		    }
		    
		    // The parsed table replaces the stored addresses through loadUrlInfo.
		    urlInfo.loadUrlInfo(htB2BServerUrl);
	    }catch(Exception ex){
	    	WlptLogger.getInstance().info("查询企业地址异常：" + ex.getMessage());
	    	return ;
	    }
	}
	
	/**
	 * 查询服务器配置接口
	 * @param CUST_ID
	 * @param OPER_ID
	 */
	public static void queryB2CServerUrl(String CUST_ID, String OPER_ID) {
		try{
		    // 查询服务器地址
		    MerchantUrlInfo urlInfo = (MerchantUrlInfo) UrlinfoManager.getInstance().getServerUrlInfo(false, CUST_ID);	
		    
		    String sEncoding = "UTF-8";	
		    // The multi-channel URL may already carry the special-line host.
		    String sServerUrl = urlInfo.getMultiChannelUrl();		    
		    String sResponse = null;
		    
		    // USERID is sent empty; OPER_ID serves only to obtain the HTTPS client.
		    String reqStr = "CCB_IBSVersion=V6" + "&" + "PT_LANGUAGE=CN" + "&" + "PT_STYLE=M" + "&" + "resType=jsp" + "&" + "colorCSS=" + "&" + "TXCODE=NWWL01" + "&"+ "USERID=" + "&" + "CUSTOMERID=" + URLEncoder.encode(CUST_ID, sEncoding);
		    
		    WlptLogger.getInstance().info("查询商户地址发送：" + sServerUrl + "\r\n报文：" + reqStr);	
		    sResponse = HttpsCommFactory.getInstance(CUST_ID, OPER_ID).sendPost(sServerUrl, reqStr);
		    WlptLogger.getInstance().info("查询商户地址返回：" + sResponse);	
		    
		    if ((sResponse == null) || "".equals(sResponse.trim())){
		    	return ;
		    }
		    
		    int nIndexStart = sResponse.indexOf("success::");
		    // "##" only has to appear somewhere in the reply, not necessarily after "success::".
		    int nIndexEnd = sResponse.indexOf("##");
		    
			if ((nIndexStart >= 0) && (nIndexEnd >= 0)) {
				// 根据返回报文更新地址信息			
				String[] sItemList = sResponse.substring(nIndexStart + "success::".length()).split("##");
				
				String B2CServlet = "";
				String B2CDownloadUrl = "";
				String B2CUploadUrl = "";
				// 更新B2C地址信息
				if ((sItemList.length > 0) && !"".equals(sItemList[0].trim())) {
					B2CServlet = sItemList[0].trim();
				}
				if ((sItemList.length > 1) && !"".equals(sItemList[1].trim())) {
					B2CDownloadUrl = sItemList[1].trim();
				} else {
					// A missing or blank download entry falls back to the servlet entry; the
					// upload entry does the same below.
					B2CDownloadUrl = B2CServlet;
				}
				if ((sItemList.length > 2) && !"".equals(sItemList[2].trim())) {
					B2CUploadUrl = sItemList[2].trim();
				} else {
					B2CUploadUrl = B2CServlet;
				}
				
				// Read before the servlet branch changes it, so all three replacements search for
				// the old channel name.
				String channelName = urlInfo.getChannelName();
				if (!"".equals(B2CServlet)){					
					// An entry containing "http" is taken as a full URL; otherwise it is a channel
					// name substituted into the current URL.
					if(B2CServlet.indexOf("http") !=-1){
						urlInfo.setNEW_B2C_URL(B2CServlet);
					}else{
						// Example: channel "MER00" and item "MER01" turn
						// ".../NCCB/MER00B2BMainPlat" into ".../NCCB/MER01B2BMainPlat";
						// setNEW_B2C_URL also refreshes the special-line host.
						String NEW_B2C_URL = urlInfo.getNEW_B2C_URL().replace(channelName, B2CServlet);
						urlInfo.setNEW_B2C_URL(NEW_B2C_URL);
						// 只记录相对的渠道名，完整地址或空值不能作为下次替换的渠道名
						urlInfo.setChannelName(B2CServlet);
					}
				}
				if (!"".equals(B2CDownloadUrl)){
					if(B2CDownloadUrl.indexOf("http") !=-1){
						urlInfo.setNEW_B2C_BIG_DOWNLOAD_URL(B2CDownloadUrl);
					}else{
						String NEW_B2C_BIG_DOWNLOAD_URL = urlInfo.getNEW_B2C_BIG_DOWNLOAD_URL().replace(channelName, B2CServlet);
						urlInfo.setNEW_B2C_BIG_DOWNLOAD_URL(NEW_B2C_BIG_DOWNLOAD_URL);
					}
				}
				if (!"".equals(B2CUploadUrl)){
					if(B2CUploadUrl.indexOf("http") !=-1){
						urlInfo.setNEW_B2C_BIG_UPLOAD_URL(B2CUploadUrl);
					}else{
						String NEW_B2C_BIG_UPLOAD_URL = urlInfo.getNEW_B2C_BIG_UPLOAD_URL().replace(channelName, B2CServlet);
						urlInfo.setNEW_B2C_BIG_UPLOAD_URL(NEW_B2C_BIG_UPLOAD_URL);
					}				
				}
			}
      } catch (Exception ex) {
    	  WlptLogger.getInstance().info("查询商户地址异常：" + ex.getMessage());	
          return ;
      }		
	}
}
