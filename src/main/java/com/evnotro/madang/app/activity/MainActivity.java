/*
 * Runs the app's main screen: one web view that shows the shop site and turns links with scheme
 * hanmadang and host mobileapp into native actions such as login, logout, sharing and logging an
 * external link. onCreate fetches the push token and starts ReadyActivity for login. It then sets
 * up the cookie helper, local memory, the back-key manager and AppLinker, and finally builds the
 * web view and loads the start page. Login state lives in static Member fields that the scheme
 * handler, the lifecycle hooks and the push-token callback all read and write. Downloads started
 * by the page go to a WebUtilsVer2 request, and back presses walk the web history before the app
 * closes.
 */
package com.evnotro.madang.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evnotro.madang.app.R;
import com.evnotro.madang.app.utils.Global;
import com.evnotro.madang.app.utils.GlobalMethod;
import com.evnotro.madang.app.utils.Member;
import com.altavo.utils.Library.AppLinker;
import com.altavo.utils.Library.BackKeyManager;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.WVM.WvMClient;
import com.altavo.utils.Library.WVM.WvMWebView;
import com.altavo.utils.Library.WebUtilsCookieSet;
import com.altavo.utils.Library.WebUtilsVer2;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * One live instance is kept here so other code can reach it through getInstance; onCreate sets
     * the field and closeApp clears it.
     */
    private static MainActivity instance;
    /**
     * Returns null before onCreate has run and after closeApp has run.
     */
    public static MainActivity getInstance() { return instance; }

    /**
     * Set when AppLinker opens a sub page in the browser, so that a successful login result does
     * not replace that page with the main page; cleared after each successful login result.
     */
    private boolean isPushSubpageOpen = false;

    /**
     * Display size values parsed as floats from local memory in initLocalMemory; they stay 0 until
     * then.
     */
    private float width=0, height=0, inches=0;

    private GlobalMethod mGlobalMethod;

    /**
     * Null until onCreate creates it; back handling closes the app directly when it is missing,
     * and closeApp only removes it when it exists.
     */
    private BackKeyManager mBackKeyManager = null;

    /**
     * Bound from the layout in makeUi; the AppLinker browser callbacks, back handling and the
     * download listener all act on it.
     */
    private WvMWebView xmlWvMWebView = null;

    /**
     * The helper is created in the constructor, so it exists before any web view callback can use
     * it.
     */
    public MainActivity() {
        this.mGlobalMethod = new GlobalMethod();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Published early in setup, so callbacks fired during the rest of onCreate can reach this
        // activity through getInstance.
        MainActivity.instance = this;

        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    // The token arrives asynchronously; on failure it is only logged, and
                    // Member.PUSH_TOKEN keeps its previous value.
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("HanMadang", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        Member.PUSH_TOKEN = task.getResult().getToken();
                        // ReadyActivity is started again here, with the splash hidden, only when
                        // an auth key is already held; the launch with the splash shown is started
                        // straight after this listener is registered, without waiting for the
                        // token.
                        if(Member.AUTH_KEY.length() != 0) autoLogin(true);
                    }
                });

        // check auth key
        autoLogin(false);

        // API 설정
        WebUtilsCookieSet.create(this, "https://shop.example/");

        // Local memory read
        initLocalMemory();

        // 뒤로가기, 종료 매니저
        mBackKeyManager = new BackKeyManager(this);
        // ended closes the app through closeApp; ready only logs.
        mBackKeyManager.setOnCallBackReturnResult(new BackKeyManager.CallBackReturnResult(){
            @Override
            public void ended(){
                Log.d("MainActivity", "BackKeyManager _ ended");
                // 종료
                closeApp();
            }
            @Override
            public void ready(){
                Log.d("MainActivity", "BackKeyManager _ ready");
            }
        });

        // AppLinker 생성 및 실행
        AppLinker.create(this);
        // The sub-page browser callback loads the given URL into the same web view and sets
        // isPushSubpageOpen, while the main-page browser callback loads its URL without setting
        // the flag; the viewer callbacks, notification clearing, errors and badge counts only log
        // or do nothing.
        AppLinker.getInstance()
                .setChangeSubPageDelayTime(1200)
                .setOnCallBackReturnResult(new AppLinker.CallBackReturnResult() {
                    @Override
                    public void clearNotification(String notify_id) {
                        Log.d("HanMadang", "clearNotification~! notify_id : " + notify_id);
                    }
                    @Override
                    public void error(String errorCode){
                        Log.d("HanMadang", "AppLinker error : "+errorCode);
                    }
                    @Override
                    public void openMainPageViewer(String url){ Log.d("HanMadang", "openMainPageView ~! "+url); }
                    @Override
                    public void openSubPageViewer(AppLinker.SUBPAGE_TYPE sub_page_type, String url) { Log.d("HanMadang", "openSubPageView ~! "+sub_page_type.name()+" , "+url); }
                    @Override
                    public void openMainPageBrowser(String url){
                        Log.d("HanMadang", "openMainPageBrowser ~! "+url);
                        xmlWvMWebView.loadUrlWvM(url);
                    }
                    @Override
                    public void openSubPageBrowser(AppLinker.SUBPAGE_TYPE sub_page_type, String url) {
                        Log.d("HanMadang", "openSubPageBrowser ~! "+sub_page_type.name()+" , "+url);
                        xmlWvMWebView.loadUrlWvM(url);
                        // Read in onActivityResult, so a login that finishes after this keeps the
                        // sub page on screen.
                        isPushSubpageOpen = true;
                    }
                    @Override
                    public void updateBadgeCount(int badge_count) {}
                })
                .excute();

        // makeUi must run before showBrowser, since showBrowser uses the web view that makeUi
        // binds.
        makeUi();
        showBrowser();
    }

    private void initLocalMemory() {
        // Creates the local memory store on first use; the same guard is repeated before every
        // later access in this class.
        if(LocalMemory.getInstance() == null) LocalMemory.create(this);

        // Each stored display value must be a parseable number, because Float.parseFloat throws on
        // null or non-numeric text and onCreate would then stop.
        width = Float.parseFloat(LocalMemory.getInstance().sync().call("display.width"));
        height = Float.parseFloat(LocalMemory.getInstance().sync().call("display.height"));
        inches = Float.parseFloat(LocalMemory.getInstance().sync().call("display.inches"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie helper lifecycle calls are forwarded only once login has completed; the login
        // scheme action sets IS_READY_COMPLTED and logout clears it.
        if(Member.IS_READY_COMPLTED){
            if(WebUtilsCookieSet.getInstance() != null){
                WebUtilsCookieSet.getInstance().onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Member.IS_READY_COMPLTED){
            if(WebUtilsCookieSet.getInstance() != null){
                WebUtilsCookieSet.getInstance().onPause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Three cases: the web view has history and checkExitUrl rejects the page, so it goes
        // back; it has history but the page is an exit point; or it has no history. The last two
        // go to the back-key manager, or close at once when it is absent.
        if(xmlWvMWebView.canGoBack() == true){
            String currentUrl = xmlWvMWebView.getUrl();
            // 웹사이트의 최하단계 URL인지?
            if(mGlobalMethod.checkExitUrl(currentUrl) == true){
                // 최하단계임. 앱 종료
                if(mBackKeyManager == null) closeApp();
                else mBackKeyManager.click();
            }else{
                // 최하단계가 아니기 때문에 이전으로 돌림
                xmlWvMWebView.goBack();
            }
        }else{
            // 웹뷰에서 이전으로 갈곳이 없기 때문에 앱 종료 (기본 브라우저앱 처리와 동일한 처리)
            if(mBackKeyManager == null) closeApp();
            else mBackKeyManager.click();
        }
    }

    private void closeApp(){
        // Teardown order: release the back-key manager, blank the web view, remove the cookie
        // helper, then drop the static instance before finish, so getInstance returns null from
        // here on.
        if(mBackKeyManager != null) BackKeyManager.remove();
        if(xmlWvMWebView != null) xmlWvMWebView.loadUrl("");
        WebUtilsCookieSet.remove();

        MainActivity.instance = null;
        finish();
    }

    private void makeUi() {
        // Every scheme link and page event of the main web view is handled by the callback
        // registered below.
        xmlWvMWebView = findViewById(R.id.main_xml_web_body);
        xmlWvMWebView.setOnCallBackReturnWvM(new WvMWebView.CallBackReturnWvM() {
            // Only URLs whose scheme is hanmadang and host is mobileapp are handled, and their
            // control and action query parameters pick the action. Every path ends in return false
            // except browser external_link, which returns true.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url_string, Uri url) {
                // url 인터셉터 시스템 - scheme : hanmadang / host : mobileapp
                if(url.getScheme().equals("hanmadang") == true && url.getHost().equals("mobileapp") == true){
                    // app scheme 연결 처리
                    // control 값과 action 값을 파라미터로 받아온다.
                    String control = url.getQueryParameter("control");
                    String action = url.getQueryParameter("action");

                    // control : member (멤버) / action : login, logout (로그인, 로그아웃 처리)
                    if(control.equals("member")){
                        // 멤버 로그인, 로그아웃 처리
                        if(action.equals("login") && isSitePage(view.getUrl())){
                            // 로그인 (only a page of the site itself may log a member in)
                            String authKey = url.getQueryParameter("authkey");
                            // Login is honoured only while the web view shows a page that
                            // isSitePage accepts. The auth key is kept in Member and also saved
                            // with the auto-login flag Y so it survives a restart, and then
                            // ReadyActivity is started with the splash hidden.
                            Member.AUTH_KEY = authKey;
                            Member.IS_AUTOLOGIN = true;
                            Member.IS_READY_COMPLTED = true;

                            if(LocalMemory.getInstance() == null) LocalMemory.create(MainActivity.this);
                            LocalMemory.getInstance().sync().save("app.data.member.authkey", authKey);
                            LocalMemory.getInstance().sync().save("app.data.autologin", "Y");

                            autoLogin(true);
                        }else if(action.equals("logout")){
                            // 로그아웃
                            Member.AUTH_KEY = "";
                            // Logout mirrors login: the key is emptied and both flags are cleared
                            // in memory and in storage, with auto-login saved as N, and the
                            // helper's cookie data is cleared, so onResume and onPause stop
                            // forwarding to it.
                            Member.IS_AUTOLOGIN = false;
                            Member.IS_READY_COMPLTED = false;

                            if(LocalMemory.getInstance() == null) LocalMemory.create(MainActivity.this);
                            LocalMemory.getInstance().sync().save("app.data.member.authkey", "");
                            LocalMemory.getInstance().sync().save("app.data.autologin", "N");

                            // API 쿠키 초기화
                            WebUtilsCookieSet.getInstance().clearCookieData();
                        }
                    }else if(control.equals("browser")){
                        if(action.equals("external_link")){
                            // 외부 링크 URL 로그 출력
                            String linkurl = url.getQueryParameter("linkurl");
                            // The target is built as checkUrlQuestionMark applied to linkurl
                            // followed by parseParameter applied to params, and it is only written
                            // to the log.
                            String params = url.getQueryParameter("params");
                            params = mGlobalMethod.parseParameter(params);

                            String real_url = mGlobalMethod.checkUrlQuestionMark(linkurl);

                            Log.d("HanMadang", real_url+params);

                            // Returning true here is the only place the handler reports a link as
                            // consumed.
                            return true;
                        }
                    }else if(control.equals("utils")){
                        if(action.equals("share")){
                            String target = url.getQueryParameter("target");

                            // send shares the shop root followed by linkurl, a slash and the raw
                            // params, so linkurl /item with params 7 gives the root then /item/7;
                            // appshare runs params and linkurl through the same GlobalMethod
                            // helpers as external_link instead.
                            if(target.equals("send")) {
                                String label = url.getQueryParameter("label");
                                String title = url.getQueryParameter("title");
                                String linkurl = url.getQueryParameter("linkurl");
                                String params = url.getQueryParameter("params");

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TEXT, "https://shop.example" + linkurl + "/" + params);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.setType("text/plain");

                                // The chooser title is the label parameter, and the user picks the
                                // target app each time.
                                startActivity(Intent.createChooser(intent, label));
                            }else if(target.equals("appshare")){
                                String label = url.getQueryParameter("label");
                                String title = url.getQueryParameter("title");
                                String message = url.getQueryParameter("message");
                                String linkurl = url.getQueryParameter("linkurl");
                                String params = url.getQueryParameter("params");

                                // A non-empty message gets its own line: message Hi gives a
                                // newline, Hi, a newline and then the URL, while an empty message
                                // gives only a leading newline before the URL.
                                if(message.length() != 0) message += "\n";

                                params = mGlobalMethod.parseParameter(params);
                                String real_url = mGlobalMethod.checkUrlQuestionMark(linkurl);

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TEXT, "\n" + message + real_url+params);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.setType("text/plain");

                                startActivity(Intent.createChooser(intent, label));
                            }else if(target.equals("")){
                            }
                        }
                    }
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url_string, Uri url) { return false; }
            @Override
            public void pageErrorConnectFail() { }
            // After each page load, the live and locally stored cookie strings are read and
            // printed to standard output for debugging.
            @Override
            public void onPageFinished() {

                // 자동로그인 체크
                if(WebUtilsCookieSet.getInstance() != null){
                    // Local 값 디버깅 , 쿠키 검사
                    String liveData = WebUtilsCookieSet.getInstance().getCookieStringLiveData();
                    String localData = WebUtilsCookieSet.getInstance().getCookieStringLocalData();
                    System.out.println("getCookieStringLiveData -> " + liveData);
                    System.out.println("getCookieStringLocalData -> " + localData);

                    if(liveData.equals(localData) == false){
                        if(liveData != null && liveData.equals("") != true && localData != null){
                            localData.equals("");
                        }
                    }

                    // check cookie name
                    liveData = WebUtilsCookieSet.getInstance().getCookieStringLiveData();
                    localData = WebUtilsCookieSet.getInstance().getCookieStringLocalData();
                    // The stored cookie's name and value are printed next to the full strings.
                    String live_name = WebUtilsCookieSet.getInstance().getCookieStringLocalDataName();
                    String live_value = WebUtilsCookieSet.getInstance().getCookieStringLocalDataValue();
                    System.out.println("getCookieStringLiveData -> " + liveData);
                    System.out.println("getCookieStringLocalData -> " + localData);
                    System.out.println("getCookieStringLocalDataName -> " + live_name);
                    System.out.println("getCookieStringLocalDataValue -> " + live_value);
                    // A mismatch between live and stored cookies while both auto-login and
                    // readiness are set only writes a log line here.
                    if(liveData.equals(localData) == false){
                        if(Member.IS_AUTOLOGIN == true && Member.IS_READY_COMPLTED == true){
                            Log.d("HanMadang", "로그인이 해제되어 자동로그인 진행..");

                        }
                    }
                }


            }
            @Override
            public void startLoading() { }
            @Override
            public void stopLoading() { }
            @Override
            public void onCloseWindow() { }
            @Override
            public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) { return false; }
            @Override
            public void openFileUpload(WvMClient.UploadType uploadtype, String images_types, String video_types) { }
            @Override
            public void onReceivedSslErrorRefuse() { }
            @Override
            public void closeBrowser(){ }
        });
        // Every download the page starts is passed on by its URL to requestServerFileDownload;
        // user agent, disposition, type and length are only logged.
        xmlWvMWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String requestUrl, String userAgent, String contentDisposition, String contentType, long contentLength) {
                Log.d("HanMadang", "setDownloadListener ["+contentType+"]["+contentDisposition+"]["+contentLength+"] : " +requestUrl);
                requestServerFileDownload(requestUrl);
            }
        });


    }

    /** A page of the site itself: https on the shop's or the portal's host. */
    private boolean isSitePage(String pageUrl){
        // String.valueOf turns a null URL into the text null, which parses with no scheme, so the
        // check returns false instead of throwing. A page counts only with scheme https and a host
        // equal to the shop host or to the host of Global.URL_ROOT, so an http page on the shop
        // host returns false.
        Uri page = Uri.parse(String.valueOf(pageUrl));
        return "https".equals(page.getScheme())
                && ("shop.example".equals(page.getHost()) || Uri.parse(Global.URL_ROOT).getHost().equals(page.getHost()));
    }

    private void showBrowser(){
        // The same user agent token is added to download requests, so page loads and downloads
        // identify the app alike; the start URL is whatever AppLinker.chkWebMainUrl returns for
        // the shop root.
        xmlWvMWebView
                .setWvMAddUserAgent("hanmadang_android_app")
                .loadUrlWvM(AppLinker.getInstance().chkWebMainUrl("https://shop.example/"));


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The web view sees every activity result first, before the login request code is checked.
        if(xmlWvMWebView != null) xmlWvMWebView.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Global.REQ_ACT_RESULT_LOGIN_CODE) {
            // A result counts as a login only with RESULT_OK, a non-null intent and a status extra
            // of ok; the main page is reloaded only when no pushed sub page is showing, and the
            // flag is then reset.
            if(resultCode == RESULT_OK && data != null && data.getStringExtra("status").equals("ok") == true){
                Log.d("HanMadang", "MainActivity onActivityResult auto login");
                // 이동션을 통한 하위페이지 진입이 아닌 경우에만 메인으로..
                if(isPushSubpageOpen == false) xmlWvMWebView.loadUrlWvM("https://shop.example");
                isPushSubpageOpen = false;
            }else{
                Log.d("HanMadang", "MainActivity onActivityResult not login");
            }
        }
    }

    /**
     * Every login check goes through ReadyActivity under the login request code, so its outcome
     * always comes back to onActivityResult; isSplashHide is passed through as an extra.
     */
    public void autoLogin(boolean isSplashHide){
        Intent intent = new Intent(MainActivity.this, ReadyActivity.class);
        intent.putExtra("isSplashHide", isSplashHide);
        startActivityForResult(intent, Global.REQ_ACT_RESULT_LOGIN_CODE);
    }

    /**
     * 파일 다운로드 요청
     * @param url_with_params : 다운로드할 url 주소 (파라미터 포함)
     */
    private void requestServerFileDownload(String url_with_params){
        // Builds and sends one download request with the options enabled below, a file parameter
        // pointing at Global.LOCAL_ROOT, and the same user agent token as the web view.
        new WebUtilsVer2(this)
                .enableNewInstanceConnector()
                .enableFileDownloadLocalStorageDir()
                .enableLoadingAlert()
                .enablePrintLog()
                .enableProtocalCookie()

                .addFileDownLoadParameter("", Global.LOCAL_ROOT)
                .addUserAgent("hanmadang_android_app")

                .setLoadingAlertComment("다운로드 중...")
                .setReqeustCommentStr("파일다운로드")
                .setReqeustUrlStr(url_with_params)

                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    @Override
                    public WebUtilsVer2.ExchangeParameter ready(String[] reqeust_call, WebUtilsVer2.ExchangeParameter passing_parameter) { return null; }
                    // Download errors are only logged with their code, and the user sees no toast
                    // for them.
                    @Override
                    public void error(int error_code, String msg) { Log.d("HanMadang", "["+error_code+"] "+msg); }
                    @Override
                    public void init(String[] reqeust_call) {}
                    @Override
                    public void complete(String[] reqeust_call, String resultStr) {

                        // The result must be JSON with a boolean error field: true shows the
                        // failure toast and false the success toast, while a parse failure or a
                        // missing field is caught and printed, so no toast appears.
                        try{
                            // 결과 데이터 파싱
                            JSONObject resultJson = new JSONObject(resultStr);

                            // 다운로드 성공 여부 체크
                            if(resultJson.getBoolean("error") == true){
                                // 다운로드 실패
                                Toast.makeText(MainActivity.this, "다운로드가 실패 하였습니다.", Toast.LENGTH_SHORT).show();
                            }else{
                                // 다운로드 성공
                                Toast.makeText(MainActivity.this, "다운로드가 완료 되었습니다.", Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){ e.printStackTrace(); }
                    }
                    @Override
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog dialog) { return null; }
                    @Override
                    public boolean readyComplete() { return true; }
                    @Override
                    public void isRunning() { }

                })
                .request();
    }

}
