/*
 * Accumulates request statistics for one customer and operator and builds the monitoring report
 * from them. processMonInfo runs once per request. It stamps the time and counts the request per
 * transaction code and in total. It counts a success when the response carries return code 000000,
 * and it keeps that request's HttpsComm and URL info for sending. It then calls
 * CommWithMon.sendMonMsg while still holding this object's lock. getMonInfo fills a fixed template
 * of empty elements with the current values, clear resets the counts once the monitor accepts a
 * report, and counts are kept as decimal strings.
 */
package com.symetor.wlpt.mon;

import com.symetor.wlpt.config.SysConfig;
import com.symetor.wlpt.httpcomm.HttpsComm;
import com.symetor.wlpt.request.RequestUnit;
import com.symetor.wlpt.url.UrlInfoInterface;
import com.symetor.wlpt.url.UrlinfoManager;
import com.symetor.wlpt.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * mon监控汇总信息
 * 
 */
public class MonSummaryInfo {
	// 最后一次发送时间
	private long lastSendMsgTime = -1;
	/**
	 * Read once at class initialization and shared by every instance; the scheduler period comes
	 * from the same config getter.
	 */
	private static final long sendInterval = SysConfig.getGET_SERVER_INFO_INTERVAL();

	private String custId = "";			// 客户ID
	private String operId = "";			// 操作员号
	private String lastTime = "";		// 最后请求时间
	private String lastSuccTime = "";	// 最后成功时间
	/**
	 * Totals are kept as decimal strings; the add methods parse them with Long.parseLong and write
	 * them back.
	 */
	private String tranCount = "0";		// 交易请求总次数
	private String tranSuccCount = "0";	// 交易成功次数
	private String reportTime = "";		// 上报时间
	private String ebsUrl = "";			// EBS地址
	private String swUrl = "";			// B2B平台地址
	private String flag = "0";			// 返回标志
	private String status = "";			// 当前客户号状态
	private String cmdXml = "";			// 请求表报文
	private String isQueOver = "0";		// 是否超过队列最大长度 0 为 未超出 1 为超出
	private int timeout_cnt = 0;		// 超时个数
	private int que_sum = 0;			// 队列总数
	private int que_cnt = 0;			// 队列总个数
	private float timeout_sum = 0.0f;	// 超时等待时长
	
	// 具体交易请求信息
	private Hashtable<String, String> tranCountInfo = new Hashtable<String, String>();
	// 具体交易成功信息
	private Hashtable<String, String> tranSuccCountInfo = new Hashtable<String, String>(); 

	// 请求的项目
	private static final String sNormalItems = "CUST_ID;OPER_ID;PORT;LAS_TIME;LAST_SUCC_TIME;TRAN_COUNT;TRAN_SUCC_COUNT;REPORT_TIME;ESB_URL;SW_URL;CLIENT_SYSINFO;CMD_XML;TRAN_DETAIL;SUCC_TRAN_DETAIL;CLIENT_VER";

	// 与监控通信使用的httpsComm
	private HttpsComm comm = null;
	// 与监控通信使用的urlInfo
	private UrlInfoInterface urlInfo = null;

	/**
	 * Counters start at zero, and comm and urlInfo stay null until processMonInfo runs.
	 */
	public MonSummaryInfo(String custId, String operId) {
		this.custId = custId;
		this.operId = operId;
	}
	
	/**
	 * Resets the times, totals and per-code maps only. Send time, URLs, comm and the ids stay, so
	 * the next report counts from zero.
	 */
	public synchronized void clear(){
		lastTime = "";			// 最后请求时间
		lastSuccTime = "";		// 最后成功时间
		tranCount = "0";		// 交易请求总次数
		tranSuccCount = "0";	// 交易成功次数
		tranCountInfo.clear();
		tranSuccCountInfo.clear();
	}

