/*
 * Runs the launch step: it shows a splash animation, restores the saved login state, attempts an
 * automatic login, and returns a status to the calling activity. onCreate reads display size, the
 * auto-login flag, the auth key and the last saved push token from LocalMemory into fields and
 * Member statics. It then either skips the splash (when the caller passes isSplashHide) or starts
 * SplashManager. Both paths either call requestServerAutoLogin or go straight to closeApp,
 * depending on Member.IS_AUTOLOGIN. The login response either saves the success or wipes the
 * stored credentials and cookies, then closeApp finishes with the "status" extra.
 */
package com.evnotro.madang.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.evnotro.madang.app.R;
import com.evnotro.madang.app.utils.Global;
import com.evnotro.madang.app.utils.Member;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PublicUtils;
import com.altavo.utils.Library.SplashManager;
import com.altavo.utils.Library.WebUtilsCookieSet;
import com.altavo.utils.Library.WebUtilsVer2;

import org.json.JSONObject;

public class ReadyActivity extends Activity {
    /**
     * width and height are filled by initLocalMemory from stored strings and passed to
     * SplashManager as the display size, so initLocalMemory must run before the splash is
     * configured.
     */
    private float width, height, inches = 0;
    /**
     * Push token saved after the last successful auto-login; it is compared with Member.PUSH_TOKEN
     * to decide whether the server should update its stored token.
     */
    private String LOCAL_PUSH_TOKEN = "";
    /**
     * Result intent that closeApp fills with the "status" extra and hands to setResult.
     */
    private Intent returnData = new Intent();
    /**
     * Stays "-1" unless an auto-login response parses and yields a status, so the caller gets "-1"
     * for network errors, unparseable responses, and runs where auto-login is off.
     */
    private String rst_status = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for a fade transition while this activity opens.
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this order is required.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.activity_ready);


        final boolean isSplashHide = this.getIntent().getBooleanExtra("isSplashHide", false);
        // Cleared here and set true only in closeApp, so other code can tell that the launch step
        // has not finished yet.
        Member.IS_READY_COMPLTED = false;

        // The cookie manager is created before any request so the login call can send and store
        // cookies; onResume, onPause and the response handler all use this instance.
        WebUtilsCookieSet.create(this, Global.URL_ROOT + "/");
        // Must come before the branches below, because they read Member.IS_AUTOLOGIN and the
        // splash setup uses width and height.
        this.initLocalMemory();


        /****************************************************************************************************************
         *                                                                  스플레쉬 매니져
         ****************************************************************************************************************/
        ImageView imgvSplash = super.findViewById(R.id.xml_intro_activity_imgv_app_main);

        // 1 ) 자동로그인 또는 로그인
        if (isSplashHide) {
            // The skip-splash path makes the same choice as the splash complete callback, just
            // without the animation.
            if (Member.IS_AUTOLOGIN) {
                this.requestServerAutoLogin();
            } else {
                this.closeApp();
            }
            // Returning here keeps the splash manager from being created or started when the
            // splash is hidden.
            return;
        }
        // 2 ) 초기 애니메이션
        SplashManager.create(this);
        // The builder chain configures a vertical animation of the app_main image in the layout's
        // ImageView at the stored display size; start() begins it, and complete() continues the
        // launch.
        SplashManager.getInstance().setInitDisplaySize(this.width, this.height)                                                                                     // 디스플레이 사이즈 가져오기
                .setInitTargetImageDirection(SplashManager.SplashManagerAnimationType.VERTICAL)                                                                     // VERTICAL : 수직 이동
                .setInitTargetImageResource(R.drawable.app_main)                                                                                                    // 이미지 리소스 파일 설정
                .setInitTargetImageView(imgvSplash)                                                                                                                 // 실제 ImageView위젯 적용
                .setEnableFixFullScreen()                                                                                                                           // 전체 화면 고정
                .setOnCallBackReturnResult(new SplashManager.CallBackReturnResult() {
                    @Override
                    public void error(String errMsg) {
                        Log.d("[SplashManager]", "error : " + errMsg);
                    }

                    @Override
                    public void stop() {
                        Log.d("[SplashManager]", "stop");
                    }

                    @Override
                    public void stopCancel() {
                        Log.d("[SplashManager]", "stopCancel");
                    }

                    @Override
                    public void complete() {
                        Log.d("[SplashManager]", "complete");
                        // Only a finished animation continues the launch; error, stop and
                        // stopCancel only log, so in those cases the activity neither logs in nor
                        // finishes.
                        if (Member.IS_AUTOLOGIN) {
                            ReadyActivity.this.requestServerAutoLogin();
                        } else {
                            ReadyActivity.this.closeApp();
                        }
                    }
                }).start();
    }

    /**
     * Marks the ready step done and returns RESULT_OK with the current rst_status. It is reached
     * from the no-auto-login branches, the request error callback and the finally block of the
     * response handler.
     */
    private void closeApp() {
        Member.IS_READY_COMPLTED = true;
        this.returnData.putExtra("status", this.rst_status);
        super.setResult(RESULT_OK, this.returnData);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null-guarded because the singleton may not exist; this forwards lifecycle events so
        // cookie syncing pauses and resumes with the activity.
        if (WebUtilsCookieSet.getInstance() != null) WebUtilsCookieSet.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (WebUtilsCookieSet.getInstance() != null) WebUtilsCookieSet.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the splash singleton so a later launch creates a fresh one.
        SplashManager.remove();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back only stops the splash animation and does
        // not close this activity.
        if (SplashManager.getInstance() != null) {
            SplashManager.getInstance().stop();
        }
    }

    private void initLocalMemory() {
        // Creates the store lazily; the reads below assume the instance exists and the display
        // keys hold numeric strings.
        if (LocalMemory.getInstance() == null) LocalMemory.create(this);

        this.width = Float.parseFloat(LocalMemory.getInstance().sync().call("display.width"));                      // 디스플레이의 너비값
        this.height = Float.parseFloat(LocalMemory.getInstance().sync().call("display.height"));                    // 디스플레이의 높이값
        this.inches = Float.parseFloat(LocalMemory.getInstance().sync().call("display.inches"));                    // 디스플레이의 인치값

        // 자동로그인 여부 가져오기 (Y/N)
        Member.IS_AUTOLOGIN = LocalMemory.getInstance().sync().call("app.data.autologin").equals("Y");
        Member.AUTH_KEY = LocalMemory.getInstance().sync().call("app.data.member.authkey");
        this.LOCAL_PUSH_TOKEN = LocalMemory.getInstance().sync().call("app.data.token");      // 내부 기록된 토큰값
    }

    private void requestServerAutoLogin() {
        // Logs only whether a push token is present, never its value.
        Log.d("HanMadang", "push token " + (Member.PUSH_TOKEN.isEmpty() ? "empty" : "set"));
        // Keys and values are parallel arrays: the value at each index is sent under the key at
        // the same index.
        String[] paramKeys = new String[]{
                "authkey",
                "mb_app_token",
                "is_upd_token",
                "mb_app_os",
                "ver",
                "mb_app_uuid"
        };

        String[] paramValues = new String[]{
                Member.AUTH_KEY,
                Member.PUSH_TOKEN,
                (Member.PUSH_TOKEN.equals(this.LOCAL_PUSH_TOKEN)) ? "N" : "Y",
                "android",
                PublicUtils.getAppVersionName(this),
                ""
        };

        // Configured as a POST with cookies, a loading dialog and the app user agent to the
        // auto-login page under URL_ROOT; request() sends it and the callbacks below handle the
        // outcome.
        WebUtilsVer2 webUtilsVer2 = new WebUtilsVer2(this);
        webUtilsVer2.enableNewInstanceConnector()
                .enableLoadingAlert()
                .enablePrintLog()
                .enableProtocalCookie()
                .enableProtocalPOST()
                .addParameters(paramKeys, paramValues)
                .addUserAgent(Global.USER_AGENT_KEY)
                .setLoadingAlertComment("자동로그인 중입니다.")
                .setReqeustCommentStr("자동로그인")
                .setReqeustUrlStr(Global.URL_ROOT + Global.URL_PAGE_AUTO_LOGIN)
                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    @Override
                    public void error(int statusCode, String errMsg) {
                        Log.d(Global.DEBUG_LOG, "[" + statusCode + "] " + errMsg);
                        // A failed request still closes the screen, with rst_status still at "-1".
                        ReadyActivity.this.closeApp();
                    }

                    @Override
                    public void init(String[] pgname) {
                    }

                    @Override
                    public WebUtilsVer2.ExchangeParameter ready(String[] pgname, WebUtilsVer2.ExchangeParameter parameter) {
                        return null;
                    }

                    @Override
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog dialog) {
                        return null;
                    }

                    @Override
                    public void complete(String[] callBackURL, String resultData) {
                        try {
                            // Expects a JSON object with a "status" field; a missing field or
                            // invalid JSON throws and skips straight to the finally block.
                            JSONObject jObj = new JSONObject(resultData);
                            String status = jObj.getString("status");
                            if (status.equals("ok")) {
                                // Success keeps auto-login on and saves the token that was just
                                // sent, so the next launch sends "N" for is_upd_token unless the
                                // token changes.
                                Member.IS_AUTOLOGIN = true;
                                if (LocalMemory.getInstance() == null) LocalMemory.create(ReadyActivity.this);
                                LocalMemory.getInstance().sync().save("app.data.autologin", "Y");                                   // 자동로그인 여부 기록하기 (Y/N)
                                LocalMemory.getInstance().sync().save("app.data.token", Member.PUSH_TOKEN);                        // 현재 토큰값 기록하기

                                // Reads the live and stored cookie strings twice and logs only
                                // their lengths, for debugging cookie sync after login.
                                String tmpCookieLocalData = WebUtilsCookieSet.getInstance().getCookieStringLocalData();
                                String tmpCookieLiveData = WebUtilsCookieSet.getInstance().getCookieStringLiveData();
                                Log.d(Global.DEBUG_LOG, "getCookieStringLiveData -> " + (tmpCookieLiveData == null ? "null" : tmpCookieLiveData.length() + " chars"));
                                Log.d(Global.DEBUG_LOG, "getCookieStringLocalData -> " + (tmpCookieLocalData == null ? "null" : tmpCookieLocalData.length() + " chars"));
                                if (tmpCookieLiveData.equals(tmpCookieLocalData)) {
                                    tmpCookieLocalData.length();
                                }
                                tmpCookieLiveData = WebUtilsCookieSet.getInstance().getCookieStringLiveData();
                                tmpCookieLocalData = WebUtilsCookieSet.getInstance().getCookieStringLocalData();
                                Log.d(Global.DEBUG_LOG, "getCookieStringLiveData -> " + (tmpCookieLiveData == null ? "null" : tmpCookieLiveData.length() + " chars"));
                                Log.d(Global.DEBUG_LOG, "getCookieStringLocalData -> " + (tmpCookieLocalData == null ? "null" : tmpCookieLocalData.length() + " chars"));
                                Log.d(Global.DEBUG_LOG, "자동로그인 완료");

                            } else {
                                // Any status other than "ok" removes the auth key, the auto-login
                                // flag, the saved token and all cookies, so the next launch goes
                                // down the no-auto-login path.
                                Member.AUTH_KEY = "";
                                Member.IS_AUTOLOGIN = false;
                                if (LocalMemory.getInstance() == null) LocalMemory.create(ReadyActivity.this);
                                LocalMemory.getInstance().sync().save("app.data.member.authkey", "");
                                LocalMemory.getInstance().sync().save("app.data.autologin", "N");                                   // 자동로그인 여부 기록하기 (Y/N)
                                LocalMemory.getInstance().sync().save("app.data.token", "");                                        // 현재 토큰값 기록하기
                                WebUtilsCookieSet.getInstance().clearCookieData();

                                Log.d(Global.DEBUG_LOG, "자동로그인 실패");

                            }
                            // Reached only when parsing succeeded, so the caller sees the server's
                            // own status text, such as "ok".
                            ReadyActivity.this.rst_status = status;
                        } catch (Exception e) {
                        } finally {
                            // finally makes closeApp run after success, failure or a parse
                            // exception.
                            ReadyActivity.this.closeApp();
                        }
                    }

                    @Override
                    public void isRunning() {
                    }

                    @Override
                    public boolean readyComplete() {
                        // Returns true so the request can continue.
                        return true;
                    }
                }).request();

    }


}
