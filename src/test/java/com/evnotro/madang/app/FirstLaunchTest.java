/*
 * Checks IntroActivity's first launch: the storage prompt, how it seeds the LocalMemory store,
 * opening MainActivity when storage is granted, closing when it is refused, and a grant made later
 * in the system settings being honored exactly once on resume. Each test starts from
 * AppStart.host(), and screen launches are read from the application's started-activity queue.
 */
package com.evnotro.madang.app;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PermissionUtils;
import com.evnotro.madang.app.activity.IntroActivity;
import com.evnotro.madang.app.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /**
     * Both storage permissions, in the order the answer arrays below match.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Robolectric records requestPermissions as a started intent with this action, so it shows up
     * in the same queue as screen launches.
     */
    private static final String PROMPT = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final Application app = RuntimeEnvironment.getApplication();

    private void assertNoScreenStarted() {
        // Drains the queue until it is empty; every intent must be the prompt, so any screen
        // launch fails the test.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) assertEquals(PROMPT, started.getAction());
    }

    @Before
    public void setUp() throws Exception {
        AppStart.host();
    }

    @Test
    public void firstLaunchSeedsTheStoreOnceAndGrantingOpensTheMainScreen() throws Exception {
        List<Activity> open = AppStart.follow(AppStart.launch(IntroActivity.class), true);
        // Only MainActivity remains, because IntroActivity finished after starting it.
        assertEquals(1, open.size());
        assertEquals(MainActivity.class, open.get(0).getClass());
        LocalMemory store = LocalMemory.getInstance();
        assertEquals("N", store.sync().call("app.first.run"));
        assertEquals("N", store.sync().call("app.data.autologin"));
        // The display size is measured and stored as a positive float string.
        assertTrue(Float.parseFloat(store.sync().call("display.inches")) > 0);
        assertTrue(Float.parseFloat(store.sync().call("display.width")) > 0);

        // Overwriting a seeded value shows whether the next launch seeds the store again; "123"
        // surviving proves it does not.
        store.sync().save("display.width", "123");
        open.get(0).finish();
        // Granted by now: the second launch goes straight on and keeps what is stored.
        open = AppStart.follow(AppStart.launch(IntroActivity.class), true);
        assertEquals(MainActivity.class, open.get(0).getClass());
        assertEquals("123", LocalMemory.getInstance().sync().call("display.width"));
    }

    @Test
    public void refusingTheStoragePromptClosesTheApp() throws Exception {
        // A refused prompt leaves no screen open.
        assertTrue(AppStart.follow(AppStart.launch(IntroActivity.class), false).isEmpty());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // One denial among two answers still counts as a refusal.
        intro.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(intro.isFinishing());
        assertNoScreenStarted();
    }

    @Test
    public void aRequestGrantedInTheSettingsAnswersOnceOnResume() throws Exception {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // setup() alone is enough to trigger the prompt.
        assertEquals(PROMPT, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(STORAGE);
        // The activity rechecks the permission on resume and, now that it is granted, starts
        // MainActivity.
        intro.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A prompt answer that arrives after resume has already moved on must not start the main
        // screen a second time.
        intro.get().onRequestPermissionsResult(PermissionUtils.REQUEST_CODE, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        intro.pause().resume();
        assertNoScreenStarted();
    }
}
