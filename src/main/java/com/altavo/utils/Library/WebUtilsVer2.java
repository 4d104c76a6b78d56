/*
 * Runs one HTTP GET or POST configured through chained setters. request() first checks the
 * process-wide shared-connector flag. It then calls init, ready, which may swap the parameters,
 * and readyComplete, which may cancel. After that it shows an optional dialog, reads cookies and
 * starts a worker thread. send() on the worker builds the query, talks to the server and either
 * reads the body or saves it as a file. The result is posted back to the main thread, where the
 * flag is cleared, the dialog dismissed, cookies stored, and complete or error called.
 */
package com.altavo.utils.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP request, built as a chain and run off the main thread; every answer comes back on the
 * main thread through CallBackReturnResult.
 */
public class WebUtilsVer2 {

    /**
     * Callbacks run in the order init, ready, readyComplete, catchLoadingAlertCustomOption (only
     * with the loading alert) and then complete or error; isRunning replaces all of them when the
     * request is refused.
     */
    public interface CallBackReturnResult {
        /** The request is about to be built. */
        void init(String[] reqeust_call);

        /** The parameters about to be sent; a returned ExchangeParameter replaces them. */
        ExchangeParameter ready(String[] reqeust_call, ExchangeParameter passing_parameter);

        /** False stops the request before it is sent. */
        boolean readyComplete();

        /** The loading dialog about to be shown; a returned dialog is shown instead. */
        ProgressDialog catchLoadingAlertCustomOption(ProgressDialog dialog);

        /** A request on the shared connector is still running, so this one was not sent. */
        void isRunning();

        void complete(String[] reqeust_call, String resultStr);

        void error(int error_code, String msg);
    }

    /** Request parameters: keys and values matched by position. */
    public static class ExchangeParameter {
        /**
         * send loops over keys, so values needs at least as many entries; values beyond that are
         * ignored.
         */
        public final String[] keys;
        public final String[] values;

        public ExchangeParameter(String[] keys, String[] values) {
            this.keys = keys;
            this.values = values;
        }
    }

    /** The error code of a request that got no answer. */
    public static final int ERROR_CONNECTION = -1;

    /**
     * Example: attachment; filename="report.pdf" gives report.pdf, and filename=a.txt;x=1 gives
     * a.txt.
     */
    private static final Pattern DISPOSITION_FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");
    /**
     * Shared by all instances in the process: it is set in request() and cleared in the posted
     * main-thread result.
     */
    private static boolean sIsSharedConnectorRunning = false;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * All flags start false; the enable methods only ever set them.
     */
    private boolean mIsNewInstance, mIsDownload, mIsLoadingAlert, mIsPrintLog, mIsCookie, mIsPost;
    private String mDownloadFileName = "", mDownloadDir = "";
    private String mUserAgent = null;
    /**
     * The parameters are empty by default, which sends no query at all.
     */
    private ExchangeParameter mParameter = new ExchangeParameter(new String[0], new String[0]);
    private String mLoadingComment = "", mRequestComment = "", mRequestUrl = "";
    private CallBackReturnResult mCallBack = null;

    public WebUtilsVer2(Context context) {
        mContext = context;
    }

    public WebUtilsVer2 enableNewInstanceConnector() { mIsNewInstance = true; return this; }

    public WebUtilsVer2 enableFileDownloadLocalStorageDir() { mIsDownload = true; return this; }

    public WebUtilsVer2 enableLoadingAlert() { mIsLoadingAlert = true; return this; }

    public WebUtilsVer2 enablePrintLog() { mIsPrintLog = true; return this; }

    public WebUtilsVer2 enableProtocalCookie() { mIsCookie = true; return this; }

    public WebUtilsVer2 enableProtocalPOST() { mIsPost = true; return this; }

    /** Where a download is saved; an empty file name takes the server's or the address's. */
    public WebUtilsVer2 addFileDownLoadParameter(String fileName, String dir) {
        mDownloadFileName = fileName;
        mDownloadDir = dir;
        return this;
    }

    public WebUtilsVer2 addUserAgent(String userAgent) { mUserAgent = userAgent; return this; }

    public WebUtilsVer2 addParameters(String[] keys, String[] values) {
        mParameter = new ExchangeParameter(keys, values);
        return this;
    }

    public WebUtilsVer2 setLoadingAlertComment(String comment) { mLoadingComment = comment; return this; }

    public WebUtilsVer2 setReqeustCommentStr(String comment) { mRequestComment = comment; return this; }

    public WebUtilsVer2 setReqeustUrlStr(String url) { mRequestUrl = url; return this; }

    public WebUtilsVer2 setOnCallBackReturnResult(CallBackReturnResult callBack) { mCallBack = callBack; return this; }

