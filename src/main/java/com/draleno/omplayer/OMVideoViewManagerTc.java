/*
 * React Native view manager for RCTOMVideoViewTc. It creates OMVideoViewTc views and passes each
 * JavaScript prop to the view's player, converting units and parsing strings on the way. It
 * exports one direct event per OMVideoPlayerTc.Events value and the scale modes as ordinal
 * strings. It tracks the view that is currently fullscreen, so the static cancelFullscreen can
 * dismiss it through the instance constructed last. When a view is dropped, its player's resources
 * are cleaned up.
 */
package com.draleno.omplayer;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.yqritc.scalablevideoview.ScalableType;

import java.util.Map;

import javax.annotation.Nullable;

public class OMVideoViewManagerTc extends SimpleViewManager<OMVideoViewTc> {

    /**
     * Component name that JavaScript uses to render this view.
     */
    public static final String REACT_CLASS = "RCTOMVideoViewTc";
    public static final String PROP_SRC = "src";
    public static final String PROP_SRC_URI = "uri";
    public static final String PROP_SRC_TYPE = "type";
    public static final String PROP_SRC_IS_NETWORK = "isNetwork";
    public static final String PROP_SRC_IS_ASSET = "isAsset";
    public static final String PROP_RESIZE_MODE = "resizeMode";
    public static final String PROP_REPEAT = "repeat";
    public static final String PROP_PAUSED = "paused";
    public static final String PROP_MUTED = "muted";
    public static final String PROP_VOLUME = "volume";
    public static final String PROP_SEEK = "currentTime";
    public static final String PROP_RATE = "rate";
    public static final String PROP_PLAY_IN_BACKGROUND = "playInBackground";
    public static final String PROP_CONTROLS = "controls";
    public static final String PROP_FULLSCREEN = "fullscreen";
    public static final String PROP_DISPLAY_TEXT = "displayText";
    public static final String PROP_DISPLAY_TEXT_SIZE = "displayTextSize";
    public static final String PROP_DISPLAY_DELAY = "displayDelay";
    public static final String PROP_SRC_MAINVER = "mainVer";
    public static final String PROP_SRC_PATCHVER = "patchVer";
    /**
     * The JavaScript prop named cookie reaches the player as its token.
     */
    public static final String PROP_TOKEN= "cookie";

    /**
     * Assigned by every constructor call, so the instance constructed last wins; cancelFullscreen
     * requires that one has been constructed.
     */
    private static OMVideoViewManagerTc _sInstance;

    /**
     * The view that is currently fullscreen; it is set through setFullScreenView and cleared by
     * internalCancelFullscreen.
     */
    private OMVideoViewTc mFullScreenView = null;

    OMVideoViewManagerTc(){
        _sInstance = this;
    }

    @Override
    protected OMVideoViewTc createViewInstance(ThemedReactContext context) {
        return new OMVideoViewTc(context,this);
    }

    @Override
    public void onDropViewInstance(OMVideoViewTc view) {
        super.onDropViewInstance(view);
        // Cleans up the player's resources once the view is dropped, so a discarded view does not
        // keep its media.
        view.getPlayer().cleanupMediaPlayerResources();
    }

