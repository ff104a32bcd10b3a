package com.gardevik.consts;

/**
 * 认证相关的常量类
 * 
 *
 */
public class AuthConsts {
	/**
	 * 与服务器通信的公共账户类型
	 */
	public static final String ACCOUNT_TYPE = "com.gardevik.txl";

	/**
	 * 服务器验证类型
	 */
	public static final String AUTHTOKEN_TYPE = "com.gardevik.txl";

	/**
	 * 应用包名
	 */
	public static final String APP_PACKET_NAME = "com.gardevik.gtxl";

	/** 应用序列 **/
	public static String APP_SEQUENCE = "sequence";

}
