/*
 * Stand-in for the zloading widget kit: the kinds of loading animation.
 */
package com.zyao89.view.zloading;

public enum Z_TYPE {
    /** An arc that chases round a circle, growing and shrinking. */
    SNAKE_CIRCLE,
    /** A circle that grows and fades out, over and over. */
    SINGLE_CIRCLE
}
