/*
 * Constants shared across the app. They cover page addresses for the WebView and the shop server,
 * the update version file and package name, task state codes, supported device names, and cookie
 * field names.
 */
package cn.cytero.xf8.util;

public class Params {
	public static final String url = "file:///android_asset/www/app.index.html";

	public static final String loginUrl = "http://app.shop.example/shop/login.jspx";
	public static final String healthyUrl = "http://app.shop.example/shop/app.healthyIndex.jspx";

	public static final String shopLogin = "/shop/login.jspx";
	public static final String shopMain = "/shop/main.jspx";

	/**
	 * Version reads this text and parses it as a decimal number, which it compares with the
	 * installed versionName.
	 */
	public static final String verUrl = "http://app.shop.example/download/android/version.txt";
	public static final String apkUrl = "http://app.shop.example/download/android/xf8.apk";
	public static final String apkName = "xf8.apk";

	/**
	 * Task codes are plain distinct ints from 0 to 17, so a new code needs an unused value.
	 */
	public static final int TASK_NONE = 0;
	public static final int TASK_STARTED = 1;
	public static final int TASK_STOP = 2;
	public static final int TASK_SCAN = 3;
	public static final int TASK_CONNECT = 4;
	public static final int TASK_TERNON = 5;
	public static final int TASK_SHUTDOWN = 6;
	public static final int TASK_DISCONNECT = 7;
	public static final int TASK_SCANEDSERVICE = 8;
	public static final int TASK_SCANENODSERVICE = 9;
	public static final int TASK_SCANEND = 10;
	public static final int TASK_DEVICEAVAILABLE = 11;
	public static final int TASK_CONNECTTIMEOUT = 12;
	public static final int TASK_DATA_AVAILABLE = 13;
	public static final int TASK_CONNECTED = 14;
	public static final int TASK_TEST_FINISH = 15;
	public static final int TASK_START = 16;
	public static final int TASK_JS_CHANGEEVENT = 17;

	public static final String BIONLANDBPM = "Bioland-BPM";
	public static final String BIONLANDBGM = "Bioland-BGM";
	public static final String SERIALCOM = "SerialCom";

	/**
	 * Not final and starts empty, so any code can reassign it at run time.
	 */
	public static String AOLCMD = "";

	/**
	 * Built from the two device-name constants above; the array is public and its elements can be
	 * replaced.
	 */
	public static String[] AOLDev = new String[] {
		BIONLANDBPM, BIONLANDBGM 
	};
	
	/** cookie 存放名字 **/
	public static final String cookieName = "XF8COOKIE";
	/** cookie 用户字段 **/
	public static final String cookieUser = "xf8_username";
	/** cookie 密码字段 **/
	public static final String cookiePassword = "xf8_password";

}
