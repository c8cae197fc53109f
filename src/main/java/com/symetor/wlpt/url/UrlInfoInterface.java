package com.symetor.wlpt.url;

/**
 * Address provider for one customer; updateServerUrlInfo may contact the server, the getters only
 * read cached values.
 */
public interface UrlInfoInterface {	
	public String getTradeUrl(String txcode); 
	public String getMultiChannelUrl();
	public String getEbsUrl();
	
	public void updateServerUrlInfo(String custId, String operId);
	public void setSpecialLineAddress(String specialLineAddress);
	
	public String getWlptmonUrl();	
}
