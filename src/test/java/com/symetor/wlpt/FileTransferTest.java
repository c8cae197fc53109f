/*
 * Tests upload, download and web fetch for customer C400, with the certificate loaded once and
 * logging switched on to a temporary file. fileRequest adds the FILEPATH and LOCAL_REMOTE elements
 * to every transfer request. download puts the source name in SOURCE and saves the result into the
 * shared directory dir.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.symetor.wlpt.request.DownloadFile;
import com.symetor.wlpt.util.StringUtil;

/**
 * 文件下载、上传与网页文件获取
 */
class FileTransferTest {
	/**
	 * Set once in setUp and shared by all tests, so downloads with the same name overwrite each
	 * other there.
	 */
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// Logging goes to a fresh file so the upload test can check that the request password
		// never appears in it.
		start("RECORD_LOG=true", "RECORD_LOG_FILE=" + Files.createTempDirectory("log").resolve("wlpt.log"));
		assertEquals("", init("C400", "O1"));
		dir = Files.createTempDirectory("down");
	}

	static String fileRequest(String sTxCode, String sInfo) {
		return request("C400", "O1", sTxCode, sInfo + "<FILEPATH>bill</FILEPATH><LOCAL_REMOTE>0</LOCAL_REMOTE>");
	}

	static String download(String sTxCode, String sSource) {
		return RequestProcess.downloadFile(url(), fileRequest(sTxCode, "<SOURCE>" + sSource + "</SOURCE>"), dir.toString());
	}

	@Test
	void uploadsByUploadFileAndByUploadListCode() throws Exception {
		// A non-ASCII file name checks that the name reaches the server unchanged. writeFile
		// resolves names against work, so source is the file it creates.
		Path source = work.resolve("数据.dat");
		byte[] data = writeFile("数据.dat", 50000);
		String sReply = RequestProcess.uploadFile(url(), fileRequest("6W2102", "<SEND_FILE>" + source + "</SEND_FILE>"));
		assertEquals("000000", code(sReply), sReply);
		assertEquals("50000", StringUtil.getElement(sReply, "FILE_SIZE"));
		assertArrayEquals(data, Files.readAllBytes(work.resolve("upload/数据.dat")));
		// An upload with code 6W2102 is recorded on the NECV5 file path with the full 50000 bytes.
		assertEquals(1, count("/NCCB/NECV5B2BFile4WLPT TX_CODE=6W2102 FILE=数据.dat SIZE=50000"));

		Files.write(source, new byte[] { 1, 2, 3 });
		// sendRequest with code NW1001 and a SEND_FILE element also uploads, but over the NECV6
		// path. The 3-byte content replaces the earlier upload of the same name.
		assertEquals("000000", code(RequestProcess.sendRequest(url(), fileRequest("NW1001", "<SEND_FILE>" + source + "</SEND_FILE>"))));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(work.resolve("upload/数据.dat")));
		assertEquals(1, count("/NCCB/NECV6B2BFile4WLPT TX_CODE=NW1001 FILE=数据.dat SIZE=3"));
		assertFalse(Files.readString(Path.of(com.symetor.wlpt.config.SysConfig.getRECORD_LOG_FILE())).contains("pw123secret"));

		String sMissing = RequestProcess.uploadFile(url(), fileRequest("6W2102", "<SEND_FILE>" + work.resolve("none.dat") + "</SEND_FILE>"));
		// A missing local file is reported as Err1010 with the WLPT_ prefix, before anything is
		// sent.
		assertEquals("WLPT_Err1010", code(sMissing));
	}

	@Test
	void downloadsInOneRequestAndInBlocks() throws Exception {
		// 3000 bytes are fetched in one request with code 6W0107.
		byte[] small = writeFile("files/small.txt", 3000);
		String sReply = download("6W0107", "small.txt");
		assertEquals("000000", code(sReply));
		assertEquals("下载文件成功", StringUtil.getElement(sReply, "RETURN_MSG"));
		assertArrayEquals(small, Files.readAllBytes(dir.resolve("small.txt")));

		// 2 × 1024 × 1024 + 12345 = 2109497 bytes take three requests. The last one starts at
		// 2097152 and carries 12345 bytes, which fits blocks of 1048576 bytes.
		byte[] big = writeFile("files/big.dat", 2 * 1024 * 1024 + 12345);
		assertEquals("000000", code(download("6W0111", "big.dat")));
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("big.dat")));
		assertEquals(1, count("NECV5DownloadFile4WinWLPT source=big.dat rangeStart=2097152 blockSize=12345"));
		assertEquals(3, count("NECV5DownloadFile4WinWLPT source=big.dat"));
	}

	@Test
	void answersDownloadErrors() {
		// The code depends on the transaction. 6W0111 reports a missing file or a "../" source as
		// Err1007, which gets the WLPT_ prefix. 6W0107 gives WLPTErr_C002, left as it is because
		// it does not start with Err. 6W1001 is not a download code and gives WLPTErr_P001.
		assertEquals("WLPT_Err1007", code(download("6W0111", "absent.dat")));
		assertEquals("WLPTErr_C002", code(download("6W0107", "absent.dat")));
		assertEquals("WLPT_Err1007", code(download("6W0111", "../x")));
		assertEquals("WLPTErr_P001", code(download("6W1001", "small.txt")));
	}

	@Test
	void fetchesWebFile() throws Exception {
		byte[] data = writeFile("files/page.html", 777);
		// Returns true once the page is saved into dir, and false when the server has no such
		// page.
		assertTrue(DownloadFile.downloadFileFromWeb("https://localhost:" + server.getPort(), "page.html", dir.toString()));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("page.html")));
		assertFalse(DownloadFile.downloadFileFromWeb("https://localhost:" + server.getPort(), "none.html", dir.toString()));
	}
}
