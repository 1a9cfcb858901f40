/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.bridge;

/** An interface implemented on the JS side; calls on it reach JS. */
public interface JavaScriptModule {
}
