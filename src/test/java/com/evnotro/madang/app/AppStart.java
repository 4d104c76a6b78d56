/*
 * Drives the app under Robolectric the way a device would. host() resets the static session and
 * any main screen left over from an earlier test, registers the Firebase init provider, and starts
 * a SiteServer over SITE_FILES. launch() builds an activity through setup(). follow() then pumps
 * the main looper: it answers permission prompts, launches the screens that get started, and
 * delivers their results until nothing has changed for forty rounds. The other test classes call
 * host() in their set-up and build each scenario from these helpers, so host() must run before
 * launch or follow.
 */
package com.evnotro.madang.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.altavo.utils.Library.LocalMemory;
import com.evnotro.madang.app.activity.IntroActivity;
import com.evnotro.madang.app.activity.MainActivity;
import com.evnotro.madang.app.utils.Member;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import site.SiteServer;

/**
 * The start: Robolectric is the app's host, and this class does the host's part. It starts the
 * site's server stand-in, creates the manifest's content providers, launches the launcher activity,
 * answers the storage prompt as a user who grants it, follows each activity started and each result
 * that comes back, and prints each screen. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The folder that the server stand-in serves files from. */
    public static final File SITE_FILES = new File("target/site-files");

    /**
     * Runs one full first launch with the prompt granted and prints every screen and result; it
     * asserts nothing.
     */
    @Test
    public void start() throws Exception {
        host();
        follow(launch(IntroActivity.class), true);
    }

    /**
     * What the device does before the app runs: the server stand-in and the content providers. A
     * new process has no session and no main screen, so those left by an earlier run in this JVM go.
     */
    public static SiteServer host(String... memberAuthKeys) throws Exception {
        // Member keeps the session in static fields, so without this an auth key, push token or
        // flag from an earlier test would carry into this one.
        Member.clear();
        if (MainActivity.getInstance() != null) MainActivity.getInstance().finish();
        SITE_FILES.mkdirs();
        // Clears Firebase's registered apps first, so the provider below initializes a default app
        // for this test instead of finding one from an earlier test.
        FirebaseApp.clearInstancesForTest();
        // Registers the provider under this authority and runs its onCreate, as the system does
        // for manifest providers before any activity starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evnotro.madang.app.firebaseinitprovider");
        // Keys passed here are the ones SiteServer treats as members; tests keep the returned
        // server so they can query it later, for example server.token(key).
        return SiteServer.start(SITE_FILES, memberAuthKeys);
    }

    public static Activity launch(Class<? extends Activity> type) throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static Activity launch(Intent intent) throws Exception {
        // The intent must name an explicit component: a null component throws
        // NullPointerException, and a class that is not an Activity makes asSubclass throw
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible before returning
        // it, so anything posted in onCreate waits for the looper to be idled.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("-> " + type.getSimpleName());
        return activity;
    }

    /**
     * Runs the app like the system: each started activity of the app is launched, each result goes
     * back to the screen that asked for it, and each permission prompt is granted (or refused) by the
     * user, until nothing moves for a while. Answers the screens still open, the top one last.
     */
    public static List<Activity> follow(Activity first, boolean grant) throws Exception {
        // A stack of screens still open, with the top screen always last.
        List<Activity> open = new ArrayList<>(Arrays.asList(first));
        // Maps each screen started for a result to the screen that was on top when it started, so
        // its result can be delivered there.
        Map<Activity, Activity> callers = new HashMap<>();
        // getLastRequestedPermission keeps returning the same request, so this list makes sure
        // each screen's prompt is answered only once.
        List<Activity> prompted = new ArrayList<>();
        // still counts quiet rounds, and any event resets it to 0. The loop therefore ends only
        // after 40 rounds in a row with no change; for example, an event in round 5 leaves still
        // at 1 after the increment, and 39 more quiet rounds follow.
        for (int still = 0; still < 40; still++) {
            // Each round advances the looper clock by 2 s, so delayed posts such as splash timers
            // fire without any real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (Activity activity : new ArrayList<>(open)) {
                ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
                if (prompt != null && !prompted.contains(activity)) {
                    prompted.add(activity);
                    int[] answers = new int[prompt.requestedPermissions.length];
                    Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // Granting at package level before the callback runs means later permission
                    // checks report granted as well, so a second launch passes the prompt without
                    // asking again.
                    if (grant) shadowOf(activity.getApplication()).grantPermissions(prompt.requestedPermissions);
                    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, answers);
                    still = 0;
                }
            }
            // Takes at most one started intent per round. An intent without a component, such as
            // an implicit action, is left unlaunched.
            ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                Activity child = launch(started.intent);
                // A negative requestCode means a plain startActivity with no result expected, so
                // no caller is recorded for it.
                if (started.requestCode >= 0) callers.put(child, open.get(open.size() - 1));
                open.add(child);
                still = 0;
            }
            for (Activity activity : new ArrayList<>(open)) {
                // A screen that is finishing leaves the stack; if it was started for a result, its
                // result code and intent go to its caller's onActivityResult.
                if (!activity.isFinishing()) continue;
                open.remove(activity);
                Activity caller = callers.remove(activity);
                if (caller != null) {
                    Intent result = shadowOf(activity).getResultIntent();
                    // Prints, for example, "<- ReadyActivity status -1" when the splash returns.
                    System.out.println("<- " + activity.getClass().getSimpleName() + " status " + (result == null ? null : result.getStringExtra("status")));
                    shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), result);
                }
                still = 0;
            }
            // Sleeping 50 ms of real time only in quiet rounds lets background threads, such as
            // requests to SiteServer, catch up; forty quiet rounds add about 2 s.
            if (still > 0) Thread.sleep(50);
        }
        for (Activity activity : open) {
            // Only screens that hold the main web view report which URL they show.
            boolean web = activity.findViewById(R.id.main_xml_web_body) != null;
            System.out.println("   " + activity.getClass().getSimpleName() + (web ? " showing " + shownUrl(activity) : ""));
        }
        // Empty when every screen finished, as after a refused prompt.
        return open;
    }

    /** For tests: a first launch, then a launch with this auth key stored and auto-login on; answers the main screen. */
    public static Activity launchLoggedInAs(String authKey) throws Exception {
        // The first run seeds the store and grants storage. Every screen is then finished so the
        // second launch starts again from IntroActivity.
        for (Activity open : follow(launch(IntroActivity.class), true)) open.finish();
        // These values are written after the first launch has seeded the store, which sets
        // app.data.autologin to "N".
        LocalMemory.getInstance().sync().save("app.data.member.authkey", authKey);
        LocalMemory.getInstance().sync().save("app.data.autologin", "Y");
        List<Activity> open = follow(launch(IntroActivity.class), true);
        // The top screen is the last one in the list.
        return open.get(open.size() - 1);
    }

    /** Idles the main looper, as time passes, until the condition holds (at most 10 s). */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round. At most 200 rounds run, each sleeping 50 ms
        // of real time and advancing the looper by 500 ms, so the limit is about 10 s real and 100
        // s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Returns the final check so callers can assert on it, or ignore it when they only need to
        // wait.
        return condition.getAsBoolean();
    }

    public static String shownUrl(Activity main) {
        // The view must be a WebView; if the screen lacks it, this throws NullPointerException.
        // The result is the URL most recently passed to loadUrl.
        return shadowOf((WebView) main.findViewById(R.id.main_xml_web_body)).getLastLoadedUrl();
    }
}
