/*
 * Stands in for the React Native runtime under Robolectric. start wires a context whose JS module
 * calls are printed as event lines, builds every package's modules and view managers, and prints
 * each module's constants. step then parses one script line and dispatches it to a module method,
 * view creation, a prop, a touch or an intent. Methods and props are found by reflection, and
 * their JSON arguments are converted to bridge types, with Callbacks replaced by printers. All
 * output passes through print, so the consumer given to start sees every line in one order.
 */
package com.draleno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.draleno.deeplink.DeepLink;
import com.draleno.deeplink.DeepLinkPackage;
import com.draleno.filesystem.FileSystemPackage;
import com.draleno.omplayer.OMPlayerPackage;
import com.draleno.omplayer.OMVideoViewManager;
import com.draleno.omplayer.OMVideoViewManagerTc;
import com.draleno.requests.RequestsPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The example host: does React Native's part under Robolectric. It joins the four packages as an
 * app does and runs a script of JS-side calls, printing what JS would receive. Run it with
 * {@code mvn -q test -Dtest=ReactHost -Dscript=example/demo.txt}; tests drive it step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    /**
     * Modules and view managers are created from each package in this order. A later one with the
     * same name replaces an earlier one in the maps.
     */
    static final List<ReactPackage> PACKAGES = Arrays.asList(new DeepLinkPackage(),
            new FileSystemPackage(), new RequestsPackage(), new OMPlayerPackage());

    /**
     * Set by start. start must therefore run before any step, because print writes here.
     */
    private Consumer<String> mOut;
    private Application mApplication;
    private Activity mActivity;
    private ReactApplicationContext mContext;
    /**
     * Modules are keyed by getName, the name a call step uses before the dot.
     */
    private final Map<String, NativeModule> mModules = new HashMap<>();
    /**
     * View managers are keyed by getName, the class name a view step gives.
     */
    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    /**
     * Views are keyed by the tag the script chose. mManagerOfView holds the manager for the same
     * tag, so prop and drop can reach it.
     */
    private final Map<Integer, View> mViews = new HashMap<>();
    private final Map<Integer, ViewManager> mManagerOfView = new HashMap<>();
    /**
     * Holds the constants of all modules merged into one map, so a later module's key of the same
     * name overrides an earlier one.
     */
    private final Map<String, Object> mConstants = new HashMap<>();

    /**
     * Runs as a JUnit test so that Robolectric provides the Android environment. The script path
     * is read from the script system property, and each line of it is run as one step.
     */
    @Test
    public void runScript() throws Exception {
        start(System.out::println);
        String script = System.getProperty("script", "example/demo.txt");
        for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            step(line);
        }
    }

    /** Builds the context and a resumed activity, creates every package's modules and views. */
    public void start(Consumer<String> out) {
        mOut = out;
        mApplication = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, so views can be attached to
        // it.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mContext = new ReactApplicationContext(mApplication);
        // Every JS module call lands here. emit(name, body) prints the name and body,
        // receiveEvent(tag, name, body) prints the view tag as well, and any other method is
        // ignored.
        mContext.setJSModuleHandler((proxy, method, args) -> {
            if (method.getName().equals("emit")) {
                print("event " + args[0] + " " + json(args[1]));
            } else if (method.getName().equals("receiveEvent")) {
                print("event " + args[0] + " " + args[1] + " " + json(args[2]));
            }
            return null;
        });
        // Marks the host as resumed with this activity, so modules that ask the context for the
        // current activity get it.
        mContext.onHostResume(mActivity);

        // Registers the data directory with the StatFs shadow. The block counts come from the real
        // disk's total, free and usable bytes divided by the shadow's block size, so storage
        // queries from modules see numbers. The int casts cap each count at about 2.1 billion
        // blocks.
        File data = Environment.getDataDirectory();
        data.mkdirs();
        ShadowStatFs.registerStats(data, (int) (data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (data.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));

        // Modules from every package are collected first and registered together. View managers
        // are only kept by name, because views are created later by view steps.
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : PACKAGES) {
            modules.addAll(reactPackage.createNativeModules(mContext));
            for (ViewManager manager : reactPackage.createViewManagers(mContext)) {
                mViewManagers.put(manager.getName(), manager);
            }
        }
        mContext.registerNativeModules(modules);
        for (NativeModule module : modules) {
            mModules.put(module.getName(), module);
            // The cast requires every module to extend ReactContextBaseJavaModule. The TreeMap
            // sorts the keys, so the printed constants come out in the same order on every run.
            Map<String, Object> constants = ((ReactContextBaseJavaModule) module).getConstants();
            if (constants != null) {
                mConstants.putAll(constants);
                print("constants " + module.getName() + " " + json(new TreeMap<>(constants)));
            }
        }
    }

    /**
     * Runs one line of a script; a step that throws is printed and the script goes on. A
     * ${Name} in the line stands for the module constant of that name, as JS would read it.
     */
    public void step(String line) {
        String trimmed = line.trim();
        // Substitution uses String.valueOf, so a string constant is inserted without quotes and a
        // name no module exports is left as written. This runs before the blank and comment
        // checks.
        for (Map.Entry<String, Object> constant : mConstants.entrySet()) {
            trimmed = trimmed.replace("${" + constant.getKey() + "}", String.valueOf(constant.getValue()));
        }
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        try {
            // A line splits into at most three parts: the verb, its first argument and the rest
            // kept whole, so JSON arguments may contain spaces. For example call M.f [1, "a b"]
            // gives call, M.f and [1, "a b"].
            String[] parts = trimmed.split("\\s+", 3);
            switch (parts[0]) {
                case "call": {
                    String[] target = parts[1].split("\\.");
                    // With no third part, the method is looked up with an empty argument list.
                    call(target[0], target[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"));
                    break;
                }
                case "view": {
                    int tag = Integer.parseInt(parts[1]);
                    ViewManager manager = mViewManagers.get(parts[2]);
                    // The view is created through its manager with a themed context tied to the
                    // activity. It is then added to the content area at full size, so it is
                    // attached and gets a layout.
                    View view = manager.createView(tag, new ThemedReactContext(mContext, mActivity));
                    mViews.put(tag, view);
                    mManagerOfView.put(tag, manager);
                    mActivity.addContentView(view, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    break;
                }
                case "prop": {
                    // The line reads prop tag name value. The value is parsed as one JSON value,
                    // so strings need quotes and null resets the prop.
                    String[] rest = parts[2].split("\\s+", 2);
                    prop(Integer.parseInt(parts[1]), rest[0], new JSONTokener(rest[1]).nextValue());
                    break;
                }
                case "drop": {
                    int tag = Integer.parseInt(parts[1]);
                    View view = mViews.remove(tag);
                    // The manager's onDropViewInstance runs while the view is still attached. Only
                    // after that is the view removed from its parent.
                    mManagerOfView.remove(tag).onDropViewInstance(view);
                    ((ViewGroup) view.getParent()).removeView(view);
                    break;
                }
                case "click": {
                    // The third part is a resource id name. It is resolved in the activity's
                    // package and then looked up inside the view with the given tag.
                    int id = mActivity.getResources().getIdentifier(parts[2], "id", mActivity.getPackageName());
                    mViews.get(Integer.parseInt(parts[1])).findViewById(id).performClick();
                    break;
                }
                case "tap":
                case "swipe":
                    // Both verbs share touch. Two coordinates make a tap, and four make a swipe
                    // from the first point to the second.
                    touch(mViews.get(Integer.parseInt(parts[1])), parts[2].split("\\s+"));
                    break;
                case "back":
                    // back tries both video managers. Each returns whether it closed a fullscreen
                    // view, and the result is ignored here.
                    OMVideoViewManager.cancelFullscreen();
                    OMVideoViewManagerTc.cancelFullscreen();
                    break;
                case "link":
                    // Hands a VIEW intent with the parsed URI straight to the DeepLink singleton.
                    DeepLink.getInstance().handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1])));
                    break;
                case "media":
                    // Gives the media player shadow a source with the given duration in ms and no
                    // preparation delay, so players that load that path have media information for
                    // it.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(parts[1]),
                            new ShadowMediaPlayer.MediaInfo(Integer.parseInt(parts[2]), 0));
                    break;
                case "wait":
                    waitFor(Long.parseLong(parts[1]));
                    break;
                default:
                    // An unknown verb is caught below and printed as an error line like any other
                    // failure, and the script goes on.
                    throw new IllegalArgumentException("unknown step " + parts[0]);
            }
            // After each step the main looper runs everything due now, so posted UI work and
            // callbacks finish before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable e) {
            // Reflective invoke wraps whatever the method threw, so the wrapped cause is printed
            // instead.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            print("error " + trimmed + " " + cause);
        }
        // Runs even after an error. getNextStartedActivity removes each intent as it returns it,
        // so every started activity is printed exactly once.
        for (Intent intent; (intent = shadowOf(mApplication).getNextStartedActivity()) != null; ) {
            print("started " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
    }

    /** Real time passes for background threads while the main looper runs what falls due. */
    public void waitFor(long millis) throws InterruptedException {
        // Time advances in 10 ms slices: real sleep for background threads, then the same span of
        // looper time. A value that is not a multiple of 10 rounds up, so 25 ms takes three
        // slices, 30 ms.
        for (long passed = 0; passed < millis; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public View getView(int tag) {
        return mViews.get(tag);
    }

    /**
     * Synchronized because events and callbacks may print from other threads. The lock keeps each
     * line whole and delivered one at a time.
     */
    private synchronized void print(String line) {
        mOut.accept(line);
    }

    private void call(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = mModules.get(moduleName);
        // Only methods declared on the module's own class are searched. The first ReactMethod with
        // this name and as many parameters as the JSON array has entries is chosen, so overloads
        // are told apart by count alone.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A Callback parameter still takes up its JSON slot without reading it, so a
                    // script puts any placeholder there, such as null.
                    values[i] = types[i] == Callback.class
                            ? callback(moduleName + "." + methodName) : convert(args.get(i), types[i]);
                }
                // setAccessible lets the call reach module methods that are not public.
                method.setAccessible(true);
                method.invoke(module, values);
                return;
            }
        }
        // No match by name and count ends up as an error line printed by step.
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    private Callback callback(String name) {
        // Each time the callback is invoked it prints the call's name and its arguments as a JSON
        // array, so a callback invoked twice prints two lines.
        return results -> print("callback " + name + " " + json(Arrays.asList(results)));
    }

    private void prop(int tag, String name, Object value) throws Exception {
        View view = mViews.get(tag);
        ViewManager manager = mManagerOfView.get(tag);
        // getMethods includes inherited public methods, so props declared on a base manager are
        // found too. The first method whose ReactProp name matches is used.
        for (Method method : manager.getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                // Parameter 0 is the view and parameter 1 is the value, as ReactProp setters are
                // declared.
                Class<?> type = method.getParameterTypes()[1];
                // A prop set to null is reset to its default, as the UI manager does.
                Object converted = value != JSONObject.NULL ? convert(value, type)
                        : type == boolean.class ? prop.defaultBoolean()
                        : type == float.class ? prop.defaultFloat() : null;
                method.invoke(manager, view, converted);
                return;
            }
        }
        throw new NoSuchMethodException(manager.getName() + "." + name);
    }

    /**
     * Event times are synthetic. The down event is at the current uptime, moves follow 20 ms apart
     * and the up comes at 120 ms. For swipe 0 0 100 50 the moves reach (20,10), (40,20) and so on
     * up to (100,50), and the up lands at (100,50); for a tap it lands at the down point.
     */
    private static void touch(View view, String[] xy) {
        float[] p = new float[xy.length];
        for (int i = 0; i < xy.length; i++) {
            p[i] = Float.parseFloat(xy[i]);
        }
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        if (p.length == 4) {
            for (int i = 1; i <= 5; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                        p[0] + (p[2] - p[0]) * i / 5, p[1] + (p[3] - p[1]) * i / 5, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP,
                p[p.length - 2], p[p.length - 1], 0));
    }

    /**
     * Converts a JSON value to the parameter type. Numbers narrow to int, float or double, and
     * booleans pass through. toString turns a number given for a String parameter into its text,
     * and objects and arrays become bridge maps and arrays. JSON null becomes Java null whatever
     * the type.
     */
    private Object convert(Object value, Class<?> type) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        } else if (type == Integer.class || type == int.class) {
            // intValue truncates, so 2.9 becomes 2.
            return ((Number) value).intValue();
        } else if (type == Float.class || type == float.class) {
            return ((Number) value).floatValue();
        } else if (type == Double.class || type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == Boolean.class || type == boolean.class) {
            return value;
        } else if (type == String.class) {
            return value.toString();
        } else if (type == ReadableMap.class) {
            return toMap((JSONObject) value);
        } else if (type == ReadableArray.class) {
            return toArray((JSONArray) value);
        }
        throw new IllegalArgumentException("no conversion to " + type);
    }

    /**
     * Builds the map key by key, recursing into nested objects and arrays. Integers stay ints,
     * while other numbers, longs beyond int range included, become doubles.
     */
    private static WritableMap toMap(JSONObject object) throws Exception {
        WritableMap map = new WritableNativeMap();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value == JSONObject.NULL) {
                map.putNull(key);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else {
                map.putArray(key, toArray((JSONArray) value));
            }
        }
        return map;
    }

    /**
     * Only objects keep their structure. Every other element, including numbers, booleans, null
     * and nested arrays, is pushed as its string form, so [1, true] arrives as ["1", "true"].
     */
    private static WritableArray toArray(JSONArray json) throws Exception {
        WritableArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toMap((JSONObject) value));
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /** JS's view of a value, as JSON text. */
    static String json(Object value) {
        // Android's JSON escapes every '/', which JSON allows but nobody needs.
        return String.valueOf(JSONObject.wrap(plain(value))).replace("\\/", "/");
    }

    /**
     * Turns bridge maps and arrays into plain collections that JSONObject.wrap can render. Lists
     * are converted item by item because callback results arrive as a list that may hold bridge
     * values.
     */
    private static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        } else if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(plain(item));
            }
            return items;
        }
        return value;
    }
}
