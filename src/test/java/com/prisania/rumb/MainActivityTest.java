/*
 * Robolectric tests of MainActivity, where each test builds a fresh activity with start and
 * inspects its WebView through the shadow of view id 100. They cover launch (bridge registration
 * and first URL), starting in the background, back handling, and printing. Back handling is tested
 * by reading the JavaScript the activity evaluated and feeding answers to its callback. Printing
 * is tested by calling the AndroidPrint bridge through reflection while ShadowPrinter replaces
 * PrintManager.print.
 */
package com.prisania.rumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, so the WebView exists and
        // has begun loading before any assertion.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // CordovaActivity gives its WebView the id 100
    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(100));
    }

    @Test
    public void startShowsWebViewWithBridgeAndLoadsLaunchPageThatCallsIt() throws Exception {
        MainActivity activity = start(null);
        assertTrue(activity.findViewById(100) instanceof SystemWebView);
        assertTrue(web(activity).getJavascriptInterface("AndroidPrint") != null);
        assertEquals("https://localhost/index.html", web(activity).getLastLoadedUrl());
        // The bundled launch page is read to confirm it calls the bridge by the same name the
        // activity registers it under.
        String page = new String(activity.getAssets().open("www/index.html").readAllBytes());
        assertTrue(page.contains("AndroidPrint.print("));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTaskToBack() {
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(start(intent)).isTaskMovedToBack());
    }

    @Test
    public void backAsksThePageAndOnlyHandledKeepsAppInFront() {
        // The answers are the JSON strings "handled" and "exit", the JSON text null, and a Java
        // null; only the first should keep the task in front.
        for (String answer : new String[] {"\"handled\"", "\"exit\"", "null", null}) {
            // A new activity per answer keeps one case's moved-to-back flag from carrying into the
            // next.
            MainActivity activity = start(null);
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(web(activity).getLastEvaluatedJavascript().contains("window.__rumbHandleBack"));
            // The value reaches the callback just as evaluateJavascript would deliver a
            // JSON-encoded result.
            web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            // The answer doubles as the failure message, naming which case broke; moved-to-back is
            // expected for every answer except "handled".
            assertEquals(answer, !"\"handled\"".equals(answer), shadowOf(activity).isTaskMovedToBack());
        }
    }

    /** Records the job: the printer is a device this machine lacks. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        /**
         * Static, so the test can read it without a reference to the shadow instance that
         * Robolectric creates.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            // No PrintJob is built; the test checks only the job name.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowPrinter.class)
    public void printLoadsHtmlAgainstWwwThenHandsJobToPrintManager() throws Exception {
        MainActivity activity = start(null);
        Object bridge = web(activity).getJavascriptInterface("AndroidPrint");
        Method print = bridge.getClass().getMethod("print", String.class, String.class);
        // The bridge's class may not be public, and reflective calls on such a class need access
        // switched on.
        print.setAccessible(true);
        print.invoke(bridge, "<p>Route</p>", "Rumb");

        // The private field holds the off-screen WebView that the print call created.
        Field field = MainActivity.class.getDeclaredField("printWebView");
        field.setAccessible(true);
        WebView printWebView = (WebView) field.get(activity);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(printWebView).getLastLoadDataWithBaseURL();
        // One assertion checks the base URL (the bundled www folder, so relative links resolve to
        // assets), the markup and the MIME type.
        assertEquals("file:///android_asset/www/ <p>Route</p> text/html", load.baseUrl + " " + load.data + " " + load.mimeType);
        // Nothing is printed until the page has finished loading.
        assertEquals(null, ShadowPrinter.jobName);
        field.set(activity, null); // a delayed reset fired before this page finished
        // The load is finished by hand, since the shadow WebView never completes one on its own;
        // printing still happens with the field cleared.
        shadowOf(printWebView).getWebViewClient().onPageFinished(printWebView, load.baseUrl);
        assertEquals("Rumb", ShadowPrinter.jobName);
    }
}
