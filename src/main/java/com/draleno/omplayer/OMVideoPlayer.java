/*
 * Wraps an Android MediaPlayer in a React Native view that plays one video source, draws its own
 * toolbar (play/pause, fullscreen, seek bar, time label) and a moving overlay caption, and reports
 * playback to JavaScript as named events on the parent OMVideoView. Props arrive through setSrc,
 * setToken and the set...Modifier methods, and each stores its value but only touches the player
 * once mMediaPlayerValid is true, so onPrepared replays the stored modifiers through
 * applyModifiers. A real start posts two self-repeating runnables on mUpdateHandler, one for
 * progress and one for the caption, and each ends its own chain once playback is paused, completed
 * or invalid. Audio focus gates the single start path, and a focus loss pauses playback while
 * mAutoPause records that a later focus gain may resume it.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScaleManager;
import com.yqritc.scalablevideoview.Size;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OMVideoPlayer extends RelativeLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        LifecycleEventListener {

    /**
     * Runs both update runnables; it binds to the thread that builds the view, so their view
     * updates happen on that thread.
     */
    private Handler mUpdateHandler = new Handler();
    private Runnable mTextUpdateRunnable = null;
    private Runnable mProgressUpdateRunnable = null;

    private String mToken = null;
    private String mSrcUriString = null;
    private ScalableType mResizeMode = ScalableType.FIT_CENTER;
    private boolean mRepeat = false;
    /**
     * Starts true, so a new source stays paused until a paused=false request arrives, whether that
     * comes before or after preparation.
     */
    private boolean mPaused = true;
    private boolean mMuted = false;
    private float mVolume = 1.0f;
    private float mRate = 1.0f;
    private boolean mFullScreen = false;
    private boolean mPlayInBackground = false;
    private boolean mActiveStatePauseStatus = false;

    private boolean mMediaPlayerValid = false; // True once the media player has been prepared for the current source.
    /**
     * Duration in milliseconds, set in onPrepared and 0 before that; onBufferingUpdate and seekTo
     * depend on that 0 meaning unknown.
     */
    private int mVideoDuration = 0;
    /**
     * Milliseconds buffered, derived from the buffer percentage in onBufferingUpdate and reported
     * to JS as playableDuration.
     */
    private int mVideoBufferedDuration = 0;
    /**
     * Set when playback reaches the end; both update runnables stop while it holds, and
     * setPausedModifier or a seek before the end clears it.
     */
    private boolean isCompleted = false;
    private boolean mUseNativeControls = false;

    private ThemedReactContext mThemedReactContext = null;
    private OMFullScreenManager mFullScreenManager = null;
    private OMScalableVideoView mVideoView = null;
    private ViewGroup mToolbar = null;
    private OMVideoView mParentView = null;
    private Timer mHideToolbarTimer = null;

    public static final int MSG_HIDETOOLBAR = 1;

    public static final String EVENT_PROP_FAST_FORWARD = "canPlayFastForward";
    public static final String EVENT_PROP_SLOW_FORWARD = "canPlaySlowForward";
    public static final String EVENT_PROP_SLOW_REVERSE = "canPlaySlowReverse";
    public static final String EVENT_PROP_REVERSE = "canPlayReverse";
    public static final String EVENT_PROP_STEP_FORWARD = "canStepForward";
    public static final String EVENT_PROP_STEP_BACKWARD = "canStepBackward";

    public static final String EVENT_PROP_DURATION = "duration";
    public static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    public static final String EVENT_PROP_SEEK_TIME = "seekTime";
    public static final String EVENT_PROP_NATURALSIZE = "naturalSize";
    public static final String EVENT_PROP_WIDTH = "width";
    public static final String EVENT_PROP_HEIGHT = "height";
    public static final String EVENT_PROP_ORIENTATION = "orientation";

    public static final String EVENT_PROP_ERROR = "error";
    public static final String EVENT_PROP_WHAT = "what";
    public static final String EVENT_PROP_EXTRA = "extra";
    public static final String EVENT_PROP_CURRENT_TIME = "currentTime";

    /**
     * True only when an audio focus loss paused running playback, so a later focus gain resumes
     * only playback that the focus listener itself stopped.
     */
    private boolean mAutoPause = false;

    /**
     * Each constant's toString gives the JavaScript event name that is passed to sendEvent.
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
        EVENT_FULLSCREEN_DID_DISMISS("onOMVideoFullscreenPlayerDidDismiss");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
    /**
     * Milliseconds between moves of the overlay caption; setDisplayDelay changes it for every
     * later reschedule.
     */
    private long displayDelay = 3000;

    private AudioManager mAm;

    /**
     * Transient and permanent focus loss are handled the same way; ducking and any other change
     * fall to default and are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (!mPaused) {
                        mAutoPause = true;
                        setPausedModifier(true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mAutoPause && mPaused)
                        setPausedModifier(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requests lasting music-stream focus; setPausedModifier starts playback only when this
     * returns true, so a refused request leaves the video stopped even though mPaused is false.
     */
    private boolean requestAudioFocus() {
        int result = mAm.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Inflates the video_player layout into this view, wires the toolbar listeners, builds the two
     * update runnables and creates the MediaPlayer; every id looked up here and in the later
     * methods must exist in that layout.
     */
    public OMVideoPlayer(ThemedReactContext themedReactContext, OMVideoView parentView) {
        super(themedReactContext);

        mAm = (AudioManager) themedReactContext.getSystemService(Context.AUDIO_SERVICE);
        mParentView = parentView;

        mThemedReactContext = themedReactContext;
        // Registers for host lifecycle callbacks; the three handlers at the end of the class do
        // nothing.
        themedReactContext.addLifecycleEventListener(this);

        View.inflate(themedReactContext, R.layout.video_player, this);
        mVideoView = (OMScalableVideoView) findViewById(R.id.video_view);
        mToolbar = (ViewGroup) findViewById(R.id.toolbar);

        findViewById(R.id.play_pause).setOnClickListener(onClickListener);
        findViewById(R.id.fullscreen).setOnClickListener(onClickListener);
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(mSeekListener);

        // Re-posts itself every displayDelay ms while playing; once the condition fails the chain
        // ends, and only setPausedModifier starts it again.
        mTextUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayerValid && !isCompleted && !mPaused) {
                    // Move the overlay text to a random spot, keeping it out of the central area
                    TextView dt = (TextView) findViewById(R.id.display_text);
                    dt.setVisibility(View.VISIBLE);
                    float dw = dt.getWidth();
                    float dh = dt.getHeight();
                    // The random position keeps the caption inside the view. If it lands in the
                    // middle band on both axes, it is pushed sideways out of that band: for a view
                    // of 1000x600 and a caption of 200x50, x=300 and y=200 overlap both bands
                    // (50<300<750, 100<200<450), and the caption centre 400 lies left of 500, so x
                    // becomes 250-200=50.
                    float x = (float) (Math.random() * (getWidth() - dw));
                    float y = (float) (Math.random() * (getHeight() - dh));
                    boolean overlapx = x > (getWidth() * 0.25f - dw) && x < getWidth() * 0.75f ? true : false;
                    boolean overlapy = y > (getHeight() * 0.25f - dh) && y < getHeight() * 0.75f ? true : false;
                    if (overlapx && overlapy) {
                        if (x + dw / 2f > getWidth() / 2)
                            x = getWidth() * 0.75f;
                        else
                            x = getWidth() * 0.25f - dw;
                    }
                    dt.setTranslationX(x);
                    dt.setTranslationY(y);

                    mUpdateHandler.postDelayed(mTextUpdateRunnable, displayDelay);
                }
            }
        };

        // Every 250 ms while playing, sends currentTime and playableDuration to JS in seconds, and
        // refreshes the time label and the seek bar, whose max and progress are both in
        // milliseconds.
        mProgressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayerValid && !isCompleted && !mPaused) {

                    WritableMap event = Arguments.createMap();
                    event.putDouble(EVENT_PROP_CURRENT_TIME, mVideoView.getCurrentPosition() / 1000.0);
                    event.putDouble(EVENT_PROP_PLAYABLE_DURATION, mVideoBufferedDuration / 1000.0);
                    sendEvent(Events.EVENT_PROGRESS.toString(), event);

                    ((TextView) findViewById(R.id.current_time)).setText(
                            generateTime(mVideoView.getCurrentPosition()) + "/" + generateTime(mVideoView.getDuration()));
                    ((SeekBar) findViewById(R.id.seekbar)).setProgress(mVideoView.getCurrentPosition());
                    ((SeekBar) findViewById(R.id.seekbar)).setMax(mVideoView.getDuration());

                    mUpdateHandler.postDelayed(mProgressUpdateRunnable, 250);
                }
            }
        };

        initializeMediaPlayerIfNeeded();
        mFullScreenManager = new OMFullScreenManager(themedReactContext);
        mVideoView.setSurfaceTextureListener(mVideoView);
    }

    /**
     * Receives MSG_HIDETOOLBAR from the hide timer's background thread and hides the toolbar on
     * this handler's thread; clearing mHideToolbarTimer makes the next showToolbar call show the
     * toolbar instead of hiding it.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDETOOLBAR:
                    if (mToolbar != null) mToolbar.setVisibility(GONE);
                    mHideToolbarTimer = null;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Puts the toolbar back in its no-media state; called for each new source and at completion.
     */
    private void resetToolbar() {
        ((TextView) findViewById(R.id.current_time)).setText("--:--/--:--");
        ((SeekBar) findViewById(R.id.seekbar)).setProgress(0);
        ((SeekBar) findViewById(R.id.seekbar)).setMax(0);
        ((ImageView) findViewById(R.id.play_pause)).setImageResource(R.drawable.ic_play);
    }

    /**
     * Events are emitted under the parent OMVideoView's id, so JS receives them on that component
     * rather than on this inner view.
     */
    public void sendEvent(String name, WritableMap event) {
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(mParentView.getId(), name, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Applies the resize mode as a texture transform only when the layout changed, the player is
     * prepared and the video size is known; a zero width or height skips it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && mMediaPlayerValid) {
            int width = mVideoView.getVideoWidth();
            int height = mVideoView.getVideoHeight();

            if (width != 0 && height != 0)
            {
                Size viewSize = new Size(getWidth(), getHeight());
                Size videoSize = new Size(width, height);
                ScaleManager scaleManager = new ScaleManager(viewSize, videoSize);
                // The matrix here is computed for the chosen resize mode.
                Matrix matrix = scaleManager.getScaleMatrix(mResizeMode);
                if (matrix != null) {
                    mVideoView.setTransform(matrix);
                }
            }
        }
    }

    /**
     * Creates and wires a MediaPlayer only when the video view has none, as at construction or
     * after cleanupMediaPlayerResources; prepared, error, buffering, completion and info callbacks
     * come back to this class, and size changes go to the video view.
     */
    private void initializeMediaPlayerIfNeeded() {
        if (mVideoView.getMediaPlayer() == null) {
            mMediaPlayerValid = false;

            MediaPlayer newMediaPlayer = new MediaPlayer();
            newMediaPlayer.setScreenOnWhilePlaying(true);
            newMediaPlayer.setOnVideoSizeChangedListener(mVideoView);
            newMediaPlayer.setOnErrorListener(this);
            newMediaPlayer.setOnPreparedListener(this);
            newMediaPlayer.setOnBufferingUpdateListener(this);
            newMediaPlayer.setOnCompletionListener(this);
            newMediaPlayer.setOnInfoListener(this);

            mVideoView.setMediaPlayer(newMediaPlayer);
        }
    }

    /**
     * Marks the player invalid first so modifier calls stop touching it, then stops, releases and
     * detaches it; a later setSrc builds a new one.
     */
    public void cleanupMediaPlayerResources() {
        MediaPlayer mediaPlayer = mVideoView.getMediaPlayer();
        if (mediaPlayer != null) {
            mMediaPlayerValid = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mVideoView.setMediaPlayer(null);
        }
    }
    /**
     * The token goes into the User-Agent header of http sources, so a new token reloads the
     * current source; before any source is set it is only stored.
     */
    public void setToken(String token) {
        mToken = token;
        if (mSrcUriString == null) return;
        setSrc(mSrcUriString);
    }
    public void setDisplayText(String text) {
        ((TextView) findViewById(R.id.display_text)).setText(text);
    }
    public void setDisplayTextSize(float size) {
        ((TextView) findViewById(R.id.display_text)).setTextSize(size);
    }
    public void setDisplayDelay(long millisecond) {
        displayDelay = millisecond;
    }

    /**
     * Resets all per-source state before loading the new URI. The paused request is kept, so
     * onPrepared plays the new source when JS asked for playback.
     */
    public void setSrc(String uriString) {
        mSrcUriString = uriString;
        mMediaPlayerValid = false;
        mVideoDuration = 0;
        mVideoBufferedDuration = 0;
        resetToolbar();

        // Makes sure a player exists, then reset returns it to the idle state so a new data source
        // can be set.
        initializeMediaPlayerIfNeeded();
        mVideoView.getMediaPlayer().reset();

        try {
            // Remote sources carry the WebView cookies for the URI plus the token; without a token
            // the method returns here with no data source set and sends neither a load start nor
            // an error.
            if (uriString.startsWith("http")) {
                CookieManager cookieManager = CookieManager.getInstance();
                Uri uri = Uri.parse(uriString);
                String cookie = cookieManager.getCookie(uri.buildUpon().build().toString()); // Its cookies
                Map<String, String> headers = new HashMap<String, String>();
                if (cookie != null)
                    headers.put("Cookie", cookie);
                if (mToken == null) return;
                headers.put("User-Agent", mToken);

                // Localhost URLs are passed as a plain string, so the cookie and token headers
                // built above are not sent for them.
                if(uriString.startsWith("http://localhost")){
                    mVideoView.setDataSource(uriString);
                }else{
                    mVideoView.setDataSource(this.mThemedReactContext, uri, headers);
                }
            } else if (uriString.startsWith("content://")) {
                Uri parsed = Uri.parse(uriString);
                mVideoView.setDataSource(this.mThemedReactContext, parsed);
            } else {
                mVideoView.setDataSource(uriString);
            }
        } catch (Exception e) {
            WritableMap error = Arguments.createMap();
            error.putString("src", uriString);
            error.putString(EVENT_PROP_ERROR, e.getMessage());
            sendEvent(Events.EVENT_ERROR.toString(), error);
            return;
        }
        // Load start is sent only after the data source was accepted.
        WritableMap src = Arguments.createMap();
        src.putString("uri", uriString);
        WritableMap event = Arguments.createMap();
        event.putMap("src", src);
        sendEvent(Events.EVENT_LOAD_START.toString(), event);

        try {
            // Preparation is asynchronous; onPrepared later marks the player valid and applies the
            // stored modifiers.
            mVideoView.prepareAsync(this);
        } catch (Exception e) {
            WritableMap error = Arguments.createMap();
            error.putString("src", uriString);
            error.putString(EVENT_PROP_ERROR, e.getMessage());
            sendEvent(Events.EVENT_ERROR.toString(), error);
        }
    }

    /**
     * Before preparation only the mode is stored; onLayout and applyModifiers use it later.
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
     * Always records the request, so a call made before preparation takes effect when onPrepared
     * runs applyModifiers. After that it clears isCompleted and pauses or starts only when the
     * player's state differs, sending a stalled or resume event.
     */
    public void setPausedModifier(final boolean paused) {
        mPaused = paused;

        if (!mMediaPlayerValid) {
            return;
        }

        isCompleted = false;

        if (mPaused) {
            // Pausing a player that is already stopped sends no stalled event.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                ((ImageView) findViewById(R.id.play_pause)).setImageResource(R.drawable.ic_play);
                sendEvent(Events.EVENT_STALLED.toString(), Arguments.createMap());
            }
        } else {
            // Focus is requested only when the player is not already running, so repeated false
            // calls send no duplicate resume event.
            if (!mVideoView.isPlaying() && requestAudioFocus()) {
                mVideoView.start();
                mAutoPause = false;
                ((ImageView) findViewById(R.id.play_pause)).setImageResource(R.drawable.ic_pause);
                // Both update chains are posted only on a real start. A run still pending from
                // before a quick pause is dropped first, so no second chain of either starts.
                mUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
                mUpdateHandler.removeCallbacks(mTextUpdateRunnable);
                mUpdateHandler.post(mProgressUpdateRunnable);
                mUpdateHandler.post(mTextUpdateRunnable);

                sendEvent(Events.EVENT_RESUME.toString(), Arguments.createMap());
            }
        }
    }

    /**
     * Reports the requested state, not whether the player is actually running; after a refused
     * focus request the two differ.
     */
    public boolean isPlaying(){
        return !mPaused;
    }

    public void setMutedModifier(final boolean muted) {
        mMuted = muted;

        if (!mMediaPlayerValid) {
            return;
        }

        // Muting sets both channels to 0 but keeps mVolume, so unmuting restores the earlier
        // level.
        if (mMuted) {
            mVideoView.setVolume(0, 0);
        } else {
            mVideoView.setVolume(mVolume, mVolume);
        }
    }

    /**
     * Routes through setMutedModifier, so a muted player stays silent while the new volume is kept
     * for later.
     */
    public void setVolumeModifier(final float volume) {
        mVolume = volume;
        setMutedModifier(mMuted);
    }

    public void setRateModifier(final float rate) {
        mRate = rate;

        if (mMediaPlayerValid) {
            Log.e("RCTOMVideoView", "Setting playback rate is not yet supported on Android");
        }
    }

    /**
     * Replays the stored resize, repeat, paused and muted props against the freshly prepared
     * player; the rate is not among them.
     */
    public void applyModifiers() {
        setResizeModeModifier(mResizeMode);
        setRepeatModifier(mRepeat);
        setPausedModifier(mPaused);
        setMutedModifier(mMuted);
    }

    public void setPlayInBackground(final boolean playInBackground) {
        mPlayInBackground = playInBackground;
    }

    public void setControls(boolean controls) {
        this.mUseNativeControls = controls;
    }

    /**
     * Marks the player valid, fills the toolbar, reports duration, position and natural size in a
     * load event, shows the toolbar and applies the stored props, which may start playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPlayerValid = true;
        mVideoDuration = mp.getDuration();

        ((TextView) findViewById(R.id.current_time)).setText(
                generateTime(mp.getCurrentPosition()) + "/" + generateTime(mp.getDuration()));
        ((SeekBar) findViewById(R.id.seekbar)).setMax(mp.getDuration());

        WritableMap naturalSize = Arguments.createMap();
        naturalSize.putInt(EVENT_PROP_WIDTH, mp.getVideoWidth());
        naturalSize.putInt(EVENT_PROP_HEIGHT, mp.getVideoHeight());
        // A square video counts as portrait, because only a strictly wider frame is landscape.
        if (mp.getVideoWidth() > mp.getVideoHeight())
            naturalSize.putString(EVENT_PROP_ORIENTATION, "landscape");
        else
            naturalSize.putString(EVENT_PROP_ORIENTATION, "portrait");

        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_DURATION, mVideoDuration / 1000.0);
        event.putDouble(EVENT_PROP_CURRENT_TIME, mp.getCurrentPosition() / 1000.0);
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
     * Reports MediaPlayer's what and extra codes nested under error; returning true marks the
     * error as handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        WritableMap error = Arguments.createMap();
        error.putInt(EVENT_PROP_WHAT, what);
        error.putInt(EVENT_PROP_EXTRA, extra);
        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        sendEvent(Events.EVENT_ERROR.toString(), event);
        return true;
    }

    /**
     * Maps buffering start, buffering end and the first rendered frame to JS events; returning
     * false leaves the info unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                sendEvent(Events.EVENT_LOAD_STALLED.toString(), Arguments.createMap());
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                sendEvent(Events.EVENT_LOAD_RESUME.toString(), Arguments.createMap());
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                sendEvent(Events.EVENT_READY_FOR_DISPLAY.toString(), Arguments.createMap());
        }
        return false;
    }

    /**
     * Converts the buffer percentage to milliseconds: a 120000 ms duration at 40% gives 48000.
     * Before onPrepared the duration is 0, so the result is 0.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mVideoBufferedDuration = (int) Math.round(mVideoDuration * percent / 100.0);
    }

    /**
     * Ignored until prepared. The seek event reports the position before the seek and the target,
     * both in seconds; seeking strictly before the end of a completed video clears isCompleted, so
     * the update runnables can run again after play.
     */
    public void seekTo(int msec) {
        if (mMediaPlayerValid) {

            WritableMap event = Arguments.createMap();
            event.putDouble(EVENT_PROP_CURRENT_TIME, mVideoView.getCurrentPosition() / 1000.0);
            event.putDouble(EVENT_PROP_SEEK_TIME, msec / 1000.0);
            sendEvent(Events.EVENT_SEEK.toString(), event);

            mVideoView.seekTo(msec);
            if (isCompleted && mVideoDuration != 0 && msec < mVideoDuration) {
                isCompleted = false;
            }
        }
    }

    /**
     * Marks the video ended and paused, so the play button or a paused=false prop restarts it;
     * audio focus is given up and the player rewinds to 0 for that restart.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        isCompleted = true;
        mPaused = true;
        sendEvent(Events.EVENT_END.toString(), null);
        mAm.abandonAudioFocus(mAudioFocusChangeListener);
        resetToolbar();
        mp.seekTo(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * play_pause toggles the stored paused request, and fullscreen asks the parent view to flip
     * its fullscreen state.
     */
    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.play_pause) {
                setPausedModifier(!mPaused);
            } else if (v.getId() == R.id.fullscreen) {
                mParentView.setFullscreen(!mParentView.isFullscreen());
            }
        }
    };

    /**
     * While dragging, each change the user makes seeks at once, and a single seek event goes to JS
     * on release; the fromUser check ignores progress set by the progress runnable.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;
            mVideoView.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            WritableMap event = Arguments.createMap();
            event.putDouble(EVENT_PROP_CURRENT_TIME, mVideoView.getCurrentPosition() / 1000.0);
            event.putDouble(EVENT_PROP_SEEK_TIME, seekBar.getProgress() / 1000.0);
            sendEvent(Events.EVENT_SEEK.toString(), event);
        }
    };

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up, dropping partial seconds:
     * 65000 gives 01:05, and 3725000 is 3725 s, giving 01:02:05.
     */
    private String generateTime(long position) {
        int totalSeconds = (int) (position / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * A touch down toggles the toolbar; the event still goes on to the parent class's handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showToolbar();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Toggles the toolbar: while a hide timer is pending, a call cancels it and hides the toolbar
     * at once; otherwise it shows the toolbar and schedules hiding after 10000 ms. The TimerTask
     * runs on the timer's own thread, so it posts MSG_HIDETOOLBAR to mHandler instead of touching
     * the view.
     */
    public void showToolbar() {
        if (mToolbar==null) return;
        if (mHideToolbarTimer != null) {
            mHideToolbarTimer.cancel();
            mHideToolbarTimer = null;
            mToolbar.setVisibility(GONE);
        } else {
            mToolbar.setVisibility(VISIBLE);
            mHideToolbarTimer = new Timer();
            mHideToolbarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = OMVideoPlayer.MSG_HIDETOOLBAR;
                    mHandler.sendMessage(message);
                }
            }, 10000);
        }
    }

    /**
     * Only swaps the fullscreen icon to match the given state; the layout itself is not changed
     * here.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen)
            ((ImageView) findViewById(R.id.fullscreen)).setImageResource(R.drawable.shrink_fullscreen);
        else
            ((ImageView) findViewById(R.id.fullscreen)).setImageResource(R.drawable.enlarge_fullscreen);
    }


    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

}
