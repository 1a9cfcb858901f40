/*
 * Drives one Android MediaPlayer for a React Native module and reports what it does as events,
 * each tagged with the player's id and with times in seconds. Callers may set the wanted state
 * (paused, repeat, muted, volume) at any time; it is kept in fields and pushed to the player once
 * onPrepared marks it valid. play, pause, seek and stop act on the player only while it is valid.
 * setSrc resets the player and prepares it synchronously, holding back .m3u8 sources until
 * setToken supplies a token. A Handler loop sends progress every 250 ms while playing, and audio
 * focus changes pause and resume playback.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered as all five listeners of its MediaPlayer, so every callback below arrives on this one
 * object.
 */
public class OMAudioPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener {
    private OMAudioPlayerModule mAudioPlayerModule = null;
    /**
     * Put into every event as "id" so the receiving side can tell players apart.
     */
    private Integer mPlayerId = 0;
    /**
     * While null, an .m3u8 source waits; once set, http requests send it as the User-Agent header.
     */
    private String mToken = null;
    /**
     * The last source passed to setSrc, kept even while loading waits, so setToken can load it
     * later.
     */
    private String mSrcUriString = null;

    /**
     * Keys of the event maps; time values under them are in seconds, from millisecond figures
     * divided by 1000.0.
     */
    public static final String EVENT_PROP_DURATION = "duration";
    public static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    public static final String EVENT_PROP_SEEK_TIME = "seekTime";
    public static final String EVENT_PROP_CURRENT_TIME = "currentTime";
    public static final String EVENT_PROP_NATURALSIZE = "naturalSize";
    public static final String EVENT_PROP_WIDTH = "width";
    public static final String EVENT_PROP_HEIGHT = "height";
    public static final String EVENT_PROP_ORIENTATION = "orientation";
    public static final String EVENT_PROP_STEP_FORWARD = "canStepForward";
    public static final String EVENT_PROP_STEP_BACKWARD = "canStepBackward";
    public static final String EVENT_PROP_FAST_FORWARD = "canPlayFastForward";
    public static final String EVENT_PROP_SLOW_FORWARD = "canPlaySlowForward";
    public static final String EVENT_PROP_SLOW_REVERSE = "canPlaySlowReverse";
    public static final String EVENT_PROP_REVERSE = "canPlayReverse";
    public static final String EVENT_PROP_WHAT = "what";
    public static final String EVENT_PROP_EXTRA = "extra";
    public static final String EVENT_PROP_ERROR = "error";

    private boolean mMediaPlayerValid = false; // True if mMediaPlayer is in prepared, started, paused or completed state.
    /**
     * Set by onCompletion. A new source or a seek to before the end clears it. While it is set,
     * the progress loop stops.
     */
    private boolean isCompleted = false;
    private MediaPlayer mMediaPlayer;
    /**
     * Milliseconds from getDuration at prepare; zero before that, and seek treats zero as not
     * known.
     */
    private int mAudioDuration = 0;
    /**
     * Milliseconds buffered, rebuilt from the percentage in onBufferingUpdate and sent as
     * playableDuration.
     */
    private int mAudioBufferedDuration = 0;
    /**
     * Set only when the call listener paused a playing player, so the end of a call resumes only
     * that pause.
     */
    private boolean mPauseBecauseCall = false;

    /**
     * Created on the constructing thread's Looper, so every progress tick runs on that thread.
     */
    private Handler mProgressUpdateHandler = new Handler();
    private Runnable mProgressUpdateRunnable = null;

    private boolean mRepeat = false;
    /**
     * The wanted state, not the player's: play and pause set it even before prepare, and
     * applyModifiers then starts or holds the player to match.
     */
    private boolean mPaused = true;
    private boolean mMuted = false;
    private float mVolume = 1.0f;
    private float mRate = 1.0f;
    /**
     * Marks a pause caused by losing audio focus. play() and pause() clear it, so regaining focus
     * never overrides an explicit play or pause.
     */
    private boolean mAutoPause = false;

