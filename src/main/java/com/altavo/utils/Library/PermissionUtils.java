/*
 * Checks a list of runtime permissions and answers each request exactly once. create binds the
 * activity and builder returns that same shared instance. Callers add permissions and set the
 * callback, then call request. The activity must forward onRequestPermissionsResult and call
 * onResumeRequest from onResume. mIsWaiting ties the system prompt, a return from the settings and
 * the final answer together, so only the first of them answers.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a list of runtime permissions and answers once per request: complete() when all are
 * granted, refuse() when any is refused.
 */
public class PermissionUtils {

    public interface CallBackReturnResult {
        void refuse();

        void complete();
    }

    /**
     * Results with any other code are ignored, so the activity must forward results unfiltered or
     * with this code.
     */
    public static final int REQUEST_CODE = 7201;

    private static PermissionUtils instance = null;

    private final Activity mActivity;
    /**
     * Each addPermissionList call appends to this list and nothing clears it, so reusing builder()
     * keeps earlier permissions and duplicates.
     */
    private final List<String> mPermissions = new ArrayList<>();
    private CallBackReturnResult mCallBack = null;
    /**
     * This is true only from the system prompt until its answer; it stops a later result or resume
     * from answering a second time.
     */
    private boolean mIsWaiting = false;

    public static void create(Activity activity) {
        instance = new PermissionUtils(activity);
    }

    public static PermissionUtils builder() {
        return instance;
    }

    private PermissionUtils(Activity activity) {
        mActivity = activity;
    }

    public PermissionUtils addPermissionList(String... permissions) {
        for (String permission : permissions) mPermissions.add(permission);
        return this;
    }

    public PermissionUtils setOnCallBackReturnResult(CallBackReturnResult callBack) {
        mCallBack = callBack;
        return this;
    }

    public void request() {
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            // When everything is already granted, complete() runs synchronously and no prompt is
            // shown.
            answer(true);
        } else {
            mIsWaiting = true;
            // Only the missing permissions are requested.
            ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /** A request still waiting is answered when its permissions were granted meanwhile (e.g. in the settings). */
    public void onResumeRequest() {
        if (mIsWaiting && missingPermissions().isEmpty()) answer(true);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || !mIsWaiting) return;
        // An empty grantResults, as from an interrupted prompt, counts as refused. Example:
        // [GRANTED, DENIED] gives false, so refuse() is called.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        answer(granted);
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        return missing;
    }

    private void answer(boolean granted) {
        // The flag is cleared before the callback, so a callback that calls request again starts a
        // new wait.
        mIsWaiting = false;
        if (granted) mCallBack.complete();
        else mCallBack.refuse();
    }
}
