/*
 * Holds the merchant-side server addresses for one customer and hands them out, optionally with
 * the host rewritten to a special-line address. Addresses start from built-in defaults.
 * loadUrlInfo overwrites them in bulk from an address table, and
 * QueryServerUrlInfo.queryB2CServerUrl changes them piecemeal through the setters;
 * updateServerUrlInfo triggers that query at most once per configured interval. After
 * setSpecialLineAddress, the trade, multi-channel, monitor and big-download getters swap the host.
 * b2cDomain records which host to swap in the B2C addresses and must be re-derived whenever
 * NEW_B2C_URL changes.
 */
package com.symetor.wlpt.url;

import com.symetor.wlpt.config.SysConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class MerchantUrlInfo implements UrlInfoInterface{	
	/**
	 * -1 marks that no query has run yet, so the first updateServerUrlInfo call always queries.
	 */
	private long lastQueryUrlTime = -1;
	/**
	 * Read once when the class loads and compared with millisecond differences in
	 * updateServerUrlInfo.
	 */
	private static long nQueryUrlInterval = SysConfig.getGET_SERVER_INFO_INTERVAL();
	
	// 专线地址更新接口
	private boolean isSpecialLine = false;	
	/**
	 * Stays "" until setSpecialLineAddress; nothing in this class sets isSpecialLine back to
	 * false.
	 */
	private String specialLineAddress = "";
	/**
	 * Host (with port when present) that special-line mode swaps out; it is re-derived from
	 * NEW_B2C_URL on every load and whenever NEW_B2C_URL is set.
	 */
	private String b2cDomain = "merchant.bank.example";
	
	private String queryMCUrl = "https://merchant.bank.example/NCCB/MER00B2BMainPlat";
	private String NEW_B2C_URL = "https://merchant.bank.example/NCCB/MER00B2BMainPlat";
	private String NEW_B2C_BIG_DOWNLOAD_URL = "https://merchant.bank.example/NCCB/MER00FileDownload4WLPT";
	private String NEW_B2C_BIG_UPLOAD_URL = "https://merchant.bank.example/NCCB/MER00File4WLPT";
	private String NEC_WEB_URL = "";
	
	private String channelName = "MER00";
	
	@Override
	public String getTradeUrl(String txcode){		
		if (isSpecialLine){
			return NEW_B2C_URL.replace(b2cDomain, specialLineAddress);
		} 
		return NEW_B2C_URL;
	}
	
	@Override
	public String getMultiChannelUrl() {
		if (isSpecialLine){
			// 查询地址不随应答改变，按其自身的主机替换
			return queryMCUrl.replace(getHostName(queryMCUrl), specialLineAddress);
		}
		
		return queryMCUrl;
	}
	
	@Override
	public String getWlptmonUrl() {
		if (isSpecialLine){
			// An empty NEC_WEB_URL makes getHostName return its default host, which is not found
			// in "", so "" is returned.
			return NEC_WEB_URL.replace(getHostName(NEC_WEB_URL), specialLineAddress);
		}
		
		return NEC_WEB_URL;
	}

	public void loadUrlInfo(Hashtable<String, String> htServerUrl) {
        if (htServerUrl != null){
        	// Hashtable.get yields null for a missing key, so each field is replaced by what the
        	// table holds, not merged with it.
        	NEW_B2C_URL = htServerUrl.get("NEW_B2C_URL");
        	NEW_B2C_BIG_DOWNLOAD_URL = htServerUrl.get("NEW_B2C_BIG_DOWNLOAD_URL");
        	NEW_B2C_BIG_UPLOAD_URL = htServerUrl.get("NEW_B2C_BIG_UPLOAD_URL");        	
        	NEC_WEB_URL = htServerUrl.get("NEC_WEB_URL");
        	
        	b2cDomain = getHostName(NEW_B2C_URL);
        }
	}
		
	private String getHostName(String sServerUrl){
		String domain = "merchant.bank.example";
		
		URL serverUrl;
		try {
			serverUrl = new URL(sServerUrl);	
			domain = serverUrl.getHost();
			if (serverUrl.getPort() != -1){
				domain += ":" + serverUrl.getPort();
			}		
		} catch (MalformedURLException e) {
			// On a malformed URL the default host is returned, so callers still receive a string.
			e.printStackTrace();
		}
		
		return domain;
	}
	
	public void setSpecialLineAddress(String specialLineAddress){
		isSpecialLine = true;
		this.specialLineAddress = specialLineAddress;
	}
	
	public String getNEW_B2C_URL() {
		return NEW_B2C_URL;
	}
	public void setNEW_B2C_URL(String nEW_B2C_URL) {
		NEW_B2C_URL = nEW_B2C_URL;
		// Same re-derivation as in loadUrlInfo; without it the special-line getters would search
		// for the previous host.
		b2cDomain = getHostName(NEW_B2C_URL);
	}

	public String getNEW_B2C_BIG_DOWNLOAD_URL() {
		if (isSpecialLine){
			return NEW_B2C_BIG_DOWNLOAD_URL.replace(b2cDomain, specialLineAddress);
		} 
		return NEW_B2C_BIG_DOWNLOAD_URL;
	}

	public void setNEW_B2C_BIG_DOWNLOAD_URL(String nEW_B2C_BIG_DOWNLOAD_URL) {
		NEW_B2C_BIG_DOWNLOAD_URL = nEW_B2C_BIG_DOWNLOAD_URL;
	}

	public String getNEW_B2C_BIG_UPLOAD_URL() {
		return NEW_B2C_BIG_UPLOAD_URL;
	}

	public void setNEW_B2C_BIG_UPLOAD_URL(String nEW_B2C_BIG_UPLOAD_URL) {
		NEW_B2C_BIG_UPLOAD_URL = nEW_B2C_BIG_UPLOAD_URL;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	@Override
	public String getEbsUrl() {
		return NEW_B2C_URL;
	}
	
	@Override
	public void updateServerUrlInfo(String custId, String operId) {
		long currentTime = System.currentTimeMillis();
		// Example: with an interval of 60000, a call 30000 ms after the last query does nothing,
		// while one 60000 ms or more after it queries again.
		if ((lastQueryUrlTime == -1) || (currentTime - lastQueryUrlTime >= nQueryUrlInterval)){			
			QueryServerUrlInfo.queryB2CServerUrl(custId, operId);
			
			// Stamped after the query returns whether or not anything changed, because
			// queryB2CServerUrl catches its own exceptions.
			lastQueryUrlTime = System.currentTimeMillis();
		}
	}
}
