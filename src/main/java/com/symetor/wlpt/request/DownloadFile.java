/*
 * Saves a file named by the SOURCE element of a request XML into a caller-given folder, fetching
 * it from one of three kinds of server and returning a GB18030 XML reply string. Each
 * request-driven path joins the save folder and the name, refuses names that resolve outside the
 * folder, removes any old copy, then calls the request unit's communicator. The B2B path fetches
 * the file in one call. The other two first ask the server for the file size, then fetch
 * fixed-size blocks at increasing offsets, retrying blocks whose reply carries a particular
 * marker. All three hand the last server reply to processResponse, which builds the reply XML; a
 * separate plain HTTP(S) fetcher returns only true or false.
 */
package com.symetor.wlpt.request;

import com.symetor.wlpt.httpcomm.MyHostnameVerifier;
import com.symetor.wlpt.log.WlptLogger;
import com.symetor.wlpt.url.EnterpriseUrlInfo;
import com.symetor.wlpt.url.MerchantUrlInfo;
import com.symetor.wlpt.util.ReturnCode;
import com.symetor.wlpt.util.StringUtil;
import com.symetor.wlpt.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadFile {

    /**
     * Single-request download: the whole request XML travels as the txXml query parameter and the
     * comm layer writes the result to strSaveFile. The file size is never checked, so success
     * depends only on the return code in the server reply.
     */
    public static String downloadFileFromB2BServer(final RequestUnit requestUnit, final String sSavePath)
            throws Exception {

        String sRequest = requestUnit.getRequestXml();

        String sFileName = StringUtil.getElement(sRequest, "SOURCE");

        //新准备下载的文件路径和文件名
        String strSaveFile = sSavePath + "\\" + sFileName;
        // Either half may use backslashes, and every one is turned into "/"; for example, save
        // path C:\dl and name a.txt give C:/dl/a.txt before the containment check.
        strSaveFile = strSaveFile.replaceAll("\\\\", "/");
        File fDownFile = new File(strSaveFile);
        // A SOURCE such as "../x" canonicalizes outside the save folder and is refused with
        // Err1007 before anything is deleted or fetched.
        if (!isInsideFolder(sSavePath, fDownFile)) {
            String tempStr = StringUtil.errMsg(sRequest, "Err1007", "下载文件名不合法");
            return ReturnCode.changeReturnCode(tempStr);
        }
        // An earlier copy is removed so that the written file holds only this download; if the
        // delete fails, the method stops with Err1007 rather than writing over the old file.
        if (fDownFile.exists()) {
            if (!fDownFile.delete()) {
                String tempStr = StringUtil.errMsg(sRequest, "Err1007", "待下载文件已存在，请删除后重新下载");
                tempStr = ReturnCode.changeReturnCode(tempStr);
                return tempStr;
            }
        }

        // The cast assumes the request unit carries enterprise URL settings; any other type throws
        // ClassCastException out of this method.
        EnterpriseUrlInfo urlInfo = (EnterpriseUrlInfo) requestUnit.getUrlInfo();
        String strDownloadUrl = urlInfo.getDownloadFileUrl();
        strDownloadUrl += "?txXml=";
        // The request XML is percent-encoded from GB18030 bytes so that non-ASCII element text
        // survives in the query string.
        strDownloadUrl += URLEncoder.encode(sRequest, "GB18030");
        strDownloadUrl += "&tmp=";
        strDownloadUrl += "12345";

        // Offset 0 and count -1 are passed instead of a block range, unlike on the chunked paths
        // below.
        String sResponse = requestUnit.getComm().downloadFile(strDownloadUrl, strSaveFile, 0, -1);

        // Passing true means only the RETURN_CODE in sResponse decides success here.
        return processResponse(sRequest, sResponse, true);
    }

    /**
     * Two-phase enterprise download: one POST to the size URL returns the byte count as text, then
     * the file is pulled in 1 MiB blocks whose offsets go both into the URL and to the comm layer.
     * At the end, the on-disk length is compared with the announced size.
     */
    public static String downloadFileFromWlptMon(final RequestUnit requestUnit, final String sSavePath)
            throws Exception {

        String sRequest = requestUnit.getRequestXml();

        String filePath = StringUtil.getElement(sRequest, "FILEPATH");
        String local_remote = StringUtil.getElement(sRequest, "LOCAL_REMOTE");
        String sFileName = StringUtil.getElement(sRequest, "SOURCE");
        String CUST_ID = requestUnit.getCustId();

        //新准备下载的文件路径和文件名
        String strSaveFile = sSavePath + "\\" + sFileName;
        strSaveFile = strSaveFile.replaceAll("\\\\", "/");
        File fDownFile = new File(strSaveFile);
        if (!isInsideFolder(sSavePath, fDownFile)) {
            String tempStr = StringUtil.errMsg(sRequest, "Err1007", "下载文件名不合法");
            return ReturnCode.changeReturnCode(tempStr);
        }
        if (fDownFile.exists()) {
            if (!fDownFile.delete()) {
                String tempStr = StringUtil.errMsg(sRequest, "Err1007", "待下载文件已存在，请删除后重新下载");
                tempStr = ReturnCode.changeReturnCode(tempStr);
                return tempStr;
            }
        }

        EnterpriseUrlInfo urlInfo = (EnterpriseUrlInfo) requestUnit.getUrlInfo();

        String sGetDownloadFileSizeUrl = urlInfo.
                getBigDownloadFileSizeUrl();
        // The size query sends FILEPATH, LOCAL_REMOTE and CUST_ID as given; only SOURCE is
        // URL-encoded.
        String strQuerySizeUrl = sGetDownloadFileSizeUrl + "?";
        WlptLogger.getInstance().info("获取文件大小地址:" + sGetDownloadFileSizeUrl);
        strQuerySizeUrl += "filePath=" + filePath;
        strQuerySizeUrl += "&local_remote=" + local_remote;
        strQuerySizeUrl += "&source=" + URLEncoder.encode(sFileName, "GB18030");
        strQuerySizeUrl += "&CUST_ID=" + CUST_ID;
        //先获取文件大小
        String strResult = requestUnit.getComm().sendPost(
                strQuerySizeUrl, "");
        // Trimming drops surrounding whitespace and line breaks before the characters are counted.
        strResult = strResult.trim();
        int ncharCount = 0;
        byte bFileSizeRet[] = strResult.getBytes();
        // Counts digits and '-' anywhere in the reply, then keeps that many leading characters.
        // For "2500000" all 7 are kept and for "123abc" the result is "123", while "abc123" yields
        // "abc" and fails at parseInt below.
        for (int j = 0; j < bFileSizeRet.length; j++) {
            if ( ( (bFileSizeRet[j] >= 48 && bFileSizeRet[j] <= 57)) ||
                bFileSizeRet[j] == 45) {
                ncharCount += 1;
            }
        }
        // A count of zero, or of more than ten such characters, is rejected with Err1004 before
        // any parse is tried.
        if (ncharCount > 10 || ncharCount <= 0) {
            WlptLogger.getInstance().info("解析文件大小出错" + strResult);
            final String tempStr = StringUtil.errMsg(sRequest, "Err1004",
                    "解析下载文件大小出错");
            return ReturnCode.changeReturnCode(tempStr);
        }
        else {
            strResult = strResult.substring(0, ncharCount);
        }

        int fileSize = 0;
        try {
            // parseInt accepts a leading '-', so a negative reply gets through here and is caught
            // by the size check below.
            fileSize = Integer.parseInt(strResult);
            WlptLogger.getInstance().info("将要下载文件大小:" +
                                          Integer.toString(fileSize));
        }
        catch (final NumberFormatException e) {
            WlptLogger.getInstance().info("解析下载文件大小出错:" + e.getMessage());
            final String tempStr = StringUtil.errMsg(sRequest, "Err1004",
                    "解析下载文件大小出错");
            return ReturnCode.changeReturnCode(tempStr);
        }
        // A size of 0 or below means nothing to fetch, the same as on the B2C path.
        if (fileSize <= 0) {
            final String tempStr = StringUtil.errMsg(sRequest, "Err1007",
                    "下载异常或文件不存在，请稍后再试");
            return ReturnCode.changeReturnCode(tempStr);
        }
        // Only the block URLs use the customer id with each '#' turned into '_'; the size query
        // above used it unchanged.
        CUST_ID = CUST_ID.replaceAll("#", "_");
        String sDownloadFileUrl = urlInfo.getBigDownloadFileUrl();
        String consoleUrl = sDownloadFileUrl + "?";
        WlptLogger.getInstance().info("下载文件地址:" + sDownloadFileUrl);
        consoleUrl += "filePath=" + filePath;
        consoleUrl += "&local_remote=" + local_remote;
        consoleUrl += "&source=" + URLEncoder.encode(sFileName, "GB18030");
        consoleUrl += "&CUST_ID=" + CUST_ID;

        // 分块下载
        final int defaultBlockSize = 1024 * 1024; //1M byte
        int blockSize = defaultBlockSize;//默认设为1M
        // The block count is the ceiling of fileSize / 1 MiB. For fileSize 2,500,000 that is 2
        // full blocks plus a third of 402,848 bytes, requested at offsets 0, 1,048,576 and
        // 2,097,152.
        int downloadTime = fileSize / blockSize;
        int lastBlockSize = blockSize;
        int requestCount = blockSize;

        // When fileSize is an exact multiple of the block size, lastBlockSize stays a full block
        // and the count is not raised.
        if (fileSize % blockSize != 0) {
            downloadTime += 1;
            lastBlockSize = fileSize % blockSize;
        }

        String sResponse = null;
        int ntrytimes = 0;
        // 开始下载
        final String begintime = TimeUtil.getCurTime();
        // fileSize is above zero by now, so the loop runs at least once and sResponse is non-null
        // when processResponse reads it.
        for (int jj = 0; jj < downloadTime; ++jj) {

            if (jj == downloadTime - 1) { //最后一次下载的区块
                requestCount = lastBlockSize;
            }

            final String strDownloadUrl = consoleUrl + "&rangeStart=" +
                    Integer.toString(jj * blockSize) + "&blockSize=" +
                    Integer.toString(requestCount);

            // The same offset goes into the rangeStart parameter and is passed to the comm layer
            // together with the block length and the save file.
            sResponse = requestUnit.getComm().downloadFile(strDownloadUrl,
                    strSaveFile, jj * blockSize, requestCount);
            if (sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") < 0) {

                // Only a failed reply containing "(12152)" is retried; any other failure ends the
                // loop at once.
                final int npos = sResponse.indexOf("(12152)");
                if (npos > -1) {
                    // Decrementing jj cancels the loop's ++jj, so continue repeats the same block.
                    // ntrytimes counts consecutive marked failures, and on the fifth one the loop
                    // logs and stops instead.
                    --jj;
                    ++ntrytimes;
                    if (ntrytimes < 5) {
                        continue;
                    }
                }
                WlptLogger.getInstance().info("下载文件分片错误:" + sResponse);
                break;
            }
            else {
                // A successful block resets the counter, so the five-attempt limit applies to each
                // block rather than to the whole file.
                ntrytimes = 0;
            }
        }
        //记录下载耗时
        final String endtime = TimeUtil.getCurTime();
        WlptLogger.getInstance().info("下载耗时:" +
                                      TimeUtil.getTimeinMill(begintime, endtime));

        WlptLogger.getInstance().info("下载文件大小：" +
                                      String.valueOf(fDownFile.length()));

        // Even when the last block reply is a success, a file whose length differs from the
        // announced size is reported by processResponse as WLPT_Err1008.
        boolean bFileSizeMatch = false;
        if (fDownFile.exists() && fDownFile.isFile() &&
            fDownFile.length() == fileSize) {
            bFileSizeMatch = true;
        }

        return processResponse(sRequest, sResponse, bFileSizeMatch);
    }

    /**
     * Merchant-side counterpart of the enterprise block download, with 100 KiB blocks. The size
     * query and the block fetches go to the same URL and are told apart by flag=0 and flag=1.
     * SOURCE, CUST_ID and the request XML are URL-encoded, while FILEPATH, LOCAL_REMOTE and
     * DOWNLOAD_DATE are sent as given.
     */
    public static String downloadFileFromB2CServer(final RequestUnit requestUnit, final String sSavePath)
            throws Exception {

        String sRequest = requestUnit.getRequestXml();

        final String filePath = StringUtil.getElement(sRequest, "FILEPATH");
        final String local_remote = StringUtil.getElement(sRequest, "LOCAL_REMOTE");
        final String sFileName = StringUtil.getElement(sRequest, "SOURCE");
        final String download_date = StringUtil.getElement(sRequest, "DOWNLOAD_DATE");
        String CUST_ID = requestUnit.getCustId();

        //新准备下载的文件路径和文件名
        String strSaveFile = sSavePath + "\\" + sFileName;
        strSaveFile = strSaveFile.replaceAll("\\\\", "/");
        final File fDownFile = new File(strSaveFile);
        if (!isInsideFolder(sSavePath, fDownFile)) {
            String tempStr = StringUtil.errMsg(sRequest, "Err1007", "下载文件名不合法");
            return ReturnCode.changeReturnCode(tempStr);
        }
        if (fDownFile.exists()) {
            if (!fDownFile.delete()) {
                String tempStr = StringUtil.errMsg(sRequest, "Err1007", "待下载文件已存在，请删除后重新下载");
                tempStr = ReturnCode.changeReturnCode(tempStr);
                return tempStr;

            }
        }

        // The cast assumes the request unit carries merchant URL settings.
        MerchantUrlInfo urlInfo = (MerchantUrlInfo) requestUnit.getUrlInfo();

        String sDownloadUrl = urlInfo.getNEW_B2C_BIG_DOWNLOAD_URL();
        String strQuerySizeUrl = sDownloadUrl + "?";
        strQuerySizeUrl += "filePath=" + filePath;
        strQuerySizeUrl += "&local_remote=" + local_remote;
        strQuerySizeUrl += "&source=" + URLEncoder.encode(sFileName, "GB18030");
        strQuerySizeUrl += "&CUST_ID=" + URLEncoder.encode(CUST_ID, "GB18030");
        strQuerySizeUrl += "&download_date=" + download_date;
        strQuerySizeUrl += "&flag=0";
        // The size query carries the full request XML as txXml, in addition to the separate
        // parameters.
        strQuerySizeUrl += "&txXml=" + URLEncoder.encode(sRequest, "GB18030");

        WlptLogger.getInstance().info("下载地址:" + strQuerySizeUrl);
        //先获取文件大小
        String strResult = requestUnit.getComm().sendPost(strQuerySizeUrl, "");
        strResult = strResult.trim();
        final byte[] bFileSizeRet = strResult.getBytes();
        // Unlike on the enterprise path, the length test applies to the whole trimmed reply.
        // "123abc" (6 bytes) passes and is then cut to "123", while a 12-byte reply is refused
        // even if it starts with digits.
        if (bFileSizeRet.length > 10 || bFileSizeRet.length <= 0) {
            WlptLogger.getInstance().info("解析文件大小出错" + strResult);
            final String tempStr = StringUtil.errMsg(sRequest, "Err1004",
                    "解析下载文件大小出错");
            return ReturnCode.changeReturnCode(tempStr);
        }
        else {
            int ncharCount = 0;
            for (int j = 0; j < bFileSizeRet.length; j++) {
                if ( ( (bFileSizeRet[j] >= 48 && bFileSizeRet[j] <= 57)) ||
                    bFileSizeRet[j] == 45) { //0~9、-
                    ncharCount += 1;
                }
            }
            strResult = strResult.substring(0, ncharCount);
        }

        int fileSize = 0;
        try {
            fileSize = Integer.parseInt(strResult);
            WlptLogger.getInstance().info("将要下载文件大小:" +
                    Integer.toString(fileSize));
        }
        catch (final NumberFormatException e) {
            WlptLogger.getInstance().info(e.getMessage());
            fileSize = 1024;
            final String tempStr = StringUtil.errMsg(sRequest, "Err1004",
                    "解析下载文件大小出错");
            return ReturnCode.changeReturnCode(tempStr);
        }
        // A non-positive size is a server status: 0, -1, -2 and -3 each map to their own message,
        // and any other negative value is returned with an empty message. All of them use Err1007.
        if (fileSize <= 0) {
            String sErrMsg = "";
            if (fileSize == 0) {
                sErrMsg = "下载异常或文件不存在，请稍后再试";
            }
            else if (fileSize == -1) {
                sErrMsg = "校验客户信息出错";
            }
            else if (fileSize == -2) {
                sErrMsg = "下载失败";
            }
            else if (fileSize == -3) {
                sErrMsg = "文件不存在";
            }
            final String tempStr = StringUtil.errMsg(sRequest, "Err1007", sErrMsg);
            return ReturnCode.changeReturnCode(tempStr);
        }
        // As on the enterprise path, only the block URLs use the customer id with '#' replaced by
        // '_'.
        CUST_ID = CUST_ID.replaceAll("#", "_");
        String consoleUrl = sDownloadUrl;
        consoleUrl += "?filePath=" + filePath;
        consoleUrl += "&local_remote=" + local_remote;
        consoleUrl += "&source=" + URLEncoder.encode(sFileName, "GB18030");
        consoleUrl += "&CUST_ID=" + URLEncoder.encode(CUST_ID, "GB18030");
        consoleUrl += "&flag=1";
        consoleUrl += "&download_date=" + download_date;
        consoleUrl += "&txXml=" + URLEncoder.encode(sRequest, "GB18030");

        // 分块下载
        final int blockSize = 1024 * 100; //100K byte
        // With 100 KiB blocks, fileSize 250,000 gives 2 full blocks of 102,400 bytes plus a last
        // block of 45,200 bytes at offset 204,800.
        int downloadTime = fileSize / blockSize;
        int lastBlockSize = blockSize;
        int requestCount = blockSize;

        if (fileSize % blockSize != 0) {
            downloadTime += 1;
            lastBlockSize = fileSize % blockSize;
        }

        String sResponse = null;
        int ntrytimes = 0;
        // 开始下载
        final String begintime = TimeUtil.getCurTime();
        // Same retry rule as the enterprise loop: a failed reply with "(12152)" repeats the block,
        // up to five consecutive marked failures, and any other failure stops the download.
        for (int jj = 0; jj < downloadTime; ++jj) {

            if (jj == downloadTime - 1) { //最后一次下载的区块
                requestCount = lastBlockSize;
            }

            final String strDownloadUrl = consoleUrl + "&rangeStart=" +
                    Integer.toString(jj * blockSize) + "&blockSize=" +
                    Integer.toString(requestCount);
            WlptLogger.getInstance().info("DownloadUrl:" + strDownloadUrl +
                    "; SaveFile:" + strSaveFile);

            sResponse = requestUnit.getComm().downloadFile(strDownloadUrl,
                    strSaveFile, jj * blockSize, requestCount);
            if (sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") < 0) {

                final int npos = sResponse.indexOf("(12152)");
                if (npos > -1) {
                    --jj;
                    ++ntrytimes;
                    if (ntrytimes < 5) {
                        continue;
                    }
                }
                WlptLogger.getInstance().info("下载文件分片错误:" + sResponse);
                break;
            }
            else {
                ntrytimes = 0;
            }
        }
        //记录下载耗时
        final String endtime = TimeUtil.getCurTime();
        WlptLogger.getInstance().info("下载耗时:" +
                                      TimeUtil.getTimeinMill(begintime, endtime));

        WlptLogger.getInstance().info("下载文件大小：" +
                                      String.valueOf(fDownFile.length()));

        // Same length check as on the enterprise path: WLPT_Err1008 is reported when the last
        // reply succeeded but the file length differs from fileSize.
        boolean bFileSizeMatch = false;
        if (fDownFile.exists() && fDownFile.isFile() &&
            fDownFile.length() == fileSize) {
            bFileSizeMatch = true;
        }

        return processResponse(sRequest, sResponse, bFileSizeMatch);

    }

    /**
     * Returns true only when the file's canonical path lies under the canonical form of sBasePath,
     * so "." and ".." segments in the name cannot lead out of the folder.
     */
    private static boolean isInsideFolder(final String sBasePath, final File file)
            throws IOException {
        // The base gets the same backslash-to-slash treatment as the file path, so both sides are
        // compared in the same form.
        String base = new File((sBasePath + "\\").replaceAll("\\\\", "/")).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/dl2/x from matching the base
        // /data/dl, because the prefix tested becomes /data/dl/.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // A failed canonicalization throws IOException. The request methods pass it on to their
        // callers, and downloadFileFromWeb turns it into false.
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Builds the reply from a success template and copies REQUEST_SN, CUST_ID and TX_CODE into it
     * from the request. The server reply affects the result only through its RETURN_CODE and
     * RETURN_MSG elements.
     */
    private static String processResponse(String sRequest, String sResponse,
                                          boolean bFileSizeMatch) {

        String tmpResp = "<?xml version=\"1.0\" encoding=\"GB18030\"?>"
                + "<TX><REQUEST_SN></REQUEST_SN>"
                + "<CUST_ID></CUST_ID>"
                + "<TX_CODE></TX_CODE>"
                + "<RETURN_CODE>000000</RETURN_CODE>"
                + "<RETURN_MSG>下载文件成功</RETURN_MSG>"
                + "<LANGUAGE>CN</LANGUAGE></TX>";
        tmpResp = StringUtil.setElement(tmpResp, "REQUEST_SN",
                                        StringUtil.getElement(sRequest,
                "REQUEST_SN"));
        tmpResp = StringUtil.setElement(tmpResp, "CUST_ID",
                                        StringUtil.getElement(sRequest,
                "CUST_ID"));
        tmpResp = StringUtil.setElement(tmpResp, "TX_CODE",
                                        StringUtil.getElement(sRequest, "TX_CODE"));

        // A reply without the exact success element has its own RETURN_CODE and RETURN_MSG copied
        // in place of the success values.
        if (sResponse.indexOf("<RETURN_CODE>000000</RETURN_CODE>") == -1) { //下载文件失败时,只返回错误代码及错误信息
            tmpResp = StringUtil.setElement(tmpResp, "RETURN_CODE",
                                            StringUtil.getElement(sResponse, "RETURN_CODE"));
            tmpResp = StringUtil.setElement(tmpResp, "RETURN_MSG",
                                            StringUtil.getElement(sResponse, "RETURN_MSG"));
        }
        else {
            // A success reported by the server with a length mismatch gives WLPT_Err1008; when
            // both hold, the template's success code and message stay.
            if (!bFileSizeMatch) {
                tmpResp = StringUtil.setElement(tmpResp, "RETURN_CODE",
                        "WLPT_Err1008");
                tmpResp = StringUtil.setElement(tmpResp, "RETURN_MSG",
                        "下载文件失败，请重新再试。(下载文件大小不符)");
            }

        }

        return tmpResp;
    }

    /**
     * Fetches sUrl/sFileName into sDownloadPath and returns true only for HTTP 200 with the body
     * fully copied. Any exception, including a path outside the folder check, yields false.
     */
    public static boolean downloadFileFromWeb(String sUrl, String sFileName,
                                              String sDownloadPath) {

        boolean bResult = true;

        InputStream in = null;
        FileOutputStream out = null;

        try {

            String sRealFileName = sDownloadPath + "/" + sFileName;
            File file = new File(sRealFileName);
            if (!isInsideFolder(sDownloadPath, file)) {
                return false;
            }
            // An existing file is deleted and recreated empty. The result of delete is not
            // checked, and the FileOutputStream opened below truncates the file in any case.
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            // The output file is opened before the connection is made, so a non-200 reply still
            // leaves an empty file in place.
            out = new FileOutputStream(file);

            // The file name is appended to the URL after a "/" without URL encoding.
            final String urlNameString = sUrl + "/" + sFileName;
            URL realUrl = new URL(urlNameString);

            // Use the platform's default trust managers to validate server certificates
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());

            HttpURLConnection connection = (HttpURLConnection) realUrl.
                                           openConnection();

            // The socket factory and hostname verifier are set only for https URLs; plain http
            // connections keep their defaults.
            if (connection instanceof HttpsURLConnection) {

                ( (HttpsURLConnection) connection).setSSLSocketFactory(sc.
                        getSocketFactory());
                ( (HttpsURLConnection) connection).setHostnameVerifier(
                        new MyHostnameVerifier());
            }

            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent",
                                          "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            // 建立实际的连接
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();

                byte[] buffer = new byte[4096];
                int nCount = 0;
                // Copies the body in reads of up to 4 KiB until read returns -1 at the end of the
                // stream.
                while ( (nCount = in.read(buffer)) != -1) {
                    out.write(buffer, 0, nCount);
                }

            }
            else {
                bResult = false;
            }
        }
        catch (Exception e) {

            // The exception is not logged or rethrown; the caller sees only false.
            bResult = false;
        }
        finally // 使用finally块来关闭输入流、输出流
        {
            // Both streams are closed here on every outcome, including the early return after a
            // failed path check, when both are still null.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e) {}
        }

        return bResult;

    }
}
