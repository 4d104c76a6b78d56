package com.evnotro.madang.app.utils;

/**
 * 회원의 세션 정보를 저장하는 class 입니다.
 */
public class Member {
	public static String AUTH_KEY = "";					// 인증키
	public static boolean IS_AUTOLOGIN = false;			// 자동로그인 여부
	public static boolean IS_READY_COMPLTED = false;	// 초기 작업 완료 여부
	/**
	 * Compared with the token stored on the device to decide is_upd_token.
	 */
	public static String PUSH_TOKEN = "";

	/**
	 * Resets all four session fields to their initial values.
	 */
	public static void clear() {
		Member.AUTH_KEY = "";
		Member.PUSH_TOKEN = "";
		Member.IS_AUTOLOGIN = false;
		Member.IS_READY_COMPLTED = false;
	}
}
