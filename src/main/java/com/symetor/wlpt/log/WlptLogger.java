/*
 * Provides one shared logger that writes INFO messages to the configured file through a custom
 * formatter. The java.util.logging logger and its file handler are made on the first info call,
 * with whatever level was last chosen. Logging can be switched on or off at any time.
 */
package com.symetor.wlpt.log;

import com.symetor.wlpt.config.SysConfig;
import com.symetor.wlpt.util.StringUtil;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 记录日志
 */
public class WlptLogger 
{
	private static WlptLogger logger = null;
	private Logger log = null;
	/**
	 * Starts as OFF, so messages are dropped until setOpenLogger runs.
	 */
	private static Level level = Level.OFF;
	public void setOffLogger(){
		// Before the first info call there is no logger yet, so only the saved level changes; it
		// is applied when the logger is made.
		if(log!=null){
			log = Logger.getLogger("WLPT");
			log.setLevel(Level.OFF);
		}
		level = Level.OFF;
	}
	public void setOpenLogger(){
		if(log!=null){
			log = Logger.getLogger("WLPT");
			log.setLevel(Level.INFO);
		}
		level = Level.INFO;
	}
	public static synchronized WlptLogger getInstance() 
	{
	  if (logger == null) {
	     logger = new WlptLogger();
		}	  
		return logger;
	}
	
	public synchronized void info(String sMessage) {
		// When RECORD_LOG is "false", nothing is logged and the file handler is never opened.
		if("false".equals(SysConfig.getRECORD_LOG())) return;
		if(log==null){
			log= Logger.getLogger("WLPT");
			log.setLevel(level);
			FileHandler fileHandler=null;
			try {
				fileHandler = new FileHandler(SysConfig.getRECORD_LOG_FILE());
				// 文件处理器接收全部级别，是否记录只由logger的级别决定，之后打开日志也能写入文件
				fileHandler.setLevel(Level.ALL);
				fileHandler.setFormatter(new MyLogFormatter());
				
				log.addHandler(fileHandler);
			} catch (SecurityException e1) {
				// If the file cannot be opened, the stack trace is printed and logging goes on
				// without a file handler.
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		log.info(sMessage);
	}
	class MyLogFormatter extends Formatter
	{
		@Override
		public String format(LogRecord record) {
			// Each record becomes "[time] [INFO] message" followed by two CRLF line breaks.
			return "["+ StringUtil.getCurTime()+"] " + "[" + record.getLevel().getName() +"] "  +record.getMessage()+"\r\n\r\n";
		}
	};
    public static void main(String[] args) throws SecurityException, IOException 
    { 
        // Made while the level is still OFF, so it is dropped; after setOpenLogger the second
        // message is written.
        WlptLogger.getInstance().info("这是日志测试信息");    
        WlptLogger.getInstance().setOpenLogger();
        WlptLogger.getInstance().info("这是日志测试信息2");  
    
    }
}
