/*
 * Shows the set image and animates its translationY from the stored height to 0 over
 * DURATION_MILLIS, then calls complete(). create binds the activity, the setters configure the
 * run, and start() first checks that a view and a resource were set. mAnimator is non-null only
 * while an animation runs. stop() uses that to choose between ending the animation early, which
 * still leads to complete(), and reporting stopCancel().
 */
package com.altavo.utils.Library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows the splash image and slides it across the display, then answers complete().
 */
public class SplashManager {

    public enum SplashManagerAnimationType { VERTICAL }

    public interface CallBackReturnResult {
        void error(String errMsg);

        void stop();

        void stopCancel();

        void complete();
    }

    /**
     * The slide lasts 1.5 seconds.
     */
    public static final long DURATION_MILLIS = 1500;

    private static SplashManager instance = null;

    private final Activity mActivity;
    /**
     * The height defaults to 0 when setInitDisplaySize is not called; the animation then goes from
     * 0 to 0, so the image stays still but complete() still comes after 1500 ms.
     */
    private float mHeight;
    private int mImageResource = 0;
    private ImageView mImageView = null;
    private boolean mIsFixFullScreen = false;
    private CallBackReturnResult mCallBack = null;
    private ObjectAnimator mAnimator = null;

    public static void create(Activity activity) {
        instance = new SplashManager(activity);
    }

    public static SplashManager getInstance() {
        return instance;
    }

    public static void remove() {
        instance = null;
    }

    private SplashManager(Activity activity) {
        mActivity = activity;
    }

    public SplashManager setInitDisplaySize(float width, float height) {
        // Only the height is stored; it is the slide's starting offset in pixels below the image's
        // place.
        mHeight = height;
        return this;
    }

    /** VERTICAL is the one direction there is. */
    public SplashManager setInitTargetImageDirection(SplashManagerAnimationType direction) {
        return this;
    }

    public SplashManager setInitTargetImageResource(int resource) {
        mImageResource = resource;
        return this;
    }

    public SplashManager setInitTargetImageView(ImageView imageView) {
        mImageView = imageView;
        return this;
    }

    public SplashManager setEnableFixFullScreen() {
        mIsFixFullScreen = true;
        return this;
    }

    public SplashManager setOnCallBackReturnResult(CallBackReturnResult callBack) {
        mCallBack = callBack;
        return this;
    }

    public void start() {
        // Resource 0 means none was set; the error is reported and no animation starts.
        if (mImageView == null || mImageResource == 0) {
            mCallBack.error("no image view or image resource");
            return;
        }
        if (mIsFixFullScreen) {
            // The full-screen flag is set before the animation, and nothing here clears it again.
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mImageView.setImageResource(mImageResource);
        // VERTICAL: the image rises from the bottom of the display to its place.
        mAnimator = ObjectAnimator.ofFloat(mImageView, View.TRANSLATION_Y, mHeight, 0);
        mAnimator.setDuration(DURATION_MILLIS);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before complete(), so a stop() from inside complete() or any time later
                // answers stopCancel().
                mAnimator = null;
                mCallBack.complete();
            }
        });
        mAnimator.start();
    }

    /** Ends a running animation at once (the flow goes on to complete()); with none running, answers stopCancel(). */
    public void stop() {
        if (mAnimator == null) {
            mCallBack.stopCancel();
            return;
        }
        // stop() is reported first; end() then jumps to the final value and fires onAnimationEnd
        // synchronously, so the callbacks arrive as stop() then complete().
        mCallBack.stop();
        mAnimator.end();
    }
}
