/*
 * Bridges JavaScript to native OMAudioPlayerTc instances, each addressed by an integer id from a
 * counter that starts at 1. createAudioPlayer registers a player built with this module and the
 * stored React context, and returns its id through an error-first callback. Later calls find the
 * player by id and delegate to it, or emit OMPlayerError with the id if it is missing or released.
 * The players map and the id counter are the state shared across all calls.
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

public class OMAudioPlayerModuleTc extends ReactContextBaseJavaModule {
    /**
     * Holds the last issued id. It is incremented before use and never reset, so ids stay unique
     * for the life of the module even after players are released.
     */
    private Integer nextPlayerId = 0;
    /**
     * Only createAudioPlayer adds entries and only releaseAudioPlayer removes them. Every other
     * method just reads from this map.
     */
    private Map<Integer, OMAudioPlayerTc> players = new HashMap<>();

    /**
     * Kept so it can be passed straight into each new OMAudioPlayerTc. getContext still returns
     * the base class's context.
     */
    private ReactApplicationContext reactContext;

    public OMAudioPlayerModuleTc(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants(){
        // Event names map to themselves so the JavaScript side can subscribe using the same
        // strings that are emitted.
        Map<String, Object> constants = new HashMap<>();
        constants.put("OMAudioLoadStart","OMAudioLoadStart");
        constants.put("OMAudioLoad","OMAudioLoad");
        constants.put("OMAudioError","OMAudioError");
        constants.put("OMAudioProgress","OMAudioProgress");
        constants.put("OMAudioSeek","OMAudioSeek");
        constants.put("OMAudioEnd","OMAudioEnd");

        constants.put("OMReadyForPlay", "OMReadyForPlay");
        constants.put("OMPlaybackStalled", "OMPlaybackStalled");
        constants.put("OMPlaybackResume","OMPlaybackResume");
        constants.put("OMPlaybackRateChange","OMPlaybackRateChange");
        constants.put("OMPlayerError","OMPlayerError");
        return constants;
    }

    // Ids start at 1.
    private Integer getPlayerId(){
        return ++this.nextPlayerId;
    }

    /**
     * A null result means the id is unknown, and the calling method reports it as OMPlayerError
     * instead of throwing.
     */
    private OMAudioPlayerTc getPlayer(Integer playId){
        return this.players.get(playId);
    }
    private void setPlayer(Integer playId,OMAudioPlayerTc player){
        this.players.put(playId,player);
    }

    /**
     * Goes through the device event emitter, which every listener of that name receives. The
     * payload's id field lets a listener pick out its own player.
     */
    public void sendEvent(String eventName,ReadableMap params){
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,params);
    }
    public ReactApplicationContext getContext(){
        return getReactApplicationContext();
    }

    @ReactMethod
    public void createAudioPlayer(Callback callback) {
        try {
            Integer playerId = this.getPlayerId();
            // If construction throws, the id already taken is lost and the catch reports only the
            // exception message to the callback.
            this.setPlayer(playerId, new OMAudioPlayerTc(playerId,this,reactContext));
            // Success passes null as the error followed by the id, for example 2 for the second
            // player.
            callback.invoke(null,playerId);
        }catch (Exception e){
            callback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void releaseAudioPlayer(Integer playId) {
        try {
            OMAudioPlayerTc player = this.getPlayer(playId);
            // An exception from release is swallowed by the catch. The remove is then skipped and
            // the player stays registered.
            if (player!=null){player.release();}
            // This runs even when no player matched, and removing an absent key does nothing, so
            // releasing twice is harmless.
            this.players.remove(playId);
        }catch (Exception e){

        }
    }

    @ReactMethod
    public void setToken(String token,Integer playId) {
        // Each setter and transport method follows this lookup-then-delegate shape, and an unknown
        // id yields only an OMPlayerError event carrying that id.
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.setToken(token);
        }else {
            // The payload carries just the id, so JavaScript learns which player id failed but
            // gets no cause.
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    @ReactMethod
    public void setSrc(String url,Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.setSrc(url);
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    @ReactMethod
    public void setRepeat(boolean repeat,Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.setRepeat(repeat);
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }
    @ReactMethod
    public void setMuted(boolean mute,Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.setMuted(mute);
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }
    @ReactMethod
    public void setVolume(Float volume,Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.setVolume(volume);
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }
    @ReactMethod
    public void setRate(Float rate,Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.setRate(rate);
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    /**
     * A null time fails when unboxed in the multiply. Math.round on a float yields an int, so the
     * result fits the player's millisecond argument.
     */
    @ReactMethod
    public void seek(Float time,Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            // JS passes seconds and the player receives whole milliseconds, so 12.5 becomes 12500.
            player.seek(Math.round(time*1000.0F));
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    @ReactMethod
    public void play(Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.play();
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    @ReactMethod
    public void pause(Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.pause();
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    @ReactMethod
    public void stop(Integer playId) {
        OMAudioPlayerTc player = this.getPlayer(playId);
        if (player!=null){
            player.stop();
        }else {
            WritableMap innerEventParams = new WritableNativeMap();
            innerEventParams.putInt("id", playId);
            sendEvent("OMPlayerError",innerEventParams);
        }
    }

    @Override
    public String getName() {
        // This name differs from the Ijk module's, which keeps the two registrations distinct on
        // the JavaScript side.
        return "OMAudioPlayerManagerTc";
    }
}
