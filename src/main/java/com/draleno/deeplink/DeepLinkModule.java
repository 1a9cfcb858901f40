/*
 * Bridges the queued deep links to JavaScript as EVENT_HANDLE_URL events. Building the module
 * registers its context with DeepLink, so later intents reach handleUrl. Nothing is emitted until
 * JS calls startObserving, which also flushes links queued earlier. Each emit sends every queued
 * link as an array of maps and then empties the queue, so a link is delivered once. stopObserving
 * only stops sending; links keep queuing until the next startObserving.
 */
package com.draleno.deeplink;

import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DeepLinkModule extends ReactContextBaseJavaModule {
    private static final String EVENT_HANDLE_URL = "EVENT_HANDLE_URL";
    private  boolean mBeListenedByJs = false;

    public DeepLinkModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Until this registration runs, handleIntent only queues links and returns before reaching
        // this module.
        DeepLink.getInstance().setApplicationContext(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Publishes the event name under its own key, so JS subscribes with the constant rather
        // than a repeated string.
        constants.put(EVENT_HANDLE_URL, EVENT_HANDLE_URL);
        return constants;
    }

    /**
     * The uri argument is not read. handleIntent has already queued it, and sendUrl sends the
     * whole queue.
     */
    public void handleUrl(Uri uri) {
        if (mBeListenedByJs) {
            sendUrl();
        }
    }

    void sendUrl() {

        // With an empty queue nothing is emitted, for example when startObserving runs with no
        // pending links.
        if (DeepLink.getInstance().getDeepLinks().size() == 0) {
            return;
        }

        WritableArray results = new WritableNativeArray();

        for (Uri uri : DeepLink.getInstance().getDeepLinks()) {
            String   sUrl = uri.toString();
            String scheme = uri.getScheme();
            String   host = uri.getHost();
            int      port = uri.getPort();
            String   path = uri.getPath();
            String  query = uri.getQuery();
            String fregment = uri.getFragment();

            WritableMap map = new WritableNativeMap();

            // Every string part is sent as null when missing or empty, so JS only needs to test
            // for null, never for "".
            if (sUrl == null || sUrl.length() == 0) {
                map.putNull("url");
            } else {
                map.putString("url", sUrl);
            }

            if (scheme == null || scheme.length() == 0) {
                map.putNull("scheme");
            } else {
                map.putString("scheme", scheme);
            }

            if (host == null || host.length() == 0) {
                map.putNull("host");
            } else {
                map.putString("host", host);
            }

            if (port == -1) {
                map.putNull("port");
            } else {
                map.putInt("port", port);
            }

            if (path == null || path.length() == 0) {
                map.putNull("path");
            } else {
                map.putString("path", path);
            }

            if (query == null || query.length() == 0) {
                map.putNull("query");
            } else {
                map.putString("query", query);
            }

            if (fregment == null || fregment.length() == 0) {
                map.putNull("fregment");
            } else {
                map.putString("fregment", fregment);
            }

            results.pushMap(map);
        }


        ReactApplicationContext context = getReactApplicationContext();
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_HANDLE_URL, results);

        // Both callers hold DeepLink's lock here: handleIntent is synchronized, and startObserving
        // locks it. A link therefore cannot be added between the emit and this clear and then be
        // lost.
        DeepLink.getInstance().clearDeepLinks();
    }

    @ReactMethod
    void startObserving() {
        // Set before the flush, so any intent handled after this point is forwarded directly
        // instead of waiting in the queue.
        mBeListenedByJs = true;

        // Flushes links that arrived before JS subscribed, holding DeepLink's lock as handleIntent
        // does, so no link is added while the queue is sent and cleared.
        synchronized (DeepLink.getInstance()) {
            sendUrl();
        }
    }

    @ReactMethod
    void stopObserving() {
        mBeListenedByJs = false;
    }

    @Override
    public String getName() {
        return "RNDeepLink";
    }
}
