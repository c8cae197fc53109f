package com.symetor.wlpt.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息处理
 */
public class ExceptionUtil {

	/**
	 * 将异常堆栈转为字符串，便于写入日志
	 * @param e 异常
	 * @return 堆栈信息
	 */
	public static String printStackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		// printStackTrace writes through println, so the autoflushing writer has the whole trace
		// in sw before toString is called.
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
