package com.symetor.wlpt;

import com.symetor.wlpt.config.SysConfig;
import com.symetor.wlpt.httpcomm.HttpsCommFactory;
import com.symetor.wlpt.httpcomm.ProxyConfig;
import com.symetor.wlpt.log.ExceptionUtil;
import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.request.RequestUnit;
import com.symetor.wlpt.util.StringUtil;

import java.io.File;

/**
 * 
 * 类 名 称： 接口类
 * 功      能： 外网平台接口类
 * 方      法：
 *            initFileCert 加载企业证书（文件证书使用）
 *            initUKey 初始化（UKEY证书使用）
 *            removeFileCert 卸载企业证书（文件证书使用）
 *            sendRequest 处理请求（不下载文件）
 *            sendRequest 处理请求（不下载文件，可指定是否签名）
 *            downloadFile 处理请求（下载文件）
 *            uploadFile 处理请求（上传文件）
 *            setProxyConfig 设置代理服务器参数
 *            
 */
public class RequestProcess {

	/**
	 * 加载企业证书（文件证书使用）
	 * 
	 * @param custId 企业客户号
	 * @param operId 操作员名称
	 * @param sCertFile 证书文件存放路径
	 * @param sCertPassword 证书文件密码
	 * @param sConfigFile 配置文件存放路径
	 * @return 错误信息
	 *         empty 初始化正常
	 *         !empty 初始化错误，错误信息存放在该返回值中
	 */
	public static String initFileCert(String custId, String operId, String sCertFile, String sCertPassword, String sConfigFile){
		try {
			if (StringUtil.isNullOrEmpty(custId) 
					|| StringUtil.isNullOrEmpty(operId) 
						|| StringUtil.isNullOrEmpty(sCertFile)
							|| StringUtil.isNullOrEmpty(sCertPassword)
								|| StringUtil.isNullOrEmpty(sConfigFile)){
				return "参数不能为空";
			}
			// Only existence is checked here; an unreadable or wrong-password certificate fails
			// inside initial and is reported through the catch below.
			File certFile=new File(sCertFile);
			if(!certFile.exists()){
				return "文件证书路径不存在，请核查。";
			}
	        // 初始化
			HttpsCommFactory.initial(custId, operId, sCertFile, sCertPassword);
			
			// 加载配置                       
			if (sConfigFile != null && !"".equals(sConfigFile)) {
		        SysConfig.loadConfig(sConfigFile);
			}
			
			WlptLogger.getInstance().info("[" + custId + "][" + operId + "]加载证书完成\r\n");
		    
			return "";
		} catch (Exception e) {
			WlptLogger.getInstance().info("[initFileCert]异常\r\n" + ExceptionUtil.printStackTraceToString(e));
			// A failure inside loadConfig, such as a non-numeric THREAD_CNT, also lands here and
			// becomes the returned message.
			return "加载证书异常：" + e.getMessage();
		}
	}
	
	/**
	 * 初始化（UKEY证书使用）
	 * 
	 * @param custId 企业客户号
	 * @param operId 操作员名称
	 * @param sConfigFile 配置文件存放路径
	 * @return 错误信息
	 *         empty 初始化正常
	 *         !empty 初始化错误，错误信息存放在该返回值中
	 */
	public static String initUKey(String custId, String operId, String sConfigFile){
		try {
			if (StringUtil.isNullOrEmpty(custId) 
					|| StringUtil.isNullOrEmpty(operId) 
						|| StringUtil.isNullOrEmpty(sConfigFile)){
				return "参数不能为空";
			}
			
	        // 初始化
			HttpsCommFactory.initial(custId, operId);
			
			// 加载配置
			if (sConfigFile != null && !"".equals(sConfigFile)) {
		        SysConfig.loadConfig(sConfigFile);
			}
			
			WlptLogger.getInstance().info("[" + custId + "][" + operId + "]初始化完成\r\n");
		    
			return "";
		} catch (Exception e) {
			WlptLogger.getInstance().info("[initUKey]异常\r\n" + ExceptionUtil.printStackTraceToString(e));
			return "初始化异常：" + e.getMessage();
		}
	}
	
	/**
	 * 卸载企业证书（文件证书使用）
	 * 
	 * @param custId 客户号
	 * @param operId 操作员号
	 */
	public static void removeFileCert(String custId, String operId){
		HttpsCommFactory.remove(custId, operId);
		WlptLogger.getInstance().info("[" + custId + "][" + operId + "]卸载证书完成\r\n");
	}
	
	/**
	 * 处理请求（不下载文件）
	 * 
	 * @param sServerUrl 服务端地址
	 * @param sRequestXml 请求报文
	 * @return 服务端处理结果
	 */
	public static String sendRequest(String sServerUrl, String sRequestXml){
		return ProcessRequest(sServerUrl, sRequestXml, false, 0, "");
	}

