/*
 * Wraps a single OMVideoPlayer in a RelativeLayout and moves it between this layout and the
 * container of an OMFullScreenManager. setFullscreen sends will and did events around each move
 * and tells the view manager which view is fullscreen, so that view can be dismissed later.
 * requestLayout also posts an explicit measure and layout, so the player is sized after changes
 * that the normal layout pass may not reach.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.ThemedReactContext;

public class OMVideoView extends RelativeLayout {
    private OMVideoViewManager mVideoViewManager = null;
    private ThemedReactContext mThemedReactContext = null;
    private OMFullScreenManager mFullScreenManager = null;
    /**
     * Set at the end of setFullscreen, after the player has been moved.
     */
    private boolean mFullScreen = false;
    private OMVideoPlayer mPlayer = null;
    /**
     * True only when a call paused playback, so the idle state resumes only what a call paused and
     * leaves a pause chosen by the user alone.
     */
    private boolean mPauseBecauseCall = false;

    public OMVideoView(ThemedReactContext reactContext, OMVideoViewManager videoViewManager){
        super(reactContext);
        mVideoViewManager = videoViewManager;
        mThemedReactContext = reactContext;
        mFullScreenManager = new OMFullScreenManager(reactContext);
        initView();
    }

    private void initView() {
        mPlayer = new OMVideoPlayer(mThemedReactContext, this);
        // The player fills this layout whenever it lives here rather than in the fullscreen
        // container.
        mPlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(mPlayer);
    }

    // Pauses playback while a call is active and resumes it when the call ends
    private void initTelephonyListener() {
        TelephonyManager telephonyManager =
                (TelephonyManager)mThemedReactContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            // Pauses only a player that is playing and marks the pause, so a
                            // ringing call followed by off-hook does not mark an already paused
                            // player.
                            mPauseBecauseCall = true;
                            mPlayer.setPausedModifier(true);
                        }
                    } break;
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (mPlayer != null && mPauseBecauseCall == true) {
                            mPauseBecauseCall = false;
                            mPlayer.setPausedModifier(false);
                        }

                    } break;
                    default: break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public OMVideoPlayer getPlayer() {
        return mPlayer;
    }

    public boolean isFullscreen(){
        return mFullScreen;
    }
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {

            mPlayer.sendEvent(OMVideoPlayer.Events.EVENT_FULLSCREEN_WILL_PRESENT.toString(), Arguments.createMap());
            // A view can have only one parent, so the player is taken out of this layout before
            // the fullscreen container adds it.
            this.removeView(mPlayer);
            mFullScreenManager.addView(mPlayer);
            mFullScreenManager.show();
            // The did-present event goes out only after show, so listeners see the fullscreen view
            // on screen.
            mPlayer.sendEvent(OMVideoPlayer.Events.EVENT_FULLSCREEN_DID_PRESENT.toString(), Arguments.createMap());
            // Records this view so the manager's cancelFullscreen can return it to inline mode
            // later.
            mVideoViewManager.setFullScreenView(this);

        } else {
            // When the player already sits in this layout there is nothing to dismiss, and the
            // return leaves mFullScreen and the player's fullscreen flag unchanged.
            if (mPlayer.getParent().equals(this)) {
                return;
            }
            mPlayer.sendEvent(OMVideoPlayer.Events.EVENT_FULLSCREEN_WILL_DISMISS.toString(), Arguments.createMap());
            mFullScreenManager.removeView(mPlayer);
            // Detaches the player from any parent it still has, so the addView below does not fail
            // because the player has two parents.
            ViewGroup parentView = (ViewGroup)mPlayer.getParent();
            if (parentView != null) {
                parentView.removeView(mPlayer);
            }
            this.addView(mPlayer);
            mFullScreenManager.hide();
            mPlayer.sendEvent(OMVideoPlayer.Events.EVENT_FULLSCREEN_DID_DISMISS.toString(), Arguments.createMap());
            mVideoViewManager.setFullScreenView(null);

        }

        // Both branches reach this point, so the flag and the player always agree after a real
        // change.
        mFullScreen = fullscreen;
        mPlayer.setFullScreen(fullscreen);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }


    /**
     * Measures at the current size with EXACTLY specs, so the children are re-laid out inside the
     * bounds this view already has.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posting the pass runs it on the next frame, so a player added or resized after the
        // parent's layout still gets measured and placed.
        post(measureAndLayout);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public OMFullScreenManager getFullScreenManager() {
        return mFullScreenManager;
    }
}
