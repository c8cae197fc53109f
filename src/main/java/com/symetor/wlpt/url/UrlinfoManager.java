/*
 * Keeps one eagerly created manager that caches an address object per customer id, in separate
 * tables for B2B and B2C clients. The first lookup for a customer builds an object from
 * SysConfig.htAddressList and stores it. Later lookups and server-driven updates then share that
 * instance. updateUrlInfo reloads every cached object from the same table, replacing any addresses
 * learned from the server since.
 */
package com.symetor.wlpt.url;

import com.symetor.wlpt.config.SysConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class UrlinfoManager {
	private UrlinfoManager(){}
	
	private static UrlinfoManager manager = new UrlinfoManager();
	
	// B2B服务器地址
	private Hashtable<String, EnterpriseUrlInfo> htB2BUrlInfo = new Hashtable<String, EnterpriseUrlInfo>();
	
	// B2C服务器地址
	private Hashtable<String, MerchantUrlInfo> htB2CUrlInfo = new Hashtable<String, MerchantUrlInfo>();
	
	public static UrlinfoManager getInstance(){
		return manager;
	}
	
	public UrlInfoInterface getServerUrlInfo(boolean isB2BClient, String custId){
		if(isB2BClient){
			return getB2BUrlinfo(custId);
		}
		return getB2CUrlinfo(custId);
	}
	
	public synchronized void updateUrlInfo(){
		// Being synchronized on this manager, like both lookup methods, keeps new entries from
		// being added while the key sets are iterated.
		Set<String> allKey = htB2BUrlInfo.keySet();
        for(Iterator<String> it = allKey.iterator(); it.hasNext(); ){
        	String key = it.next();
        	EnterpriseUrlInfo urlInfo = htB2BUrlInfo.get(key);
        	// Every entry receives the same shared table.
        	urlInfo.loadUrlInfo(SysConfig.htAddressList);
        }
        
		allKey = htB2CUrlInfo.keySet();
        for(Iterator<String> it = allKey.iterator(); it.hasNext(); ){
        	String key = it.next();
        	MerchantUrlInfo urlInfo = htB2CUrlInfo.get(key);
        	urlInfo.loadUrlInfo(SysConfig.htAddressList);
        }		
	}
	
	//根据企业客户号获取链接地址的方法，目前返回的都是一样的，通过外部加载加载到内存
	private synchronized EnterpriseUrlInfo getB2BUrlinfo(String custId){
		EnterpriseUrlInfo b2bUrlInfo = null;
		// A null custId throws in Hashtable.
		if(htB2BUrlInfo.containsKey(custId)){
			b2bUrlInfo = htB2BUrlInfo.get(custId);
		} else {
			b2bUrlInfo = new EnterpriseUrlInfo();
			b2bUrlInfo.loadUrlInfo(SysConfig.htAddressList);
			
			htB2BUrlInfo.put(custId, b2bUrlInfo);
		}
		return b2bUrlInfo;
	}
	
	//根据商户客户号获取链接地址的方法，目前返回的都是一样的，通过外部加载加载到内存
	private synchronized MerchantUrlInfo getB2CUrlinfo(String custId){
		MerchantUrlInfo b2cUrlInfo = null;
		if(htB2CUrlInfo.containsKey(custId)){
			b2cUrlInfo = htB2CUrlInfo.get(custId);
		} else {
			b2cUrlInfo = new MerchantUrlInfo();
			// If SysConfig.htAddressList is null, loadUrlInfo leaves MerchantUrlInfo's built-in
			// defaults in place.
			b2cUrlInfo.loadUrlInfo(SysConfig.htAddressList);
			
			htB2CUrlInfo.put(custId, b2cUrlInfo);
		}
		return b2cUrlInfo;
	}

}
