/*
 * Loads a file certificate for one fixed customer and operator, quits with status 1 if that fails,
 * then sends one GB18030 XML request and prints the reply text.
 */
import com.symetor.wlpt.RequestProcess;

/**
 * 示例：调用方程序。加载文件证书，发送一笔交易请求，打印平台应答。
 * 参数：服务端地址 证书文件 证书口令 配置文件
 */
public class Example {
	public static void main(String[] args) {
		// Arguments are used in this order: args[1] is the certificate file, args[2] its password,
		// args[3] the configuration file, and args[0] the server URL.
		String sErr = RequestProcess.initFileCert("EXAMPLE01", "OPER01", args[1], args[2], args[3]);
		// initFileCert returns an empty string on success and otherwise the error message.
		if (!"".equals(sErr)) {
			System.out.println(sErr);
			System.exit(1);
		}
		String sRequestXml = "<?xml version=\"1.0\" encoding=\"GB18030\"?><TX><REQUEST_SN>EX0001</REQUEST_SN>"
				+ "<CUST_ID>EXAMPLE01</CUST_ID><USER_ID>OPER01</USER_ID><PASSWORD>111111</PASSWORD>"
				+ "<TX_CODE>6W1001</TX_CODE><LANGUAGE>CN</LANGUAGE>"
				+ "<TX_INFO><ACC_NO>6222000011112222</ACC_NO><REM>示例查询</REM></TX_INFO></TX>";
		System.out.println(RequestProcess.sendRequest(args[0], sRequestXml));
	}
}
