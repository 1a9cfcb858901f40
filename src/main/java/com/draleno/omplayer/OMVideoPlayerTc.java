/*
 * Embeds a TXVodPlayer in a React Native view and draws its own toolbar around it: play/pause,
 * seek bar, time label, speed picker, full-screen toggle and a screen lock. It reports playback to
 * JS through RCTEventEmitter, addressed to the parent view. JS props arrive through the setters
 * and the ...Modifier methods, which only store their values until a source is valid. setSrc
 * builds a fresh player for each source, and the player's prepared event leads to onPrepared,
 * which calls applyModifiers to push the stored values. Player events drive the seek bar and time
 * text. Timers post Handler messages that hide the toolbar and lock. A gesture detector maps taps,
 * double taps and scrolls to the toolbar, the play state and the volume/brightness overlay, and a
 * repeating runnable moves a text overlay around while playback runs.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScaleManager;
import com.yqritc.scalablevideoview.Size;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the receiver of three callback sets: player events (onPlayEvent, onNetStatus), host
 * lifecycle events, and the speed picker's selection (onRateSelect).
 */
public class OMVideoPlayerTc extends RelativeLayout implements ITXVodPlayListener, LifecycleEventListener, OMPlayerRateView.Callback {

    private static final String TAG = OMVideoPlayerTc.class.getSimpleName();
    /**
     * Created with no Looper argument, so it runs posts on the Looper of the thread that
     * constructs this view; the text-moving loop and the full-screen layout changes run through
     * it.
     */
    private Handler mUpdateHandler = new Handler();
    private Runnable mTextUpdateRunnable = null;
    private Runnable mProgressUpdateRunnable = null;

    /**
     * Sent as the User-Agent header for http sources; setSrc defers any .m3u8 source until this is
     * non-null.
     */
    private String mToken = null;
    private String mSrcUriString = null;
    private ScalableType mResizeMode = ScalableType.FIT_CENTER;
    private boolean mRepeat = false;
    /**
     * Three states: null means no play/pause request yet, or playback has just completed; TRUE or
     * FALSE is the last requested state. The play/pause button and the text loop both treat null
     * as "not playing".
     */
    private volatile Boolean mPaused = null;
    private boolean mMuted = false;
    private int mVolumeBeforeMute = -1; // The music stream volume that muting saved, or -1.
    private float mVolume = 1.0f;
    private float mRate = 1.0f;
    private boolean mFullScreen = false;
    private boolean mPlayInBackground = false;
    private boolean mActiveStatePauseStatus = false;
    private boolean mMediaPlayerValid = false; // True while the player holds a usable source.

    /**
     * Both hold milliseconds copied from the latest progress event; setSrc zeroes them. seekTo
     * uses them to report buffered time and to decide whether a seek undoes completion.
     */
    private int mVideoDuration = 0;
    private int mVideoBufferedDuration = 0;
    /**
     * Set by onCompletion; cleared by setPausedModifier and by a seek to a point before the known
     * end. While it is true, the text loop stops.
     */
    private boolean isCompleted = false;

    private boolean mUseNativeControls = false;

    private ThemedReactContext mThemedReactContext = null;
    private OMFullScreenManager mFullScreenManager = null;
    private OMScalableVideoViewTc mVideoView = null;

    private TXVodPlayConfig mVodPlayConfig = null;

    private ViewGroup mToolbar = null;
    private TextView mRateText = null;
    protected boolean mShowingRate;
    protected boolean mLockScreen;
    protected boolean mFirstShowRate;
    /**
     * The speed last passed to updateVideoRate; showRateView uses it once to preselect the
     * matching row.
     */
    protected OMPlayerRate mDefaultVideoRate;
    private ImageView mLock = null;
    private OMPlayerRateView mRateView = null;
    /**
     * Positions in this list are the indexes passed to mRateView.setDefaultSelectedRate.
     * Arrays.asList gives a fixed-size list, so entries can be replaced but not added or removed.
     */
    protected List<OMPlayerRate> mVideoRateList = Arrays.asList(
            new OMPlayerRate(0, "0.7 X", 0.7f),
            new OMPlayerRate(1, "1 X", 1.0f),
            new OMPlayerRate(2, "1.25 X", 1.25f),
            new OMPlayerRate(3, "1.5 X", 1.5f),
            new OMPlayerRate(4, "2 X", 2f));
    private ListView mRateOptions = null;
    private OMVolumeBrightnessProgressLayout mGestureProgress = null;
    protected GestureDetector mGestureDetector;
    protected OMVideoPlayerGestureUtil mVideoGestureUtil;
    private OMVideoViewTc mParentView = null;

