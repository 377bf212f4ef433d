package com.bridavex.jmapp.util;

/**
 * 跟后台相关配置
 * 
 * 
 */
public class ConstantsUtil {
	/**
	 * SERVER_URL is computed once from this and APP_VERSION at class load. Reassigning either
	 * later does not change it. The system property jmapp.server points the app at another server.
	 */
	private static String SERVER_ADDRESS = System.getProperty("jmapp.server", "http://api.travelapp.example");// 线上正式地址

	/** 会员应用版本号 */
	private static String APP_VERSION = "/v2/";

	/**
	 * 接口地址
	 */
	public static String SERVER_URL = SERVER_ADDRESS+APP_VERSION;
	
	/** 移动站地址 */
	public static String MOBILE_URL = "https://m.travelapp.example";
	
	
	
	
	/**
	 * 用户所属成员级别
	 * 
	 */
	public enum MemberType {
		administrator, delegate
	}

	// 商户的合作身份者
	public static final String AIPAY_PARTNER = "";
	// 商户的收款账号		
	public static final String AIPAY_SELLER = "";
	// 商户的私钥
	public static final String AIPAY_RSA_PRIVATE = "";
	// 支付宝的公钥
	public static final String AIPAY_RSA_PUBLIC = "";

}
