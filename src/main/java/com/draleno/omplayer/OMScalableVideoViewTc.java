/*
 * Displays video from a TXVodPlayer on a TextureView while offering a MediaPlayer-like API of
 * start, pause, seek, position and looping calls. setMediaPlayer must be called before the
 * playback methods, since only isPlaying accepts a missing player. The rendering Surface reaches
 * the player from whichever comes second: texture availability or setMediaPlayer. setDataSource
 * only records a string, which start later passes to startPlay. Player times in seconds are turned
 * into milliseconds at this boundary. A ScaleManager matrix scales the picture when the video size
 * changes or the scale mode is set.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tencent.rtmp.TXVodPlayer;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScaleManager;
import com.yqritc.scalablevideoview.Size;

import java.io.IOException;
import java.util.Map;

public class OMScalableVideoViewTc extends TextureView implements
        TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Player that renders into this view and receives every playback call; it stays null until
     * setMediaPlayer is called.
     */
    protected TXVodPlayer mMediaPlayer;
    /**
     * Scale mode handed to ScaleManager; it starts as NONE and can be set from the XML
     * scalableType attribute or from setScalableType.
     */
    protected ScalableType mScalableType = ScalableType.NONE;
    /**
     * Source string given to startPlay on the first start; the setDataSource overloads only store
     * it and open nothing.
     */
    private String mDataSource = null;

    public OMScalableVideoViewTc(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null) {
            return;
        }
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                com.yqritc.scalablevideoview.R.styleable.scaleStyle, 0, 0);
        if (typedArray == null) {
            return;
        }
        final ScalableType scalableType = ScalableType.NONE;
        // The attribute holds an enum ordinal and falls back to NONE's ordinal when it is not set.
        int scalableTypeId = typedArray.getInt(com.yqritc.scalablevideoview.R.styleable.scaleStyle_scalableType,
                scalableType.ordinal());

        // The int has already been read, so the array can be recycled before the value is used.
        typedArray.recycle();
        // The ordinal indexes values() directly, so an attribute value outside the enum's range
        // throws.
        mScalableType = ScalableType.values()[scalableTypeId];
    }

    public OMScalableVideoViewTc(final Context context) {
        this(context, null);
    }

    public OMScalableVideoViewTc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The surface is handed over only if a player is already set. A player set after the
        // texture becomes available receives it in setMediaPlayer.
        Surface s = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(s);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself on
        // destruction.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scaleVideoSize(width, height);
    }

    private void scaleVideoSize(int videoWidth, int videoHeight) {
        // A zero dimension means the video size is not known yet, and no matrix is built from it.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        Size viewSize = new Size(getWidth(), getHeight());
        Size videoSize = new Size(videoWidth, videoHeight);
        ScaleManager scaleManager = new ScaleManager(viewSize, videoSize);
        Matrix matrix = scaleManager.getScaleMatrix(mScalableType);
        // When ScaleManager returns no matrix, the view keeps its current transform.
        if (matrix != null) {
            setTransform(matrix);
        }
    }

    public void setDataSource(String path) throws IOException {
        mDataSource = path;
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mDataSource = uri.toString();
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mDataSource = uri.toString();
    }

    public void setScalableType(ScalableType scalableType) {
        mScalableType = scalableType;
        // Re-scales at once with the player's current size, so a player must already be set.
        scaleVideoSize(getVideoWidth(), getVideoHeight());
    }

    public void prepare() throws IOException, IllegalStateException {
        prepare(null);
    }

    public void prepareAsync() throws IllegalStateException {
        prepareAsync(null);
    }

    public void prepare(MediaPlayer.OnPreparedListener preparedListener) throws IOException, IllegalStateException {
    }

    public void prepareAsync(MediaPlayer.OnPreparedListener preparedListener)
            throws IllegalStateException {
    }

    /**
     * In milliseconds, as seekTo takes them; the player reports seconds.
     */
    public int getCurrentPosition() {
        // The player reports seconds, so 12.3456 s gives 12345 ms; the cast drops the fraction.
        return (int) (mMediaPlayer.getCurrentPlaybackTime() * 1000);
    }

    public int getDuration() {
        return (int) (mMediaPlayer.getDuration() * 1000);
    }

    public int getVideoHeight() {
        return mMediaPlayer.getHeight();
    }

    public int getVideoWidth() {
        return mMediaPlayer.getWidth();
    }

    public boolean isLooping() {
        return mMediaPlayer.isLoop();
    }

    public boolean isPlaying() {
        // The only accessor that checks for a missing player; it reports false before
        // setMediaPlayer.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void seekTo(int msec) {
        // Integer division turns milliseconds into whole seconds, so 12999 ms seeks to 12 s.
        mMediaPlayer.seek(msec / 1000);
    }

    public void setLooping(boolean looping) {
        mMediaPlayer.setLoop(looping);
    }

    public void setRate(float rate) {
        mMediaPlayer.setRate(rate);
    }

    public void start() {
        // The code treats a positive duration as a stream already loaded and resumes it; otherwise
        // it starts playing the stored source.
        if (mMediaPlayer.getDuration() > 0) {
            mMediaPlayer.resume();
        } else {
            mMediaPlayer.startPlay(mDataSource);
        }
    }

    public void stop() {
        // stop and release differ only in the flag passed to stopPlay.
        mMediaPlayer.stopPlay(false);
    }

    public void release() {
        mMediaPlayer.stopPlay(true);
    }

    public void setMediaPlayer(TXVodPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        // isAvailable ensures getSurfaceTexture has a texture to wrap, which covers a player set
        // after onSurfaceTextureAvailable has already run.
        if (mediaPlayer != null && isAvailable()) {
            mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
        }
    }

    public TXVodPlayer getMediaPlayer() {

        return mMediaPlayer;
    }
}
