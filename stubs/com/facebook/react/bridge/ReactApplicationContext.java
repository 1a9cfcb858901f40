/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.bridge;

import android.content.Context;

/** The React context over the application. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
