/*
 * Holds one process-wide queue of URIs taken from incoming intents. Once a React context is
 * registered, it also asks DeepLinkModule to forward them. Links that arrive before then stay
 * queued until the module sends them and clears the queue.
 */
package com.draleno.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;

public class DeepLink {
    private ReactApplicationContext mReactContext = null;
    private ArrayList<Uri> mDeepLinks = new ArrayList<>();

    private DeepLink() {

    }

    /**
     * Holder class that builds the single instance the first time getInstance runs; class
     * initialization in the JVM makes that creation happen only once.
     */
    private static class SingletonHandler {
        public static DeepLink instance = new DeepLink();
    }

    public static DeepLink getInstance() {
        return SingletonHandler.instance;
    }

    public void setApplicationContext(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    public synchronized void handleIntent(Intent intent) {

        Uri intentUri = intent.getData();

        if (intentUri == null) {
            return;
        }

        // The link is queued even when it is forwarded at once, because sendUrl emits the whole
        // list and then clears it.
        mDeepLinks.add(intentUri);

        if (mReactContext == null) {
            return;
        }

        DeepLinkModule module = mReactContext.getNativeModule(DeepLinkModule.class);

        module.handleUrl(intentUri);
    }

    public ArrayList<Uri> getDeepLinks() {
        return mDeepLinks;
    }

    public void clearDeepLinks() {
        mDeepLinks.clear();
    }
}