	/**
	 * 取得并处理监控信息
	 * @param requestUnit
	 */
	public synchronized void processMonInfo(RequestUnit requestUnit) {
		// 记录调用日志
		String sCurTime = StringUtil.getCurTime();
		// One timestamp serves as both the last-request and the last-success time.
		setLastTime(sCurTime);
		// This is counted before the response is checked, so every request adds one, including
		// failures and null responses.
		addTranCount(requestUnit.getTxcode(), 1);
		
		// 设置EBS_URL
		setEbsUrl(requestUnit.getServerUrl());
		// 设置与监控通信信息
		comm = requestUnit.getComm();
		// Each request overwrites comm and urlInfo, and the sender uses whichever was set last.
		urlInfo = requestUnit.getUrlInfo();
		
		// 获取返回报文
		String sResponse = requestUnit.getResponseXml();
		if(sResponse != null) {
			// 如果返回为成功，则设置成功信息
			if(sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") != -1) {
				// Success is a plain substring match on the exact return-code tag, so whitespace
				// inside the tag would not count.
				setLastSuccTime(sCurTime);
				addSuccTranCount(requestUnit.getTxcode(), 1);
			}
		}
		
		// 调用发送监控方法
		CommWithMon.sendMonMsg(this);
	}

	public HttpsComm getComm() {
		return comm;
	}

	public UrlInfoInterface getUrlInfo() {
		return urlInfo;
	}

	/**
	 * 制作请求报文，各项目均为空元素
	 * @param isInitial 未使用
	 * @return
	 */
	private String makeRequestXml(boolean isInitial) {
		// Yields "<MSG><CUST_ID></CUST_ID>...<CLIENT_VER></CLIENT_VER></MSG>", with one empty pair
		// for each of the 15 names in sNormalItems.
		StringBuilder sbResult = new StringBuilder();
		sbResult.append("<MSG>");

		String[] itemList = sNormalItems.split(";");
		if(itemList != null) {
			for(int i = 0; i < itemList.length; i++) {
				sbResult.append("<" + itemList[i] + ">");
				sbResult.append("</" + itemList[i] + ">");
			}
		}

		sbResult.append("</MSG>");

		return sbResult.toString();
	}

	/**
	 * 取得监控请求信息
	 * @return
	 */
	public String getMonInfo() {
		// Each name set below appears in the template spelled exactly as there, e.g. LAS_TIME.
		// PORT, REPORT_TIME and SW_URL are not set here.
		String requestMsg = makeRequestXml(true);

		requestMsg = StringUtil.setElement(requestMsg, "CUST_ID", getCustId());
		requestMsg = StringUtil.setElement(requestMsg, "OPER_ID", getOperId());
		requestMsg = StringUtil.setElement(requestMsg, "LAS_TIME", getLastTime());
		requestMsg = StringUtil.setElement(requestMsg, "LAST_SUCC_TIME", getLastSuccTime());
		requestMsg = StringUtil.setElement(requestMsg, "TRAN_COUNT", getTranCount());
		requestMsg = StringUtil.setElement(requestMsg, "TRAN_SUCC_COUNT", getTranSuccCount());
		requestMsg = StringUtil.setElement(requestMsg, "TRAN_DETAIL", getTranCountDetail());
		requestMsg = StringUtil.setElement(requestMsg, "SUCC_TRAN_DETAIL", getSuccTranCountDetail());

		// 获取EBS_URL
		UrlInfoInterface urlInfo = UrlinfoManager.getInstance().getServerUrlInfo(SysConfig.getClientType().equals("B2B"), custId);
		requestMsg = StringUtil.setElement(requestMsg, "ESB_URL", urlInfo.getEbsUrl());

		// The version is the jar version and the OS version joined by an underscore.
		requestMsg = StringUtil.setElement(requestMsg, "CLIENT_VER", SysConfig.getJarVersion() + "_" + StringUtil.getOSVersion());

		// 设置客户端的信息
		requestMsg = StringUtil.setElement(requestMsg, "CLIENT_SYSINFO", MonInfoManager.getAllCustIdInfo());

		// 设置新命令
		requestMsg = StringUtil.setElement(requestMsg, "CMD_XML", "<MSG><REJECT_LIST></REJECT_LIST><SW_CONNECT></SW_CONNECT><LOG_INFO></LOG_INFO><EBS_URL></EBS_URL><SW_URL></SW_URL><WEB_URL></WEB_URL></MSG>");

		return requestMsg;
	}

	public float getTimeout_sum() {
		return timeout_sum;
	}

	public void setTimeout_sum(float timeout_sum) {
		this.timeout_sum = timeout_sum;
	}

	public int getQue_sum() {
		return que_sum;
	}

	public void setQue_sum(int que_sum) {
		this.que_sum = que_sum;
	}

	public int getQue_cnt() {
		return que_cnt;
	}

	public void setQue_cnt(int que_cnt) {
		this.que_cnt = que_cnt;
	}

	public int getTimeout_cnt() {
		return timeout_cnt;
	}

