/*
 * Carries one request through two required steps, holding its target address, XML, response,
 * timestamps, identifiers, connection and route. checkRequest must run first: it validates the URL
 * and the XML, extracts the customer, operator and transaction code, fetches the per-operator
 * connection, rewrites B2C user IDs, signs when needed and resolves the route. sendRequest then
 * limits concurrent requests per customer and operator and dispatches by trade type and
 * transaction code to NormalRequest, UploadFile or DownloadFile, which read this object back
 * through its getters. Validation failures come back as error XML built by StringUtil.errMsg
 * rather than as exceptions.
 */
package com.symetor.wlpt.request;

import com.symetor.wlpt.config.SysConfig;
import com.symetor.wlpt.control.RequestControler;
import com.symetor.wlpt.httpcomm.HttpsComm;
import com.symetor.wlpt.httpcomm.HttpsCommFactory;
import com.symetor.wlpt.mon.MonInfoManager;
import com.symetor.wlpt.url.QueryServerUrlInfo;
import com.symetor.wlpt.url.UrlInfoInterface;
import com.symetor.wlpt.url.UrlinfoManager;
import com.symetor.wlpt.util.StringUtil;
import com.symetor.wlpt.util.XmlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * 当前请求消息单元,锁定请求的服务端路由、报文、返回值、错误提示信息等
 * 
 */
public class RequestUnit {
    /** 连接共用管理器 */
    private HttpsComm comm = null;

    /** 配置的连接信息对象 */
    private UrlInfoInterface urlInfo = null;

    /** 当前要发送的服务端地址,用户指定 */
    private String serverUrl = "";

    /** 当前专线服务端地址 */
    private String specialLineAddress = "";

    /** 请求报文是否为B2B交易, 根据用户请求地址判断 */
    private boolean isB2BRequest = true;

    /** 用户指定是否需要加签 */
    private boolean isNeedSign = false;

    /** 用户请求加签后的报文 */
    private String sRequestXml = "";

    /** 服务端返回报文信息 */
    private String sResponseXml = "";

    /** 请求时间 */
    private Date requestTime = null;

    /** 返回时间 */
    private Date responseTime = null;

    /** 当前Comm对象的复用状态 */
    private int status = 0;

    /** 当前请求异常错误提示信息 */
    private String sErrMsg = "";

    /** 当前请求异常错误号 */
    private String sErrNo = "";

    /** 客户号 */
    private String sCustId = "";

    /** 操作员号 */
    private String sUserId = "";

    /** 交易码 */
    private String sTxcode = "";

    /**
     * @param serverUrl
     *            当前要发送服务端地址
     * @param requestXml
     *            用户指定当前请求报文
     * @param isNeedSign
     *            用户指定是否需要加签
     */
    public RequestUnit(String serverUrl, String requestXml, boolean isNeedSign) throws Exception {
        this.serverUrl = serverUrl;
        this.isNeedSign = isNeedSign;
        this.sRequestXml = requestXml;
        this.requestTime = new Date();
        // This is only the starting value from the global client type; checkServerUrl can override
        // it from the host name during checkRequest.
        this.isB2BRequest = "B2B".equals(SysConfig.getClientType());
    }

