/*
 * Wraps one IjkMediaPlayer as an audio player and reports each state change and progress tick as
 * an event, tagged with the player id, through the owning module's sendEvent. setSrc resets the
 * native player, sets a data source and starts asynchronous preparation. onPrepared then marks the
 * player valid, reports the duration and calls applyModifiers to replay the stored repeat, pause
 * and mute settings. Requested state lives in fields, so calls made before preparation still take
 * effect once it finishes, while mMediaPlayerValid gates the calls that need a prepared player. A
 * 250 ms handler loop reports position while playing, and audio-focus changes pause and resume
 * playback.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.ijk.media.player.IMediaPlayer;
import com.tencent.ijk.media.player.IjkMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the native player's prepare, error, buffering, completion and info callbacks, which
 * initializeMediaPlayerIfNeeded routes to this instance.
 */
public class OMAudioPlayerIjk implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener {
    // Events
    public static final String EVENT_PROP_NATURALSIZE            = "naturalSize";
    public static final String EVENT_PROP_WIDTH                  = "width";
    public static final String EVENT_PROP_HEIGHT                 = "height";
    public static final String EVENT_PROP_ORIENTATION            = "orientation";
    public static final String EVENT_PROP_DURATION               = "duration";
    public static final String EVENT_PROP_PLAYABLE_DURATION      = "playableDuration";
    public static final String EVENT_PROP_SEEK_TIME              = "seekTime";
    public static final String EVENT_PROP_CURRENT_TIME           = "currentTime";

    public static final String EVENT_PROP_ERROR           = "error";

    public static final String EVENT_PROP_WHAT                         = "what";
    public static final String EVENT_PROP_EXTRA                        = "extra";
    public static final String EVENT_PROP_REVERSE                      = "canPlayReverse";
    public static final String EVENT_PROP_FAST_FORWARD                 = "canPlayFastForward";
    public static final String EVENT_PROP_SLOW_FORWARD                 = "canPlaySlowForward";
    public static final String EVENT_PROP_SLOW_REVERSE                 = "canPlaySlowReverse";
    public static final String EVENT_PROP_STEP_BACKWARD                = "canStepBackward";
    public static final String EVENT_PROP_STEP_FORWARD                 = "canStepForward";

    /**
     * Supplies the Context used for system services and data sources, and the channel every event
     * goes out on.
     */
    private OMAudioPlayerModuleIjk mAudioPlayerModule = null;
    private Integer mPlayerId = 0;
    /**
     * When set, the token is sent as an "ijkplayer_" user agent on http sources. A .m3u8 source is
     * refused while it is null.
     */
    private String mToken = null;
    /**
     * Last source that setSrc accepted. A .m3u8 source given while mToken is null is dropped, not
     * stored here.
     */
    private String mSrcUriString = null;
    private IjkMediaPlayer mMediaPlayer;
    /**
     * True only from onPrepared until stop, an error or the next setSrc.
     */
    private boolean mMediaPlayerValid = false;
    /**
     * Set on completion. It stops the progress ticks until a new source or a seek to a point before
     * the end clears it.
     */
    private boolean isCompleted = false;
    /**
     * Duration in milliseconds from onPrepared. It is 0 before then, so the buffered estimate is 0
     * and seek skips its completion check.
     */
    private long mAudioDuration = 0;
    /**
     * Estimated buffered milliseconds, reported as playableDuration in each progress tick.
     */
    private int mAudioBufferedDuration = 0;
    /**
     * Marks a pause caused by a call, so the call ending resumes only playback that the call
     * stopped.
     */
    private boolean mPauseBecauseCall = false;

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs this
     * player, and progress ticks run on that thread.
     */
    private Handler mProgressUpdateHandler = new Handler();
    private Runnable mProgressUpdateRunnable = null;

    private boolean mRepeat = false;
    /**
     * Requested state starts paused, so a prepared source does not start until play() is called.
     */
    private boolean mPaused = true;
    private boolean mMuted = false;
    private float mVolume = 1.0f;
    /**
     * Reapplied after every reset in setSrc, because reset drops it from the native player.
     */
    private float mRate = 1.0f;

