package com.evnotro.madang.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.altavo.utils.Library.WVM.WvMConfig;
import com.altavo.utils.Library.WVM.WvMWebView;
import com.evnotro.madang.app.activity.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private Activity main;
    private WvMWebView web;

    @Before
    public void setUp() throws Exception {
        AppStart.host();
        // Uses the first activity in the list that AppStart.follow returns for the IntroActivity
        // launch, and every test acts on that activity's web view.
        main = AppStart.follow(AppStart.launch(IntroActivity.class), true).get(0);
        web = main.findViewById(R.id.main_xml_web_body);
    }

    private boolean command(String query) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "hanmadang://mobileapp?" + query);
    }

    private String sharedText() {
        // Robolectric gives null when no activity was started, so a command that started nothing
        // fails here with a NullPointerException rather than a failed assertion.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the intent wrapped inside the chooser, not in the chooser
        // itself.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theMainScreenShowsTheSiteWithTheAppsUserAgent() {
        assertEquals("https://shop.example/", AppStart.shownUrl(main));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" hanmadang_android_app"));
    }

    @Test
    public void aRejectedPackageLoadsNothing() {
        // The wrapper changes only the package name, so the test expects the load to be refused:
        // the page stays at the site root and the toast shows WvMConfig.ERROR_MESSAGE.
        WvMConfig.create(new ContextWrapper(main) {
            @Override
            public String getPackageName() {
                return "com.unknown.app";
            }
        });
        web.loadUrlWvM("https://shop.example/goods");
        // The config is rebuilt from the real activity before the assertions, so this still runs
        // when one of them fails.
        WvMConfig.create(main);
        assertEquals("https://shop.example/", AppStart.shownUrl(main));
        assertEquals(WvMConfig.ERROR_MESSAGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExternalLinkCommandLogsTheLink() {
        // The params value is a URL-encoded JSON array of k/v pairs. The test expects the pair {a,
        // 1} to be added to the link as "?&a=1".
        assertTrue(command("control=browser&action=external_link&linkurl=https://shop.example/goods&params="
                + Uri.encode("[{\"k\":\"a\",\"v\":\"1\"}]")));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HanMadang");
        // Only the latest entry under the HanMadang tag is checked, so earlier log lines from
        // setUp do not matter.
        assertEquals("https://shop.example/goods?&a=1", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void theShareCommandSharesTheLink() {
        command("control=utils&action=share&target=send&label=L&title=T&linkurl=/goods&params=7");
        // The relative link "/goods" with params 7 is expected to become the site address plus
        // "/goods/7".
        assertEquals("https://shop.example/goods/7", sharedText());
    }

    @Test
    public void theAppShareCommandSharesMessageLinkAndParameters() {
        command("control=utils&action=share&target=appshare&label=L&title=T&message=Hi&linkurl=https://shop.example/goods&params="
                + Uri.encode("[{\"k\":\"a\",\"v\":\"1\"}]"));
        // The expected text is a newline, the message, a newline, then the link with its params,
        // in that order.
        assertEquals("\nHi\nhttps://shop.example/goods?&a=1", sharedText());
    }

    @Test
    public void aChosenFileReachesThePageAndACancelledChooserAnswersNothing() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient.FileChooserParams imageInput = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/png"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        Uri file = Uri.parse("content://files/1");
        // The loop runs twice: first with a picked file and RESULT_OK, then with a cancelled
        // chooser whose result intent is null.
        for (Uri chosen : new Uri[]{file, null}) {
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, imageInput);
            ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
            assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
            shadowOf(main).receiveResult(chooser.intent, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    chosen == null ? null : new Intent().setData(chosen));
        }
        // One answer per chooser is expected: the picked Uri in an array, then null for the
        // cancelled one.
        assertArrayEquals(new Uri[]{file}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void eachWebViewEventReachesItsCallback() {
        List<String> calls = new ArrayList<>();
        // The proxy records the name of every callback it receives. It returns false for boolean
        // methods and null for the rest. A method returning any other primitive would throw a
        // NullPointerException on unboxing.
        web.setOnCallBackReturnWvM((WvMWebView.CallBackReturnWvM) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WvMWebView.CallBackReturnWvM.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://shop.example/", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/");
        boolean[] cancelled = {false};
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        // onCreateWindow is expected to put its new WebView into the transport carried by this
        // message, which is read back below.
        Message newWindow = Message.obtain(new Handler(Looper.getMainLooper()));
        newWindow.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, newWindow);
        WebView window = ((WebView.WebViewTransport) newWindow.obj).getWebView();
        // A load inside the popup is expected to raise shouldOverrideUrlLoadingOpenWindow, and the
        // final assertion expects that URL to become the shown one.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://shop.example/popup");
        // Closing the popup is expected to give onCloseWindow, and closing the main view to give
        // closeBrowser.
        shadowOf(web).getWebChromeClient().onCloseWindow(window);
        shadowOf(web).getWebChromeClient().onCloseWindow(web);

        // List equality compares order, so this also checks that onPageFinished produces
        // stopLoading before onPageFinished.
        assertEquals(List.of("startLoading", "stopLoading", "onPageFinished", "onReceivedSslErrorRefuse", "onCreateWindowOverride",
                "shouldOverrideUrlLoadingOpenWindow", "onCloseWindow", "closeBrowser"), calls);
        assertTrue(cancelled[0]);
        assertEquals("https://shop.example/popup", AppStart.shownUrl(main));
    }
}