	public void setTimeout_cnt(int timeout_cnt) {
		this.timeout_cnt = timeout_cnt;
	}

	public String getIsQueOver() {
		return isQueOver;
	}

	public void setIsQueOver(String isQueOver) {
		this.isQueOver = isQueOver;
	}

	public String getCmdXml() {
		return cmdXml;
	}

	public void setCmdXml(String cmdXml) {
		this.cmdXml = cmdXml;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getEbsUrl() {
		return ebsUrl;
	}

	public void setEbsUrl(String ebsUrl) {
		this.ebsUrl = ebsUrl;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getLastSuccTime() {
		return lastSuccTime;
	}

	public void setLastSuccTime(String lastSuccTime) {
		this.lastSuccTime = lastSuccTime;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSwUrl() {
		return swUrl;
	}

	public void setSwUrl(String swUrl) {
		this.swUrl = swUrl;
	}

	public String getTranCount() {
		return tranCount;
	}

	public String getTranSuccCount() {
		return tranSuccCount;
	}
	
	/**
	 * Example: with map {T1=2} and total 5, addTranCount("T1", 1) stores T1=3 and total 6, while a
	 * new code T2 stores T2=1. A stored empty or null value counts as 0. The method is not
	 * synchronized itself; processMonInfo calls it under this object's lock.
	 */
	public void addTranCount(String sTxcode, int nTranCount) {
		if(tranCountInfo.containsKey(sTxcode)) {
			String sValue = tranCountInfo.get(sTxcode);
			if(sValue == null || "".equals(sValue)) {
				sValue = "0";
			}
			tranCountInfo.put(sTxcode, "" + (Long.parseLong(sValue) + nTranCount));
		}
		else {
			tranCountInfo.put(sTxcode, "" + nTranCount);
		}
		
		// The total grows on every call, whether or not the code was already known.
		tranCount = "" + (Long.parseLong(tranCount) + nTranCount);
	}
	
	/**
	 * Mirrors addTranCount for the success map and the success total.
	 */
	public void addSuccTranCount(String sTxcode, int nTranCount) {
		if(tranSuccCountInfo.containsKey(sTxcode)) {
			String sValue = tranSuccCountInfo.get(sTxcode);
			if(sValue == null || "".equals(sValue)) {
				sValue = "0";
			}
			tranSuccCountInfo.put(sTxcode, "" + (Long.parseLong(sValue) + nTranCount));
		}
		else {
			tranSuccCountInfo.put(sTxcode, "" + nTranCount);
		}
		
		tranSuccCount = "" + (Long.parseLong(tranSuccCount) + nTranCount); 
	}
	
	/**
	 * Clears only the per-code map and leaves the tranCount total as it is, unlike clear().
	 */
	public void resetTranCount() {
		tranCountInfo.clear();
	}
	
	public void resetSuccTranCount() {
		tranSuccCountInfo.clear();
	}
	
	/**
	 * Builds "code=count;" for each code, e.g. "T1=3;T2=1;", in Hashtable enumeration order, which
	 * is not fixed. An empty map gives an empty string.
	 */
	public String getTranCountDetail() {
		StringBuffer sbResult = new StringBuffer();
		Enumeration<String> enumParam = tranCountInfo.keys();
		while(enumParam.hasMoreElements()) {
			String sTxcode = enumParam.nextElement();
			String sTranCount = tranCountInfo.get(sTxcode);
			
			sbResult.append(sTxcode + "=" + sTranCount + ";");
		}
		
		return sbResult.toString();
	}
	
	public String getSuccTranCountDetail() {
		StringBuffer sbResult = new StringBuffer();
		Enumeration<String> enumParam = tranSuccCountInfo.keys();
		while(enumParam.hasMoreElements()) {
			String sTxcode = enumParam.nextElement();
			String sTranCount = tranSuccCountInfo.get(sTxcode);
			
			sbResult.append(sTxcode + "=" + sTranCount + ";");
		}
		
		return sbResult.toString();
	}

	/**
	 * The value is -1 until the first send, and sendMonMsg treats that as never sent.
	 */
	public long getLastSendMsgTime() {
		return lastSendMsgTime;
	}

	public void setLastSendMsgTime(long lastSendMsgTime) {
		this.lastSendMsgTime = lastSendMsgTime;
	}

	/**
	 * Same value for every instance; sendMonMsg uses it as the minimum gap in milliseconds between
	 * sends.
	 */
	public static long getSendinterval() {
		return sendInterval;
	}

}
