/*
 * Provides string helpers for URLs and request parameters. checkExitUrl decides whether a page
 * counts as the main or login page; parseParameter turns a JSON array into a query string;
 * confirmUrlAddress and checkUrlQuestionMark complete URLs before they are requested.
 */
package com.evnotro.madang.app.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalMethod {
	public GlobalMethod() {
	}

	/**
	 * 뒤로 가기시 화면 종료에 대한 URL 체크 ( MainPage 체크 )
	 */
	public boolean checkExitUrl(String originalUrl) {
		Log.d(Global.DEBUG_LOG, "checkCanGoBackUrl => " + originalUrl);
		// True for the root page or login page, either exact or followed by a slash or query; any
		// other page returns false.
		return (originalUrl.equals("https://portal.example") ||
				originalUrl.equals("https://portal.example/") ||
				originalUrl.equals("https://portal.example/?") ||
				originalUrl.equals("https://portal.example/") ||
				originalUrl.contains("https://portal.example//") ||
				originalUrl.contains("https://portal.example/?") ||
				originalUrl.contains("https://portal.example//?") ||
				originalUrl.equals("https://portal.example/") ||
				originalUrl.contains("https://portal.example//") ||
				originalUrl.contains("https://portal.example/?") ||
				originalUrl.contains("https://portal.example//?") ||
				originalUrl.equals("https://portal.example/member/login") ||
				originalUrl.contains("https://portal.example/member/login/") ||
				originalUrl.contains("https://portal.example/member/login?") ||
				originalUrl.contains("https://portal.example/member/login/?"));
	}


	/**
	 * JSON 배열의 k/v 쌍을 "&k=v" 형태의 파라미터 문자열로 변환
	 */
	public String parseParameter(String jsonStr) {
		// An empty array returns "". If parsing fails, the pairs built so far are kept and
		// returned.
		String parameterResult = "";

		try {
			JSONArray mJson = new JSONArray(jsonStr);
			for (int i = 0; i < mJson.length(); i++) {
				JSONObject temp = mJson.getJSONObject(i);
				// For example, [{"k":"a","v":"1"},{"k":"b","v":"2"}] gives "&a=1&b=2"; values are
				// not URL-encoded.
				parameterResult += "&" + temp.getString("k") + "=" + temp.getString("v");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return parameterResult;
	}

	/**
	 * 페이지 요청 주소값 확인
	 */
	public String confirmUrlAddress(String urlAddress) {
		String tmpUrlStr = urlAddress;

		// Checks for the scheme anywhere in the string, not only at the start; e.g.
		// "/member/login" becomes URL_ROOT + "/member/login".
		if (!(tmpUrlStr.contains("http://") || tmpUrlStr.contains("https://"))) {
			tmpUrlStr = Global.URL_ROOT + tmpUrlStr;
		}
		return tmpUrlStr;

	}


	/**
	 * URL에 "?"가 없으면 끝에 붙임
	 */
	public String checkUrlQuestionMark(String originalUrl) {
		String tmpUrl = originalUrl;

		// Any "?" in the URL counts, so "…/page?x=1" is returned unchanged and "…/page" becomes
		// "…/page?".
		if (!(tmpUrl.contains("?"))) {
			tmpUrl += "?";
		}

		return tmpUrl;

	}
}
