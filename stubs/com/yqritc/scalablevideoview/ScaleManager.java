/*
 * Replacement for ScalableVideoView's ScaleManager (a library no registry here serves): computes
 * the transform a TextureView needs to show its video in a given ScalableType. A TextureView
 * stretches each frame to the whole view, so the matrix scales that stretched frame back to the
 * size the type asks for and places it.
 */
package com.yqritc.scalablevideoview;

import android.graphics.Matrix;

public class ScaleManager {

    private final Size mViewSize;
    private final Size mVideoSize;

    public ScaleManager(Size viewSize, Size videoSize) {
        mViewSize = viewSize;
        mVideoSize = videoSize;
    }

    /**
     * Returns null for NONE, or when the view or the video has no size, so the caller keeps the
     * current transform.
     */
    public Matrix getScaleMatrix(ScalableType scalableType) {
        float viewWidth = mViewSize.mWidth;
        float viewHeight = mViewSize.mHeight;
        float videoWidth = mVideoSize.mWidth;
        float videoHeight = mVideoSize.mHeight;
        if (scalableType == ScalableType.NONE || viewWidth <= 0 || viewHeight <= 0
                || videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }

        // The size the video should be shown at, in view pixels.
        float width;
        float height;
        switch (scalableType) {
            case FIT_CENTER: {
                float scale = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
                width = videoWidth * scale;
                height = videoHeight * scale;
                break;
            }
            case CENTER_CROP: {
                float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
                width = videoWidth * scale;
                height = videoHeight * scale;
                break;
            }
            case LEFT_TOP:
                width = videoWidth;
                height = videoHeight;
                break;
            default: // FIT_XY: the stretch as it is
                width = viewWidth;
                height = viewHeight;
                break;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(width / viewWidth, height / viewHeight);
        if (scalableType != ScalableType.LEFT_TOP) {
            matrix.postTranslate((viewWidth - width) / 2, (viewHeight - height) / 2);
        }
        return matrix;
    }
}
