/*
 * Replacement for ScalableVideoView's Size (a library no registry here serves): a width and a
 * height in pixels, read by ScaleManager.
 */
package com.yqritc.scalablevideoview;

public class Size {

    final int mWidth;
    final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
