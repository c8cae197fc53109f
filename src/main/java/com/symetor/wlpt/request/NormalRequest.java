/*
 * Builds the form body for an ordinary transaction and posts it over the request unit's connection
 * to the address that QueryServerUrlInfo resolves. The request XML is URL-encoded in GB18030,
 * except the SIGN_INFO and SIGNCERT spans, which are copied unencoded. The errcode12 flag is then
 * appended, the body is logged with passwords masked, and the server's reply is returned.
 */
package com.symetor.wlpt.request;

import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.url.QueryServerUrlInfo;
import com.symetor.wlpt.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 *  一般交易处理
 */
public class NormalRequest {

    public static String ProcessRequest(RequestUnit ru) throws UnsupportedEncodingException {

        String sServerUrl = QueryServerUrlInfo.getServerUrl(ru);

        WlptLogger.getInstance().info("发送服务端地址：" + sServerUrl);

        String sPostXml = "txXml=" + ru.getRequestXml();
        // The string was just built with the "txXml=" prefix, so index is 0 and the encoding
        // branch runs for every request.
        int index = sPostXml.indexOf("txXml=");
        if (index >= 0) {
            String info = sPostXml.substring("txXml=".length());
            int signinfo_start = info.indexOf("<SIGN_INFO>");
            int signinfo_end = info.indexOf("</SIGN_INFO>");

            // 签名信息和签名证书部分不做URL编码，其余部分按GB18030编码
            if (signinfo_start >= 0) {
                String before_sign = info.substring(0, signinfo_start);
                // The span runs from "<SIGN_INFO>" up to, but not including, "</SIGN_INFO>", so
                // the closing tag lands in after_sign and gets encoded. An opening tag without a
                // closing one gives signinfo_end = -1, and substring throws.
                String sign = info.substring(signinfo_start, signinfo_end);
                String after_sign = info.substring(signinfo_end);

                // SIGNCERT is searched only in the text after the SIGN_INFO span, so a certificate
                // placed before it is encoded like any other text.
                int signcert_start = after_sign.indexOf("<SIGNCERT>");
                int signcert_end = after_sign.indexOf("</SIGNCERT>");

                if (signcert_start >= 0) {
                    String before_cert = after_sign.substring(0, signcert_start);
                    String cert = after_sign.substring(signcert_start, signcert_end);
                    String after_cert = after_sign.substring(signcert_end);

                    // For "<A>1</A><SIGN_INFO>s</SIGN_INFO><SIGNCERT>c</SIGNCERT>" the result is
                    // encode("<A>1</A>") + "<SIGN_INFO>s" + encode("</SIGN_INFO>") + "<SIGNCERT>c"
                    // + encode("</SIGNCERT>").
                    info = URLEncoder.encode(before_sign, "GB18030") + sign + URLEncoder.encode(before_cert, "GB18030") + cert + URLEncoder.encode(after_cert, "GB18030");
                }
                else {
                    info = URLEncoder.encode(before_sign, "GB18030") + sign + URLEncoder.encode(after_sign, "GB18030");
                }
            }
            else {
                info = URLEncoder.encode(info, "GB18030");
            }
            sPostXml = "txXml=" + info;
        }

        // 加上errcode12标记
        sPostXml = sPostXml + "&errcode12=1";
        WlptLogger.getInstance().info("发送服务端报文：\r\n" + StringUtil.hidePasswordFromUrlencode(sPostXml));
        return ru.getComm().sendPost(sServerUrl, sPostXml);
    }
}
