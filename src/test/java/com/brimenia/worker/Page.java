package com.brimenia.worker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and calls the plugin through its real bridge, as the page does. */
final class Page {
    final MainActivity activity;

    private final WebView webView;

    /**
     * Counts up from 1 for each Page, so tests can expect "callbackId":"1" on the first call.
     */
    private int callbackId;

    Page() {
        // Robolectric has no WebView package. One is set before setup() so that the bridge finds
        // one while it starts.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call to the bridge's JavaScript interface and returns what the bridge sends back to the page. */
    String call(String method, String options) {
        // The bridge registers its JavaScript interface under this name, and the page posts its
        // calls to it.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"BrimeNiaBackground\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Plugin work posted to other loopers runs first. The main looper goes last because the
        // reply to the page is evaluated there.
        for (Looper looper : ShadowLooper.getAllLoopers()) { shadowOf(looper).idle(); }
        shadowOf(Looper.getMainLooper()).idle();
        // If the call produced no reply, this still returns the previous call's reply.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The Intent that the last call sent to a service, or null. */
    Intent sentIntent() {
        // Consumes the recorded Intent, so a second call returns the next one, or null.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** There is no WebView provider under Robolectric, and the bridge asks for the service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
