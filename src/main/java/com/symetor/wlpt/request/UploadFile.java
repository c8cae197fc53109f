/*
 * Uploads the local file named by the request's SEND_FILE element. It zips the file beside the
 * source and builds a query URL on the enterprise upload address for the transaction code. The URL
 * carries the zip name, a timestamp, the bare file name, the encoded request XML, both sizes and
 * the errcode12 flag. It sends the zip through the request unit's connection, deletes the
 * temporary zip, and normalises return codes with ReturnCode.changeReturnCode. A missing source or
 * zip yields Err1010 reply XML instead of an exception.
 */
package com.symetor.wlpt.request;

import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.url.EnterpriseUrlInfo;
import com.symetor.wlpt.util.ReturnCode;
import com.symetor.wlpt.util.StringUtil;
import com.symetor.wlpt.util.ZipUploadFile;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 *  处理企业版通道的文件上传功能
 */
public class UploadFile {

    public static String uploadFileToServer(RequestUnit ru) throws IOException {
        
		String request = ru.getRequestXml();
		String txCode = ru.getTxcode();
		
		// The route must be an EnterpriseUrlInfo, otherwise the cast throws ClassCastException; it
		// is null unless checkRequest ran first.
		EnterpriseUrlInfo urlInfo = (EnterpriseUrlInfo) ru.getUrlInfo();
		
		String strUrl = urlInfo.getUploadUrl(txCode);
		
		WlptLogger.getInstance().info("文件上传地址："+strUrl);
		
		// custType opens the query string with "?", so every later parameter is appended with "&".
		strUrl = strUrl + "?custType=VIP";

        String SEND_FILE = StringUtil.getElement(request, "SEND_FILE");
        // The zip is written next to the source with ".zip" appended: "/data/a.txt" becomes
        // "/data/a.txt.zip".
        String ZIP_FILE = SEND_FILE + ".zip";

        File fSource = new File(SEND_FILE);
        if (!fSource.exists())
        {
            WlptLogger.getInstance().info("要上传的文件："+ SEND_FILE + "不存在");
            String strReturn = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN></REQUEST_SN>" +
            		"<RETURN_CODE>Err1010</RETURN_CODE><RETURN_MSG> "+ "要上传的文件不存在" + SEND_FILE + "</RETURN_MSG></TX>";
            strReturn = ReturnCode.changeReturnCode(strReturn);
            return strReturn;
        }

       
        ZipUploadFile.zipOneFile(SEND_FILE, ZIP_FILE);

        strUrl = strUrl + "&ZIP_FILE=" + URLEncoder.encode(ZIP_FILE, "GB18030");
        strUrl = strUrl + "&currTime=" + System.currentTimeMillis();
        // A forward slash is preferred and a backslash is used only when none exists, so
        // "C:\in\a.txt" gives "a.txt". With no separator filePos stays -1 and the whole string is
        // the name.
        int filePos = SEND_FILE.lastIndexOf("/");
        if (filePos == -1)
        {
            filePos = SEND_FILE.lastIndexOf("\\");
        }
        String FileName = SEND_FILE.substring(filePos + 1, SEND_FILE.length());
        strUrl = strUrl + "&uploadfilename=" + URLEncoder.encode(FileName, "GB18030");
        strUrl = strUrl + "&txXml=" + URLEncoder.encode(request, "GB18030");

        File fZip = new File(ZIP_FILE);
        if (!fZip.exists())
        {
            WlptLogger.getInstance().info("压缩后的文件不存在"+ ZIP_FILE);
            String strReturn = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN></REQUEST_SN><RETURN_CODE>Err1010</RETURN_CODE><RETURN_MSG> Err要上传的文件不存在</RETURN_MSG></TX>";
            strReturn = ReturnCode.changeReturnCode(strReturn);
            return strReturn;
        }

        // Both sizes are byte counts, sent so the server can compare the original and compressed
        // lengths.
        long sourceSize = fSource.length();
        long zipSize = fZip.length();
        strUrl = strUrl + "&uploadfilesize=" + Long.toString(sourceSize);
        strUrl = strUrl + "&uploadzipfilesize=" + Long.toString(zipSize);

        strUrl = strUrl + "&errcode12=1";

        WlptLogger.getInstance().info("发送服务端报文：" + StringUtil.hidePasswordFromUrlencode(strUrl));

        String sResponse = null;
        // The finally block deletes the temporary zip on success and on failure alike, so repeated
        // uploads do not leave archives beside the source.
        try {
            sResponse = ru.getComm().uploadFile(strUrl, ZIP_FILE);
        } finally {
            // 上传异常时也删除临时压缩文件
            File file = new File(ZIP_FILE);
            if( file.exists() )
                file.delete();
        }
        
        sResponse=ReturnCode.changeReturnCode(sResponse);
		
		return sResponse;
	}
}
