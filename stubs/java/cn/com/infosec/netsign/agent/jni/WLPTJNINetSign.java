package cn.com.infosec.netsign.agent.jni;

import com.symetor.wlpt.sign.MD5SoftSign;

/**
 * 替身：USB Key 签名厂商库 WLPTJNINetSign。
 * 以 PKCS12 文件模拟 USB Key：系统属性 ukey.file（文件）与 ukey.password（口令）；
 * 未设置或无法打开时视为未插入 Key，签名返回错误码。
 */
public class WLPTJNINetSign {
	private String signedData = "";
	private String signCert = "";

	public static int getCSPVersion() {
		return 1;
	}

	/**
	 * 用模拟 Key 的私钥对数据做 MD5withRSA 签名
	 * @return 0 成功，其他为错误码
	 */
	public int signMsg(byte[] srcBytes, int cspVersion) {
		String sKeyFile = System.getProperty("ukey.file");
		String sPassword = System.getProperty("ukey.password");
		if (sKeyFile == null || sPassword == null) {
			return -100;
		}
		MD5SoftSign ms = new MD5SoftSign(sKeyFile, sPassword);
		int nResult = ms.verifyPWD();
		if (nResult == 0) {
			nResult = ms.signMsg(srcBytes, cspVersion);
		}
		if (nResult == 0) {
			signedData = ms.getSignedData();
			signCert = ms.getUserSignCert();
		}
		return nResult;
	}

	public String getSignedData() {
		return signedData;
	}

	public String getSignCert() {
		return signCert;
	}
}
