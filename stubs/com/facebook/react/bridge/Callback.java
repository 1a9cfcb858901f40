/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.bridge;

/** A JS function handed to a module method; each invoke reaches JS once. */
public interface Callback {
    void invoke(Object... args);
}
