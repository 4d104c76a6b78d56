/*
 * Tests the ReadyActivity splash: its animation, its result, and SplashManager's callback order
 * when back is pressed or no image exists. It also tests MainActivity's back button, which needs a
 * quick second press to exit and walks the web history until an exit address. setUp hosts the app
 * and keeps the main screen from a granted first launch, and time passes in 16 ms frames.
 */
package com.evnotro.madang.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.altavo.utils.Library.SplashManager;
import com.evnotro.madang.app.activity.IntroActivity;
import com.evnotro.madang.app.activity.ReadyActivity;
import com.evnotro.madang.app.utils.Member;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAndBackTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppStart.host();
        main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
    }

    /** The splash as a person sees it: one frame at a time, as time passes. */
    private ReadyActivity splash() {
        // With the choreographer paused, animation frames advance only as looper time is idled, so
        // the image's position can be sampled between frames.
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadyActivity.class);
        return Robolectric.buildActivity(ReadyActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // Steps are rounded up to whole 16 ms frames; idle(700) runs 44 steps, which is 704 ms.
        for (long passed = 0; passed < millis; passed += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static List<String> splashLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[SplashManager]")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void theSplashAnimatesThenReturnsItsResult() {
        ReadyActivity ready = splash();
        ImageView image = ready.findViewById(R.id.xml_intro_activity_imgv_app_main);
        assertEquals(R.drawable.app_main, shadowOf(image.getDrawable()).getCreatedFromResId());
        idle(700);
        // About halfway through, the image is still moved down and the screen is still open.
        assertTrue(image.getTranslationY() > 0);
        assertFalse(ready.isFinishing());
        idle(1000);
        // By about 1.7 s the image is back at 0 and the splash has finished.
        assertEquals(0, image.getTranslationY(), 0);
        assertTrue(ready.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ready).getResultCode());
        // Activity.RESULT_OK is -1, and the status extra carries that same value as the string
        // "-1".
        assertEquals("-1", shadowOf(ready).getResultIntent().getStringExtra("status"));
        assertTrue(Member.IS_READY_COMPLTED);
    }

    @Test
    public void backDuringTheSplashEndsItAndTheResultStillComes() {
        // Clearing the log first means only this splash's messages are counted.
        ShadowLog.clear();
        ReadyActivity ready = splash();
        idle(300);
        assertFalse(ready.isFinishing());
        // Back at 300 ms ends the splash early, yet the same result is still set.
        ready.onBackPressed();
        assertTrue(ready.isFinishing());
        assertEquals("-1", shadowOf(ready).getResultIntent().getStringExtra("status"));
        // A back press after the splash has finished is reported as stopCancel, after stop and
        // complete.
        ready.onBackPressed();
        assertEquals(List.of("stop", "complete", "stopCancel"), splashLog());
    }

    @Test
    public void aSplashWithoutAnImageAnswersAnError() {
        ShadowLog.clear();
        // The main screen has no splash image, so start() reports error through the callback; the
        // callback writes the "error" line itself.
        SplashManager.create(main);
        SplashManager.getInstance().setOnCallBackReturnResult(new SplashManager.CallBackReturnResult() {
            public void error(String errMsg) { android.util.Log.d("[SplashManager]", "error"); }
            public void stop() { }
            public void stopCancel() { }
            public void complete() { }
        }).start();
        assertEquals(List.of("error"), splashLog());
    }

    @Test
    public void backOnTheMainScreenClosesOnTheSecondQuickPress() {
        main.onBackPressed();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("한번 더"));
        assertFalse(main.isFinishing());
        // Waiting 3000 ms lets the exit window lapse, so the next press counts as a first press
        // again; after only 500 ms, the next one closes the screen.
        idle(3000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idle(500);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWalksTheWebHistoryUntilAnExitAddress() {
        android.webkit.WebView web = main.findViewById(R.id.main_xml_web_body);
        // canGoBack is forced true. A page that is not an exit address calls goBack and shows no
        // toast.
        shadowOf(web).setCanGoBack(true);
        web.loadUrl("https://shop.example/goods");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        web.loadUrl("https://portal.example/");
        // The root is an exit address, so back skips the history: the first press warns, the
        // second finishes, and goBack is still called only once.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(main.isFinishing());
    }
}
