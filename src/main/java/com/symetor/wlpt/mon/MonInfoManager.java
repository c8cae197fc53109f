/*
 * Keeps one summary per customer and operator pair and periodically reports one of them. Loading
 * the class starts a single daemon scheduler that runs CommWithMonThread every
 * GET_SERVER_INFO_INTERVAL milliseconds, the first run one interval later.
 */
package com.symetor.wlpt.mon;

import com.symetor.wlpt.config.SysConfig;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 监控管理类
 * 
 */
public class MonInfoManager {

	// 汇总请求信息
	private static Vector<MonSummaryInfo> vtMonSummaryInfo = new Vector<MonSummaryInfo>();

	// 类在第一个客户请求后加载时启动监控发送线程，只启动一次（守护线程，不阻止调用方JVM退出）
	static {
		long nInterval = SysConfig.getGET_SERVER_INFO_INTERVAL();
		Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "CommWithMonThread"); t.setDaemon(true); return t; })
			.scheduleAtFixedRate(new CommWithMonThread(), nInterval, nInterval, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 获取某个商户操作员的监控信息对象，不存在则新建
	 * @param custId
	 * @param operId
	 * @return
	 */
	public static synchronized MonSummaryInfo getMonObject(String custId, String operId) {
		// The linear search runs under the class lock, so concurrent callers with the same pair
		// share one object.
		for(int i=0;i < vtMonSummaryInfo.size(); i++) {
			MonSummaryInfo monObj = vtMonSummaryInfo.elementAt(i);
			if(monObj.getCustId().equals(custId) && monObj.getOperId().equals(operId))
				return monObj;
		}

		MonSummaryInfo monObj = new MonSummaryInfo(custId, operId);
		vtMonSummaryInfo.add(monObj);
		return monObj;
	}
	
	/**
	 * 取得所有的客户号信息
	 * @return
	 */
	public static String getAllCustIdInfo() {
		StringBuffer sbResult = new StringBuffer();
		for(int i=0;i < vtMonSummaryInfo.size(); i++) {
			MonSummaryInfo monObj = vtMonSummaryInfo.elementAt(i);
			// E.g. two pairs give "[C1][O1]; [C2][O2]; ".
			sbResult.append("[" + monObj.getCustId() + "]" +"[" + monObj.getOperId() + "]; ");
		}
		
		return sbResult.toString();
	}
	
	/**
	 * 发送监控信息
	 */
	public static void sendMessageWithMon() {
		// 只取第一个元素发送
		if(vtMonSummaryInfo.size() > 0) {
			// Only the earliest-created summary is reported here, and sendMonMsg still applies its
			// interval check.
			MonSummaryInfo monObj = vtMonSummaryInfo.elementAt(0);
			CommWithMon.sendMonMsg(monObj);
		}
	}
}
