/*
 * A React Native module, registered as "OMAudioPlayerManager", that holds OMAudioPlayer instances
 * in a map keyed by integer ids and forwards JavaScript calls to them. createAudioPlayer returns a
 * new id through a callback. Every other method looks the player up by that id. For an unknown id,
 * the setters and playback methods call nothing and emit "OMPlayerError" carrying that id instead.
 * sendEvent sends named events to JavaScript through the device event emitter, and players leave
 * the map only through releaseAudioPlayer.
 */
package com.draleno.omplayer;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class OMAudioPlayerModule extends ReactContextBaseJavaModule {

    /**
     * Incremented before use, so the first id handed out is 1.
     */
    private Integer nextPlayerId = 0;
    private Map<Integer, OMAudioPlayer> players = new HashMap<>();

    public OMAudioPlayerModule (ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Each constant maps an event name to itself, so JavaScript can subscribe by name.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Export any constants to be used in your native module
        constants.put("OMAudioLoadStart", "OMAudioLoadStart");
        constants.put("OMAudioLoad", "OMAudioLoad");
        constants.put("OMAudioError", "OMAudioError");
        constants.put("OMAudioProgress", "OMAudioProgress");
        constants.put("OMAudioSeek", "OMAudioSeek");
        constants.put("OMAudioEnd", "OMAudioEnd");

        constants.put("OMReadyForPlay", "OMReadyForPlay");
        constants.put("OMPlaybackStalled", "OMPlaybackStalled");
        constants.put("OMPlaybackResume", "OMPlaybackResume");
        constants.put("OMPlaybackRateChange", "OMPlaybackRateChange");
        constants.put("OMPlayerError", "OMPlayerError");

        return constants;

    }

    /**
     * Pre-increments and stores the counter. The first call returns 1, the next 2.
     */
    private Integer getPlayerId() {
        nextPlayerId = ++nextPlayerId;

        return  nextPlayerId;
    }

    private OMAudioPlayer getPlayer(Integer playerId) {
        return players.get(playerId);
    }

    private void setPlayer(Integer playerId, OMAudioPlayer player){
        players.put(playerId, player);
    }

    /**
     * Emits to JavaScript by name. params may be null.
     */
    public void sendEvent(String eventName, @Nullable ReadableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public ReactApplicationContext getContext() {
        return this.getReactApplicationContext();
    }

    @Override
    public String getName() {
        return "OMAudioPlayerManager";
    }

    /**
     * Callback convention is (null, id) on success and (message) on failure. An id taken before a
     * failing constructor is not reused.
     */
    @ReactMethod
    public void createAudioPlayer(Callback callback) {
        try{
            Integer playerId = getPlayerId();
            setPlayer(playerId, new OMAudioPlayer(playerId, this));
            callback.invoke(null, playerId);
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }

    /**
     * An unknown id does nothing and sends no error event. If release throws, the exception is
     * swallowed and the entry stays in the map.
     */
    @ReactMethod
    public void releaseAudioPlayer(Integer playerId) {
        try {
            OMAudioPlayer player = this.getPlayer(playerId);
            if (player != null) {
                player.release();
            }
            players.remove(playerId);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Forwards the token to the player, which may reload a current .m3u8 source.
     */
    @ReactMethod
    public void setToken(String token, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.setToken(token);
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    /**
     * A null or refused source leaves the player as it was, with no event from here.
     */
    @ReactMethod
    public void setSrc(String uriString, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.setSrc(uriString);
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    @ReactMethod
    public void setRepeat(boolean property, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.setRepeat(property);
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    @ReactMethod
    public void setMuted(boolean property, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.setMuted(property);
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    @ReactMethod
    public void setVolume(Float property, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.setVolume(property);
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    /**
     * Applied to the player at once.
     */
    @ReactMethod
    public void setRate(Float property, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.setRate(property);
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    /**
     * Math.round on a float gives an int, and seconds become milliseconds.
     */
    @ReactMethod
    public void seek (Float sec, Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            // The value is converted from seconds to whole milliseconds. For example, 42.5 becomes
            // 42500.
            player.seek(Math.round(sec * 1000f));
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    /**
     * Whether playback starts depends on audio focus and on whether the player is prepared.
     */
    @ReactMethod
    public void play(Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.play();
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    @ReactMethod
    public void pause(Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.pause();
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }

    /**
     * Only an id not in the map produces an error event here.
     */
    @ReactMethod
    public void stop(Integer playerId) {
        OMAudioPlayer player = this.getPlayer(playerId);
        if (player != null) {
            player.stop();
        } else {
            WritableMap paramsMap = new WritableNativeMap();
            paramsMap.putInt("id", playerId);
            sendEvent("OMPlayerError", paramsMap);
        }
    }
}
