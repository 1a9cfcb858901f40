/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    /** The values as plain Java objects: nested maps and arrays become HashMaps and ArrayLists. */
    ArrayList<Object> toArrayList();
}
