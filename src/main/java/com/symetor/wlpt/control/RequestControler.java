/*
 * Counts open requests per customer and operator pair in a static table. A new request is let in
 * only while that count stays within SysConfig.getMaxRequest(), and decreaseRequest lowers the
 * count again.
 */
package com.symetor.wlpt.control;

import com.symetor.wlpt.config.SysConfig;
import com.symetor.wlpt.log.WlptLogger;

import java.util.Hashtable;

/**
 * 对请求进行控制，每个客户柜员的请求数不能超过配置的最大请求数
 */
public class RequestControler {
	private static Hashtable<String,Long> htRequestCount = new Hashtable<String, Long>();
	private static Object sysObj = new Object();
	/**
	 * 检查当前请求
	 * @param custId
	 * @param operId
	 * @return
	 */
	public static boolean increaseRequest(String custId,String operId){
		String sKey = custId+operId;
		long lCount = 1;
		// The check and the store share one lock, so two threads cannot both pass the limit. With
		// a maximum of 3 and a stored 3, the count would become 4, so the call returns false and
		// the table stays at 3.
		synchronized (sysObj) {
			if(htRequestCount.containsKey(sKey)){
				Long oCount = htRequestCount.get(sKey);
				lCount = oCount.longValue();
				lCount++;
				if(lCount>SysConfig.getMaxRequest()){
					return false;
				}
			}
			htRequestCount.put(sKey, lCount);
		}
		WlptLogger.getInstance().info("["+custId+"]["+operId+"]当前请求数："+lCount);
		return true;
	}
	
	public static void decreaseRequest(String custId,String operId){
		String sKey = custId+operId;	
		synchronized (sysObj) {
			if(htRequestCount.containsKey(sKey)){
				Long oCount = htRequestCount.get(sKey);
				long lCount = oCount.longValue();
				lCount--;
				htRequestCount.put(sKey, lCount);
			}
		}
	}
}
