/*
 * Wraps a WebView with JavaScript, DOM storage and multiple windows turned on, and installs
 * WvMClient and an inner ChromeClient. Both clients forward events to mCallBack, which must be set
 * before loading. Loads go through loadUrlWvM, which asks WvMConfig first. A page's file input
 * runs through onShowFileChooser, which keeps the page's callback, and through onActivityResult,
 * which the activity must forward to hand the chosen file back.
 */
package com.altavo.utils.Library.WVM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * The app's WebView: loads only for a package that WvMConfig passes, hands its events to a
 * CallBackReturnWvM, and runs a page's file chooser.
 */
public class WvMWebView extends WebView {

    public interface CallBackReturnWvM {
        boolean shouldOverrideUrlLoading(WebView view, String url_string, Uri url);

        /** A link followed in a window that the page opened. */
        boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url_string, Uri url);

        void pageErrorConnectFail();

        void onPageFinished();

        void startLoading();

        void stopLoading();

        /** A window that the page opened closes. */
        void onCloseWindow();

        boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

        void openFileUpload(WvMClient.UploadType uploadtype, String images_types, String video_types);

        void onReceivedSslErrorRefuse();

        /** The page closes this web view's own window. */
        void closeBrowser();
    }

    /**
     * The activity must pass results with this code to onActivityResult.
     */
    public static final int REQUEST_FILE_UPLOAD = 7301;

    /**
     * This field is package-private so WvMClient can read it. Both clients call it without a null
     * check.
     */
    CallBackReturnWvM mCallBack = null;
    /**
     * Holds the page's pending chooser callback from onShowFileChooser until onActivityResult
     * delivers the result.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;

    public WvMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The config is created once per process with the application context, the first time a
        // view is built without it.
        if (WvMConfig.getIntance() == null) WvMConfig.create(context.getApplicationContext());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Together these let window.open and target links reach ChromeClient.onCreateWindow.
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        setWebViewClient(new WvMClient(this));
        setWebChromeClient(new ChromeClient());
    }

    public void setOnCallBackReturnWvM(CallBackReturnWvM callBack) {
        mCallBack = callBack;
    }

    public WvMWebView setWvMAddUserAgent(String userAgent) {
        // The text is appended after a space to the current user agent, so each call adds it
        // again.
        getSettings().setUserAgentString(getSettings().getUserAgentString() + " " + userAgent);
        return this;
    }

    public void loadUrlWvM(String url) {
        // The config is checked on every load; a rejected app logs its package name, shows a toast
        // and loads nothing.
        if (WvMConfig.getIntance().isReject()) {
            Log.e("WvMWebView", WvMConfig.ERROR_MESSAGE + getContext().getPackageName());
            Toast.makeText(getContext(), WvMConfig.ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        loadUrl(url);
    }

    /** Hands the file chosen for a page's file input back to the page (nothing when cancelled). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_UPLOAD || mFilePathCallback == null) return;
        // A cancel or empty result passes null, which tells the page that no file was chosen so
        // its input can be used again.
        Uri chosen = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        mFilePathCallback.onReceiveValue(chosen == null ? null : new Uri[]{chosen});
        // Cleared so a later result with the same code does not reach the page twice.
        mFilePathCallback = null;
    }

    private class ChromeClient extends WebChromeClient {

        /** Unless the app takes it, a new window's first link opens in this web view. */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // When the app takes the window, this code does nothing more with resultMsg.
            if (mCallBack.onCreateWindowOverride(view, isDialog, isUserGesture, resultMsg)) return true;
            // The child WebView is never attached to the screen; it only catches the new window's
            // first navigation, which loadUrlWvM then loads here.
            WebView window = new WebView(getContext());
            window.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView child, String url) {
                    // Because this goes through loadUrlWvM, the config check also applies to links
                    // from opened windows.
                    if (!mCallBack.shouldOverrideUrlLoadingOpenWindow(child, url, Uri.parse(url))) loadUrlWvM(url);
                    // Returning true always keeps the child itself from loading anything.
                    return true;
                }
            });
            ((WebViewTransport) resultMsg.obj).setWebView(window);
            // Hands the child to the WebView engine as the new window.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // window == this means the page closed its own window.
            if (window == WvMWebView.this) mCallBack.closeBrowser();
            else mCallBack.onCloseWindow();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            StringBuilder images = new StringBuilder(), videos = new StringBuilder();
            for (String type : params.getAcceptTypes()) {
                // Example: accept types ["image/png", "image/jpeg"] give images
                // "image/png,image/jpeg", empty videos and type IMAGE. ["image/png", "video/mp4"]
                // give ALL, and types with neither prefix also give ALL.
                if (type.startsWith("image/")) images.append(images.length() > 0 ? "," : "").append(type);
                if (type.startsWith("video/")) videos.append(videos.length() > 0 ? "," : "").append(type);
            }
            WvMClient.UploadType type = videos.length() == 0 && images.length() > 0 ? WvMClient.UploadType.IMAGE
                    : images.length() == 0 && videos.length() > 0 ? WvMClient.UploadType.VIDEO : WvMClient.UploadType.ALL;
            // The callback only hears of the upload; the chooser below opens in every case.
            mCallBack.openFileUpload(type, images.toString(), videos.toString());

            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type == WvMClient.UploadType.IMAGE ? "image/*" : type == WvMClient.UploadType.VIDEO ? "video/*" : "*/*");
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_UPLOAD);
            // Returning true tells the WebView that filePathCallback is now this view's to answer.
            return true;
        }
    }
}
