/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views have no children of their own on the JS side. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
