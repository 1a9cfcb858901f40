package com.draleno.omplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Turns a vertical drag on the player into a brightness change (left half) or a music volume
 * change (right half). reset() starts a gesture; each check() applies the drag so far.
 */
public class OMVideoPlayerGestureUtil {

    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_BRIGHTNESS = 1;
    private static final int SCROLL_VOLUME = 2;

    /**
     * Brightness used as the starting point while the window has no brightness of its own (a
     * negative screenBrightness means the system setting applies).
     */
    private static final float DEFAULT_BRIGHTNESS = 0.5f;

    public interface VideoGestureListener {
        /**
         * @param brightness the window brightness now set, 0 to 1
         */
        void onBrightnessGesture(float brightness);

        /**
         * @param volumePercent the music volume now set, 0 to 100 percent of the maximum
         */
        void onVolumeGesture(float volumePercent);
    }

    private Activity mActivity;
    private AudioManager mAudioManager;
    private VideoGestureListener mVideoGestureListener;

    private int mVideoWidth = 0;
    private boolean mFirstScroll = false;
    private int mScrollMode = SCROLL_NONE;
    private float mStartBrightness = DEFAULT_BRIGHTNESS;
    private int mStartVolume = 0;
    private int mMaxVolume = 0;

    public OMVideoPlayerGestureUtil(Activity activity) {
        mActivity = activity;
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setVideoGestureListener(VideoGestureListener videoGestureListener) {
        mVideoGestureListener = videoGestureListener;
    }

    /**
     * Starts a new gesture. The next check() decides what the drag changes.
     *
     * @param videoWidth the player's width; drags starting left of its middle change brightness
     * @param progress   not used: no drag here changes the playback position
     */
    public void reset(int videoWidth, int progress) {
        mVideoWidth = videoWidth;
        mFirstScroll = true;
        mScrollMode = SCROLL_NONE;
    }

    /**
     * Applies the drag from downEvent to moveEvent. An upward drag over the whole height adds 1 to
     * the brightness, or the maximum index to the volume, from where they were when the gesture
     * started. For example, a 40 px upward drag over a 200 px height raises the brightness by 0.2.
     *
     * @param height the height the drag is measured against; nothing happens when it is not
     *               positive
     */
    public void check(int height, MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        if (height <= 0) {
            return;
        }
        if (mFirstScroll) {
            mFirstScroll = false;
            // Only a mainly vertical first move starts a gesture; a sideways one is ignored
            // until the next reset.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                if (downEvent.getX() < mVideoWidth / 2f) {
                    mScrollMode = SCROLL_BRIGHTNESS;
                    mStartBrightness = getBrightness();
                } else {
                    mScrollMode = SCROLL_VOLUME;
                    mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    mStartVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
            }
        }

        float delta = (downEvent.getY() - moveEvent.getY()) / height;
        if (mScrollMode == SCROLL_BRIGHTNESS) {
            float brightness = clamp(mStartBrightness + delta, 0f, 1f);
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = brightness;
            window.setAttributes(params);
            if (mVideoGestureListener != null) {
                mVideoGestureListener.onBrightnessGesture(brightness);
            }
        } else if (mScrollMode == SCROLL_VOLUME) {
            if (mMaxVolume <= 0) {
                return;
            }
            int volume = Math.round(clamp(mStartVolume + delta * mMaxVolume, 0f, mMaxVolume));
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            if (mVideoGestureListener != null) {
                mVideoGestureListener.onVolumeGesture(volume * 100f / mMaxVolume);
            }
        }
    }

    private float getBrightness() {
        float brightness = mActivity.getWindow().getAttributes().screenBrightness;
        return brightness < 0 ? DEFAULT_BRIGHTNESS : brightness;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
