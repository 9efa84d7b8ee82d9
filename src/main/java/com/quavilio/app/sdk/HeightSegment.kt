/*
 * Each instance also builds two YPoint edges, the top one flagged true and the bottom one false.
 */
package com.quavilio.app.sdk

/** A vertical span, from top to bottom, compared by value. */
data class HeightSegment(val top: Float, val bottom: Float) {
    val topEdge = YPoint(top, true)
    val bottomEdge = YPoint(bottom, false)
}