    /**
     * 检查当前请求服务端和加签是否通过
     * 
     * @return 检查结果，检查成功返回空字符串，检查失败返回错误报文
     */
    public String checkRequest() {
        // The URL check runs first because it can change isB2BRequest and specialLineAddress,
        // which the B2C rewrite, the signing decision and the route lookup all depend on.
        try {
            // 检查服务端地址
            String sErrMsg = checkServerUrl(serverUrl);
            if (!"".equals(sErrMsg)) {
                return StringUtil.errMsg(sRequestXml, "WLPTErr_R001", sErrMsg);
            }

            // 检查客户报文的文件是否符合系统要求的格式
            sErrMsg = checkRequestXml(sRequestXml);
            if (!"".equals(sErrMsg)) {
                return StringUtil.errMsg(sRequestXml, "WLPTErr_R002", sErrMsg);
            }

            // 从请求报文中获取客户号、操作员号和交易码
            sCustId = StringUtil.getCustomerId(sRequestXml);
            sUserId = StringUtil.getUserId(sRequestXml);
            sTxcode = StringUtil.getTxcode(sRequestXml);
            
			// For B2C transaction codes configured as special, the merchant ID replaces the
			// customer ID. The connection lookup, the route lookup and the request counter in
			// sendRequest are then keyed by the merchant.
			if(!isB2BRequest && SysConfig.isB2C_SPECIAL_TRADE(sTxcode))
			{
				sCustId = StringUtil.getElement(sRequestXml,"MERCHANTID");
			}
            // 获取当前客户操作员的连接管理器
            this.comm = HttpsCommFactory.getInstance(sCustId, sUserId);
            // A null connection means no certificate was initialised for this customer and
            // operator pair, and signing below would need one.
            if (comm == null) {
                return StringUtil.errMsg(sRequestXml, "WLPTErr_R003", "该客户操作员证书信息未初始化，请先调用证书初始化方法。");
            }

            // 对用户提供的请求报文信息进行处理
            if (!isB2BRequest) {
                // B2C交易特殊处理
                sRequestXml = processB2CRequest(sRequestXml);

            }

            // 需要进行加签
            if (isNeedSign || sRequestXml.indexOf("<SIGN_INFO>") != -1 || SysConfig.isNeedSign(sTxcode)) {
                // Signing runs when the caller asked for it, when the XML already holds a
                // SIGN_INFO element, or when configuration requires it for the transaction code.
                // Because it follows the B2C rewrite, the signature covers the shortened USER_ID.
                try {
                    sRequestXml = signRequestXml(sRequestXml);
                } catch (Exception e) {
                    return StringUtil.errMsg(sRequestXml, "WLPTErr_S001", e.getMessage());
                }
            }

            // 获取当前路由的配置信息
            urlInfo = UrlinfoManager.getInstance().getServerUrlInfo(isB2BRequest, sCustId);
            // 只有在用户指定特殊地址下才执行专线地址的修改
            if (!"".equals(specialLineAddress)) {
                // specialLineAddress is non-empty only when checkServerUrl saw a host without
                // "symetor.com", so ordinary hosts keep the configured route.
                urlInfo.setSpecialLineAddress(this.specialLineAddress);
            }

        } catch (Exception e) {
            // The local sErrMsg declared inside the try is out of scope here, so this sets the
            // field that getErrMsg returns.
            sErrMsg = StringUtil.errMsg(sRequestXml, "WLPTErr_R005", "交易检查出现异常：" + e.getMessage());
            return sErrMsg;
        }
        // An empty string signals success; callers should call sendRequest only in that case.
        return "";
    }

    /**
     * 发送交易和接收服务端返回报文
     * 
     * @param tradeType
     *            交易类型，0:普通请求，1：下载报文，2：上传报文
     * @param downloadDir
     *            当tradeType=1时，为下载存放报文的路径；当tradeType不为1时，不需要设置该参数。
     */
    public String sendRequest(int tradeType, String downloadDir) throws Exception {
        // 同客户同操作员的请求数控制
        if(!RequestControler.increaseRequest(sCustId,sUserId))
        {
        	// The counter was not increased on this path, so returning before the try correctly
        	// skips the matching decrease.
        	return StringUtil.errMsg(sRequestXml, "WLPTErr_R004", "处理队列已满，请稍后发送。");
        }
        // 更新服务端地址
        QueryServerUrlInfo.updateServerUrl(this);

        // The finally block releases the slot taken above even when dispatch throws, so a failed
        // request never leaves the queue count raised.
        try {
            // Even as a normal request, a transaction code configured for upload is sent through
            // the upload path. A tradeType other than 0, 1 or 2 sends nothing and returns the
            // previous sResponseXml, initially "".
            if (tradeType == 0) {
                // 普通交易发送
                if (SysConfig.isUploadTxcode(sTxcode)) {
                    sResponseXml = UploadFile.uploadFileToServer(this);
                } else {
                    sResponseXml = NormalRequest.ProcessRequest(this);
                }
            } else if (tradeType == 1) {
                if (isB2BRequest) {
                    // The large-download list is checked first, so a code in both lists goes to
                    // the monitor download path.
                    if (SysConfig.getBIG_DOWNLOAD_LIST().indexOf(sTxcode) != -1) {
                        sResponseXml = DownloadFile.downloadFileFromWlptMon(this, downloadDir);
                    } else if (SysConfig.getDOWNLOAD_LIST().indexOf(sTxcode) != -1) {
                        sResponseXml = DownloadFile.downloadFileFromB2BServer(this, downloadDir);
                    } else {
                        // The exception propagates to the caller after the finally block releases
                        // the slot, and monitor processing is skipped.
                        throw new Exception("请求报文交易非文件下载交易，请核实。");
                    }
                } else {
                    if (SysConfig.getB2C_DOWNLOAD_LIST().indexOf(sTxcode) != -1) {
                        sResponseXml = DownloadFile.downloadFileFromB2CServer(this, downloadDir);
                    } else {
                        throw new Exception("请求报文交易非文件下载交易，请核实。");
                    }
                }
            } else if (tradeType == 2) {
                sResponseXml = UploadFile.uploadFileToServer(this);
            }
            // 调用mon信息处理
            MonInfoManager.getMonObject(sCustId, sUserId).processMonInfo(this);
        } finally {
        	RequestControler.decreaseRequest(sCustId,sUserId);
        }
        return sResponseXml;
    }

