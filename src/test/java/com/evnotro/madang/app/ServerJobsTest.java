package com.evnotro.madang.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.CookieManager;

import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.WVM.WvMWebView;
import com.altavo.utils.Library.WebUtilsCookieSet;
import com.altavo.utils.Library.WebUtilsVer2;
import com.evnotro.madang.app.activity.IntroActivity;
import com.evnotro.madang.app.utils.Global;
import com.evnotro.madang.app.utils.Member;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String MEMBER = "member-key";
    private static final String PORTAL = "https://portal.example/";

    private SiteServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.host(MEMBER);
    }

    private static LocalMemory store() {
        return LocalMemory.getInstance().sync();
    }

    /**
     * Acts as if the page navigated to the app's scheme; the client parses the query as a command
     * instead of loading it.
     */
    private static void command(Activity main, String query) {
        WvMWebView web = main.findViewById(R.id.main_xml_web_body);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "hanmadang://mobileapp?" + query);
    }

    @Test
    public void autoLoginOfAMemberKeepsTheLoginAndReloadsTheSite() throws Exception {
        // Set before launch, so the auto-login sends this token; both the store and SiteServer
        // then record it.
        Member.PUSH_TOKEN = "token-1";
        Activity main = AppStart.launchLoggedInAs(MEMBER);
        assertEquals("https://shop.example", AppStart.shownUrl(main));
        assertEquals("Y", store().call("app.data.autologin"));
        assertEquals("token-1", store().call("app.data.token"));
        assertEquals("token-1", server.token(MEMBER));
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).startsWith("session="));
    }

    @Test
    public void anUnknownKeyIsClearedWithItsCookies() throws Exception {
        // A cookie planted beforehand, so the test can see that the failed login removes it.
        CookieManager.getInstance().setCookie(PORTAL, "session=old");
        Activity main = AppStart.launchLoggedInAs("stranger");
        assertEquals("https://shop.example/", AppStart.shownUrl(main));
        assertEquals("", store().call("app.data.member.authkey"));
        assertEquals("N", store().call("app.data.autologin"));
        assertEquals("", Member.AUTH_KEY);
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
    }

    @Test
    public void theWebLoginCommandLogsInAtOnceAndLogoutClearsIt() throws Exception {
        Activity main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        command(main, "control=member&action=login&authkey=" + MEMBER);
        AppStart.follow(main, true);
        // The command logs in without showing the splash again, so only the launch's one splash
        // log line exists.
        assertEquals("only the launch had a splash", 1, ShadowLog.getLogsForTag("[SplashManager]").size());
        assertEquals(MEMBER, store().call("app.data.member.authkey"));
        assertEquals("https://shop.example", AppStart.shownUrl(main));
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).startsWith("session="));

        // Logout takes effect synchronously; no follow is needed before the checks.
        command(main, "control=member&action=logout");
        assertEquals("", store().call("app.data.member.authkey"));
        assertEquals("N", store().call("app.data.autologin"));
        assertFalse(Member.IS_AUTOLOGIN);
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
    }

    @Test
    public void aLoginCommandFromAnotherSiteIsIgnored() throws Exception {
        Activity main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        ((WvMWebView) main.findViewById(R.id.main_xml_web_body)).loadUrl("https://other.example/");
        command(main, "control=member&action=login&authkey=" + MEMBER);
        assertEquals("", store().call("app.data.member.authkey"));
        assertEquals("", Member.AUTH_KEY);
    }

    @Test
    public void cookiesAreKeptOverAPauseAndPutBackOnResume() throws Exception {
        Activity main = AppStart.launchLoggedInAs(MEMBER);
        String live = CookieManager.getInstance().getCookie(PORTAL);
        // Pausing copies the live cookie string and its name into WebUtilsCookieSet.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertEquals(live, WebUtilsCookieSet.getInstance().getCookieStringLocalData());
        assertEquals("session", WebUtilsCookieSet.getInstance().getCookieStringLocalDataName());

        // Wiping the live cookies shows that resume writes back the saved copy rather than relying
        // on what was still live.
        CookieManager.getInstance().removeAllCookies(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(live, CookieManager.getInstance().getCookie(PORTAL));
    }

    @Test
    public void aDownloadLandsInTheLocalFolderAndAMissingFileGivesTheErrorPath() throws Exception {
        // The file goes into the folder SiteServer serves, and it is five bytes long, matching the
        // length passed below.
        Files.write(new File(AppStart.SITE_FILES, "note.txt").toPath(), "hello".getBytes());
        Activity main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        WvMWebView web = main.findViewById(R.id.main_xml_web_body);
        shadowOf(web).getDownloadListener().onDownloadStart("https://shop.example/files/note.txt", "", "", "text/plain", 5);
        assertTrue(AppStart.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // The completion toast appears only after the file is written under Global.LOCAL_ROOT.
        assertEquals("다운로드가 완료 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", new String(Files.readAllBytes(new File(Global.LOCAL_ROOT, "note.txt").toPath())));

        ShadowToast.reset();
        // A missing file ends in a log line starting "[404]", with no toast and no local file.
        shadowOf(web).getDownloadListener().onDownloadStart("https://shop.example/files/missing.txt", "", "", "text/plain", 0);
        assertTrue(AppStart.idleUntil(() -> !ShadowLog.getLogsForTag("HanMadang").isEmpty()
                && ShadowLog.getLogsForTag("HanMadang").get(ShadowLog.getLogsForTag("HanMadang").size() - 1).msg.startsWith("[404]")));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Global.LOCAL_ROOT, "missing.txt").exists());
    }

    /** Records what a request answers. */
    private static class Answers implements WebUtilsVer2.CallBackReturnResult {
        /**
         * Every callback name is recorded in call order, and complete and error also record their
         * argument.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned from ready(); a non-null value replaces the request's parameters before
         * sending.
         */
        WebUtilsVer2.ExchangeParameter exchange = null;
        /**
         * Returned from readyComplete(); false stops the request before anything is sent.
         */
        boolean send = true;

        public void init(String[] call) { calls.add("init"); }
        public WebUtilsVer2.ExchangeParameter ready(String[] call, WebUtilsVer2.ExchangeParameter parameter) { calls.add("ready"); return exchange; }
        public boolean readyComplete() { calls.add("readyComplete"); return send; }
        public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog dialog) { return null; }
        public void isRunning() { calls.add("isRunning"); }
        public void complete(String[] call, String result) { calls.add("complete " + result); }
        public void error(int code, String message) { calls.add("error " + code); }
    }

    private static Answers request(String url, WebUtilsVer2 request, Answers answers) throws Exception {
        // Every request carries authkey "stranger", which SiteServer does not know, so only an
        // exchange turns it into a member request.
        request.addParameters(new String[]{"authkey"}, new String[]{"stranger"}).setReqeustUrlStr(url).setOnCallBackReturnResult(answers).request();
        // Waits until a complete or error arrives; a timeout is not checked here and would show up
        // as a shorter call list.
        AppStart.idleUntil(() -> answers.calls.stream().anyMatch(c -> c.startsWith("complete") || c.startsWith("error")));
        return answers;
    }

    @Test
    public void requestsAnswerByTheirOutcome() throws Exception {
        Activity main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        String login = Global.URL_ROOT + Global.URL_PAGE_AUTO_LOGIN;

        Answers exchanged = new Answers();
        exchanged.exchange = new WebUtilsVer2.ExchangeParameter(new String[]{"authkey"}, new String[]{MEMBER});
        // The exchange swaps "stranger" for MEMBER, and with POST the server answers
        // {"status":"ok"}.
        request(login, new WebUtilsVer2(main).enableProtocalPOST(), exchanged);
        assertEquals(List.of("init", "ready", "readyComplete", "complete {\"status\":\"ok\"}"), exchanged.calls);

        Answers stopped = new Answers();
        stopped.send = false;
        // With no URL set but readyComplete returning false, the callbacks stop after three and
        // nothing is sent.
        new WebUtilsVer2(main).setOnCallBackReturnResult(stopped).request();
        assertEquals(List.of("init", "ready", "readyComplete"), stopped.calls);

        // Without the exchange, the "stranger" request with the default protocol ends in error
        // 404.
        assertEquals(List.of("init", "ready", "readyComplete", "error 404"), request(login, new WebUtilsVer2(main), new Answers()).calls);
        // Nothing answers on port 9, so the connection fails and the fourth call is error -1.
        assertEquals("error -1", request("https://portal.example:9/", new WebUtilsVer2(main), new Answers()).calls.get(3));

        Answers first = new Answers(), second = new Answers();
        new WebUtilsVer2(main).setReqeustUrlStr(login).setOnCallBackReturnResult(first).request();
        // A second request started while the first is still running gets only isRunning and is
        // never sent.
        new WebUtilsVer2(main).setReqeustUrlStr(login).setOnCallBackReturnResult(second).request();
        assertEquals(List.of("isRunning"), second.calls);
        // Waits for the first request's four calls so it does not spill into the next test.
        AppStart.idleUntil(() -> first.calls.size() == 4);
    }

    @Test
    public void aDownloadIsNamedByTheServerAndAnUnwritableFolderIsAnError() throws Exception {
        Files.write(new File(AppStart.SITE_FILES, "a.txt").toPath(), "a".getBytes());
        Activity main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        File folder = Files.createTempDirectory("downloads").toFile();

        // An empty file name lets the server's name be used, giving a.txt. The complete callback's
        // text is "complete " (9 characters) followed by the result JSON.
        String named = request("https://shop.example/a.txt", new WebUtilsVer2(main).enableFileDownloadLocalStorageDir()
                .addFileDownLoadParameter("", folder.getPath()), new Answers()).calls.get(3);
        assertFalse(new JSONObject(named.substring(9)).getBoolean("error"));
        assertTrue(new File(folder, "a.txt").isFile());

        // The target folder is actually an existing file, so the download reports error true.
        String unwritable = request("https://shop.example/a.txt", new WebUtilsVer2(main).enableFileDownloadLocalStorageDir()
                .addFileDownLoadParameter("x.txt", new File(folder, "a.txt").getPath()), new Answers()).calls.get(3);
        assertTrue(new JSONObject(unwritable.substring(9)).getBoolean("error"));
    }
}