    private AudioManager mAm;
    /**
     * One instance serves every request and abandon call, since the system matches
     * abandonAudioFocus to the listener given in the request.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Resumes only after a focus-loss pause. A pause requested through
                            // pause() sets mAutoPause false.
                            if (mAutoPause && !mMediaPlayer.isPlaying()) {
                                play();
                            }
                            break;
                        // Transient and permanent loss both pause; other changes, such as a
                        // can-duck loss, are ignored.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (mMediaPlayer.isPlaying()) {
                                pause();
                                // Must come after pause(), which clears the flag.
                                mAutoPause = true;
                            }
                            break;
                    }
                }
            };

    /**
     * Asks for lasting focus on the music stream and returns true only when it is granted; play
     * and applyModifiers start nothing without it.
     */
    private boolean requestAudioFocus() {
        int result = mAm.requestAudioFocus(
                mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Pauses a playing player when a call rings or is answered, and plays again when the line goes
     * idle, but only if this listener made the pause.
     */
    private void initTelephonyListener() {
        TelephonyManager telephonyManager = (TelephonyManager) mAudioPlayerModule.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mMediaPlayer.isPlaying()) {
                            // Set before pause(), which leaves this flag alone, unlike mAutoPause.
                            mPauseBecauseCall = true;
                            pause();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mPauseBecauseCall) {
                            mPauseBecauseCall = false;
                            play();
                        }
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public OMAudioPlayer(Integer id, OMAudioPlayerModule module) {
        mPlayerId = id;
        mAudioPlayerModule = module;
        mAm = (AudioManager) mAudioPlayerModule.getContext().getSystemService(Context.AUDIO_SERVICE);
        initializeMediaPlayerIfNeeded();
        // Each tick sends position and buffered time, then schedules the next one 250 ms later; an
        // early return on an invalid, finished or paused player ends the chain until play or
        // applyModifiers posts it again.
        mProgressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Check for update only when playing
                if (!mMediaPlayerValid || isCompleted || mPaused) {
                    return;
                }
                // Create map for event parameters
                WritableMap event = Arguments.createMap();
                // Example: a position of 12345 ms goes out as 12.345.
                event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPosition() / 1000.0);
                event.putDouble(EVENT_PROP_PLAYABLE_DURATION, mAudioBufferedDuration / 1000.0);
                event.putInt("id", mPlayerId);
                mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_PROGRESS, event);

                // Check for update after a short time
                mProgressUpdateHandler.postDelayed(mProgressUpdateRunnable, 250);
            }
        };

    }

    /**
     * Builds the player once and wires every callback to this object; later calls keep the
     * existing player.
     */
    private void initializeMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayerValid = false;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnInfoListener(this);
        }
    }

    // Apply modifiable settings once the media player is prepared
    private void applyModifiers() {
        // Runs on each prepare, so the stored repeat, paused, muted and volume choices take effect
        // on the new source.
        setRepeat(mRepeat);
        if (mPaused) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } else {
            // Without focus the player stays prepared but silent while mPaused stays false; unlike
            // play(), no resume event is sent here.
            if (requestAudioFocus()) {
                mMediaPlayer.start();
                mProgressUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
                mProgressUpdateHandler.post(mProgressUpdateRunnable);
            }
        }
        setMuted(mMuted);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on play, pause, seek, repeat and mute act on the player directly.
        mMediaPlayerValid = true;
        mAudioDuration = mp.getDuration();

        // Create map for event parameters
        WritableMap event = Arguments.createMap();
        // Example: a duration of 185000 ms is sent as 185.0.
        event.putDouble(EVENT_PROP_DURATION, mAudioDuration / 1000.0);
        event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPosition() / 1000.0);
        event.putBoolean(EVENT_PROP_FAST_FORWARD, true);
        event.putBoolean(EVENT_PROP_SLOW_FORWARD, true);
        event.putBoolean(EVENT_PROP_SLOW_REVERSE, true);
        event.putBoolean(EVENT_PROP_REVERSE, true);
        event.putBoolean(EVENT_PROP_FAST_FORWARD, true);
        event.putBoolean(EVENT_PROP_STEP_BACKWARD, true);
        event.putBoolean(EVENT_PROP_STEP_FORWARD, true);
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_LOAD, event);

        // Applied last, once the player is valid and mAudioDuration is known.
        applyModifiers();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        WritableMap error = Arguments.createMap();
        error.putInt(EVENT_PROP_WHAT, what);
        error.putInt(EVENT_PROP_EXTRA, extra);
        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        event.putInt("id", mPlayerId);
        // The player is in the error state: the progress loop, play, pause and seek leave it alone.
        mMediaPlayerValid = false;
        // Focus is handed back, since the player cannot sound again until a new source is
        // prepared.
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_ERROR, event);
        return true; // Otherwise onCompletion will be called
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        // Only the two buffering codes and the render-start code produce events; any other code is
        // ignored.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: // data stream has run out
                mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_LOAD_STALLED, event);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: // data stream returns
                mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_LOAD_RESUME, event);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_READY_FOR_PLAY, event);
                break;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffered duration derived from the buffered percentage of the total duration
        mAudioBufferedDuration = (int) Math.round(mAudioDuration * percent / 100.0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isCompleted = true;
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        // Focus goes back to the system at the natural end, as it does on error and stop.
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_END, event);
    }

    // Public API

    public void setAudioPlayerModule(OMAudioPlayerModule module) {
        mAudioPlayerModule = module;
    }

    public void setAudioPlayerId(Integer id) {
        mPlayerId = id;
    }

    // Reloads a pending .m3u8 source once the token is set
    public void setToken(String token) {
        // Every call reloads an .m3u8 source from scratch through a full reset in setSrc, even one
        // already playing.
        mToken = token;
        if ((mSrcUriString != null) && mSrcUriString.endsWith(".m3u8")) {
            setSrc(mSrcUriString);
        }
    }

    public void setSrc(final String srcUriString) {
        mSrcUriString = srcUriString;
        // .m3u8 sources are loaded only after the token is available
        if (srcUriString.endsWith(".m3u8") && (mToken == null)) {
            return;
        }
        // Marked invalid before reset, so play and pause during the load only record the wanted
        // state.
        mMediaPlayerValid = false;
        isCompleted = false;
        mAudioDuration = 0;
        mAudioBufferedDuration = 0;
        initializeMediaPlayerIfNeeded();
        // reset() returns the player to the idle state, the only one from which setDataSource is
        // allowed.
        mMediaPlayer.reset();

        try {
            // Also matches https.
            if (srcUriString.startsWith("http")) {
                // Pass the cookies stored for the url on to the player.
                CookieManager cookieManager = CookieManager.getInstance();
                Uri uri = Uri.parse(srcUriString);
                Uri baseUri = uri.buildUpon().build();
                // Cookies the WebView cookie store keeps for this url; null when there are none,
                // and then no Cookie header is sent.
                String cookieString = cookieManager.getCookie(baseUri.toString());

                Map<String, String> headers = new HashMap<>();
                if (null != cookieString) {
                    headers.put("Cookie", cookieString);
                }
                if (mToken != null) {
                    headers.put("User-Agent", mToken);
                }
                mMediaPlayer.setDataSource(mAudioPlayerModule.getContext(), uri, headers);
            } else if (srcUriString.startsWith("content://")) {
                Uri uri = Uri.parse(srcUriString);
                mMediaPlayer.setDataSource(mAudioPlayerModule.getContext(), uri);
            } else { // Local path
                mMediaPlayer.setDataSource(srcUriString);
            }
        } catch (Exception e) {
            // A bad source ends here with an error event carrying the exception message, and no
            // load-start event is sent.
            WritableMap event = Arguments.createMap();
            event.putString("src", srcUriString);
            event.putInt("id", mPlayerId);
            event.putString(EVENT_PROP_ERROR, e.getMessage());
            mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_ERROR, event);
            return;
        }

        WritableMap wrapper = Arguments.createMap();
        wrapper.putString("uri", srcUriString);

        WritableMap loadEvent = Arguments.createMap();
        loadEvent.putMap("src", wrapper);
        loadEvent.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_LOAD_START, loadEvent);

        try {
            // prepare() blocks until the media is ready or fails, so the calling thread waits on
            // network sources.
            mMediaPlayer.prepare();
        } catch (Exception e) {
            // A failed prepare leaves mMediaPlayerValid false, so later play, pause and seek calls
            // change only the stored state.
            WritableMap event = Arguments.createMap();
            event.putString("src", srcUriString);
            event.putInt("id", mPlayerId);
            event.putString(EVENT_PROP_ERROR, e.getMessage());
            mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_ERROR, event);
        }
    }

    public void setRepeat(boolean repeat) {
        mRepeat = repeat;
        // Before prepare the choice is only stored; applyModifiers applies it.
        if (mMediaPlayerValid) {
            mMediaPlayer.setLooping(mRepeat);
        }
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
        if (!mMediaPlayerValid) {
            return;
        }

        // Muting zeroes both channels but keeps mVolume, so unmuting restores the earlier level.
        if (mMuted) {
            mMediaPlayer.setVolume(0, 0);
        } else {
            mMediaPlayer.setVolume(mVolume, mVolume);
        }

    }

    public void setVolume(Float volume) {
        mVolume = volume;
        // A muted player stays silent; the stored volume applies on unmute
        if (!mMuted) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setRate(Float rate) {
        mRate = rate;
    }

    public void seek(int msec) {
        if (mMediaPlayerValid) {
            // Fire an event for the seek
            WritableMap event = Arguments.createMap();
            // The event is sent before seekTo, so currentTime is still the position being left.
            event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPosition() / 1000.0);
            event.putDouble(EVENT_PROP_SEEK_TIME, msec / 1000.0);
            event.putInt("id", mPlayerId);
            mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_SEEK, event);

            // Perform the seek
            mMediaPlayer.seekTo(msec);

            // If seeking out of an ended state, reset the isCompleted flag
            if (isCompleted && mAudioDuration != 0 && msec < mAudioDuration) {
                isCompleted = false;
            }
        }
    }

    public void play() {
        // If focus is refused nothing changes, not even mPaused.
        if (!requestAudioFocus()) {
            return;
        }
        mPaused = false;
        mAutoPause = false;
        // Not prepared yet: mPaused being false makes onPrepared start playback.
        if (!mMediaPlayerValid) {
            return;
        }
        mMediaPlayer.start();
        // Drops a tick still pending, so only one progress loop runs.
        mProgressUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
        mProgressUpdateHandler.post(mProgressUpdateRunnable);

        // Fire the event for UI
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_RESUME, event);
    }

    public void pause() {
        // The running progress tick sees mPaused and stops at its next run.
        mPaused = true;
        mAutoPause = false;
        if (!mMediaPlayerValid) {
            return;
        }
        mMediaPlayer.pause();

        // Fire the event for UI
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        // Pausing is reported under the stalled event name, and play() sends the resume name.
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_STALLED, event);
    }

    public void stop() {
        // Only a prepared player is stopped; mPaused is left as it was.
        if (!mMediaPlayerValid) {
            return;
        }
        mMediaPlayer.stop();
        // A stopped player must be prepared again, which only setSrc does, so it counts as invalid
        // until then.
        mMediaPlayerValid = false;
        mAm.abandonAudioFocus(mAudioFocusChangeListener);

        // Fire the event for UI
        WritableMap event = Arguments.createMap();
        event.putInt("id", mPlayerId);
        // Reported with the same end event that onCompletion sends.
        mAudioPlayerModule.sendEvent(OMAudioEvent.EVENT_AUDIO_END, event);
    }

    /**
     * Called when the player is discarded. stop() leaves a player that is not prepared alone, so
     * focus and the player are let go here too.
     */
    public void release() {
        // stop() runs first, so a prepared player is stopped and reports its end before release().
        stop();
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        mMediaPlayer.release();
    }
}
