/*
 * Holds service URLs in two groups and hands out the right one per request: one group serves
 * transaction codes listed in SysConfig's P1 code list, the other serves the rest. When a special
 * line is set, most getters swap the default B2B host for the special address. loadUrlInfo
 * replaces every URL from a table and resets the host to swap from. updateServerUrlInfo limits
 * calls to the server query to one per configured interval.
 */
package com.symetor.wlpt.url;

import com.symetor.wlpt.config.SysConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * 提供获取企业前置网络环境的url信息
 */
public class EnterpriseUrlInfo implements UrlInfoInterface {
	// 最后一次查询URL的时间
	private long lastQueryUrlTime = -1;
	/**
	 * Read once at class load, so later changes in SysConfig do not alter the interval.
	 */
	private static long nQueryUrlInterval = SysConfig.getGET_SERVER_INFO_INTERVAL(); // 查询URL的间隔（毫秒）
	private boolean isSpecialLine = false; // 是否是专享线路
	private String specialLineAddress = ""; // 专享地址
	/**
	 * The host that the special-line getters replace; loadUrlInfo resets it to the host of the
	 * loaded P1_EBS_URL.
	 */
	private String b2bDomain = "b2b.bank.example"; // B2B域名
	/**
	 * Built once from the initial b2bDomain, so it keeps its own host even after loadUrlInfo
	 * changes b2bDomain.
	 */
	private String queryMCUrl = new StringBuilder("https://").append(b2bDomain).append("/NCCB/NECV6PubQuery_W").toString();

	private String P1_EBS_URL = "https://b2b.bank.example/NCCB/NECV6B2BMainPlatWLPT"; // 一号一企业交易网址
	private String P1_WEB_URL = "https://b2b.bank.example/WLPT_MON/NECV6processServlet"; // 一号一企业前置系统网址
	private String P1_UPLOAD_URL = "https://b2b.bank.example/NCCB/NECV6B2BFile4WLPT"; // 一号一企业上传网址
	private String P1_DOWNLOAD_URL = "https://b2b.bank.example/NCCB/NECV6B2BFileDownload4WLPT"; // 一号一企业下载网址
	private String P1_BIG_DOWNLOAD_URL = "https://b2b.bank.example/WLPT_MON/NECV6DownloadFile4WinWLPT"; // 一号一企业Win网址
	private String P1_BIG_DOWNLOAD_FILE_SIZE_URL = "https://b2b.bank.example/WLPT_MON/NECV6FileSize4WLPT"; // 一号一企业FileSize网址
	private String P1_BIG_UPLOAD_URL = "https://b2b.bank.example/WLPT_MON/NECV6UploadFile4WLPT"; // 一号一企业UploadFile网址
	
	private String NEC_EBS_URL = "https://b2b.bank.example/NCCB/NECV5B2BMainPlatWLPT"; // 企业网网址
	private String NEC_WEB_URL = "https://b2b.bank.example/WLPT_MON/NECV5processServlet"; // 网络版前置系统网址
	private String NEC_UPLOAD_URL = "https://b2b.bank.example/NCCB/NECV5B2BFile4WLPT"; // 网络版上传网址
	private String NEC_DOWNLOAD_URL = "https://b2b.bank.example/NCCB/NECV5B2BFileDownload4WLPT"; // 网络版下载网址
	private String NEC_BIG_DOWNLOAD_URL = "https://b2b.bank.example/WLPT_MON/NECV5DownloadFile4WinWLPT"; // 网络版下载网址win
	private String NEC_BIG_DOWNLOAD_FILE_SIZE_URL = "https://b2b.bank.example/WLPT_MON/NECV5FileSize4WLPT"; // 网络版下载文件大小网址
	private String NEC_BIG_UPLOAD_URL = "https://b2b.bank.example/WLPT_MON/NECV5UploadFile4WLPT"; // 网络版上传网址win

	
	/**
	 * 
	 * @param p1_EBS_URL the p1_EBS_URL to set
	 */
	public void setP1_EBS_URL(String p1_EBS_URL) {
		P1_EBS_URL = p1_EBS_URL;
	}

	/**
	 * @param p1_WEB_URL the p1_WEB_URL to set
	 */
	public void setP1_WEB_URL(String p1_WEB_URL) {
		P1_WEB_URL = p1_WEB_URL;
	}

	/**
	 * @param p1_UPLOAD_URL the p1_UPLOAD_URL to set
	 */
	public void setP1_UPLOAD_URL(String p1_UPLOAD_URL) {
		P1_UPLOAD_URL = p1_UPLOAD_URL;
	}
	
	public void setP1_BIG_DOWNLOAD_URL(String p1_BIG_DOWNLOAD_URL) {
		P1_BIG_DOWNLOAD_URL = p1_BIG_DOWNLOAD_URL;
	}
	
