/*
 * Hosts a video player that fills a React Native view and can move it into a separate fullscreen
 * container and back. The constructor creates the fullscreen manager before initView builds the
 * player, because the player is later handed to that manager. setFullscreen reparents the player,
 * sends will/did events around each move, tells the view manager which view is fullscreen, and
 * only then updates its own flag and the player's. requestLayout adds a posted measure-and-layout
 * pass. A phone-call listener pauses playback during a call and resumes it when the call ends.
 */
package com.draleno.omplayer;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.ThemedReactContext;

public class OMVideoViewTc extends RelativeLayout {

    /**
     * Told through setFullScreenView which view currently holds the player in fullscreen, and
     * cleared to null on exit.
     */
    private OMVideoViewManagerTc mVideoViewManager = null;
    private ThemedReactContext mThemedReactContext = null;
    private OMFullScreenManager mFullScreenManager = null;
    /**
     * Changed only after a move in setFullscreen completes, so it stays false if the call returns
     * early.
     */
    private boolean mFullScreen = false;
    private OMVideoPlayerTc mPlayer = null;
    /**
     * Set only when the call listener paused a playing player, so the end of a call resumes
     * playback it stopped itself and not playback the user paused.
     */
    private boolean mPauseBecauseCall = false;


    public OMVideoViewTc(ThemedReactContext reactContext, OMVideoViewManagerTc videoViewManager){
        super(reactContext);
        this.mVideoViewManager = videoViewManager;
        this.mThemedReactContext = reactContext;
        this.mFullScreenManager = new OMFullScreenManager(reactContext);
        // initView must run after the context field is assigned, because it builds the player from
        // mThemedReactContext.
        this.initView();
    }

    private void initView(){
        this.mPlayer = new OMVideoPlayerTc(this.mThemedReactContext, this);
        // MATCH_PARENT in both directions makes the player fill this layout and later the
        // fullscreen container.
        this.mPlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(this.mPlayer);
    }

    /**
     * Phone Listener
     * 电话监听
     * */
    private void initTelephonyListener(){
        TelephonyManager manager = (TelephonyManager)this.mThemedReactContext.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch(state){
                    case TelephonyManager.CALL_STATE_IDLE:
                        // 通话结束，恢复因来电暂停的播放
                        if (mPlayer != null && mPauseBecauseCall){
                            mPauseBecauseCall = false;
                            mPlayer.setPausedModifier(false);
                        }
                        break;
                    // There is no break here, so dialing out falls through to the ringing case and
                    // both pause playback the same way.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // 拨打电话
                    case TelephonyManager.CALL_STATE_RINGING:
                        // 手机响铃
                        if (mPlayer != null && mPlayer.isPlaying()){
                            mPauseBecauseCall = true;
                            mPlayer.setPausedModifier(true);
                        }
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // The listener lives only in this local variable and is registered with the telephony
        // service for call-state changes.
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public OMVideoPlayerTc getPlayer(){
        return this.mPlayer;
    }

    public boolean isFullscreen(){
        return mFullScreen;
    }


    /**
     * 设置全屏
     * @param isFull 是否全屏
     * */
    public void setFullscreen(boolean isFull){
        // The player is removed from this layout before it is added to the fullscreen manager,
        // since a view can have only one parent.
        if (isFull) {
            this.mPlayer.sendEvent(OMVideoPlayerTc.Events.EVENT_FULLSCREEN_WILL_PRESENT.toString(),Arguments.createMap());
            this.removeView(this.mPlayer);
            this.mFullScreenManager.addView(this.mPlayer);
            this.mFullScreenManager.show();
            this.mPlayer.sendEvent(OMVideoPlayerTc.Events.EVENT_FULLSCREEN_DID_PRESENT.toString(),Arguments.createMap());
            this.mVideoViewManager.setFullScreenView(this);
        }else if (!this.mPlayer.getParent().equals(this)) {
            this.mPlayer.sendEvent(OMVideoPlayerTc.Events.EVENT_FULLSCREEN_WILL_DISMISS.toString(),Arguments.createMap());
            this.mFullScreenManager.removeView(this.mPlayer);
            // The player may still have a parent after the manager's removeView, so it is detached
            // from that parent before addView, which throws for a view that already has one.
            ViewGroup parent = (ViewGroup)this.mPlayer.getParent();
            if(parent != null){
                parent.removeView(this.mPlayer);
            }
            this.addView(this.mPlayer);
            this.mFullScreenManager.hide();
            this.mPlayer.sendEvent(OMVideoPlayerTc.Events.EVENT_FULLSCREEN_DID_DISMISS.toString(),Arguments.createMap());
            this.mVideoViewManager.setFullScreenView(null);
        }else{
            // Returning here skips the flag and player updates below.
            return;
        }
        this.mFullScreen = isFull;
        this.mPlayer.setFullScreen(isFull);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }
    
    public void requestLayout() {
        super.requestLayout();
        // This schedules an extra measure and layout on the view's message queue, to run after the
        // normal request.
        post(measureAndLayout);
    }

    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            // EXACTLY with the current width and height keeps this view's size fixed while its
            // children are measured again.
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            // Layout is redone at the unchanged bounds so that children get positions from the new
            // measurement.
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public OMFullScreenManager getFullScreenManager() {
        return this.mFullScreenManager;
    }

}
