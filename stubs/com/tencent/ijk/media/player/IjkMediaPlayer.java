/*
 * Stand-in for the Tencent Ijk player (a native player, not served by any registry here): hands
 * playback on to android.media.MediaPlayer and calls the Ijk listeners with this player. Of the
 * ffmpeg options only the format category's "user_agent" has a MediaPlayer counterpart (the
 * User-Agent header); the others are ignored.
 */
package com.tencent.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;

    private final MediaPlayer mPlayer = new MediaPlayer();
    private String mUserAgent;
    private float mRate = 1.0f;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;

    public IjkMediaPlayer() {
        Listener listener = new Listener();
        mPlayer.setOnPreparedListener(listener);
        mPlayer.setOnErrorListener(listener);
        mPlayer.setOnBufferingUpdateListener(listener);
        mPlayer.setOnCompletionListener(listener);
        mPlayer.setOnInfoListener(listener);
    }

    public void setOption(int category, String name, String value) {
        if (category == OPT_CATEGORY_FORMAT && "user_agent".equals(name)) {
            mUserAgent = value;
        }
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    /**
     * Kept and applied whenever playback starts; a player that is not playing is left alone,
     * because a speed set there would start it.
     */
    public void setRate(float rate) {
        mRate = rate;
        if (mPlayer.isPlaying()) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
        }
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (mUserAgent != null && (headers == null || !headers.containsKey("User-Agent"))) {
            headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
            headers.put("User-Agent", mUserAgent);
        }
        mPlayer.setDataSource(context, uri, headers);
    }

    /**
     * Unlike Ijk, where the format option user_agent reaches every network source, this overload
     * and the path overload send no User-Agent; only the overload with headers adds it, and a
     * User-Agent key already in the caller's headers is kept.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayer.setDataSource(context, uri);
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
        if (mRate != 1.0f) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mRate));
        }
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    public void release() {
        mPlayer.release();
    }

    public void reset() {
        mUserAgent = null;
        mPlayer.reset();
    }

    public void seekTo(long msec) {
        // The millisecond position is narrowed to int for MediaPlayer, so values past
        // Integer.MAX_VALUE wrap, whereas Ijk's own seekTo takes the long as it is.
        mPlayer.seekTo((int) msec);
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /** Passes MediaPlayer's callbacks on to the Ijk listeners, with this player as the source. */
    private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnInfoListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return mOnErrorListener != null && mOnErrorListener.onError(IjkMediaPlayer.this, what, extra);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(IjkMediaPlayer.this, what, extra);
        }
    }
}
