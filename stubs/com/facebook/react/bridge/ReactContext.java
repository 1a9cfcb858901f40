/*
 * Stand-in for React Native (a host program whose Android native libraries do not load on a
 * desktop JVM): only the members that this library, its packages and the example host call.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Android context that also reaches the native modules and JS. Each call on a JS module goes
 * to the handler the host has set; with none set, it is dropped.
 */
public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final List<LifecycleEventListener> mLifecycleEventListeners = new ArrayList<>();
    private volatile InvocationHandler mJSModuleHandler;
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        InvocationHandler handler = mJSModuleHandler;
                        return handler == null ? null : handler.invoke(proxy, method, args);
                    }
                }));
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(mNativeModules.get(moduleInterface));
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    /** Host: where calls on JS modules go. */
    public void setJSModuleHandler(InvocationHandler handler) {
        mJSModuleHandler = handler;
    }

    /** Host: makes the modules that the packages created reachable through getNativeModule. */
    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getClass(), module);
        }
    }

    /** Host: the activity came to the foreground. */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }
}
