/*
 * Holds an x coordinate, a start flag and a HeightSegment.
 */
package com.quavilio.app.sdk

data class XPoint(val xValue: Float, val isStartValue: Boolean, val height: HeightSegment)