	public void setP1_BIG_DOWNLOAD_FILE_SIZE_URL(
			String p1_BIG_DOWNLOAD_FILE_SIZE_URL) {
		P1_BIG_DOWNLOAD_FILE_SIZE_URL = p1_BIG_DOWNLOAD_FILE_SIZE_URL;
	}
	
	public void setP1_BIG_UPLOAD_URL(String p1_BIG_UPLOAD_URL) {
		P1_BIG_UPLOAD_URL = p1_BIG_UPLOAD_URL;
	}

	/**
	 * @param nEC_EBS_URL the nEC_EBS_URL to set
	 */
	public void setNEC_EBS_URL(String nEC_EBS_URL) {
		NEC_EBS_URL = nEC_EBS_URL;
	}

	/**
	 * @param nEC_WEB_URL the nEC_WEB_URL to set
	 */
	public void setNEC_WEB_URL(String nEC_WEB_URL) {
		NEC_WEB_URL = nEC_WEB_URL;
	}

	/**
	 * @param nEC_UPLOAD_URL the nEC_UPLOAD_URL to set
	 */
	public void setNEC_UPLOAD_URL(String nEC_UPLOAD_URL) {
		NEC_UPLOAD_URL = nEC_UPLOAD_URL;
	}
	
	public void setNEC_BIG_DOWNLOAD_URL(String nEC_BIG_DOWNLOAD_URL) {
		NEC_BIG_DOWNLOAD_URL = nEC_BIG_DOWNLOAD_URL;
	}


	
	public void setNEC_BIG_DOWNLOAD_FILE_SIZE_URL(String nEC_BIG_DOWNLOAD_FILE_SIZE_URL) {
		NEC_BIG_DOWNLOAD_FILE_SIZE_URL = nEC_BIG_DOWNLOAD_FILE_SIZE_URL;
	}
	
	public void setNEC_BIG_UPLOAD_URL(String nEC_BIG_UPLOAD_URL) {
		NEC_BIG_UPLOAD_URL = nEC_BIG_UPLOAD_URL;
	}

	/**
	 * @param p1_DOWNLOAD_URL the p1_DOWNLOAD_URL to set
	 */
	public void setP1_DOWNLOAD_URL(String p1_DOWNLOAD_URL) {
		P1_DOWNLOAD_URL = p1_DOWNLOAD_URL;
	}

	/**
	 * @param nEC_DOWNLOAD_URL the nEC_DOWNLOAD_URL to set
	 */
	public void setNEC_DOWNLOAD_URL(String nEC_DOWNLOAD_URL) {
		NEC_DOWNLOAD_URL = nEC_DOWNLOAD_URL;
	}

	/**
	 * 通过传入的交易代码，获取相应的交易访问网址
	 */
	@Override
	public String getTradeUrl(String sTxcode) {
		String sNewTxcodeList = SysConfig.getP1_TXCODE();
		// The code is matched as a substring of the configured list. With a list "6W0100,6W0200",
		// the code "6W01" also selects the P1 URL. An empty or missing list always selects NEC.
		if (sNewTxcodeList != null && !"".equals(sNewTxcodeList) && sNewTxcodeList.indexOf(sTxcode) != -1) {
			if (isSpecialLine) {
				return P1_EBS_URL.replace(b2bDomain, specialLineAddress);
			} else {
				return P1_EBS_URL;
			}
		} else {
			if (isSpecialLine) {
				// NEC URLs are swapped using the same b2bDomain taken from P1_EBS_URL, so a NEC
				// URL on a different host is returned unchanged.
				return NEC_EBS_URL.replace(b2bDomain, specialLineAddress);
			} else {
				return NEC_EBS_URL;
			}
		}
	}

	/**
	 * 通过传入的交易代码，获取相应的文件上传访问网址
	 */
	public String getUploadUrl(String sTxcode) {
		String sNewTxcodeList = SysConfig.getP1_TXCODE();
		if (sNewTxcodeList != null && !"".equals(sNewTxcodeList) && sNewTxcodeList.indexOf(sTxcode) != -1) {
			if (isSpecialLine) {
				return P1_UPLOAD_URL.replace(b2bDomain, specialLineAddress);
			} else {
				return P1_UPLOAD_URL;
			}
		} else {
			if (isSpecialLine) {
				return NEC_UPLOAD_URL.replace(b2bDomain, specialLineAddress);
			} else {
				return NEC_UPLOAD_URL;
			}
		}
	}

	/**
	 * Big-file and download URLs come only from the NEC group, whatever the transaction code.
	 */
	public String getBigDownloadFileSizeUrl() {
		if (isSpecialLine) {
			return NEC_BIG_DOWNLOAD_FILE_SIZE_URL.replace(b2bDomain, specialLineAddress);
		} else {
			return NEC_BIG_DOWNLOAD_FILE_SIZE_URL;
		}	
	}
	