    /**
     * Timer tasks run on the timer's own thread, so they never touch views; they only post
     * messages to mHandler. A non-null field means a hide is still pending.
     */
    private Timer mHideToolbarTimer = null;
    private Timer mHideLockTimer = null;
    /**
     * The last position, duration and playable time from a progress event, in milliseconds.
     */
    private int progress;
    private int duration;
    private int playable;
    private boolean mAutoPause = false;
    private AudioManager mAm;
    public static final int MSG_HIDETOOLBAR = 1;
    public static final int MSG_HIDELOCK = 2;
    /**
     * Receives the messages sent by the hide timers, so the view changes run on this Handler's
     * thread rather than on the timer thread. MSG_HIDETOOLBAR hides the toolbar, the speed picker
     * and the lock icon, while MSG_HIDELOCK hides only the lock icon.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDETOOLBAR) {
                if (mToolbar != null) {
                    mToolbar.setVisibility(View.GONE);
                    hideRateView();
                    mShowingRate = false;

                    mLock.setVisibility(View.GONE);
                }
                // This reset matters because showToolbar reads a non-null mHideToolbarTimer as
                // "toolbar is showing" and would hide the toolbar instead of showing it on the
                // next tap.
                mHideToolbarTimer = null;
            } else if (msg.what == MSG_HIDELOCK) {
                if (mToolbar != null) {
                    mLock.setVisibility(View.GONE);
                }
                mHideLockTimer = null;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Milliseconds between moves of the display text. A new value from setDisplayDelay takes
     * effect at the next repost.
     */
    private long displayDelay = 3000;
    /**
     * One listener serves all four toolbar buttons and tells them apart by view id.
     */
    private final View.OnClickListener onClickListener = new ViewGroup.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.play_pause_tc) {
                // Taps are ignored while mPaused is null, that is, before any play request and
                // after completion.
                if (mPaused != null) {
                    setPausedModifier(!mPaused);
                }
            } else if (v.getId() == R.id.fullscreen_tc) {

                // Toggles from the parent view's full-screen state, not from mFullScreen, so the
                // parent decides what full screen means.
                mParentView.setFullscreen(!mParentView.isFullscreen());
            } else if (v.getId() == R.id.rate_tc) {
                if (mRateView.isShown()) {
                    hideRateView();
                } else {
                    showRateView();
                }
            } else if (v.getId() == R.id.lock_tc) {
                changeLockState();
            }
        }
    };

    /**
     * Locking blocks double taps and scrolls (see the gesture listener) and shows only the lock
     * icon for 2 seconds. Unlocking cancels that countdown. The call to showToolbar comes before
     * setting the icon visible, because showToolbar may hide the lock icon when it finds a pending
     * toolbar timer; the following line shows it again either way.
     */
    private void changeLockState() {
        mLockScreen = !mLockScreen;
        if (mLockScreen) {
            mLock.setImageResource(R.drawable.player_lock);
            scheduleHideLock();
        } else {
            cancelHideLockTimer();
            mLock.setImageResource(R.drawable.player_unlock);
        }
        showToolbar();
        mLock.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels any pending lock countdown first, so each touch while locked restarts one 2-second
     * countdown instead of stacking timers.
     */
    private void scheduleHideLock() {
        cancelHideLockTimer();
        mHideLockTimer = new Timer();
        mHideLockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_HIDELOCK;
                mHandler.sendMessage(message);
            }
        }, 2000); // 2秒
    }

    private void cancelHideLockTimer() {
        if (mHideLockTimer != null) {
            mHideLockTimer.cancel();
            mHideLockTimer = null;
        }
    }

    /**
     * The bar's range is milliseconds, because progress events call setMax with the duration in
     * ms. Every user move while dragging seeks, and releasing the thumb sends one seek event; for
     * example, a progress of 90500 is reported as 90.5 seconds for both currentTime and seekTime.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
            seekTo(progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            WritableMap event = Arguments.createMap();
            event.putDouble(EVENT_PROP_CURRENT_TIME, seekBar.getProgress() / 1000d);
            event.putDouble(EVENT_PROP_SEEK_TIME, seekBar.getProgress() / 1000d);
            sendEvent(Events.EVENT_SEEK.toString(), event);
        }
    };

    /**
     * mAutoPause is set only here and is cleared when setPausedModifier starts playback. Regaining
     * focus therefore resumes only playback that a focus loss paused and that nothing has
     * restarted since. Ducking and transient gains are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Play audio
                    if (mAutoPause && mPaused) {
                        setPausedModifier(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pause it
                    if (!mPaused) {
                        mAutoPause = true;
                        setPausedModifier(true);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                default:
                    break;
            }
        }
    };

    /**
     * sendEvent receives toString(), the JS event name, not the enum constant name.
     */
    public enum Events {
        EVENT_LOAD_START("onOMVideoLoadStart"),
        EVENT_LOAD("onOMVideoLoad"),
        EVENT_LOAD_STALLED("onOMVideoLoadStalled"),
        EVENT_LOAD_RESUME("onOMVideoLoadResume"),
        EVENT_ERROR("onOMVideoError"),
        EVENT_PROGRESS("onOMVideoProgress"),
        EVENT_SEEK("onOMVideoSeek"),
        EVENT_END("onOMVideoEnd"),
        EVENT_STALLED("onOMPlaybackStalled"),
        EVENT_RESUME("onOMPlaybackResume"),
        EVENT_READY_FOR_DISPLAY("onOMReadyForDisplay"),
        EVENT_FULLSCREEN_WILL_PRESENT("onOMVideoFullscreenPlayerWillPresent"),
        EVENT_FULLSCREEN_DID_PRESENT("onOMVideoFullscreenPlayerDidPresent"),
        EVENT_FULLSCREEN_WILL_DISMISS("onOMVideoFullscreenPlayerWillDismiss"),
        EVENT_FULLSCREEN_DID_DISMISS("onOMVideoFullscreenPlayerDidDismiss"),EVENT_RATE_CHANGE("onOMPlaybackRateChange");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static final String EVENT_PROP_FAST_FORWARD = "canPlayFastForward";
    public static final String EVENT_PROP_SLOW_FORWARD = "canPlaySlowForward";
    public static final String EVENT_PROP_SLOW_REVERSE = "canPlaySlowReverse";
    public static final String EVENT_PROP_REVERSE = "canPlayReverse";
    public static final String EVENT_PROP_STEP_FORWARD = "canStepForward";
    public static final String EVENT_PROP_STEP_BACKWARD = "canStepBackward";

    public static final String EVENT_PROP_DURATION = "duration";
    public static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    public static final String EVENT_PROP_SEEK_TIME = "seekTime";
    public static final String EVENT_PROP_CURRENT_TIME = "currentTime";

    public static final String EVENT_PROP_ERROR = "error";
    public static final String EVENT_PROP_WHAT = "what";
    public static final String EVENT_PROP_EXTRA = "extra";
    public static final String EVENT_PROP_WIDTH = "width";
    public static final String EVENT_PROP_HEIGHT = "height";
    public static final String EVENT_PROP_NATURALSIZE = "naturalSize";
    public static final String EVENT_PROP_ORIENTATION = "orientation";
    public static final String EVENT_PROP_RATE = "rate";

    /**
     * The layout must be inflated before the findViewById calls that follow. The view registers
     * itself for host lifecycle events, and mVideoView acts as its own surface texture listener.
     */
    public OMVideoPlayerTc(ThemedReactContext themedReactContext, OMVideoViewTc videoViewTc) {
        super(themedReactContext);
        mAm = (AudioManager)themedReactContext.getSystemService(Context.AUDIO_SERVICE);
        mParentView = videoViewTc;
        mThemedReactContext = themedReactContext;
        mThemedReactContext.addLifecycleEventListener(this);

        View.inflate(themedReactContext, R.layout.video_player_tc, this);
        mVideoView = (OMScalableVideoViewTc) findViewById(R.id.video_view_tc);
        mToolbar = (ViewGroup) findViewById(R.id.toolbar_tc);
        mLock = (ImageView) findViewById(R.id.lock_tc);
        mLock.setOnClickListener(onClickListener);
        mRateView = (OMPlayerRateView) findViewById(R.id.player_rate_view_tc);
        mRateView.setCallback(this);
        mRateText = (TextView) findViewById(R.id.rate_tc);
        mRateText.setOnClickListener(onClickListener);
        mGestureProgress = (OMVolumeBrightnessProgressLayout) findViewById(R.id.gesture_progress_tc);
        findViewById(R.id.play_pause_tc).setOnClickListener(onClickListener);
        findViewById(R.id.fullscreen_tc).setOnClickListener(onClickListener);
        SeekBar progressBar = ((SeekBar) findViewById(R.id.seekbar_tc));
        progressBar.setOnSeekBarChangeListener(mSeekListener);

        // Moves the display text to a random position, keeping it out of the centre area
        mTextUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs only while the source is valid, not completed and not paused (a null
                // pause flag, after the end, counts as not playing).
                if (mMediaPlayerValid && !isCompleted && Boolean.FALSE.equals(mPaused)) {
                    TextView displayTextView = ((TextView) findViewById(R.id.display_text_tc));
                    displayTextView.setVisibility(View.VISIBLE);
                    float textViewWidth = displayTextView.getWidth();
                    float textViewHeight = displayTextView.getHeight();
                    float viewWidth = OMVideoPlayerTc.this.getWidth();
                    float viewHeight = OMVideoPlayerTc.this.getHeight();
                    // Random offsets keep the whole text inside the view: x lies in [0, viewWidth
                    // - textWidth).
                    float translationX = (float) (Math.random() * (viewWidth - textViewWidth));
                    float translationY = (float) (Math.random() * (viewHeight - textViewHeight));
                    // The test flags a text box that would touch the central half of the view.
                    // Such a box moves horizontally just outside that band, on the side where its
                    // centre lies. Example: in a 1000x500 view with 200x50 text, x=420 and y=200
                    // overlap (50<420<750 and 75<200<375). Because 420+100 > 500, x becomes 750;
                    // at x=400 the centre is exactly 500, which is not greater, so x becomes 50.
                    boolean overlapX = translationX > 0.25f * viewWidth - textViewWidth && translationX < 0.75f * viewWidth;
                    boolean overlapY = translationY > 0.25f * viewHeight - textViewHeight && translationY < 0.75f * viewHeight;
                    if (overlapX && overlapY) {
                        if (translationX + textViewWidth / 2 > OMVideoPlayerTc.this.getWidth() / 2) {
                            translationX = 0.75f * viewWidth;
                        } else {
                            translationX = 0.25f * viewWidth - textViewWidth;
                        }
                    }
                    displayTextView.setTranslationX(translationX);
                    displayTextView.setTranslationY(translationY);
                    // Reposts only while playing, every displayDelay ms; once paused, ended, dropped
                    // or unprepared the loop stops until setPausedModifier(false) posts it again.
                    mUpdateHandler.postDelayed(mTextUpdateRunnable, displayDelay);
                }
            }
        };

        mFullScreenManager = new OMFullScreenManager(themedReactContext);
        mVideoView.setSurfaceTextureListener(mVideoView);

        // onTouchEvent returns the detector's result, and onDown returns true, so the view keeps
        // receiving the rest of each gesture. While locked, a touch only restarts the lock icon
        // countdown, and double taps and scrolls are refused.
        mGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (mLockScreen) {
                            return false;
                        }
                        changePlayState();
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        if (mLockScreen) {
                            scheduleHideLock();
                            return true;
                        }
                        if (mVideoGestureUtil != null) {
                            // Resets the gesture helper with the view width at the start of every
                            // unlocked touch, before any scroll is checked.
                            mVideoGestureUtil.reset(getWidth(), 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
                        if (mLockScreen) {
                            return false;
                        }
                        // A null start or end event cannot be measured, so the scroll is refused.
                        if (e1 == null || e2 == null) {
                            return false;
                        }
                        if (mVideoGestureUtil != null && mGestureProgress != null) {
                            mVideoGestureUtil.check(mGestureProgress.getHeight(), e1, e2, distanceX, distanceY);
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // A confirmed single tap waits out the double-tap window, so a double tap
                        // never also toggles the toolbar.
                        showToolbar();
                        return true;
                    }
                }
        );
        // With long press disabled, a finger held still before moving still produces scroll events
        // instead of being taken as a long press.
        mGestureDetector.setIsLongpressEnabled(false);
        mVideoGestureUtil =  new OMVideoPlayerGestureUtil(mThemedReactContext.getCurrentActivity());
        mVideoGestureUtil.setVideoGestureListener(new OMVideoPlayerGestureUtil.VideoGestureListener() {

            @Override
            public void onBrightnessGesture(float seekValue) {
                if (mGestureProgress != null) {
                    // The brightness value is multiplied by 100 and truncated (0.37 shows as 37),
                    // while the volume value below is only truncated.
                    mGestureProgress.setProgress((int) (seekValue * 100));
                    mGestureProgress.setImageResource(com.tencent.liteav.demo.play.R.drawable.ic_light_max);
                    mGestureProgress.show();
                }
            }

            @Override
            public void onVolumeGesture(float seekValue) {
                if (mGestureProgress != null) {
                    mGestureProgress.setImageResource(com.tencent.liteav.demo.play.R.drawable.ic_volume_max);
                    mGestureProgress.setProgress((int) seekValue);
                    mGestureProgress.show();
                }
            }
        });
    }

    /**
     * Asks for lasting focus on the music stream and registers mAudioFocusChangeListener, which
     * then receives later focus changes. Returns true only when the request is granted.
     */
    private boolean requestAudioFocus() {
        int result = mAm.requestAudioFocus(mAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * Max 0 empties the seek bar until the next progress event sets the real duration. The play
     * icon follows mFullScreen.
     */
    private void resetToolbar() {
        ((TextView) findViewById(R.id.current_time_tc)).setText("--:--/--:--");
        ((SeekBar) findViewById(R.id.seekbar_tc)).setProgress(0);
        ((SeekBar) findViewById(R.id.seekbar_tc)).setMax(0);
        ((ImageView) findViewById(R.id.play_pause_tc)).setImageResource(mFullScreen ? R.drawable.play_fullscreen : R.drawable.play_smallscreen);
    }

    /**
     * Events are addressed to the parent view's id, not this layout's id, so JS receives them on
     * the component that owns this player.
     */
    public void sendEvent(String event, WritableMap params) {
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(mParentView.getId(), event, params);
    }

    /**
     * Goes through setPausedModifier, as the play/pause button does, so mPaused, the button icon
     * and the JS events follow.
     */
    protected void changePlayState() {
        // Decides from the player's actual playing state rather than from mPaused.
        if (mVideoView.isPlaying()) {
            setPausedModifier(true);
        } else if (!mVideoView.isPlaying()) {
            setPausedModifier(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Properly support the view resize without the player being stopped/recreated:
        // re-apply the scale matrix whenever the layout changes.
        if (changed && mMediaPlayerValid) {
            final int videoWidth = mVideoView.getVideoWidth();
            final int videoHeight = mVideoView.getVideoHeight();

            // Video dimensions can be 0 before the first frame, and no matrix can be built from
            // them, so the step is skipped.
            if (videoWidth != 0 && videoHeight != 0) {
                final Size viewSize = new Size(getWidth(), getHeight());
                final Size videoSize = new Size(videoWidth, videoHeight);
                final ScaleManager scaleManager = new ScaleManager(viewSize, videoSize);
                // The chosen mResizeMode is used. Example: FIT_CENTER scales a 1920x1080 video
                // in a 1000x500 view by 500/1080 to about 889x500, centred.
                final Matrix matrix = scaleManager.getScaleMatrix(mResizeMode);

                if (matrix != null) {
                    mVideoView.setTransform(matrix);
                }
            }
        }
    }

    /**
     * Creates a player only when none is attached. setSrc detaches the old one first, so each
     * source gets a new TXVodPlayer carrying that source's headers, with this view as its event
     * listener.
     */
    private void initializeMediaPlayerIfNeeded(Map<String, String> headers) {
        if (mVideoView.getMediaPlayer() == null) {

            TXVodPlayer mediaPlayer = new TXVodPlayer(mThemedReactContext);
            mVodPlayConfig = new  TXVodPlayConfig();
            mVodPlayConfig.setHeaders(headers);
            mediaPlayer.setConfig(mVodPlayConfig);
            mediaPlayer.setVodListener(this);
            mVideoView.setMediaPlayer(mediaPlayer);
        }
    }

    /**
     * Applies the chosen speed, then reports it to JS; for example, picking the "1.5 X" row sends
     * rate 1.5.
     */
    @Override
    public void onRateSelect(OMPlayerRate rate) {
        setRateModifier(rate.rate);

        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_RATE, rate.rate);

        sendEvent(Events.EVENT_RATE_CHANGE.toString(), event);
    }

    /**
     * At exactly 1.0 the label shows its fixed text; any other speed shows the entry's name, such
     * as "1.25 X". The first list entry with the same non-zero rate is marked selected in the
     * picker. Exact float equality works because the values come from the same list literals.
     */
    public void updateVideoRate(OMPlayerRate videoRate) {
        mDefaultVideoRate = videoRate;
        if (mRateText != null) {
            mRateText.setText(videoRate.rate == 1.0f ? "倍速"  : videoRate.name);
        }
        if (mVideoRateList == null || mVideoRateList.size() == 0) {
            return;
        }

        for (int i = 0; i < mVideoRateList.size(); i++) {
            OMPlayerRate rate = mVideoRateList.get(i);
            if (rate != null &&  rate.rate != 0.0f
                    && rate.rate == mDefaultVideoRate.rate) {
                mRateView.setDefaultSelectedRate(i);
                return;
            }
        }
    }

    // 显示倍速视图
    private void showRateView() {
        // Opening the picker hides the toolbar and lock and sets mLockScreen, so gestures stay
        // blocked while it is open; hideRateView undoes this through mShowingRate. The toolbar
        // hide timer is cancelled here, because if it still fired it would close the picker.
        if (mVideoRateList != null && mVideoRateList.size() != 0) {
            mRateView.setVisibility(View.VISIBLE);

            mLock.setVisibility(View.GONE);

            mToolbar.setVisibility(View.GONE);
            mShowingRate = true;
            mLockScreen = true;

            if (mHideToolbarTimer != null) {
                mHideToolbarTimer.cancel();
                mHideToolbarTimer = null;
            }

            // The default row is preselected only once, and only after a default speed is known;
            // later openings keep whatever row the picker last had.
            if (!mFirstShowRate) {
               if (mDefaultVideoRate != null) {
                    for (int i = 0; i < mVideoRateList.size(); i++) {
                        OMPlayerRate rate = mVideoRateList.get(i);
                        if (rate != null &&  rate.rate != 0.0f
                                && rate.rate == mDefaultVideoRate.rate) {
                            mRateView.setDefaultSelectedRate(i);
                            break;
                        }
                    }

                   mFirstShowRate = true;
                }
            }

            mRateView.setVideoRateList(mVideoRateList);
        } else {
            Log.i(TAG, "showRateView mVideoRateList null");
        }
    }

    /**
     * Marks the source invalid before stopping, so setters from then on only store their values.
     * Errors from stopPlay are swallowed, and the player is detached either way.
     */
    public void cleanupMediaPlayerResources() {
        TXVodPlayer mediaPlayer = mVideoView.getMediaPlayer();
        if (mediaPlayer != null) {
            mMediaPlayerValid = false;
            try {
                mediaPlayer.stopPlay(true);
            } catch (Exception e) {
                // errors while stopping are ignored
            }
            mVideoView.setMediaPlayer(null);
        }
    }

    /**
     * A stored .m3u8 source was deferred by setSrc until a token existed, so setting the token
     * runs setSrc again; that reloads the stream even if it had already started.
     */
    public void setToken(String token) {
        mToken = token;
        if (mSrcUriString != null && mSrcUriString.endsWith(".m3u8")) {
            setSrc(mSrcUriString);
        }
    }

    public void setDisplayText(String text) {
        ((TextView) findViewById(R.id.display_text_tc)).setText(text);
    }

    public void setDisplayTextSize(float size) {
        ((TextView) findViewById(R.id.display_text_tc)).setTextSize(size);
    }

    public void setDisplayDelay(long delay) {
        displayDelay = delay;
    }

    public void setSrc(final String uriString) {
        mSrcUriString = uriString;
        if (uriString.endsWith(".m3u8") && mToken == null) {
            return;
        }
        mVideoDuration = 0;
        mVideoBufferedDuration = 0;
        resetToolbar();

        if (mVideoView.getMediaPlayer() != null) {
            try {
                mVideoView.getMediaPlayer().stopPlay(false);
            } catch (Exception e) {
                Log.e(TAG, "StopPlayError", e);
            }

            mVideoView.setMediaPlayer(null);
        }
        try {
            if (uriString.startsWith("http")) {
                CookieManager cookieManager = CookieManager.getInstance();
                Uri uri = Uri.parse(uriString);
                Uri.Builder builder = uri.buildUpon();
                String cookie = cookieManager.getCookie(builder.build().toString());
                Map<String, String> headers = new HashMap<String, String>();
                if (cookie != null) {
                    headers.put("Cookie", cookie);
                }
                if (mToken != null) {
                    headers.put("User-Agent", mToken);
                }
                if (uriString.startsWith("http://localhost")) {
                    mVideoView.setDataSource(uriString);
                } else {
                    mVideoView.setDataSource(mThemedReactContext, uri, headers);
                }
                initializeMediaPlayerIfNeeded(headers);
            } else {
                if (uriString.startsWith("content://")) {
                    Uri uri = Uri.parse(uriString);
                    mVideoView.setDataSource(mThemedReactContext, uri);
                } else{
                    mVideoView.setDataSource(uriString);
                }

                initializeMediaPlayerIfNeeded(null);
            }
        } catch (Exception e) {
            WritableMap src = Arguments.createMap();
            src.putString("src", uriString);
            src.putString("error", e.getMessage());
            sendEvent(Events.EVENT_ERROR.toString(), src);
            return;
        }

        WritableMap src = Arguments.createMap();
        src.putString("uri", uriString);
        WritableMap event = Arguments.createMap();
        event.putMap("src", src);
        sendEvent(Events.EVENT_LOAD_START.toString(), event);
        mMediaPlayerValid = true;
        // To replay a pending play request, mPaused is forced to true first; otherwise
        // setPausedModifier(false) would see an equal value and return without starting.
        if (mPaused != null && !mPaused) {
            mPaused = true;
            Log.d(TAG, "mPaused: " + true);
            setPausedModifier(false);

        }
    }

    /**
     * Until a source is valid, the mode is only stored, and onLayout and applyModifiers use it
     * later.
     */
    public void setResizeModeModifier(final ScalableType resizeMode) {
        mResizeMode = resizeMode;

        if (mMediaPlayerValid) {
            mVideoView.setScalableType(resizeMode);
            invalidate();
        }
    }

    public void setRepeatModifier(final boolean repeat) {
        mRepeat = repeat;
        if (mMediaPlayerValid) {
            mVideoView.setLooping(repeat);
        }
    }

    /**
     * Calls made before a source is valid are only stored in mPaused; setSrc then replays a
     * play request, and onPrepared replays only a non-null mPaused.
     */
    public void setPausedModifier(final boolean paused) {
        // While no source is valid, the request is recorded and nothing else happens.
        if (!mMediaPlayerValid) {
            mPaused = paused;
            return;
        }

        // Repeating the current state does nothing: no icon change, no event, no restart of the
        // text loop.
        if (Boolean.valueOf(paused).equals(mPaused)) {
            return;
        }
        mPaused = paused;
        Log.d(TAG, "mPaused: mPaused=" + mPaused);
        isCompleted = false;
        if (mPaused) {
            // Pausing a player that is not running only records the state; the icon and
            // EVENT_STALLED change only when a real pause happens.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                ((ImageView) findViewById(R.id.play_pause_tc)).setImageResource(mFullScreen ? R.drawable.play_fullscreen : R.drawable.play_smallscreen);
                sendEvent(Events.EVENT_STALLED.toString(), Arguments.createMap());
            }
        } else {
            if (!mVideoView.isPlaying()) {
                requestAudioFocus();
                mVideoView.start();
                mAutoPause = false;
                ((ImageView) findViewById(R.id.play_pause_tc)).setImageResource(mFullScreen ? R.drawable.pause_fullscreen : R.drawable.pause_smallscreen);
                // Removing before posting keeps exactly one text-moving loop running, even after
                // rapid pause/play toggles.
                mUpdateHandler.removeCallbacks(mTextUpdateRunnable);
                mUpdateHandler.post(mTextUpdateRunnable);
                sendEvent(Events.EVENT_RESUME.toString(), Arguments.createMap());
            }
        }
    }

    public boolean isPlaying() {
        return !mPaused;
    }

    /**
     * This changes the device music stream volume, not a per-player level, so other music-stream
     * audio is affected too. Unmuting restores the volume the stream had when it was muted.
     */
    public void setMutedModifier(final boolean muted) {
        // Example: at stream volume 9, muting saves 9 and sets 0. Muting again keeps the saved 9,
        // because only a negative slot is filled. Unmuting restores 9 and clears the slot to -1.
        // Unmuting when nothing was saved leaves the stream as it is.
        mMuted = muted;

        if (!mMediaPlayerValid) {
            return;
        }

        if (mMuted) {
            if (mVolumeBeforeMute < 0) {
                mVolumeBeforeMute = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            mAm.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else if (mVolumeBeforeMute >= 0) {
            mAm.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeMute, 0);
            mVolumeBeforeMute = -1;
        }
    }

    /**
     * Stores the level and then reapplies the current mute state to the music stream.
     */
    public void setVolumeModifier(final float volume) {
        mVolume = volume;
        setMutedModifier(mMuted);
    }

    /**
     * A speed from the list also updates the label and picker selection. A speed not in the list,
     * such as 1.3, changes only the player and leaves the label as it was.
     */
    public void setRateModifier(final float rate) {
        mRate = rate;

        if (mMediaPlayerValid) {
            mVideoView.setRate(rate);
            for (OMPlayerRate videoRate :mVideoRateList) {
                if (videoRate.rate == rate) {
                    updateVideoRate(videoRate);
                    break;
                }
            }
        }
    }

    /**
     * Replays all stored props after preparation, in the order resize, repeat, pause, mute, rate.
     * The pause step is skipped while no request exists.
     */
    public void applyModifiers() {
        setResizeModeModifier(mResizeMode);
        setRepeatModifier(mRepeat);

        if (mPaused != null) {
            setPausedModifier(mPaused);
        }

        setMutedModifier(mMuted);
        setRateModifier(mRate);
    }

    public void setPlayInBackground(final boolean playInBackground) {
        mPlayInBackground = playInBackground;
    }

    public void setControls(boolean controls) {
        mUseNativeControls = controls;
    }

    /**
     * Host pause, resume and destroy take no action, so these lifecycle callbacks never pause or
     * release the player.
     */
    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostDestroy() {
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {

    }

    // ITXVodPlayListener
    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        // Every event except 2005 is logged. Routing: 2013 calls onPrepared, 2005 updates
        // progress, 2006 calls onCompletion, and -2301, -2303 and -2305 pause the player and send
        // EVENT_ERROR with the code as both what and extra. 2103 resumes, and any negative code
        // also shows its EVT_MSG in a toast.
        if (event != 2005) {
            String playEventLog = "receive event: " + event + ", " + param.getString("EVT_MSG");
            Log.d(TAG, playEventLog);
        }

        if (event == 2013) {
            onPrepared(player);
        } else if (event == 2005) {
            // playback progress
            progress = param.getInt("EVT_PLAY_PROGRESS_MS");
            duration = param.getInt("EVT_PLAY_DURATION_MS");
            playable = param.getInt("EVT_PLAYABLE_DURATION_MS");
            // All values are in milliseconds. Example: progress 75000 with duration 3725000 gives
            // the text "01:15/01:02:05", and JS receives currentTime 75.0.
            mVideoDuration = duration;
            mVideoBufferedDuration = playable;
            ((SeekBar) findViewById(R.id.seekbar_tc)).setProgress(progress);
            ((SeekBar) findViewById(R.id.seekbar_tc)).setMax(duration);
            ((TextView) findViewById(R.id.current_time_tc)).setText(generateTime(progress) + "/" + generateTime(duration));

            WritableMap progressEvent = Arguments.createMap();
            progressEvent.putDouble(EVENT_PROP_CURRENT_TIME, progress / 1000.0);
            progressEvent.putDouble(EVENT_PROP_PLAYABLE_DURATION, playable / 1000.0);

            sendEvent(Events.EVENT_PROGRESS.toString(), progressEvent);
            Log.d(TAG, String.format("PROGRESS:%d:%d:%d",  progress, duration, playable));
        } else if (event == 2006) {
            Log.d(TAG, "mVodPlayerPreload resume");
            onCompletion(player);
        } else if (event == -2301
                || event == -2303
                || event == -2305) {
            player.pause();
            onError(player, event, event);
        } else if (event == 2103) {
            player.resume();
        }

        if (event < 0) {
            Toast.makeText(getContext(), param.getString("EVT_MSG"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the source valid, even if setSrc already did. The orientation is landscape only when
     * width exceeds height, so a square 720x720 video is reported as portrait. Showing the toolbar
     * and applying the stored props happen after EVENT_LOAD is sent.
     */
    public void onPrepared(TXVodPlayer player) {
        mMediaPlayerValid = true;

        WritableMap naturalSize = Arguments.createMap();
        naturalSize.putInt(EVENT_PROP_WIDTH, player.getWidth());
        naturalSize.putInt(EVENT_PROP_HEIGHT, player.getHeight());
        if (player.getWidth() > player.getHeight())
            naturalSize.putString(EVENT_PROP_ORIENTATION, "landscape");
        else
            naturalSize.putString(EVENT_PROP_ORIENTATION, "portrait");

        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_DURATION, player.getDuration());
        event.putDouble(EVENT_PROP_CURRENT_TIME, player.getCurrentPlaybackTime());
        event.putMap(EVENT_PROP_NATURALSIZE, naturalSize);
        event.putBoolean(EVENT_PROP_FAST_FORWARD, true);
        event.putBoolean(EVENT_PROP_SLOW_FORWARD, true);
        event.putBoolean(EVENT_PROP_SLOW_REVERSE, true);
        event.putBoolean(EVENT_PROP_REVERSE, true);
        event.putBoolean(EVENT_PROP_FAST_FORWARD, true);
        event.putBoolean(EVENT_PROP_STEP_BACKWARD, true);
        event.putBoolean(EVENT_PROP_STEP_FORWARD, true);

        sendEvent(Events.EVENT_LOAD.toString(), event);
        showToolbar();
        applyModifiers();
    }

    /**
     * Wraps what and extra in an error map under "error"; onPlayEvent passes the same event code
     * for both.
     */
    private boolean onError(TXVodPlayer player, int what, int extra) {
        WritableMap error = Arguments.createMap();
        error.putInt(EVENT_PROP_WHAT, what);
        error.putInt(EVENT_PROP_EXTRA, extra);
        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        sendEvent(Events.EVENT_ERROR.toString(), event);
        return true;
    }

    /**
     * Reports the target position to JS before seeking, together with the last known buffered
     * time. Nothing happens until the source is valid. A seek to a point before the known end
     * clears isCompleted; with duration still 0, the flag stays set.
     */
    public void seekTo(int msec) {
        if (mMediaPlayerValid) {
            WritableMap progressEvent = Arguments.createMap();
            progressEvent.putDouble(EVENT_PROP_CURRENT_TIME, msec / 1000.0);
            progressEvent.putDouble(EVENT_PROP_PLAYABLE_DURATION, mVideoBufferedDuration / 1000.0);

            sendEvent(Events.EVENT_PROGRESS.toString(), progressEvent);
            Log.d(TAG, "PROGRESS:"+ generateTime(msec) + "/" + generateTime(mVideoView.getDuration()));
            mVideoView.seekTo(msec);

            if (isCompleted && mVideoDuration != 0 && msec < mVideoDuration) {
                isCompleted = false;
            }
        }
    }

    /**
     * A null mPaused makes the play/pause button ignore taps and stops the text loop. A later
     * setPausedModifier(false) restarts playback, because null never equals false. EVENT_END
     * carries no params, audio focus is released, and the player is rewound to 0 with the toolbar
     * reset.
     */
    private void onCompletion(TXVodPlayer player) {
        isCompleted = true;
        mPaused = null;
        Log.d(TAG, "mPaused: " + null);

        sendEvent(Events.EVENT_END.toString(), null);

        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        resetToolbar();
        player.seek(0);
    }

    /**
     * Hours appear only from one hour up, and minutes wrap at 60. Example: 3725000 ms is 3725 s,
     * which gives 1 h, 2 min, 5 s, shown as "01:02:05"; 75000 ms gives "01:15".
     */
    private String generateTime(long time) {
        int totalSeconds = (int) (time / 1000);
        int second = totalSeconds % 60;
        int minute = (totalSeconds / 60) % 60;
        int hour = totalSeconds / 3600;

        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
    }

    /**
     * All touches go to the gesture detector, whose result decides whether the rest of the gesture
     * keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Always hides the picker, but clears mLockScreen only when the picker was open, so a lock set
     * through changeLockState is left as it is when no picker was showing.
     */
    public void hideRateView() {
            mRateView.setVisibility(View.GONE);
            if (mShowingRate) {
                mShowingRate = false;
                mLockScreen = false;
            }
    }

    /**
     * Acts as a toggle: a pending toolbar timer means the toolbar is showing, so a tap hides it.
     * Otherwise, when locked, only the lock icon appears, for 2 seconds; when unlocked, the
     * toolbar and lock appear until MSG_HIDETOOLBAR arrives after 10 seconds.
     */
    public void showToolbar() {
        if (mToolbar == null) {
            return;
        }
        hideRateView();
        if (mHideToolbarTimer != null) {
            mHideToolbarTimer.cancel();
            mHideToolbarTimer = null;
            mToolbar.setVisibility(View.GONE);
            mLock.setVisibility(View.GONE);

        } else {
            mLock.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(mLockScreen ? View.GONE : View.VISIBLE);
            if (mLockScreen) {
                scheduleHideLock();
            } else {
                cancelHideLockTimer();
                mHideToolbarTimer = new Timer();
                mHideToolbarTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = MSG_HIDETOOLBAR;
                        mHandler.sendMessage(message);
                    }
                }, 10000); // 10秒
            }
        }
    }

    /**
     * The layout changes are posted to mUpdateHandler and finish with requestLayout. Full screen
     * widens the buttons to 35 dp, shows the speed label and, on API M and above, moves the seek
     * bar to a full-width row at the top of a 95 dp toolbar. Small screen restores the 25 dp
     * buttons, hides the speed label and puts the seek bar back between play/pause and the time
     * text in a 40 dp toolbar.
     */
    public void setFullScreen(final boolean enterFullScreen) {
        mFullScreen = enterFullScreen;
        mUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                final View rateText = findViewById(R.id.rate_tc);
                final ImageView playPause = ((ImageView) findViewById(R.id.play_pause_tc));
                final RelativeLayout.LayoutParams playPauseLayoutParams = (RelativeLayout.LayoutParams) playPause.getLayoutParams();
                final View toolbar = findViewById(R.id.toolbar_tc);
                final RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                final RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) findViewById(R.id.seekbar_tc).getLayoutParams();
                final TextView currentText = ((TextView) findViewById(R.id.current_time_tc));
                final RelativeLayout.LayoutParams currentTextLayoutParams = (RelativeLayout.LayoutParams) currentText.getLayoutParams();
                final ImageView fullScreen = ((ImageView) findViewById(R.id.fullscreen_tc));
                final RelativeLayout.LayoutParams fullScreenLayoutParams = (RelativeLayout.LayoutParams) fullScreen.getLayoutParams();
                if (enterFullScreen) {
                    playPauseLayoutParams.width= convertDpToPixel(35, getContext());
                    playPause.setImageResource(mVideoView.isPlaying() ? R.drawable.pause_fullscreen : R.drawable.play_fullscreen);
                    rateText.setVisibility(View.VISIBLE);
                    fullScreen.setImageResource(R.drawable.exit_fullscreen);
                    fullScreenLayoutParams.width = convertDpToPixel(35, getContext());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toolbar.setBackgroundResource(R.drawable.progressbar_fullscreen);
                        toolbarLayoutParams.height = convertDpToPixel(95, getContext());
                        seekBarParams.removeRule(RelativeLayout.LEFT_OF);
                        seekBarParams.removeRule(RelativeLayout.RIGHT_OF);
                        seekBarParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                        seekBarParams.setMargins(0, convertDpToPixel(30, getContext()), 0, convertDpToPixel(61, getContext()));
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // Screen size in dp; the longer side is scaled by 406/667 to set the time
                        // text's right padding. Example: 360x640 dp gives 640*406/667 = 389 dp
                        // after integer division, which is then converted to pixels.
                        int w = Math.round(metrics.widthPixels / metrics.density);
                        int h = Math.round(metrics.heightPixels / metrics.density);

                        int longerSide = (w > h) ? w : h;
                        int padding = longerSide * 406 / 667;
                        currentText.setPadding(0, currentText.getPaddingTop(),convertDpToPixel(padding, getContext()), currentText.getPaddingBottom());
                    }
                }
                else {
                    toolbar.setBackgroundResource(R.drawable.progressbar_smallscreen);
                    playPause.setImageResource(mVideoView.isPlaying() ? R.drawable.pause_smallscreen : R.drawable.play_smallscreen);
                    playPauseLayoutParams.width= convertDpToPixel(25, getContext());
                    rateText.setVisibility(View.GONE);
                    fullScreen.setImageResource(R.drawable.fullscreen);
                    fullScreenLayoutParams.width = convertDpToPixel(25, getContext());
                    toolbarLayoutParams.height = convertDpToPixel(40, getContext());
                    seekBarParams.addRule(RelativeLayout.LEFT_OF, R.id.current_time_tc);
                    seekBarParams.addRule(RelativeLayout.RIGHT_OF,R.id.play_pause_tc);
                    seekBarParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    seekBarParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    seekBarParams.setMargins(0, 0, 0, 0);
                    currentText.setPadding(0, currentText.getPaddingTop(), 0, currentText.getPaddingBottom());
                }
                requestLayout();
            }
        });

    }

    /**
     * TypedValue.applyDimension uses the display's float density and truncates the result; for
     * example, 10 dp at density 2.625 gives 26 px.
     */
    public static int getPixelValue(Context context, int dp) {
        Resources resources = context.getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.getDisplayMetrics()
        );
    }

    /**
     * Scales by densityDpi / 160, the default density, and truncates; for example, 35 dp at 420
     * dpi gives 91.875, which becomes 91 px.
     */
    public static int convertDpToPixel(int dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int)px;
    }

    /**
     * Divides by densityDpi / 160 and drops the fraction before returning; for example, 100 px at
     * 420 dpi gives 38.0 rather than 38.09.
     */
    public static float convertPixelsToDp(int px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) dp;
    }

}
