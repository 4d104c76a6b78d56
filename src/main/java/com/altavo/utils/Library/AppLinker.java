/*
 * Carries the control and push data of a tapped notification from an incoming intent to the main
 * screen and turns them into one callback there. isExcuteActivity stores the link in static
 * fields, so it survives even when no main screen exists yet. create binds the single instance to
 * the main activity. The main screen then sets the delay, the callback and the main URL, and calls
 * excute, which consumes the link. The callback must be set before the posted task runs, because
 * that task calls it without a check.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Carries a link (a tapped push) to the main screen: the link is kept until the main screen's
 * AppLinker runs it.
 */
public class AppLinker {

    /**
     * PUSH is the only sub page type, and excute passes it to openSubPageBrowser for every pushed
     * page other than the main URL.
     */
    public enum SUBPAGE_TYPE { PUSH }

    /**
     * Of these methods, excute calls only error, clearNotification, openMainPageBrowser and
     * openSubPageBrowser.
     */
    public interface CallBackReturnResult {
        void clearNotification(String notify_id);

        void error(String errorCode);

        void openMainPageViewer(String url);

        void openSubPageViewer(SUBPAGE_TYPE sub_page_type, String url);

        void openMainPageBrowser(String url);

        void openSubPageBrowser(SUBPAGE_TYPE sub_page_type, String url);

        void updateBadgeCount(int badge_count);
    }

    public static final String ERROR_PUSH_DATA_EMPTY = "push_data_empty";
    public static final String ERROR_UNKNOWN_CONTROL = "unknown_control";

    /**
     * The link is static so it outlives any AppLinker instance. sHasLink makes sure a stored link
     * runs at most once.
     */
    private static AppLinker instance = null;
    private static boolean sHasLink = false;
    private static String sControl = null;
    private static Map<String, String> sPushData = null;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A delay of 0 still runs the link on a later turn of the main loop, never inside the excute
     * call.
     */
    private long mDelayMillis = 0;
    /**
     * This stays null until chkWebMainUrl is called. Until then url.equals(null) is false, so
     * every pushed page opens as a sub page.
     */
    private String mMainUrl = null;
    private CallBackReturnResult mCallBack = null;

    public static void create(Activity mainActivity) {
        instance = new AppLinker(mainActivity);
    }

    public static AppLinker getInstance() {
        return instance;
    }

    private AppLinker(Activity mainActivity) {
        mActivity = mainActivity;
    }

    /**
     * Keeps the intent's link and answers true when the app must be started to show it; with a live
     * main screen the link runs there and the answer is false.
     */
    @SuppressWarnings("unchecked")
    public static boolean isExcuteActivity(Activity activity, Intent intent) {
        // The flag is set before the instance check, so a link that arrives before create is kept
        // for the first excute.
        sHasLink = true;
        sControl = intent.getStringExtra("control");
        // The unchecked cast yields null when the intent has no "pushdata" extra; that case later
        // reports ERROR_PUSH_DATA_EMPTY.
        sPushData = (Map<String, String>) intent.getSerializableExtra("pushdata");
        // Returns true when there is no instance or its activity is finishing or destroyed: the
        // caller must start the app, and the link waits in the static fields.
        if (instance == null || instance.mActivity.isFinishing() || instance.mActivity.isDestroyed()) return true;
        instance.excute();
        return false;
    }

    public AppLinker setChangeSubPageDelayTime(int delayMillis) {
        mDelayMillis = delayMillis;
        return this;
    }

    public AppLinker setOnCallBackReturnResult(CallBackReturnResult callBack) {
        mCallBack = callBack;
        return this;
    }

    /** The main page's address; a pushed page at that address opens as the main page. */
    public String chkWebMainUrl(String url) {
        mMainUrl = url;
        return url;
    }

    /** Runs the kept link once, on the main thread, after the sub page delay. */
    public void excute() {
        // The link is copied to locals and the statics are cleared before posting. A second excute
        // during the delay then finds nothing, while a newer link arriving meanwhile is kept for
        // the next call.
        if (!sHasLink) return;
        final String control = sControl;
        final Map<String, String> pushData = sPushData;
        sHasLink = false;
        sControl = null;
        sPushData = null;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The control must be exactly "push"; a null or any other control reports
                // ERROR_UNKNOWN_CONTROL.
                if (!"push".equals(control)) {
                    mCallBack.error(ERROR_UNKNOWN_CONTROL);
                } else if (pushData == null || pushData.isEmpty()) {
                    mCallBack.error(ERROR_PUSH_DATA_EMPTY);
                } else {
                    // The notification is cleared even when the data has no url.
                    mCallBack.clearNotification(pushData.get("NOTIFY_ID"));
                    String url = pushData.get("url");
                    // With no url the notification is cleared and nothing opens, and no error is
                    // reported.
                    if (url == null) return;
                    if (url.equals(mMainUrl)) mCallBack.openMainPageBrowser(url);
                    else mCallBack.openSubPageBrowser(SUBPAGE_TYPE.PUSH, url);
                }
            }
        }, mDelayMillis);
    }
}
