/*
 * Plays one audio source per instance through the Tencent VOD player and reports its state to a
 * React Native module as events tagged with the player id. setSrc builds request headers, creates
 * or reuses the player and starts loading with autoplay off. The player's callbacks arrive in
 * onPlayEvent, which routes them to onPrepared, onCompletion and onError. Requested pause, repeat
 * and mute states are kept in fields and only pushed to the player once mMediaPlayerValid is true,
 * so onPrepared replays them through applyModifiers. Audio focus changes, and the phone-call
 * listener once registered, pause and resume playback through the same play and pause methods.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;

import java.util.HashMap;
import java.util.Map;

// Audio player backed by the Tencent VOD player.
public class OMAudioPlayerTc implements ITXVodPlayListener {

  /**
   * Keys of the maps sent through the module; the capability flags are filled in onPrepared, and
   * the time values in onPrepared, seek and progress events.
   */
  public static final String EVENT_PROP_FAST_FORWARD = "canPlayFastForward";
  public static final String EVENT_PROP_SLOW_FORWARD = "canPlaySlowForward";
  public static final String EVENT_PROP_SLOW_REVERSE = "canPlaySlowReverse";
  public static final String EVENT_PROP_REVERSE = "canPlayReverse";
  public static final String EVENT_PROP_STEP_FORWARD = "canStepForward";
  public static final String EVENT_PROP_STEP_BACKWARD = "canStepBackward";
  public static final String EVENT_PROP_DURATION = "duration";
  public static final String EVENT_PROP_CURRENT_TIME = "currentTime";
  public static final String EVENT_PROP_NATURALSIZE = "naturalSize";
  public static final String EVENT_PROP_WIDTH = "width";
  public static final String EVENT_PROP_HEIGHT = "height";
  public static final String EVENT_PROP_ORIENTATION = "orientation";
  public static final String EVENT_PROP_SEEK_TIME = "seekTime";
  public static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
  public static final String EVENT_PROP_ERROR = "error";

  // Error Property
  public static final String EVENT_PROP_WHAT = "what";
  public static final String EVENT_PROP_EXTRA = "extra";

  private static final String TAG = OMAudioPlayerTc.class.getSimpleName();
  /**
   * Receives every event through sendEvent and supplies the context used for system services;
   * setAudioPlayerModule can replace it.
   */
  private OMAudioPlayerModuleTc mAudioPlayerModule = null;

  //播放进度相关
  private int progress;
  /**
   * Last values read from a progress event, all in milliseconds.
   */
  private int duration;
  private int playable;

  /**
   * Null until the first source is set up and again after stop(); setSrc reuses it while it
   * exists.
   */
  private TXVodPlayer mMediaPlayer; //腾讯播放器
  private Integer mPlayerId = 0;
  private String mToken = null; // Sent as the User-Agent header
  private String mSrcUriString = null;
  private boolean mMediaPlayerValid = false; // True if mMediaPlayer is in prepared, started, paused or completed state.
  /**
   * Set when playback ends; cleared when a pause state is applied or a seek lands before the
   * cached duration.
   */
  private boolean isCompleted = false;
  /**
   * Duration in milliseconds cached from progress events; it is 0 until the first one arrives and
   * after each setSrc, which seek treats as unknown.
   */
  private int mAudioDuration = 0;
  private int mAudioBufferedDuration = 0;
  /**
   * Set only when a call pauses playing audio, so the idle state resumes only what the call
   * paused.
   */
  private boolean mPauseBecauseCall = false;
  private Handler mProgressUpdateHandler = new Handler();
  private Runnable mProgressUpdateRunnable = null;

  private boolean mRepeat = false;
  /**
   * Requested state: true is paused, false is playing, null after completion; applyModifiers skips
   * the pause state while it is null.
   */
  private volatile Boolean mPaused = true;
  private boolean mMuted = false;
  private float mVolume = 1.0f;
  private float mRate = 1.0f;
  /**
   * True only while a focus loss has paused playing audio; any explicit play or pause clears it.
   */
  private boolean mAutoPause = false;
  private ReactApplicationContext mThemedReactContext = null;

  private AudioManager mAm;

  private TXVodPlayConfig mVodPlayConfig = null;

  /**
   * Both temporary and lasting focus loss pause playing audio, and regaining focus restarts only
   * audio that a focus loss stopped. Other focus changes are ignored.
   */
  private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS: {
          if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pause();
            // Set after pause() because pause() clears it.
            mAutoPause = true;
          }
          break;
        }
        case AudioManager.AUDIOFOCUS_GAIN: {
          if (mAutoPause && !mMediaPlayer.isPlaying()) {
            play();
          }
          break;
        }
      }
    }
  };

  /**
   * The AudioManager comes from the module's context, so the module must be given here; the React
   * context is kept for creating the player and showing toasts.
   */
  public OMAudioPlayerTc(Integer playerId, OMAudioPlayerModuleTc audioPlayerModule, ReactApplicationContext reactContext) {
    mPlayerId = playerId;
    mAudioPlayerModule = audioPlayerModule;
    mAm = (AudioManager)mAudioPlayerModule.getContext().getSystemService(Context.AUDIO_SERVICE);
    mThemedReactContext = reactContext;
  }

  /**
   * Asks for lasting focus on the music stream and returns true only if it is granted; play and
   * setPausedModifier start nothing when it is refused.
   */
  private boolean requestAudioFocus() {
    int result = mAm.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
  }

  /**
   * Pauses playing audio while a call rings or is active and resumes it when the line goes idle.
   * The flag is set before pause() because pause() leaves it alone, and cleared before play() so a
   * later idle state does not resume again.
   */
  private void initTelephonyListener() {
    TelephonyManager telephonyManager = (TelephonyManager)mAudioPlayerModule.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
          if (mMediaPlayer.isPlaying()) {
            mPauseBecauseCall = true;
            pause();
          }
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
          if (mPauseBecauseCall) {
            mPauseBecauseCall = false;
            play();
          }
        }
        super.onCallStateChanged(state, incomingNumber);
      }
    }, PhoneStateListener.LISTEN_CALL_STATE);
  }

  /**
   * The player and its config are built only when no player exists. The headers are set on every
   * call, so a reused player fetches the next source with the current token and cookies.
   */
  private void initializeMediaPlayerIfNeeded(Map<String,String> headers) {
    if (mMediaPlayer == null) {
      // A new player has no prepared source yet.
      mMediaPlayerValid = false;
      mMediaPlayer = new TXVodPlayer(mThemedReactContext); //初始化腾讯播放器
      mVodPlayConfig = new TXVodPlayConfig(); // 播放器配置
      mMediaPlayer.setAutoPlay(false); // A prepared source waits for a play request.
      mMediaPlayer.setVodListener(this);
    }
    mVodPlayConfig.setHeaders(headers);
    mMediaPlayer.setConfig(mVodPlayConfig);
  }

  /**
   * Applies a pause state to a prepared player; unlike play() and pause() it sends no event and
   * leaves mAutoPause alone.
   */
  public void setPausedModifier(final boolean paused) {
    if (!mMediaPlayerValid) {
      return;
    }

    // Reference comparison works because both sides are the shared Boolean instances. A null
    // mPaused never matches, so the state is always applied after completion. A recorded state
    // the player does not show (a fresh source, or a start focus refused) is applied again.
    if (mPaused == Boolean.valueOf(paused) && mMediaPlayer.isPlaying() != paused) {
      // Nothing to do;
      return;
    }

    mPaused = paused;
    Log.d(TAG, "mPaused: mPaused=" + mPaused);
    // Any applied state means playback is no longer at its end.
    isCompleted = false;

    if (mPaused) {
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.pause();
      }
    } else {
      if (requestAudioFocus()) {
        if (!mMediaPlayer.isPlaying()) {
          // A prepared source waits for this, as autoplay is off.
          mMediaPlayer.resume();
        }
      }
    }
  }

  /**
   * Replays the stored repeat, pause and mute states, which the setters only record while the
   * player is not prepared; the volume is applied along with the mute state.
   */
  private void applyModifiers() {
    setRepeat(mRepeat);
    if (mPaused != null) {
      setPausedModifier(mPaused);
    }
    setMuted(mMuted);
  }

  /**
   * Called from onPlayEvent. The player must be marked valid before applyModifiers, since each
   * setter returns early otherwise. The load event carries duration, current position and
   * capability flags that are always true.
   */
  public void onPrepared(TXVodPlayer mediaPlayer) {
    mMediaPlayerValid = true;

    WritableMap event = Arguments.createMap();
    event.putDouble(EVENT_PROP_DURATION, mediaPlayer.getDuration());
    event.putDouble(EVENT_PROP_CURRENT_TIME, mMediaPlayer.getCurrentPlaybackTime());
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

  /**
   * Sends OMAudioError with what and extra nested under error, gives up audio focus and returns
   * true.
   */
  public boolean onError(TXVodPlayer mp, int what, int extra) {
    WritableMap error = Arguments.createMap();
    error.putInt(EVENT_PROP_WHAT, what);
    error.putInt(EVENT_PROP_EXTRA, extra);

    WritableMap event = Arguments.createMap();
    event.putMap(EVENT_PROP_ERROR, error);
    event.putInt("id", mPlayerId);
    mAm.abandonAudioFocus(mAudioFocusChangeListener);
    mAudioPlayerModule.sendEvent("OMAudioError", event);

    return true;
  }

  /**
   * Sets mPaused to null so applyModifiers skips the pause state, gives up focus and sends
   * OMAudioEnd.
   */
  public void onCompletion(TXVodPlayer mp) {
    isCompleted = true;
    mPaused = null; // Yet this ID can still be used for resuming

    Log.d(TAG, "mPaused: " + mPaused);
    WritableMap event = Arguments.createMap();
    event.putInt("id", mPlayerId);
    mAm.abandonAudioFocus(mAudioFocusChangeListener);
    mAudioPlayerModule.sendEvent("OMAudioEnd", event);
    // Rewinds the source so a later resume starts it from the beginning.
    mp.seek(0);
  }

  public void setAudioPlayerModule(OMAudioPlayerModuleTc audioPlayerModule) {
    mAudioPlayerModule = audioPlayerModule;
  }

  public void setAudioPlayerId(Integer id) {
    mPlayerId = id;
  }

  /**
   * Reloads a pending or current .m3u8 source, which setSrc holds back while no token exists;
   * other sources keep their old headers until the next setSrc.
   */
  public void setToken(String token) {
    mToken = token;
    if (mSrcUriString != null && mSrcUriString.endsWith(".m3u8")) {
      setSrc(mSrcUriString);
    }
  }

  /**
   * Stores the source and, for .m3u8, waits for a token. Otherwise it clears the prepared flag and
   * cached durations, stops current playback, builds headers, sends OMAudioLoadStart and starts
   * loading; with autoplay off, the source plays only once onPrepared applies a play state.
   */
  public void setSrc(String srcUriString) {
    mSrcUriString = srcUriString;

    if (srcUriString.endsWith(".m3u8") && (mToken == null)) {
      return;
    }

    mMediaPlayerValid = false;
    mAudioDuration = 0;
    mAudioBufferedDuration = 0;

    if (mMediaPlayer != null) { //复用播放器
      // Stops the old source while keeping the player object for reuse.
      mMediaPlayer.stopPlay(false);
    }

    try {
      // Compile headers
      if (srcUriString.startsWith("http")) {
        // Cookies stored for this URL by the platform's CookieManager go with the request. The
        // header map is built fresh on each call, so a missing cookie or token simply leaves that
        // header out.
        String cookie = CookieManager.getInstance().getCookie(Uri.parse(srcUriString).buildUpon().build().toString());
        Map<String,String> headers = new HashMap<String,String>();
        if (cookie != null)
          headers.put("Cookie", cookie);
        if (mToken != null)
          headers.put("User-Agent", mToken);
        initializeMediaPlayerIfNeeded(headers);
      } else {
        // Sources that do not start with http get no headers.
        initializeMediaPlayerIfNeeded(null);
      }
    } catch(Exception ex) {
      // A setup failure sends OMAudioError with the source and the exception message as a string,
      // unlike onError's nested map, and loading is skipped.
      WritableMap event = Arguments.createMap();
      event.putString("src", srcUriString);
      event.putInt("id", mPlayerId);
      event.putString(EVENT_PROP_ERROR, ex.getMessage());
      mAudioPlayerModule.sendEvent("OMAudioError", event);
      return;
    }

    WritableMap src = Arguments.createMap();
    src.putString("uri", srcUriString);
    WritableMap event = Arguments.createMap();
    event.putMap("src", src);
    event.putInt("id", mPlayerId);
    mAudioPlayerModule.sendEvent("OMAudioLoadStart", event);
    mMediaPlayer.startPlay(srcUriString);
  }

  public void setRepeat(boolean repeat) {
    mRepeat = repeat;
    if (mMediaPlayerValid) {
      mMediaPlayer.setLoop(repeat);
    }
  }

  public void setMuted(boolean muted) {
    mMuted = muted;
    if (!mMediaPlayerValid) {
      return;
    }

    // Muting and the volume (0 to 1) go to the player's own output volume (0 to 100)
    if (muted) {
      mMediaPlayer.setAudioPlayoutVolume(0);
    } else {
      // Example: mVolume 0.5 gives Math.round(50.0) = 50, and 0.333 gives 33.
      mMediaPlayer.setAudioPlayoutVolume(Math.round(mVolume * 100));
    }
  }

  /**
   * Goes through setMuted so that mute keeps priority: a new volume is only heard while unmuted.
   */
  public void setVolume(Float volume) {
    mVolume = volume;
    setMuted(mMuted);
  }

  public void setRate(Float rate) {
    mRate = rate;
    if (mMediaPlayerValid) {
      mMediaPlayer.setRate(rate);
    }
  }

  /**
   * Sends an OMAudioProgress event before the player seeks; nothing happens before preparation.
   */
  public void seek(int time) {
    if (mMediaPlayerValid) {
      WritableMap event = Arguments.createMap();
      // time is in milliseconds. The event and the player take seconds with the fraction, e.g.
      // 2500 gives 2.5.
      event.putDouble(EVENT_PROP_CURRENT_TIME, (double)time / 1000);
      event.putDouble(EVENT_PROP_SEEK_TIME, (double)time / 1000);
      event.putInt("id", mPlayerId);
      mAudioPlayerModule.sendEvent("OMAudioProgress", event);
      mMediaPlayer.seek(time / 1000f); //单位不同

      if (isCompleted) {
        // Example: a cached duration of 180000 and a time of 60000 clear the flag; with a duration
        // of 0 it stays set.
        if ((mAudioDuration != 0) && time < mAudioDuration) {
          isCompleted = false;
        }
      }
    }
  }

  /**
   * Records the play state only when focus is granted, even before preparation so onPrepared
   * resumes it; OMPlaybackResume is sent only when the player was actually resumed.
   */
  public void play() {
    if (requestAudioFocus()) {
      mPaused = false;
      mAutoPause = false;

      if (!mMediaPlayerValid) {
        return;
      }
      mMediaPlayer.resume();

      WritableMap event = Arguments.createMap();
      event.putInt("id", mPlayerId);
      mAudioPlayerModule.sendEvent("OMPlaybackResume", event);
    }
  }

  public void pause() {
    // Recorded even when the player is not ready, so that applyModifiers pauses it once it is
    // prepared. An explicit pause also ends a focus-loss pause.
    mPaused = true;
    mAutoPause = false;

    if (!mMediaPlayerValid) {
      return;
    }

    mMediaPlayer.pause();
    WritableMap event = Arguments.createMap();
    event.putInt("id", mPlayerId);
    mAudioPlayerModule.sendEvent("OMPlaybackStalled", event);
  }

  /**
   * Only a prepared player is stopped and dropped. Sends OMAudioEnd just as onCompletion does.
   */
  public void stop() {
    if (!mMediaPlayerValid) {
      return;
    }

    if (mMediaPlayer != null) {
      mMediaPlayerValid = false; // ensure no further operation is performed on mMediaPlayer
      mMediaPlayer.stopPlay(true);
      // A null player makes the next setSrc build a new player and config.
      mMediaPlayer = null;
    }

    mAm.abandonAudioFocus(mAudioFocusChangeListener);

    WritableMap event = Arguments.createMap();
    event.putInt("id", mPlayerId);
    mAudioPlayerModule.sendEvent("OMAudioEnd", event);
  }

  /**
   * Called when the player is discarded. stop() leaves a player that is not prepared alone, so
   * focus and the player are let go here too.
   */
  public void release() {
    stop();
    mAm.abandonAudioFocus(mAudioFocusChangeListener);
    if (mMediaPlayer != null) {
      mMediaPlayer.stopPlay(true);
    }
  }

  @Override
  public void onPlayEvent(TXVodPlayer txVodPlayer, int event, Bundle bundle) {
    if (event != 2005) { //2005重复事件太多了
      String playEventLog = "receive event: " + event + ", " + bundle.getString("EVT_MSG");
      Log.d(TAG, playEventLog);
    }

    if (event == 2005) { // playback progress
      // Values are milliseconds and are sent in seconds, e.g. progress 2500 becomes currentTime
      // 2.5.
      progress = bundle.getInt("EVT_PLAY_PROGRESS_MS");
      duration = bundle.getInt("EVT_PLAY_DURATION_MS");
      playable = bundle.getInt("EVT_PLAYABLE_DURATION_MS");

      // Only the duration is cached; seek compares against it.
      mAudioDuration = duration; // Cache duration
      WritableMap props = Arguments.createMap();
      props.putDouble(EVENT_PROP_CURRENT_TIME, (double)progress / 1000);
      props.putDouble(EVENT_PROP_PLAYABLE_DURATION, (double)playable / 1000);
      props.putInt("id", mPlayerId);
      mAudioPlayerModule.sendEvent("OMAudioProgress", props);
      Log.d(TAG, String.format("PROGRESS:%d:%d:%d", progress, duration, playable));
    } else if (event == 2006) {
      Log.d(TAG, "mVodPlayerPreload resume");
      onCompletion(txVodPlayer);//结束播放
    } else if (event == -2301 || event == -2303 || event == -2305) { // playback errors
      txVodPlayer.pause();
      // The event code is passed as both what and extra.
      onError(txVodPlayer, event, event); //错误退出
    } else if (event == 2013) {
      onPrepared(txVodPlayer);
    } else if (event == 2103) {
      txVodPlayer.resume();
    }

    if (event < 0) {
      // Any negative code, including those not handled above, shows the player's message as a
      // short toast.
      Toast.makeText(mThemedReactContext, bundle.getString("EVT_MSG"), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {
  }
}
