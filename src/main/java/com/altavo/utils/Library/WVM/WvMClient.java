/*
 * Forwards the web view's page events to the CallBackReturnWvM held by its WvMWebView. The
 * callback field is read at each event, so it can be set after construction but must be set before
 * the first page loads.
 */
package com.altavo.utils.Library.WVM;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WvMWebView's page events, handed to its CallBackReturnWvM.
 */
public class WvMClient extends WebViewClient {

    /** What a page's file input accepts. */
    public enum UploadType { IMAGE, VIDEO, ALL }

    private final WvMWebView mWebView;

    public WvMClient(WvMWebView webView) {
        mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the app handled the address and it must not load it.
        return mWebView.mCallBack.shouldOverrideUrlLoading(view, url, Uri.parse(url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mWebView.mCallBack.startLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // stopLoading() always comes before onPageFinished().
        mWebView.mCallBack.stopLoading();
        mWebView.mCallBack.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only failures of the page itself are reported; failures of images, scripts or frames
        // inside it are ignored.
        if (request.isForMainFrame()) mWebView.mCallBack.pageErrorConnectFail();
    }

    /** A page with a certificate error is never shown. */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // cancel() aborts the load before the callback hears of it.
        handler.cancel();
        mWebView.mCallBack.onReceivedSslErrorRefuse();
    }
}
