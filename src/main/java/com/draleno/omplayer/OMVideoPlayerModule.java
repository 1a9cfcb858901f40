/*
 * Exposes a React Native module called OMVideoPlayerManager, whose hideFullScreenView hides the
 * fullscreen manager that was registered most recently, on the UI thread. The view manager
 * registers that manager through the static setFullScreenManager whenever its fullscreen prop is
 * set.
 */
package com.draleno.omplayer;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.ref.WeakReference;

public class OMVideoPlayerModule extends ReactContextBaseJavaModule {

    /**
     * Static, so every module instance shares the last registration; weak, so the module does not
     * keep the manager alive; null until the first registration.
     */
    private static WeakReference<OMFullScreenManager> fullScreenManagerRef;
    public OMVideoPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static void setFullScreenManager(OMFullScreenManager mgr) {
        OMVideoPlayerModule.fullScreenManagerRef = new WeakReference<OMFullScreenManager>(mgr);
    }

    @ReactMethod
    public void hideFullScreenView() {
        Activity activity = this.getCurrentActivity();
        // Without a current activity there is no fullscreen view on screen to hide.
        if (activity == null) {
            return;
        }
        // The hide touches views, so it runs on the UI thread rather than the thread that called
        // the React method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OMVideoPlayerModule.fullScreenManagerRef != null) {
                    OMFullScreenManager mgr = OMVideoPlayerModule.fullScreenManagerRef.get();
                    if (mgr != null) {
                        mgr.hide();
                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        // Name under which JavaScript looks up this module.
        return "OMVideoPlayerManager";
    }
}