	public String getBigDownloadFileUrl() {
		if (isSpecialLine) {
			return NEC_BIG_DOWNLOAD_URL.replace(b2bDomain, specialLineAddress);
		} else {
			return NEC_BIG_DOWNLOAD_URL;
		}	
	}
	
	
	/**
	 * 获取文件下载访问网址
	 */
	public String getDownloadFileUrl() {
		if (isSpecialLine) {
			return NEC_DOWNLOAD_URL.replace(b2bDomain, specialLineAddress);
		} else {
			return NEC_DOWNLOAD_URL;
		}
	}
	
	/**
	 * 获取网络版前置网址
	 */
	@Override
	public String getWlptmonUrl() {
		if (isSpecialLine) {
			return NEC_WEB_URL.replace(b2bDomain, specialLineAddress);
		} else {
			return NEC_WEB_URL;
		}
	}

	/**
	 * 获取多渠道查询网址
	 */
	@Override
	public String getMultiChannelUrl() {
		if (isSpecialLine) {
			// 查询地址不随加载的地址改变，按其自身的主机替换
			return queryMCUrl.replace(getHostName(queryMCUrl), specialLineAddress);
		} else {
			return queryMCUrl;
		}
	}

	/**
	 * 根据从企业电子银行查询的结果，设置到本地使用
	 */
	public void loadUrlInfo(Hashtable<String, String> htB2BServerUrl) {
		// A null table leaves every URL and b2bDomain as they were.
		if (htB2BServerUrl != null) {
			// Hashtable.get returns null for a missing key, so any absent entry sets its URL field
			// to null.
			P1_EBS_URL = htB2BServerUrl.get("P1_EBS_URL");
			P1_WEB_URL = htB2BServerUrl.get("P1_WEB_URL");
			P1_UPLOAD_URL = htB2BServerUrl.get("P1_UPLOAD_URL");
			P1_DOWNLOAD_URL = htB2BServerUrl.get("P1_DOWNLOAD_URL");
			P1_BIG_DOWNLOAD_URL = htB2BServerUrl.get("P1_BIG_DOWNLOAD_URL");
			P1_BIG_DOWNLOAD_FILE_SIZE_URL = htB2BServerUrl.get("P1_BIG_DOWNLOAD_FILE_SIZE_URL");
			P1_BIG_UPLOAD_URL = htB2BServerUrl.get("P1_BIG_UPLOAD_URL");
			
			NEC_EBS_URL = htB2BServerUrl.get("NEC_EBS_URL");
			NEC_WEB_URL = htB2BServerUrl.get("NEC_WEB_URL");
			NEC_UPLOAD_URL = htB2BServerUrl.get("NEC_UPLOAD_URL");
			NEC_DOWNLOAD_URL = htB2BServerUrl.get("NEC_DOWNLOAD_URL");
			NEC_BIG_DOWNLOAD_URL = htB2BServerUrl.get("NEC_BIG_DOWNLOAD_URL");
			NEC_BIG_DOWNLOAD_FILE_SIZE_URL = htB2BServerUrl.get("NEC_BIG_DOWNLOAD_FILE_SIZE_URL");
			NEC_BIG_UPLOAD_URL = htB2BServerUrl.get("NEC_BIG_UPLOAD_URL");
			
			// This must follow the assignments above so that the swap host matches the newly
			// loaded P1 address.
			b2bDomain = getHostName(P1_EBS_URL);
		}
	}

	private String getHostName(String sServerUrl) {
		URL serverUrl = null;
		String domain = "b2b.bank.example";
		try {
			serverUrl = new URL(sServerUrl);
			domain = serverUrl.getHost();
			if (serverUrl.getPort() != -1) {
				domain = new StringBuilder(domain).append(":").append(serverUrl.getPort()).toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}	
		return domain;
	}

	public boolean isSpecialLine() {
		return isSpecialLine;
	}

	public void setSpecialLine(boolean isSpecialLine) {
		this.isSpecialLine = isSpecialLine;
	}

	public String getSpecialLineAddress() {
		return specialLineAddress;
	}

	@Override
	public void setSpecialLineAddress(String specialLineAddress) {
		// Setting an address also turns the special line on; setSpecialLine(false) turns it off
		// again while keeping the address.
		this.isSpecialLine = true;
		this.specialLineAddress = specialLineAddress;
	}

	@Override
	public String getEbsUrl() {
		// Returns NEC_EBS_URL as stored, with no special-line swap.
		return NEC_EBS_URL;
	}

	/**
	 * 如果超过间隔则重新获取一次URL信息
	 */
	@Override
	public void updateServerUrlInfo(String custId, String operId) {
		long currentTime = System.currentTimeMillis(); 
		// -1 forces a query on the first call. After that, with an interval of 60000 ms, a call 30
		// s after the last query does nothing, and one 60 s after queries again.
		if (lastQueryUrlTime == -1 
				|| currentTime - lastQueryUrlTime >= nQueryUrlInterval) {
			QueryServerUrlInfo.queryB2BServerUrl(custId, operId);
			// The time is taken after the query returns, so the interval counts from the end of
			// the query rather than its start.
			lastQueryUrlTime = System.currentTimeMillis();
		}
	}
	
}
