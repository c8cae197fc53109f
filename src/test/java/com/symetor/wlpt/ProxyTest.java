/*
 * Checks setProxyConfig's argument errors. Then it starts a local HTTP proxy process on a free
 * port and checks that a request reaches the test server through it, with the proxy's log showing
 * a CONNECT to the server's port.
 */
package com.symetor.wlpt;

import static com.symetor.wlpt.PlatformSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.symetor.wlpt.httpcomm.ProxyConfig;

/**
 * 经 HTTP 代理（Debian 的 tinyproxy，本机回环）发送请求
 */
class ProxyTest {

	@Test
	void sendsThroughHttpProxy() throws Exception {
		start();
		assertEquals("", init("P700", "O1"));
		assertEquals("代理服务器名不能为空", RequestProcess.setProxyConfig(0, "", 8080, "", ""));
		assertEquals("代理服务器端口范围异常", RequestProcess.setProxyConfig(0, "localhost", 70000, "", ""));

		int nPort;
		// A free port is found by binding port 0 and closing the socket at once, so the proxy can
		// bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			nPort = free.getLocalPort();
		}
		Path log = work.resolve("tinyproxy.log");
		Path conf = work.resolve("tinyproxy.conf");
		Files.writeString(conf, "Port " + nPort + "\nListen 127.0.0.1\nTimeout 60\nLogFile \"" + log + "\"\nLogLevel Connect\nAllow 127.0.0.1\n");
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(work.resolve("tinyproxy.out").toFile()).start();
		try {
			// Waits up to 50 × 100 ms, about 5 s, for the proxy to accept connections. If it never
			// does, the test goes on and the asserts fail.
			for (int i = 0; i < 50; i++) {
				try (Socket s = new Socket("127.0.0.1", nPort)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			assertEquals("", RequestProcess.setProxyConfig(0, "localhost", nPort, "", ""));
			assertEquals("000000", code(RequestProcess.sendRequest(url(), request("P700", "O1", "6W1001", ""))));
			assertEquals(1, count("TX_CODE=6W1001 CUST_ID=P700"));
			String sLog = Files.readString(log);
			assertTrue(sLog.contains("CONNECT localhost:" + server.getPort()), sLog);
		} finally {
			// Clearing the proxy host lets later tests in the same JVM connect directly. destroy
			// stops the proxy process.
			ProxyConfig.setProxyHost("");
			proxy.destroy();
		}
	}
}