    public void request() {
        // Instances made with enableNewInstanceConnector neither check nor set the flag, so they
        // can run alongside everything else.
        if (!mIsNewInstance && sIsSharedConnectorRunning) {
            mCallBack.isRunning();
            return;
        }
        final String[] call = {mRequestComment, mRequestUrl};
        mCallBack.init(call);
        ExchangeParameter exchanged = mCallBack.ready(call, mParameter);
        // A null from ready keeps the parameters as they were.
        if (exchanged != null) mParameter = exchanged;
        // Returning here means no dialog, flag or thread has been set up, so nothing further is
        // called back.
        if (!mCallBack.readyComplete()) return;

        final ProgressDialog dialog = mIsLoadingAlert ? showLoadingAlert() : null;
        // Cookies are read on the calling thread before the worker starts; getCookie gives null
        // when there are none.
        final String cookie = mIsCookie ? CookieManager.getInstance().getCookie(mRequestUrl) : null;
        // The flag is set only after every early return, so a cancelled request never leaves it
        // stuck.
        if (!mIsNewInstance) sIsSharedConnectorRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Answer answer = send(cookie);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before complete or error, so either callback can
                        // start the next shared request.
                        if (!mIsNewInstance) sIsSharedConnectorRunning = false;
                        if (dialog != null) dialog.dismiss();
                        if (mIsCookie) {
                            for (String setCookie : answer.cookies) CookieManager.getInstance().setCookie(mRequestUrl, setCookie);
                        }
                        if (mIsPrintLog) Log.d(mRequestComment, "[" + answer.code + "] " + answer.body);
                        // Example: 200 or 204 gives complete. A 404 gives error(404, server's
                        // error body). A network failure keeps code -1, and -1 / 100 is 0, so it
                        // gives error(-1, exception text).
                        if (answer.code / 100 == 2) mCallBack.complete(call, answer.body);
                        else mCallBack.error(answer.code, answer.body);
                    }
                });
            }
        }, "WebUtilsVer2").start();
    }

    private ProgressDialog showLoadingAlert() {
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage(mLoadingComment);
        // The dialog cannot be cancelled, so only the arriving answer dismisses it.
        dialog.setCancelable(false);
        ProgressDialog custom = mCallBack.catchLoadingAlertCustomOption(dialog);
        // A custom dialog returned by the callback is the one shown and later dismissed.
        if (custom != null) dialog = custom;
        dialog.show();
        return dialog;
    }

    private static class Answer {
        /**
         * These defaults remain when the exchange fails before a response code arrives.
         */
        int code = ERROR_CONNECTION;
        String body = "";
        List<String> cookies = new ArrayList<>();
    }

    /** Runs on the worker thread. */
    private Answer send(String cookie) {
        Answer answer = new Answer();
        try {
            StringBuilder query = new StringBuilder();
            // Example: keys {"a", "q"} with values {"1", "x y"} give "a=1&q=x+y", because
            // URLEncoder turns a space into "+".
            for (int i = 0; i < mParameter.keys.length; i++) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(mParameter.keys[i], "UTF-8")).append('=').append(URLEncoder.encode(mParameter.values[i], "UTF-8"));
            }
            String url = mRequestUrl;
            if (!mIsPost && query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
            if (mIsPrintLog) Log.d(mRequestComment, (mIsPost ? "POST " : "GET ") + url + (mIsPost ? " " + query : ""));

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (mUserAgent != null) connection.setRequestProperty("User-Agent", mUserAgent);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (mIsPost) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A POST sends the same encoded query as a form body.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line's header key is null, and equalsIgnoreCase(null) is false, so it
                // is skipped.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) answer.cookies.addAll(header.getValue());
            }
            // Codes of 400 and up read the error stream, which can be null and then yields an
            // empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            answer.code = code;
            // Only 2xx answers are saved as files in download mode; other codes still return their
            // body as text.
            answer.body = code / 100 == 2 && mIsDownload
                    ? saveDownload(url, connection.getHeaderField("Content-Disposition"), body)
                    : new String(body, "UTF-8");
            connection.disconnect();
        } catch (IOException e) {
            // The exception text becomes the body, and the code stays ERROR_CONNECTION.
            answer.body = String.valueOf(e);
        }
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1; the stream is closed by the try block.
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Saves a download and answers {"error": false, "file": path}, or "error" true when it could not be written. */
    private String saveDownload(String url, String disposition, byte[] body) {
        String name = mDownloadFileName;
        Matcher matcher = DISPOSITION_FILE_NAME.matcher(disposition == null ? "" : disposition);
        if (name.isEmpty()) name = matcher.find() ? matcher.group(1) : new File(url.split("\\?")[0]).getName();
        File file = new File(mDownloadDir, name);
        boolean error = false;
        // Missing folders under the download directory are created before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        } catch (IOException e) {
            error = true;
        }
        // quote escapes the path for JSON. Example: {"error":false,"file":"/d/a.zip"}; a failed
        // write gives "error":true with the same path.
        return "{\"error\":" + error + ",\"file\":" + JSONObject.quote(file.getPath()) + "}";
    }
}
