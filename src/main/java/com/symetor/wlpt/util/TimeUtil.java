/*
 * Formats the current time to the millisecond and gives the difference between two such
 * timestamps.
 */
package com.symetor.wlpt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间处理
 */
public class TimeUtil {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * @return 当前时间，精确到毫秒
	 */
	public static String getCurTime() {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	/**
	 * 计算两个时间之间相差的毫秒数
	 * @param sBeginTime 开始时间（getCurTime格式）
	 * @param sEndTime 结束时间（getCurTime格式）
	 * @return 毫秒数
	 */
	public static long getTimeinMill(String sBeginTime, String sEndTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		// Both values must match TIME_FORMAT or a ParseException is thrown. "…:00.100" to
		// "…:01.050" gives 950, and the result is negative when the end comes before the begin.
		return sdf.parse(sEndTime).getTime() - sdf.parse(sBeginTime).getTime();
	}
}
