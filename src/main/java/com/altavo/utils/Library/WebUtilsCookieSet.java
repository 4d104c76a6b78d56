/*
 * Saves the cookies for one address to a private preferences file in onPause and puts them back in
 * onResume when the WebView's store is empty. create fixes the address for the single instance.
 * The kept copy is one string, the same "name=value; name=value" text that CookieManager returns,
 * stored under the address as its key. The name and value getters parse only the first pair of
 * that kept string.
 */
package com.altavo.utils.Library;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * Keeps a site's cookies across launches: live data is what the WebView's CookieManager holds for
 * the address, local data the copy the app keeps.
 */
public class WebUtilsCookieSet {

    private static WebUtilsCookieSet instance = null;

    private final String mUrl;
    /**
     * One file serves all addresses, each stored under its own address as the key.
     */
    private final SharedPreferences mPreferences;

    public static void create(Context context, String url) {
        instance = new WebUtilsCookieSet(context, url);
    }

    public static WebUtilsCookieSet getInstance() {
        return instance;
    }

    public static void remove() {
        instance = null;
    }

    private WebUtilsCookieSet(Context context, String url) {
        mUrl = url;
        mPreferences = context.getApplicationContext().getSharedPreferences("WebUtilsCookieSet", Context.MODE_PRIVATE);
    }

    /** Puts the kept cookies back when the live store has none for the address. */
    public void onResume() {
        String local = getCookieStringLocalData();
        // Restoring only when the live store is empty means cookies set during this run are never
        // overwritten by the older copy.
        if (getCookieStringLiveData().isEmpty() && !local.isEmpty()) {
            // Example: the kept "a=1; b=2" becomes setCookie(url, "a=1") and setCookie(url,
            // "b=2"). Attributes such as path or expiry are not part of the kept text.
            for (String cookie : local.split(";")) CookieManager.getInstance().setCookie(mUrl, cookie.trim());
        }
    }

    public void onPause() {
        // The live string always overwrites the kept one, even when empty, so cookies cleared
        // during the run are gone after the next launch too.
        mPreferences.edit().putString(mUrl, getCookieStringLiveData()).commit();
        // flush writes the CookieManager store to disk.
        CookieManager.getInstance().flush();
    }

    public String getCookieStringLiveData() {
        String cookies = CookieManager.getInstance().getCookie(mUrl);
        // getCookie gives null when the address has no cookies; callers get "" instead.
        return cookies == null ? "" : cookies;
    }

    public String getCookieStringLocalData() {
        return mPreferences.getString(mUrl, "");
    }

    /** The name of the first kept cookie. */
    public String getCookieStringLocalDataName() {
        return firstLocalCookie()[0];
    }

    /** The value of the first kept cookie. */
    public String getCookieStringLocalDataValue() {
        String[] cookie = firstLocalCookie();
        // Example: kept "sid=abc=d; x=1" gives name "sid" and value "abc=d", because the split
        // stops at the first "="; a first pair "flag" with no "=" gives value "".
        return cookie.length > 1 ? cookie[1] : "";
    }

    public void clearCookieData() {
        // This removes every cookie in the WebView, for all addresses, but deletes the kept copy
        // only for this address.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        mPreferences.edit().remove(mUrl).commit();
    }

    private String[] firstLocalCookie() {
        return getCookieStringLocalData().split(";")[0].trim().split("=", 2);
    }
}
