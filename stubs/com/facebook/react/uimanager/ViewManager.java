/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

import javax.annotation.Nullable;

/** Makes and drops the native views of one JS component. */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Makes a view for the JS tag, which becomes its id. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public void onDropViewInstance(T view) {
    }

    @Nullable
    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    @Nullable
    public Map getExportedViewConstants() {
        return null;
    }
}
