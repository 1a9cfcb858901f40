/*
 * Stand-in for the Tencent VOD player (a native player, not served by any registry here): hands
 * playback on to android.media.MediaPlayer and reports it as the Tencent play events the callers
 * read: 2013 prepared, 2005 progress (every 500 ms while playing), 2006 ended, -2301 failed.
 * Like the real player it starts playing as soon as the source is prepared, unless
 * setAutoPlay(false).
 */
package com.tencent.rtmp;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class TXVodPlayer {

    private static final int EVT_PREPARED = 2013;
    private static final int EVT_PROGRESS = 2005;
    private static final int EVT_END = 2006;
    private static final int EVT_FAILED = -2301;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Context mContext;
    // Progress ticks and open failures are posted here. MediaPlayer itself calls back on the
    // looper of the thread that called startPlay (the main looper if that thread has none).
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Listener mMediaListener = new Listener();
    private TXVodPlayConfig mConfig;
    private ITXVodPlayListener mListener;
    private Surface mSurface;
    private MediaPlayer mPlayer;
    private boolean mPrepared = false;
    private boolean mStartOnPrepared = false;
    private boolean mAutoPlay = true;
    private boolean mLoop = false;
    private float mVolume = 1.0f;
    private float mRate = 1.0f;
    private int mBufferedPercent = 0;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            int position = mPlayer.getCurrentPosition();
            int duration = Math.max(0, mPlayer.getDuration());
            Bundle bundle = new Bundle();
            bundle.putInt("EVT_PLAY_PROGRESS_MS", position);
            bundle.putInt("EVT_PLAY_DURATION_MS", duration);
            bundle.putInt("EVT_PLAYABLE_DURATION_MS",
                    Math.max(position, (int) ((long) duration * mBufferedPercent / 100)));
            notifyEvent(EVT_PROGRESS, bundle, "");
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public TXVodPlayer(Context context) {
        mContext = context;
    }

    public void setConfig(TXVodPlayConfig config) {
        mConfig = config;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    /** Whether a started source plays once prepared; if not, it waits for resume(). */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * Drops any current source, opens url and prepares it asynchronously. Returns 0 when
     * preparation has begun, -1 when the source could not be opened (then -2301 follows).
     */
    public int startPlay(String url) {
        stopPlay(true);
        mStartOnPrepared = mAutoPlay;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mMediaListener);
        mPlayer.setOnCompletionListener(mMediaListener);
        mPlayer.setOnErrorListener(mMediaListener);
        mPlayer.setOnBufferingUpdateListener(mMediaListener);
        try {
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                mBufferedPercent = 0;
                mPlayer.setDataSource(mContext, Uri.parse(url), mConfig != null ? mConfig.getHeaders() : null);
            } else if (url.startsWith("content://")) {
                mBufferedPercent = 100;
                mPlayer.setDataSource(mContext, Uri.parse(url));
            } else {
                mBufferedPercent = 100;
                mPlayer.setDataSource(url);
            }
            mPlayer.prepareAsync();
            return 0;
        } catch (Exception e) {
            final String message = "cannot open " + url + ": " + e.getMessage();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(EVT_FAILED, new Bundle(), message);
                }
            });
            return -1;
        }
    }

    /**
     * Releases the MediaPlayer, so duration and position read 0 until the next source is
     * prepared. The surface is left as it is either way.
     */
    public void stopPlay(boolean clearLastFrame) {
        mHandler.removeCallbacksAndMessages(null);
        mPrepared = false;
        mStartOnPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void pause() {
        mStartOnPrepared = false;
        mHandler.removeCallbacks(mProgressTick);
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    public void resume() {
        if (mPlayer == null) {
            return;
        }
        if (!mPrepared) {
            mStartOnPrepared = true;
        } else if (!mPlayer.isPlaying()) {
            startPlayer();
        }
    }

    public void seek(float seconds) {
        if (mPrepared) {
            mPlayer.seekTo(Math.round(seconds * 1000));
        }
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mPrepared) {
            mPlayer.setLooping(loop);
        }
    }

    public boolean isLoop() {
        return mLoop;
    }

    /** 0 to 100. */
    public void setAudioPlayoutVolume(int volume) {
        mVolume = volume / 100f;
        if (mPlayer != null) {
            mPlayer.setVolume(mVolume, mVolume);
        }
    }

    /**
     * Kept and applied whenever playback starts; a paused or preparing MediaPlayer is left alone,
     * because a speed set there would start it.
     */
    public void setRate(float rate) {
        mRate = rate;
        if (isPlaying()) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
        }
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    /** Seconds; 0 until the source is prepared. */
    public float getDuration() {
        return mPrepared ? Math.max(0, mPlayer.getDuration()) / 1000f : 0;
    }

    /** Seconds; 0 until the source is prepared. */
    public float getCurrentPlaybackTime() {
        return mPrepared ? mPlayer.getCurrentPosition() / 1000f : 0;
    }

    public int getWidth() {
        return mPrepared ? mPlayer.getVideoWidth() : 0;
    }

    public int getHeight() {
        return mPrepared ? mPlayer.getVideoHeight() : 0;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    private void startPlayer() {
        mPlayer.start();
        if (mRate != 1.0f) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mRate));
        }
        mHandler.removeCallbacks(mProgressTick);
        mHandler.post(mProgressTick);
    }

    private void notifyEvent(int event, Bundle bundle, String message) {
        bundle.putString("EVT_MSG", message);
        if (mListener != null) {
            mListener.onPlayEvent(this, event, bundle);
        }
    }

    /** Turns the current MediaPlayer's callbacks into play events; a released one's are ignored. */
    private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mPlayer) {
                return;
            }
            mPrepared = true;
            mp.setLooping(mLoop);
            mp.setVolume(mVolume, mVolume);
            if (mStartOnPrepared) {
                startPlayer();
            }
            notifyEvent(EVT_PREPARED, new Bundle(), "prepared");
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mPlayer) {
                return;
            }
            mHandler.removeCallbacks(mProgressTick);
            notifyEvent(EVT_END, new Bundle(), "play ended");
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mPlayer) {
                return true;
            }
            mPrepared = false;
            mHandler.removeCallbacks(mProgressTick);
            notifyEvent(EVT_FAILED, new Bundle(), "MediaPlayer error what=" + what + " extra=" + extra);
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp == mPlayer) {
                mBufferedPercent = percent;
            }
        }
    }
}