	/**
	 * 处理请求（不下载文件）
	 * 
	 * @param sServerUrl 服务端地址
	 * @param sRequestXml 请求报文
	 * @param bSignMessage 是否需要签名
	 * @return 服务端处理结果
	 */
	public static String sendRequest(String sServerUrl, String sRequestXml, boolean bSignMessage){
		return ProcessRequest(sServerUrl, sRequestXml, bSignMessage, 0, "");
	}
	
	/**
	 * 处理请求（下载文件）
	 * 
	 * @param sServerUrl 服务端地址
	 * @param sRequestXml 请求报文
	 * @param sDownloadDir 下载文件保存路径
	 * @return 服务端处理结果
	 */
	public static String downloadFile(String sServerUrl, String sRequestXml, String sDownloadDir){
		return ProcessRequest(sServerUrl, sRequestXml, false, 1, sDownloadDir);
	}
	
	/**
	 * 处理请求（上传文件）
	 * 
	 * @param sServerUrl 服务端地址
	 * @param sRequestXml 请求报文
	 * @return 服务端处理结果
	 */
	public static String uploadFile(String sServerUrl, String sRequestXml){
		return ProcessRequest(sServerUrl, sRequestXml, false, 2, "");
	}
	
	/**
	 * Every public request entry point funnels here; nTradeType is 0 for a plain request, 1 for a
	 * download into sDownloadDir and 2 for an upload, and the download directory is only passed
	 * for type 1. All failures come back as a returned string rather than an exception.
	 */
	private static String ProcessRequest(String sServerUrl, String sRequestXml, 
													boolean bSignMessage, int nTradeType, String sDownloadDir){
		// The request XML goes through hidePassword before it is logged, so password content is
		// masked in the log.
		WlptLogger.getInstance().info("收到请求：\r\n服务端地址=" + sServerUrl+"\r\n"+"是否签名="+bSignMessage+"\r\n"+"请求报文="+StringUtil.hidePassword(sRequestXml));
		try {
			// 进行请求输入检查
			RequestUnit requestUnit = new RequestUnit(sServerUrl, sRequestXml, bSignMessage);
			String sCheckResult = requestUnit.checkRequest();
			
			// A non-empty check result is returned to the caller as is, and in that case nothing
			// is sent.
			if (!"".equals(sCheckResult))
			{
				return sCheckResult;
			}
			
			// 发送HTTP请求并且处理HTTP应答
			String sResponse = requestUnit.sendRequest(nTradeType, sDownloadDir);

			WlptLogger.getInstance().info("服务端返回报文：\r\n" + sResponse);
			return sResponse;
		} catch (Exception e) {
			// Any exception after the input check is reported as WLPTErr_P001 with a warning that
			// the outcome is unknown, because the request may already have reached the server.
			// String.valueOf turns a null exception message into the text "null" rather than
			// failing.
			String sErrMsg = StringUtil.errMsg1("", "WLPTErr_P001", "处理请求异常：" 
													+ String.valueOf(e.getMessage()) + "(如果该笔交易为帐务交易，则处理结果不确定，请先核对明细！)");
			e.printStackTrace();
			WlptLogger.getInstance().info("处理请求异常：" + sErrMsg + "\r\n" + ExceptionUtil.printStackTraceToString(e));
			return sErrMsg;
		}
	}
	

	/**
	 * 设置代理服务器参数
	 * 
	 * @param proxyType  代理类型
	 * @param proxyHost  代理服务器名
	 * @param proxyPort  代理服务器监听端口
	 * @param proxyUsername 代理服务器用户名
	 * @param proxyPassword 代理服务器用户名密码
	 * @return 错误信息，设置成功时为空
	 */
    public static String setProxyConfig(int proxyType, String proxyHost,  
            int proxyPort, String proxyUsername, String proxyPassword) {  
    	if(StringUtil.isNullOrEmpty(proxyHost)) {
    		return "代理服务器名不能为空";
    	}
    	// Ports 0 to 65535 are accepted, the full range a TCP port number can take. The proxy
    	// type, user name and password are stored without any check.
    	if(proxyPort<0 || proxyPort>65535) {
    		return "代理服务器端口范围异常";
    	}
        ProxyConfig.setProxyType(proxyType);
        ProxyConfig.setProxyHost(proxyHost);
        ProxyConfig.setProxyPort(proxyPort);
        ProxyConfig.setProxyUserName(proxyUsername);
        ProxyConfig.setProxyPassword(proxyPassword);
        return "";
    }  
}
