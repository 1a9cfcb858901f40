/*
 * Replacement for ScalableVideoView's scale types (a library no registry here serves), with only
 * the values the callers name. The ordinals are the values of the scalableType attribute in
 * stubs/res/values/attrs.xml, so the order must match it.
 */
package com.yqritc.scalablevideoview;

public enum ScalableType {
    NONE,
    FIT_XY,
    FIT_CENTER,
    LEFT_TOP,
    CENTER_CROP
}