    private AudioManager mAm;
    /**
     * True while playback is paused because audio focus was lost.
     */
    private boolean mAutoPause = false;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // mAutoPause is set after pause() because pause() clears it.
                case AudioManager.AUDIOFOCUS_LOSS: {
                    if (mMediaPlayer.isPlaying()) {
                        pause();
                        mAutoPause = true;
                    }
                    break;
                }
                // Resumes only if a focus loss caused the pause. play() and pause() clear
                // mAutoPause.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mAutoPause && !mMediaPlayer.isPlaying()) {
                        play();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mMediaPlayer.isPlaying()) {
                        pause();
                        mAutoPause = true;
                    }
                    break;
            }
        }
    };

    /**
     * Creates the native player at once, so setVolume and setRate can reach it even before any
     * source is set.
     */
    public OMAudioPlayerIjk(Integer playerId, OMAudioPlayerModuleIjk module) {
        this.mPlayerId = playerId;
        this.mAudioPlayerModule = module;
        mAm = (AudioManager) this.mAudioPlayerModule.getContext().getSystemService(Context.AUDIO_SERVICE);

        initializeMediaPlayerIfNeeded();
        mProgressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                 // Returning without reposting ends the tick chain. play() and applyModifiers
                 // start a new chain.
                 if (!mMediaPlayerValid || isCompleted || mPaused) {
                    return;
                }

                WritableMap event = Arguments.createMap();
                // Milliseconds become seconds, so a position of 1500 is sent as 1.5.
                event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPosition() / 1000.0);
                event.putDouble(EVENT_PROP_PLAYABLE_DURATION, mAudioBufferedDuration / 1000.0);
                event.putInt("id", mPlayerId);
                mAudioPlayerModule.sendEvent("OMAudioProgress", event);

                // Reposts itself, giving one progress event every 250 ms while the player is
                // valid, playing and not completed.
                mProgressUpdateHandler.postDelayed(mProgressUpdateRunnable, 250);
            }
        };
    }

    /**
     * Asks for full focus on the music stream. play() and applyModifiers start nothing unless the
     * request is granted.
     */
    private boolean requestAudioFocus(){
        if(mAm.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            return true;
        }
        return false;
    }

    /**
     * Pauses playback while a call rings or is active, and resumes it when the line goes idle, but
     * only if this listener made the pause.
     */
    private void initTelephonyListener() {
        TelephonyManager mgr = (TelephonyManager)mAudioPlayerModule.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(new PhoneStateListener()
                   {
                       @Override
                       public void onCallStateChanged(int state, String incomingNumber) {
                           switch(state){
                               case TelephonyManager.CALL_STATE_IDLE:
                                   if (mPauseBecauseCall) {
                                       mPauseBecauseCall = false;
                                       play();
                                   }

                                   break;
                               case TelephonyManager.CALL_STATE_OFFHOOK:
                               case TelephonyManager.CALL_STATE_RINGING:
                                   if (mMediaPlayer.isPlaying()) {
                                       mPauseBecauseCall = true;
                                       pause();
                                   }

                                   break;
                               default:
                                   break;
                           }
                           super.onCallStateChanged(state, incomingNumber);
                       }
                   },
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Builds the native player only once. Each later source reuses it through reset in setSrc.
     */
    private void initializeMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayerValid = false;
            mMediaPlayer = new IjkMediaPlayer();
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnInfoListener(this);
        }
    }

    /**
     * Runs from onPrepared after mMediaPlayerValid is set; setRepeat and setMuted would only store
     * their values without that flag.
     */
    private void applyModifiers() {
        setRepeat(mRepeat);
        // A pause requested before preparation wins here, so the player stays paused.
        if (mPaused) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } else {
            // Start/resume media player if not paused
            if(requestAudioFocus()) {
                mMediaPlayer.start();
                mProgressUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
                mProgressUpdateHandler.post(mProgressUpdateRunnable);
            }
        }
        setMuted(mMuted);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Must come before applyModifiers, whose setters act only on a valid player.
        mMediaPlayerValid = true;

        // The duration is in milliseconds, so 185000 is reported as 185.0 seconds.
        mAudioDuration = mp.getDuration();
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_DURATION, mAudioDuration / 1000.0);
        event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPosition() / 1000.0);
        // Every capability flag is reported as true, whatever the source is.
        event.putBoolean(EVENT_PROP_FAST_FORWARD, true);
        event.putBoolean(EVENT_PROP_SLOW_FORWARD, true);
        event.putBoolean(EVENT_PROP_SLOW_REVERSE, true);
        event.putBoolean(EVENT_PROP_REVERSE, true);
        event.putBoolean(EVENT_PROP_FAST_FORWARD, true);
        event.putBoolean(EVENT_PROP_STEP_BACKWARD, true);
        event.putBoolean(EVENT_PROP_STEP_FORWARD, true);
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent("OMAudioLoad", event);

        applyModifiers();

    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        WritableMap error = Arguments.createMap();
        error.putInt(EVENT_PROP_WHAT, what);
        error.putInt(EVENT_PROP_EXTRA, extra);

        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        event.putInt("id", mPlayerId);
        // The player is in the error state: progress ticks, play, pause and seek leave it alone.
        mMediaPlayerValid = false;
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        mAudioPlayerModule.sendEvent("OMAudioError",event);

        // Returning true marks the error as handled by this listener.
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);

        switch (what) {
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                mAudioPlayerModule.sendEvent("OMReadyForPlay", event);
                break;
            }
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:  {
                mAudioPlayerModule.sendEvent("onOMVideoLoadStalled", event);
                break;
            }
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                mAudioPlayerModule.sendEvent("onOMVideoLoadResume", event);
                break;
            }
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // Turns the buffered percentage into milliseconds. With a duration of 200000 and 37
        // percent, 200000 × 37 / 100.0 gives 74000. Dividing by 100.0 keeps the fraction until
        // rounding.
        mAudioBufferedDuration = (int) Math.round((mAudioDuration * percent) / 100.0);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // The next progress tick sees this flag and stops the loop.
        isCompleted = true;
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        mAudioPlayerModule.sendEvent("OMAudioEnd", event);
    }

    public void setAudioPlayerModule(OMAudioPlayerModuleIjk module) {
        this.mAudioPlayerModule = module;
    }

    public void setAudioPlayerId (final  Integer playerId) {
        this.mPlayerId = playerId;
    }

    /**
     * Storing the token and then reloading the current .m3u8 source makes the new user agent apply
     * to it. Playback restarts from preparation.
     */
    public void setToken (final String token){
        this.mToken = token;

        if (this.mSrcUriString !=null && this.mSrcUriString.endsWith(".m3u8")) {
            setSrc(this.mSrcUriString);
        }
    }

    public void setSrc(final String uriString) {
        // Null input is ignored, and so is a .m3u8 source without a token. Neither case sends an
        // event.
        if (uriString == null || (uriString.endsWith(".m3u8") && mToken == null)) {
            return;
        }

        this.mSrcUriString = uriString;

        // Clears all state from the previous source, so ticks, seeks and setters wait for the new
        // onPrepared.
        mMediaPlayerValid = false;
        isCompleted = false;
        mAudioDuration = 0;
        mAudioBufferedDuration = 0;

        initializeMediaPlayerIfNeeded();
        // Returns the native player to its idle state, which allows a new data source.
        mMediaPlayer.reset();

        try {
            // Any scheme that starts with "http" goes this way, with cookies taken from the
            // WebView cookie store for that URL and sent as a header.
            if (uriString.startsWith("http")) {
                CookieManager cookieManager = CookieManager.getInstance();
                Uri httpsUriObj = Uri.parse(uriString);
                String cookies = cookieManager.getCookie(httpsUriObj.buildUpon().build().toString());

                Map<String, String> headers = new HashMap<String, String>();
                if (cookies != null) {
                    headers.put("Cookie", cookies);
                }
                if (mToken !=null) {
                    // The token goes out twice: as the user_agent format option and as a
                    // User-Agent header.
                    mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", "ijkplayer_"+mToken);
                    headers.put("User-Agent", "ijkplayer_"+mToken);
                }

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(this.mAudioPlayerModule.getContext(), httpsUriObj, headers);
            }
            else if (uriString.startsWith("content://")) {
                Uri contentUriObj = Uri.parse(uriString);
                mMediaPlayer.setDataSource(this.mAudioPlayerModule.getContext(), contentUriObj);
            }
            else {
                // Any other string is handed over as a plain path.
                mMediaPlayer.setDataSource(uriString);
            }
            mMediaPlayer.setRate(mRate);

        } catch (Exception ex) {
            WritableMap eventError = Arguments.createMap();
            eventError.putString("src", uriString);
            eventError.putInt("id", mPlayerId);
            eventError.putString(EVENT_PROP_ERROR, ex.getMessage());

            mAudioPlayerModule.sendEvent("OMAudioError", eventError);
            return;
        };

        WritableMap src = Arguments.createMap();
        src.putString("uri", uriString);

        WritableMap event = Arguments.createMap();
        event.putMap("src", src);
        event.putInt("id", mPlayerId);
        // Sent before prepareAsync, so listeners see the load start before OMAudioLoad or
        // OMAudioError.
        mAudioPlayerModule.sendEvent("OMAudioLoadStart", event);

        try {
            // Returns at once. Either onPrepared or onError follows later.
            mMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            WritableMap eventError = Arguments.createMap();
            eventError.putString("src", uriString);
            eventError.putInt("id", mPlayerId);
            eventError.putString(EVENT_PROP_ERROR, ex.getMessage());

            mAudioPlayerModule.sendEvent("OMAudioError", eventError);
        }
    }

    /**
     * Always stored. The value reaches the native player now only if it is prepared; otherwise
     * applyModifiers applies it later.
     */
    public void setRepeat(final boolean property) {
        mRepeat = property;
        if (mMediaPlayerValid) {
            mMediaPlayer.setLooping(property);
        }
    }

    /**
     * Muting is done by setting both channels to 0, so mVolume survives and comes back on unmute.
     */
    public void setMuted(final boolean property) {
        mMuted = property;
        if (!mMediaPlayerValid) {
            return;
        }

        if (mMuted) {
            mMediaPlayer.setVolume(0, 0);
        } else {
            mMediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    public void setVolume(final Float property) {
        mVolume = property;
        // A muted player stays silent; the stored volume applies on unmute
        if (!mMuted) {
            mMediaPlayer.setVolume(property,property);
        }
    }

    /**
     * Goes straight to the native player and is kept for the next setSrc.
     */
    public void setRate(final Float property) {
        mRate = property;
        mMediaPlayer.setRate(property);
    }

    /**
     * The event reports the position before the seek together with the target, both in seconds.
     */
    public void seek(int msec)
    {
        if(!mMediaPlayerValid){
            return;
        }
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPosition() / 1000.0);
        event.putDouble(EVENT_PROP_SEEK_TIME, msec / 1000.0);
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent("OMAudioSeek", event);

        mMediaPlayer.seekTo(msec);

        // Seeking earlier than the end re-arms ticks. With a duration of 180000, a seek to 60000
        // clears isCompleted, while a seek to 180000 leaves it set. Ticks restart only on the next
        // play().
        if (isCompleted && mAudioDuration != 0 && msec < mAudioDuration) {
            isCompleted = false;
        }
    }

    /**
     * If focus is refused, nothing changes and no event is sent. If the player is not prepared
     * yet, clearing mPaused makes onPrepared start playback.
     */
    public void play() {
        if (!requestAudioFocus()) { return; }

        mPaused = false;
        mAutoPause = false;

        if (!mMediaPlayerValid) {
            return;
        }

        mMediaPlayer.start();
        // Drops a tick still pending, so only one tick chain runs.
        mProgressUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
        mProgressUpdateHandler.post(mProgressUpdateRunnable);

        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent("OMPlaybackResume", event);
    }

    public void pause() {
        // Set before the validity check, so a pause issued before preparation keeps playback from
        // starting in onPrepared. An explicit pause also ends a focus-loss pause.
        mPaused = true;
        mAutoPause = false;


        if (!mMediaPlayerValid) {
            return;
        }
        // No tick is cancelled here, because the next tick sees mPaused and ends the chain.
        mMediaPlayer.pause();

        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent("OMPlaybackStalled", event);
    }

    /**
     * Does nothing unless the player is prepared. It sends OMAudioEnd, the same event as natural
     * completion.
     */
    public void stop()
    {
        if(!mMediaPlayerValid){
            return;
        }
        mMediaPlayer.stop();
        // A stopped player needs setSrc to prepare it again before it plays.
        mMediaPlayerValid = false;
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        WritableMap event = Arguments. createMap();
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent("OMAudioEnd", event);
    }

    /**
     * Called when the player is discarded. stop() leaves a player that is not prepared alone, so
     * focus and the native player are let go here too.
     */
    public void release() {
        stop();
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        mMediaPlayer.release();
    }
}
