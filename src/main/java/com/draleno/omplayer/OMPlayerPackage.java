/*
 * Builds a new set of four modules on the given context for each call, and two video view managers
 * that take no context. Arrays.asList gives fixed-size lists, so callers can read entries but not
 * add or remove them.
 */
package com.draleno.omplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the audio player modules, the fullscreen module and both video view managers with the
 * host app.
 */
public class OMPlayerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new OMAudioPlayerModule(reactContext),
                new OMAudioPlayerModuleIjk(reactContext),
                new OMAudioPlayerModuleTc(reactContext),
                new OMVideoPlayerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The OMVideoViewManager constructor stores itself as the static instance, so each call
        // here replaces the manager that cancelFullscreen acts on.
        return Arrays.<ViewManager>asList(new OMVideoViewManager(), new OMVideoViewManagerTc());
    }
}
