/*
 * Reads and writes whole text files, always decoding and encoding them as GB18030.
 */
package com.symetor.wlpt.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件读写（GB18030编码）
 */
public class FileUtil {
	private static final String ENCODING = "GB18030";

	/**
	 * 读取文本文件
	 * @param sFileName 文件名
	 * @param bKeepLineBreak true 保留换行，false 各行直接拼接
	 * @return 文件内容
	 */
	public static String readFile(String sFileName, boolean bKeepLineBreak) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The reader is closed when the block ends, even if reading fails.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(sFileName), ENCODING))) {
			String sLine = null;
			while ((sLine = in.readLine()) != null) {
				sb.append(sLine);
				if (bKeepLineBreak) {
					// Lines are rebuilt with a \r\n ending whatever ending the file had. A last
					// line that had no ending still gets one, so a file "a\nb" reads as
					// "a\r\nb\r\n". With false the lines are joined with no separator, so the same
					// file reads as "ab".
					sb.append("\r\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 写入文本文件（覆盖原内容）
	 * @param sFileName 文件名
	 * @param sText 文件内容
	 */
	public static void writeFile(String sFileName, String sText) throws IOException {
		// FileOutputStream truncates an existing file. Closing the writer in try-with-resources
		// flushes the encoded text before the method returns.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(sFileName), ENCODING)) {
			out.write(sText);
		}
	}
}
