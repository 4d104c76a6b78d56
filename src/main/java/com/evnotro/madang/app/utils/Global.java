/*
 * Holds app-wide constants: the log tag, the deep-link scheme and host, the user agent, and the
 * server root. Page paths are joined to URL_ROOT by callers. It also defines a storage folder and
 * a request code for login results.
 */
package com.evnotro.madang.app.utils;

import android.os.Environment;

public class Global {
	public static final String DEBUG_LOG = "HanMadang";
	public static final String APP_SCHEME = "hanmadang";
	public static final String APP_SCHEME_HOST = "mobileapp";
	public static final String USER_AGENT_KEY = "hanmadang_android_app";

	public static final String URL_ROOT = "https://portal.example"; // SSL

	// 홈페이지
	public static final String URL_PAGE_AUTO_LOGIN = "/member/app_auto_login";	// 자동 로그인

	public static final String URL_PAGE_MAIN = "/"; 	// main page
	public static final String URL_PAGE_MAIN2 = "/"; 	// main page
	public static final String URL_PAGE_MAIN3 = "/member/login"; 	// login page

	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	public static final String LOCAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HanMadang";


	public static final int REQ_ACT_RESULT_LOGIN_CODE = 32342;
}
