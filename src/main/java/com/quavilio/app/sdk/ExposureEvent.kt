/*
 * Holds one exposure measurement: the ratio, volume, timestamp and optional target view, plus
 * viewport, screen and target sizes copied when the event is constructed. Equality and hashing use
 * only the four constructor values, so events whose sizes differ can still compare equal.
 */
package com.quavilio.app.sdk

/**
 * The size fields are read from ViewabilityManager when the event is built. copy() rebuilds the
 * event, so it reads them again rather than carrying them over.
 */
data class ExposureEvent(val ratio: Int, val volume: Int, val timestamp: Long, val targetView: ViewNode?) {
    /**
     * These are read once at construction, so later changes in ViewabilityManager do not reach an
     * existing event.
     */
    var viewportWidth: Int = ViewabilityManager.viewSize.first
    var viewportHeight: Int = ViewabilityManager.viewSize.second

    var screenWidth: Int = ViewabilityManager.screenSize.first
    var screenHeight: Int = ViewabilityManager.screenSize.second

    /**
     * With no target view, both target dimensions are 0.
     */
    var targetWidth: Int = targetView?.width ?: 0
    var targetHeight: Int = targetView?.height ?: 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ExposureEvent &&
                this.ratio == other.ratio &&
                this.volume == other.volume &&
                this.timestamp == other.timestamp &&
                this.targetView == other.targetView
    }

    override fun hashCode(): Int {
        // The fields are folded with multiplier 31, and Int overflow wraps silently.
        var hashCode = ratio
        hashCode = hashCode * 31 + volume
        hashCode = hashCode * 31 + timestamp.hashCode()
        hashCode = hashCode * 31 + (targetView?.hashCode() ?: 0)
        return hashCode
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append('[').append(ratio).append(",  ").append(volume).append(", ").append(timestamp)
                .append(", ").append(viewportWidth).append(" x ").append(viewportHeight)
                .append(", ").append(screenWidth).append(" x ").append(screenHeight)
                .append(", ").append(targetWidth).append(" x ").append(targetHeight).append(']')
        return builder.toString()
    }
}
