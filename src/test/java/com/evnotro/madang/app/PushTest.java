/*
 * Tests the push path. MyFireBaseMessagingService turns a data message into a notification whose
 * tap opens HanMadangAppLinkerActivity with control and pushdata extras. The linker opens the
 * pushed page differently when the app is closed than when MainActivity is alive, and it logs
 * errors for bad taps. A new token is kept and sent to SiteServer. The host is started with MEMBER
 * as a known member key, and outcomes are read from the HanMadang log tag.
 */
package com.evnotro.madang.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evnotro.madang.app.activity.IntroActivity;
import com.evnotro.madang.app.activity.MainActivity;
import com.evnotro.madang.app.utils.Member;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String MEMBER = "member-key";
    /**
     * A page below the site root, so the linker opens it as a sub page; the bare root opens the
     * main page instead.
     */
    private static final String SUB_PAGE = "https://shop.example/notice/7";

    private final Context app = RuntimeEnvironment.getApplication();
    private SiteServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.host(MEMBER);
    }

    private Intent tap(String control, String url) {
        Map<String, String> push = new HashMap<>();
        if (url != null) push.put("url", url);
        push.put("NOTIFY_ID", "1");
        // Builds the same intent a notification tap carries. The cast picks the Serializable
        // overload of putExtra, and "url" is omitted when null.
        return new Intent(app, HanMadangAppLinkerActivity.class).putExtra("control", control).putExtra("pushdata", (HashMap<String, String>) push);
    }

    private static boolean logged(String message) {
        // Requires an exact match on the message, not a prefix.
        return ShadowLog.getLogsForTag("HanMadang").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void aDataMessageBecomesANotificationThatOpensTheLinker() {
        MyFireBaseMessagingService service = Robolectric.setupService(MyFireBaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "T").addData("body", "B").addData("url", SUB_PAGE).build());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        // The PendingIntent's saved intent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HanMadangAppLinkerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("push", tap.getStringExtra("control"));
        assertEquals(SUB_PAGE, ((Map<?, ?>) tap.getSerializableExtra("pushdata")).get("url"));
    }

    @Test
    public void aTapWithTheAppClosedStartsItAndOpensThePushedPage() throws Exception {
        // Logs in once and then finishes the main screen, so the tap arrives with the app closed
        // and has to start it again.
        AppStart.launchLoggedInAs(MEMBER).finish();
        List<Activity> open = AppStart.follow(AppStart.launch(tap("push", SUB_PAGE)), true);
        Activity main = open.get(open.size() - 1);
        assertTrue(logged("openSubPageBrowser ~! PUSH , " + SUB_PAGE));
        assertTrue("logged in after the push page opened", logged("MainActivity onActivityResult auto login"));
        assertEquals(SUB_PAGE, AppStart.shownUrl(main));
    }

    @Test
    public void aTapWithTheMainScreenAliveOpensThePageThere() throws Exception {
        Activity main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        // With MainActivity alive, the linker hands the page to the existing screen and finishes,
        // so follow returns no open screen.
        assertTrue("no new screen", AppStart.follow(AppStart.launch(tap("push", SUB_PAGE)), true).isEmpty());
        assertEquals(SUB_PAGE, AppStart.shownUrl(main));

        AppStart.follow(AppStart.launch(tap("push", "https://shop.example/")), true);
        assertTrue(logged("openMainPageBrowser ~! https://shop.example/"));
        AppStart.follow(AppStart.launch(tap("push", null)), true);
        AppStart.follow(AppStart.launch(new Intent(app, HanMadangAppLinkerActivity.class).putExtra("control", "push")), true);
        assertTrue(logged("AppLinker error : push_data_empty"));
        AppStart.follow(AppStart.launch(tap("other", SUB_PAGE)), true);
        assertTrue(logged("AppLinker error : unknown_control"));
        // Over the five linker launches in this test, exactly three log clearNotification.
        assertEquals(3, ShadowLog.getLogsForTag("HanMadang").stream().filter(item -> item.msg.startsWith("clearNotification")).count());
    }

    @Test
    public void aNewTokenIsKeptAndLogsInAgain() throws Exception {
        Activity main = AppStart.launchLoggedInAs(MEMBER);
        // The service stores the new token in Member; following the main screen lets the re-login
        // run so SiteServer records the token against the member.
        Robolectric.setupService(MyFireBaseMessagingService.class).onNewToken("token-2");
        assertEquals("token-2", Member.PUSH_TOKEN);
        AppStart.follow(main, true);
        assertEquals("token-2", server.token(MEMBER));
    }

    @Test
    public void theTokenFetchFailureIsLogged() throws Exception {
        AppStart.follow(AppStart.launch(IntroActivity.class), true);
        // Under Robolectric the instance-id service is missing, so the token fetch fails; the
        // failure is logged with its throwable and the main screen stays open.
        assertTrue(ShadowLog.getLogsForTag("HanMadang").stream().anyMatch(item -> item.msg.equals("getInstanceId failed")
                && String.valueOf(item.throwable).contains("MISSING_INSTANCEID_SERVICE")));
        assertFalse(MainActivity.getInstance().isFinishing());
    }
}
