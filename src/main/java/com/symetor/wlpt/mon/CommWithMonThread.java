/*
 * Scheduled task that reports the first registered summary each interval.
 */
package com.symetor.wlpt.mon;

/**
 * 监控发送线程
 */
public class CommWithMonThread implements Runnable{

	/**
	 * 执行发送操作
	 */
	public void run() {
		MonInfoManager.sendMessageWithMon();
	}
}
