/*
 * Gives the host one DeepLinkModule built on the context it is handed, and no view managers, so
 * this package adds a JS module but no native views.
 */
package com.draleno.deeplink;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "RNDeepLink" module with the host app.
 */
public class DeepLinkPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module. The singleton list is immutable, so the caller can read
        // it but not add to it.
        return Collections.<NativeModule>singletonList(new DeepLinkModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No view managers.
        return Collections.emptyList();
    }
}
