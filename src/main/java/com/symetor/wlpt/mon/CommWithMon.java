/*
 * Throttles and sends the monitoring report of one summary object and applies settings pushed back
 * in the reply. sendMonMsg skips the send when the last one was less than the configured interval
 * ago. Otherwise it calls sendMonRequestXml and then stamps the send time, even when that send
 * failed. sendMonRequestXml posts the summary's XML through the HttpsComm and URL info the summary
 * last recorded. On a reply containing "MSG" it clears the counters and may save new settings, and
 * it only logs any exception.
 */
package com.symetor.wlpt.mon;

import com.symetor.wlpt.config.SysConfig;
import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.url.UrlInfoInterface;
import com.symetor.wlpt.util.XmlUtil;

import java.util.Hashtable;

/**
 * 与监控通信
 * 
 */
public class CommWithMon {

	/**
	 * 判断间隔发送时间，发送监控信息
	 * @param monInfo
	 */
	public static void sendMonMsg(MonSummaryInfo monInfo) {
		// A stored time of -1 means never sent, so the first call always goes through; e.g.
		// interval 60000, last 1000, now 30000 gives 29000 < 60000, so it returns without sending.
		long nCurrentTime = System.currentTimeMillis();
		long nLastSendMsgTime = monInfo.getLastSendMsgTime();
		// 如果间隔时间过短就不发送了
		if(nLastSendMsgTime != -1 && nCurrentTime - nLastSendMsgTime < MonSummaryInfo.getSendinterval()) {
			return;
		}
		
		// 发送监控信息
		sendMonRequestXml(monInfo);

		// 设置发送时间
		monInfo.setLastSendMsgTime(nCurrentTime);
	}
	
	/**
	 * 封装成请求报文，发送给监控
	 * @param monInfo
	 */
	private static void sendMonRequestXml(MonSummaryInfo monInfo) {
		// 取得请求报文
		String requestMsg = monInfo.getMonInfo();
		requestMsg = "msg=" + requestMsg;
		
		try {
			// 取得监控的地址（请求尚未设置地址信息时，异常在下面记录）
			UrlInfoInterface urlInfo = monInfo.getUrlInfo();
			String sServerUrl = urlInfo.getWlptmonUrl();
			
			WlptLogger.getInstance().info("发送监控地址及报文：" + sServerUrl + "\r\n" + requestMsg);

			// 发送请求
			String sResponse = monInfo.getComm().sendPost(sServerUrl, requestMsg);
			// Counters are cleared only when the reply contains "MSG"; otherwise they keep
			// accumulating into the next report.
			WlptLogger.getInstance().info("监控返回报文：\r\n" + sResponse);
			
			// 如果返回信息有效，则更新配置
			if(sResponse != null && sResponse.indexOf("MSG") != -1) {
				// 删除累加的数值
				monInfo.clear();

				// 还原转义字符后解析报文
				sResponse = sResponse.replaceAll("&lt;", "<");
				sResponse = sResponse.replaceAll("&gt;", ">");
				Hashtable<String, String> htResult = XmlUtil.parseXmlString(sResponse.trim());
				String newCommandFlag = htResult.get("FLAG");

				// 如果返回1，则存在更新内容
				if("1".equals(newCommandFlag)) {
					// 更新配置文件
					Hashtable<String, String> htConfig = new Hashtable<String, String>();
					String newCommand = htResult.get("NEW_COMMAND");

					// Each pair is split at its first "=": "A=1;B=x=y;C" stores A→1 and B→x=y and
					// drops C. If no pair has an "=", an empty table is saved.
					String[] commandList = newCommand.split(";");
					for(int i = 0; i < commandList.length; i++) {
						String command = commandList[i];
						int index = command.indexOf("=");
						if(index != -1) {
							String configName = command.substring(0, index);
							String configValue = command.substring(index + 1);
							htConfig.put(configName, configValue);
						}
					}

					SysConfig.saveConfig(htConfig);
				}
			}
		}
		catch (Exception e) {
			// 发送失败后不抛异常
			WlptLogger.getInstance().info("发送监控异常：" + e.getMessage());
		}
	}
}
