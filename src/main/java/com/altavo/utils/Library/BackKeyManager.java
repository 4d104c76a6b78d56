/*
 * Turns two Back presses within INTERVAL_MILLIS into ended(). A single press shows a toast and
 * reports ready(). The time of the last press lives in the instance, and the callback must be set
 * before click is called.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Closes on a second Back press: the first press tells the user to press again.
 */
public class BackKeyManager {

    public interface CallBackReturnResult {
        void ended();

        void ready();
    }

    public static final long INTERVAL_MILLIS = 2000;

    private static BackKeyManager instance = null;

    private final Activity mActivity;
    private CallBackReturnResult mCallBack = null;
    /**
     * Starting at minus the interval means the first press can never fall inside the window, since
     * now is never negative: now - (-2000) >= 2000.
     */
    private long mLastClickTime = -INTERVAL_MILLIS;

    public BackKeyManager(Activity activity) {
        mActivity = activity;
        // The constructor publishes the newest manager in the static field, and remove() clears
        // it.
        instance = this;
    }

    public static void remove() {
        instance = null;
    }

    public void setOnCallBackReturnResult(CallBackReturnResult callBack) {
        mCallBack = callBack;
    }

    public void click() {
        long now = SystemClock.uptimeMillis();
        // Example: presses at 10000 and 11500 are 1500 apart, which is under 2000, so ended()
        // fires; a second press at 12500 instead shows the toast and calls ready() again.
        if (now - mLastClickTime < INTERVAL_MILLIS) {
            // Resetting here means a third press right after ended() starts a fresh two-press
            // cycle.
            mLastClickTime = -INTERVAL_MILLIS;
            mCallBack.ended();
        } else {
            mLastClickTime = now;
            Toast.makeText(mActivity, "'뒤로' 버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
            mCallBack.ready();
        }
    }
}
