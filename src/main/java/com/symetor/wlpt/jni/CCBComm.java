package com.symetor.wlpt.jni;

/**
 * JNI bridge; each native method takes byte arrays with explicit lengths and returns the result as
 * bytes.
 */
public class CCBComm {
	static private boolean isLoaded = false;
	public CCBComm()
	{
 		// The library is loaded at most once per class loader through this flag; the flag is not
 		// synchronized.
 		if(!isLoaded) {System.loadLibrary("CCBComm");	isLoaded = true; }
	}

	//直连漫游用此接口发送请求
	//url字节数组
	//length字节数组长度
	//type 0通信扩展参数模式 1传统服务器模式
	//返回结果字节数组
	public native byte[] sendRequest(byte[] url, int length, int type);
	//文件上传
	//url字节数组
	//urlLength字节数组长度
	//fileName文件名字节数组
	//返回结果字节数组
	public native byte[] uploadFile(byte[] url, int urlLength, byte[] fileName, int fileNameLength);
	//文件下载
	//url字节数组
	//urlLength字节数组长度
	//fileName文件名字节数组
	//startPos开始点
	//downSize下载长度
	//返回结果字节数组
	public native byte[] downloadFile(byte[] url, int urlLength, byte[] fileName, int fileNameLength, int startPos, int downSize);
	//获取证书有效期
	public native byte[] getInvalidDate();
	//获取证书编号
	public native byte[] getCertNum();
	
	//更新isUKey与是否启用代理服务器
	//注意要字符串转字节数组
	//paramNameAndValueID1：变量名称：isUKey变量值：0软件证书 1UKey证书
	//paramNameAndValueID2：变量名称：isProxy变量值：0不启用本地代理服务器 1启用本地代理服务器
	//paramNameAndValueID1名称字节数组
	//param1Length名称字节数组长度
	//paramNameAndValueID2名称字节数组
	//param2Length名称字节数组长度
	//返回结果字节数组
	public native byte[] sendRequestEx(byte[] url, int length, int type, byte[] paramNameAndValueID1, 
			int param1Length, byte[] paramNameAndValueID2, int param2Length);
	
	//文件上传
	//url字节数组
	//urlLength字节数组长度
	//fileName文件名字节数组
	//paramNameAndValueID1名称字节数组
	//param1Length名称字节数组长度
	//paramNameAndValueID2名称字节数组
	//param2Length名称字节数组长度
	//返回结果字节数组
	public native byte[] uploadFileEx(byte[] url, int urlLength, byte[] fileName, int fileNameLength, 
			byte[] paramNameAndValueID1, int param1Length, byte[] paramNameAndValueID2, int param2Length);
	
	//文件下载
	//url字节数组
	//urlLength字节数组长度
	//fileName文件名字节数组
	//startPos开始点
	//downSize下载长度
	//paramNameAndValueID1名称字节数组
	//param1Length名称字节数组长度
	//paramNameAndValueID2名称字节数组
	//param2Length名称字节数组长度
	//返回结果字节数组
	public native byte[] downloadFileEx(byte[] url, int urlLength, byte[] fileName, int fileNameLength, 
			int startPos, int downSize, byte[] paramNameAndValueID1, int param1Length, byte[] paramNameAndValueID2, int param2Length);
	
	//获取证书有效期
	//paramNameAndValueID1名称字节数组
	//param1Length名称字节数组长度
	//paramNameAndValueID2名称字节数组
	//param2Length名称字节数组长度
	public native byte[] getInvalidDateEx(byte[] paramNameAndValueID1, int param1Length, 
			byte[] paramNameAndValueID2, int param2Length);
	//获取证书编号
	//paramNameAndValueID1名称字节数组
	//param1Length名称字节数组长度
	//paramNameAndValueID2名称字节数组
	//param2Length名称字节数组长度
	public native byte[] getCertNumEx(byte[] paramNameAndValueID1, int param1Length, 
			byte[] paramNameAndValueID2, int param2Length);

}
