/*
 * Displays frames from a MediaPlayer handed in by the caller on a TextureView, and rescales them
 * with a matrix from ScaleManager according to the chosen ScalableType. The player must be set
 * with setMediaPlayer before any forwarding method is called, because the playback, data-source
 * and query methods all call mMediaPlayer directly. The video is refit when the player reports a
 * new video size or when setScalableType changes the mode, each time against the view's current
 * width and height. The scale type starts as NONE and can come from the scalableType XML
 * attribute.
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

import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScaleManager;
import com.yqritc.scalablevideoview.Size;

import java.io.IOException;
import java.util.Map;

/**
 * TextureView that shows an android.media.MediaPlayer and fits its frames to the view through a
 * ScaleManager matrix chosen by mScalableType.
 */
public class OMScalableVideoView extends TextureView implements
        TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Null until setMediaPlayer runs. Only onSurfaceTextureAvailable checks for null; the other
     * forwarding methods throw NullPointerException without a player.
     */
    protected MediaPlayer mMediaPlayer;
    /**
     * Read on each rescale, so assigning it alone changes nothing until scaleVideoSize runs;
     * setScalableType does both.
     */
    protected ScalableType mScalableType = ScalableType.NONE;

    public OMScalableVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The one-argument constructor passes null attributes, so the type stays NONE.
        if (attrs == null) {
            return;
        }
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                com.yqritc.scalablevideoview.R.styleable.scaleStyle, 0, 0);
        if (typedArray == null) {
            return;
        }
        final ScalableType scalableType = ScalableType.NONE;
        // The stored value is used as an index into ScalableType.values(), so it must be an
        // in-range ordinal. When the attribute is absent, the NONE ordinal comes back.
        int scalableTypeId = typedArray.getInt(com.yqritc.scalablevideoview.R.styleable.scaleStyle_scalableType,
                scalableType.ordinal());

        // Recycled after the last read; only the int copy is used afterwards.
        typedArray.recycle();
        mScalableType = ScalableType.values()[scalableTypeId];
    }

    public OMScalableVideoView(final Context context) {
        this(context, null);
    }

    public OMScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface wraps each available texture. If no player is set yet, it is handed
        // nowhere.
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
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scaleVideoSize(width, height);
    }

    private void scaleVideoSize(int videoWidth, int videoHeight) {
        // A zero side means no video size is known yet (MediaPlayer reports 0 before that), so the
        // current transform is kept.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        // The view size is read at call time. onSurfaceTextureSizeChanged is empty, so a later
        // view resize does not recompute the matrix.
        Size viewSize = new Size(getWidth(), getHeight());
        Size videoSize = new Size(videoWidth, videoHeight);
        ScaleManager scaleManager = new ScaleManager(viewSize, videoSize);
        Matrix matrix = scaleManager.getScaleMatrix(mScalableType);
        // A null matrix leaves the previous transform in place.
        if (matrix != null) {
            setTransform(matrix);
        }
    }

    public void setDataSource(String path) throws IOException {
        mMediaPlayer.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mMediaPlayer.setDataSource(context, uri, headers);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mMediaPlayer.setDataSource(context, uri);
    }

    public void setScalableType(ScalableType scalableType) {
        mScalableType = scalableType;
        // Applies at once using the player's current video size. Before a size is known this does
        // nothing, and the new type takes effect on the next size change.
        scaleVideoSize(getVideoWidth(), getVideoHeight());
    }

    /**
     * A non-null listener replaces the player's prepared listener before preparing starts.
     */
    public void prepareAsync(MediaPlayer.OnPreparedListener preparedListener)
            throws IllegalStateException {
        if (preparedListener != null) {
            mMediaPlayer.setOnPreparedListener(preparedListener);
        }
        mMediaPlayer.prepareAsync();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    /**
     * The argument is in milliseconds, as MediaPlayer takes it.
     */
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void start() {
        mMediaPlayer.start();
    }

    /**
     * Only stores the player. The surface is handed over in onSurfaceTextureAvailable, so set the
     * player before the texture becomes available.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }
}
