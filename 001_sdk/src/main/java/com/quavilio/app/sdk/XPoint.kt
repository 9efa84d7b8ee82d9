package com.quavilio.app.sdk

/**
 * An x position, whether it starts or ends, and its HeightSegment.
 */
data class XPoint(val x: Float, val isStart: Boolean, val height: HeightSegment)