    /**
     * 检查配置的地址是否合法，并自动获取配置的服务端地址提供的线路信息 检查内容：
     * 1、服务端地址是否满足URL基本格式要求 2、服务端地址不包含ccb.com时，记录其主机和端口作为专线地址。
     * 3、自动判断当前连接服务地址是否为B2B或者B2C地址。
     * 
     * @param sServerUrl
     *            客户指定服务端发送地址
     * @return 配置校验信息，校验成功返回空字符串，校验失败返回错误提示信息
     */
    private String checkServerUrl(String sServerUrl) {
        // A null or blank address is rejected before URL parsing.
        if (sServerUrl == null || "".equals(sServerUrl.trim())) {
            return "服务端地址不能为空，请核查。";
        }
        try
        {
            // The URL constructor throws MalformedURLException for malformed text or an unknown
            // protocol, which maps to the format error below.
            URL url = new URL(sServerUrl);
            String sHost = url.getHost().toLowerCase();
            // 服务端发送地址不包含ccb.com字符串时，可以认为是专线地址
            if (sHost.indexOf("symetor.com") == -1) {
            	String sAddress = sHost;
            	if(url.getPort() != -1)
            		sAddress = sAddress + ":" + url.getPort();
            	
                this.specialLineAddress = sAddress;
            } else if ("merchant.symetor.com".equals(sHost)) {
                // 普通B2C线上地址，将系统初始化设为B2C
                this.isB2BRequest = false;
                // This changes the global client type, so later RequestUnit constructors start as
                // B2C too.
                SysConfig.setClientType("B2C");
            } else if ("b2b.symetor.com".equals(sHost)) {
                // 普通B2B线上地址，将系统初始化设为B2B
                this.isB2BRequest = true;
                SysConfig.setClientType("B2B");
            }
            // Other symetor.com hosts leave both the B2B flag and the global setting unchanged.
            return "";
        }catch(MalformedURLException e)
        {
            return "服务端地址格式不正确，请核查。";
        }
    }

    /**
     * 检查用户提供的请求报文合法性和合规性
     * 
     * @param requestXml
     *            检查的请求报文
     * @return 检查结果的错误信息，如果成功返回空字符串
     */
    private String checkRequestXml(String requestXml) {
        // The well-formedness check runs first, so the field checks below only see parseable XML.
        if (!XmlUtil.isXmlFileUseSax(requestXml)) {
            return "请求报文格式有误，非XML格式报文，请核查。";
        }
        if (!isReqXmlStringValid(requestXml)) {
            return "请求报文格式有误，请检查xml报文头字段是否有缺失。";
        }
        return "";
    }

    /**
     * 验证输入报文是否是合规报文
     * 
     * @param reqXmlStr
     *            请求的报文
     * @return 验证的结果
     */
    private static boolean isReqXmlStringValid(String reqXmlStr) {
        // There are two passes: raw substring checks for required element names, then non-empty
        // values pulled out by StringUtil.
        boolean isValid = true;
        try {
            if (reqXmlStr.indexOf("REQUEST_SN") < 0) {
                isValid = false;
                return isValid;
            }
            // Either MERCHANTID or CUST_ID satisfies the identity requirement.
            if (reqXmlStr.indexOf("MERCHANTID") < 0) {
                if (reqXmlStr.indexOf("CUST_ID") < 0) {
                    isValid = false;
                    return isValid;
                }
            }
            if (reqXmlStr.indexOf("USER_ID") < 0) {
                isValid = false;
                return isValid;
            }
            if (reqXmlStr.indexOf("PASSWORD") < 0) {
                isValid = false;
                return isValid;
            }
            if (reqXmlStr.indexOf("TX_CODE") < 0) {
                isValid = false;
                return isValid;
            }
            if (reqXmlStr.indexOf("TX_INFO") < 0) {
                isValid = false;
                return isValid;
            }
            if (reqXmlStr.indexOf("TX") < 0) {
                isValid = false;
                return isValid;
            }

            // A request serial number made of only whitespace also fails.
            String requestSn = StringUtil.getSN(reqXmlStr);
            if (requestSn == null || "".equals(requestSn.trim())) {
                isValid = false;
                return isValid;
            }
            String custId = StringUtil.getCustomerId(reqXmlStr);
            String merchantId = StringUtil.getElement(reqXmlStr, "MERCHANTID");
            if ((custId == null || "".equals(custId)) && (merchantId == null || "".equals(merchantId))) {
                isValid = false;
                return isValid;
            }
            String userId = StringUtil.getUserId(reqXmlStr);
            if (userId == null || "".equals(userId)) {
                isValid = false;
                return isValid;
            }
            String password = StringUtil.getElement(reqXmlStr, "PASSWORD");
            if (password == null || "".equals(password)) {
                isValid = false;
                return isValid;
            }
            String txcode = StringUtil.getTxcode(reqXmlStr);
            if (txcode == null || "".equals(txcode)) {
                isValid = false;
            }
        } catch (Exception e) {
            // Any exception while extracting values makes the XML count as invalid instead of
            // propagating.
            return false;
        }

        return isValid;
    }

