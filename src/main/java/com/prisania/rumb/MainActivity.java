/*
 * Starts the Cordova web app, sends the system back button through a JavaScript hook in the page,
 * and lets page scripts request native printing. On a back press the app asks the Cordova WebView
 * whether the page consumed it, and moves the task to the back otherwise. A print request renders
 * the given HTML in a separate WebView on the UI thread and passes it to the system print service
 * once loading finishes. The init step must create appView before the print bridge is attached,
 * and the launch URL is loaded last so the page can see that bridge.
 */
package com.prisania.rumb;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    /**
     * Keeps the current print WebView referenced while its job renders; each new print request
     * replaces it.
     */
    private WebView printWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Let the web app handle the back button; otherwise move the task to the back
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(TAG, "handleOnBackPressed");
                // With no appView or a non-WebView engine view, there is no page to ask, so the
                // app goes to the back.
                View view = (appView != null) ? appView.getView() : null;
                if (!(view instanceof WebView)) {
                    Log.d(TAG, "no WebView -> moveTaskToBack");
                    moveTaskToBack(true);
                    return;
                }
                // A missing __rumbHandleBack hook, a falsy return or a thrown error all yield
                // 'exit'.
                String js = "(function(){try{return (window.__rumbHandleBack && window.__rumbHandleBack()) ? 'handled' : 'exit';}catch(e){return 'exit';}})()";
                WebView web = (WebView) view;
                web.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d(TAG, "result=" + result);
                        // evaluateJavascript returns the value JSON-encoded, so a string arrives
                        // quoted ("\"handled\""), and no answer as null or "null". Only an
                        // exact 'handled' keeps the app in front.
                        if (!"\"handled\"".equals(result)) {
                            moveTaskToBack(true);
                        }
                    }
                });
            }
        });
        // The print bridge below needs appView, so init creates it first if it does not exist yet.
        if(appView == null) {
            init();
        }
        View view = (appView != null) ? appView.getView() : null;
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            // Page scripts reach this object as window.AndroidPrint, and only the
            // @JavascriptInterface method print is callable.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void print(String html, String jobName) {
                    // Bridge calls do not arrive on the UI thread, but the WebView below must be
                    // created there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("RumbPrint", "Starting native print job: " + jobName);
                                printWebView = new WebView(MainActivity.this);
                                printWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        android.print.PrintManager printManager = (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
                                        if (printManager != null) {
                                            // jobName serves as both the print job title and the
                                            // adapter's document name.
                                            android.print.PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                                            printManager.print(jobName, printAdapter, new android.print.PrintAttributes.Builder().build());
                                        }
                                        // Drop the reference to this print WebView after a delay, unless a newer print holds it
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // For two prints 5 s apart, printWebView already
                                                // points to the second when the first 12000 ms timer
                                                // fires, so the reference is kept.
                                                if (printWebView == view) printWebView = null;
                                            }
                                        }, 12000);
                                    }
                                });
                                // Relative paths in the printed HTML resolve against the app's
                                // bundled www assets.
                                String baseUrl = "file:///android_asset/www/";
                                printWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                            } catch (Exception e) {
                                Log.e("RumbPrint", "Error triggering native print", e);
                            }
                        }
                    });
                }
            }, "AndroidPrint");
        }

        loadUrl(launchUrl);
    }
    private static final String TAG = "RumbBack";
}
