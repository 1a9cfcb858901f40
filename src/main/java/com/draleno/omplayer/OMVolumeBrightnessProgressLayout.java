package com.draleno.omplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Shows an icon and a 0 to 100 progress while a volume or brightness gesture runs. Each show()
 * makes it visible and hides it again HIDE_DELAY ms after the last show().
 */
public class OMVolumeBrightnessProgressLayout extends RelativeLayout {

    private static final long HIDE_DELAY = 1000;

    private ImageView mImageView = null;
    private ProgressBar mProgressBar = null;

    /**
     * Hides with INVISIBLE rather than GONE, so the view keeps its laid-out height. The gesture
     * code measures drags against that height.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public OMVolumeBrightnessProgressLayout(Context context) {
        super(context);
        init(context);
    }

    public OMVolumeBrightnessProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        int iconSize = OMVideoPlayerTc.convertDpToPixel(36, context);
        int margin = OMVideoPlayerTc.convertDpToPixel(10, context);

        mImageView = new ImageView(context);
        mImageView.setId(View.generateViewId());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(iconSize, iconSize);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageParams.topMargin = margin;
        addView(mImageView, imageParams);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.BELOW, mImageView.getId());
        progressParams.setMargins(margin, margin, margin, 0);
        addView(mProgressBar, progressParams);
    }

    public void setImageResource(int resId) {
        mImageView.setImageResource(resId);
    }

    /**
     * The bar's maximum is 100, and ProgressBar clamps values outside 0 to 100.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, HIDE_DELAY);
    }
}