    /**
     * B2C交易报文如果采用操作员的长格式进行处理，则会对用户名进行特殊处理，即更改为长格式的最后3位
     */
    private static String processB2CRequest(String sRequestXml) {
        // Only the last three characters are kept: "0123456789" becomes "789". A null value, or
        // one of three characters or fewer, leaves the XML unchanged.
        String sReqUserId = StringUtil.getElement(sRequestXml, "USER_ID");
        if (sReqUserId != null && sReqUserId.length() > 3) {
            sReqUserId = sReqUserId.substring(sReqUserId.length() - 3);
            sRequestXml = StringUtil.setElement(sRequestXml, "USER_ID", sReqUserId);
        }
        return sRequestXml;
    }

    /**
     * 请求报文进行签名
     * 
     * @param sRequestXml
     *            用户请求的原始报文
     * @return 签名后的请求报文
     * @throws Exception
     *             报文签名异常
     */
    private String signRequestXml(String sRequestXml) throws Exception {
        // This needs comm to be set, which is why checkRequest signs only after the connection
        // lookup succeeds.
        String signMessage = comm.getSign().signRequestXml(sRequestXml);

        int nIndex = sRequestXml.indexOf("</TX_INFO>");
        if (nIndex != -1) {
            // Everything after "</TX_INFO>" is dropped and replaced by the signature plus "</TX>".
            // If there is no "</TX_INFO>", the signature is computed but the XML is returned
            // unchanged.
            sRequestXml = sRequestXml.substring(0, nIndex + "</TX_INFO>".length()) + signMessage + "</TX>";
        }
        return sRequestXml;
    }

    /**
     * @return 当前请求的报文
     */
    public String getRequestXml() {
        // After checkRequest this is the B2C-rewritten and possibly signed XML, not the caller's
        // original.
        return sRequestXml;
    }

    /**
     * @return 当前请求返回的报文
     */
    public String getResponseXml() {
        return sResponseXml;
    }

    /**
     * @return 当前请求开始发送时间
     */
    public Date getRequestTime() {
        return requestTime;
    }

    /**
     * @param requestTime
     *            当前请求开始发送时间
     */
    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * @return 当前请求返回时间
     */
    public Date getResponseTime() {
        return responseTime;
    }

    /**
     * @return 当前Comm对象的复用状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return 当前请求错误提示信息
     */
    public String getErrMsg() {
        return sErrMsg;
    }

    /**
     * @return 当前请求错误号
     */
    public String getErrNo() {
        return sErrNo;
    }

    /**
     * @return 当前请求客户号
     */
    public String getCustId() {
        return sCustId;
    }

    /**
     * @return 当前请求用户号
     */
    public String getUserid() {
        return sUserId;
    }

    /**
     * @return 当前请求交易码
     */
    public String getTxcode() {
        return sTxcode;
    }

    /**
     * @return 当前请求是否是B2B交易
     */
    public boolean isB2BRequest() {
        return isB2BRequest;
    }

    /**
     * @return 当前请求需要发送到的服务端地址
     */
    public String getServerUrl() {
        // This is the caller-supplied address; the address actually used is resolved by
        // QueryServerUrlInfo.
        return this.serverUrl;
    }

    /**
     * @return 当前请求是否需要加签
     */
    public boolean isNeedSign() {
        return this.isNeedSign;
    }

    /**
     * @return 当前Comm对象对应的服务端路由信息
     */
    public UrlInfoInterface getUrlInfo() {
        // Null until checkRequest reaches the route lookup.
        return this.urlInfo;
    }

    /**
     * @return 当前使用的连接对象
     */
    public HttpsComm getComm() {
        return this.comm;
    }

}