    @Override
    @Nullable
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        // Each event is registered under its own name, so a JavaScript prop of that name receives
        // it.
        for (OMVideoPlayerTc.Events event : OMVideoPlayerTc.Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    @Nullable
    public Map getExportedViewConstants() {
        // Values are ordinals written as strings, which setResizeMode parses back; for example
        // ScaleAspectFit carries FIT_CENTER's ordinal. ScaleNone maps to LEFT_TOP, not to NONE.
        return MapBuilder.of(
                "ScaleNone", Integer.toString(ScalableType.LEFT_TOP.ordinal()),
                "ScaleToFill", Integer.toString(ScalableType.FIT_XY.ordinal()),
                "ScaleAspectFit", Integer.toString(ScalableType.FIT_CENTER.ordinal()),
                "ScaleAspectFill", Integer.toString(ScalableType.CENTER_CROP.ordinal())
        );
    }

    @ReactProp(name = PROP_TOKEN)
    public void setToken(final OMVideoViewTc videoView, @Nullable String token) {
        videoView.getPlayer().setToken(token);
    }

    @ReactProp(name = PROP_DISPLAY_TEXT)
    public void setDisplayText(final OMVideoViewTc videoView, @Nullable String text) {
        videoView.getPlayer().setDisplayText(text);
    }

    @ReactProp(name = PROP_DISPLAY_TEXT_SIZE)
    public void setDisplayTextSize(final OMVideoViewTc videoView, @Nullable float size) {
        videoView.getPlayer().setDisplayTextSize(size);
    }

    @ReactProp(name = PROP_DISPLAY_DELAY)
    public void setDisplayDelay(final OMVideoViewTc videoView, @Nullable float delay) {
        // The float is truncated to a long, so a delay of 1500.7 becomes 1500.
        videoView.getPlayer().setDisplayDelay((long)delay);
    }

    @ReactProp(name = PROP_SRC)
    public void setSrc(final OMVideoViewTc videoView, @Nullable String src) {
        videoView.getPlayer().setSrc(src);
    }

    @ReactProp(name = PROP_RESIZE_MODE)
    public void setResizeMode(final OMVideoViewTc videoView, final String resizeModeOrdinalString) {
        // Expects one of the exported ordinal strings; non-numeric text makes parseInt throw, and
        // an ordinal out of range throws on the array index.
        videoView.getPlayer().setResizeModeModifier(ScalableType.values()[Integer.parseInt(resizeModeOrdinalString)]);
    }

    @ReactProp(name = PROP_REPEAT, defaultBoolean = false)
    public void setRepeat(final OMVideoViewTc videoView, final boolean repeat) {
        videoView.getPlayer().setRepeatModifier(repeat);
    }

    /**
     * Defaults to paused, so a view plays only after JavaScript sets paused to false.
     */
    @ReactProp(name = PROP_PAUSED, defaultBoolean = true)
    public void setPaused(final OMVideoViewTc videoView, final boolean paused) {
        videoView.getPlayer().setPausedModifier(paused);
    }

    @ReactProp(name = PROP_MUTED, defaultBoolean = false)
    public void setMuted(final OMVideoViewTc videoView, final boolean muted) {
        videoView.getPlayer().setMutedModifier(muted);
    }

    @ReactProp(name = PROP_VOLUME, defaultFloat = 1.0f)
    public void setVolume(final OMVideoViewTc videoView, final float volume) {
        videoView.getPlayer().setVolumeModifier(volume);
    }

    @ReactProp(name = PROP_SEEK)
    public void setSeek(final OMVideoViewTc videoView, final float seek) {
        // currentTime arrives in seconds and is rounded to milliseconds, so 12.3456 becomes 12346.
        videoView.getPlayer().seekTo(Math.round(seek * 1000.0f));
    }

    @ReactProp(name = PROP_RATE)
    public void setRate(final OMVideoViewTc videoView, final float rate) {
        videoView.getPlayer().setRateModifier(rate);
    }

    @ReactProp(name = PROP_PLAY_IN_BACKGROUND, defaultBoolean = false)
    public void setPlayInBackground(final OMVideoViewTc videoView, final boolean playInBackground) {
        videoView.getPlayer().setPlayInBackground(playInBackground);
    }

    @ReactProp(name = PROP_CONTROLS, defaultBoolean = false)
    public void setControls(final OMVideoViewTc videoView, final boolean controls) {
        videoView.getPlayer().setControls(controls);
    }

    @ReactProp(name = PROP_FULLSCREEN, defaultBoolean = false)
    public void setFullscreen(final OMVideoViewTc videoView, final boolean fullscreen) {
        videoView.setFullscreen(fullscreen);
        // Registers this view's fullscreen manager with the module on every fullscreen change,
        // true or false, so hideFullScreenView acts on the last view that received the prop.
        OMVideoPlayerModule.setFullScreenManager(videoView.getFullScreenManager());
    }

    public void setFullScreenView(final OMVideoViewTc videoView){
        mFullScreenView = videoView;
    }

    /**
     * Returns true only when a fullscreen view existed and was told to leave fullscreen; the
     * reference is then cleared, so a second call returns false.
     */
    public boolean internalCancelFullscreen(){
        if (mFullScreenView != null){
            mFullScreenView.setFullscreen(false);
            mFullScreenView = null;
            return true;
        }
        return false;
    }

    /**
     * Static, so code without a reference to the manager can dismiss fullscreen through the
     * instance constructed last.
     */
    public static boolean cancelFullscreen(){
        return _sInstance.internalCancelFullscreen();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
