/*
 * Checks what initFileCert returns. It gives "" for the test certificate with the shipped config,
 * set messages for an empty argument or a missing certificate file, and an error with a fixed
 * prefix for a wrong password or a config value that cannot be read.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.CERT;
import static com.symetor.wlpt.PlatformSupport.KEYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 加载文件证书
 */
class InitFileCertTest {

	@Test
	void loadsKeytoolCertWithShippedConfig() {
		assertEquals("", RequestProcess.initFileCert("C001", "O1", CERT, "client123", "conf/wlpt_config.xml"));
	}

	@Test
	void reportsBadInput(@TempDir Path dir) throws Exception {
		// An empty operator ID alone is enough to get the empty-argument message.
		assertEquals("参数不能为空", RequestProcess.initFileCert("C002", "", CERT, "client123", "conf/wlpt_config.xml"));
		assertEquals("文件证书路径不存在，请核查。",
				RequestProcess.initFileCert("C002", "O1", KEYS + "/none.p12", "client123", "conf/wlpt_config.xml"));
		String sWrongPwd = RequestProcess.initFileCert("C003", "O1", CERT, "wrong", "conf/wlpt_config.xml");
		assertTrue(sWrongPwd.startsWith("加载证书异常："), sWrongPwd);

		File fConfig = dir.resolve("bad.xml").toFile();
		// Only THREAD_CNT is changed to a non-numeric value. The failure is reported with the same
		// prefix as a certificate that fails to load.
		String sXml = Files.readString(Path.of("conf/wlpt_config.xml")).replace("<THREAD_CNT>20<", "<THREAD_CNT>abc<");
		Files.writeString(fConfig.toPath(), sXml);
		String sBadConfig = RequestProcess.initFileCert("C004", "O1", CERT, "client123", fConfig.getPath());
		assertTrue(sBadConfig.startsWith("加载证书异常："), sBadConfig);
	}
}
