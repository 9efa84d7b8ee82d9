/*
 * Holds one container sample's size, offset, timestamp and duration and prints it as a compact
 * bracketed list. Equality and hashing cover all six constructor values, including
 * viewContainerNAVal.
 */
package com.quavilio.app.sdk

/**
 * Container Sample Structure Class
 * Provides a data structure to store key attributes of a container sample
 */
data class ContainerSample(
    val viewContainerNAVal : Int,
    var width: Int,
    var height: Int,
    var offset: Long,
    var timestamp: Long,
    var duration: Int,
) {
    override fun toString(): String {
        // The default form wraps the size in backslash-escaped quotes. For example, width 320,
        // height 240, offset 10, timestamp 20 and duration 30 give [\"320x240\",10,20,30].
        var out = "[\\\"${width}x${height}\\\",$offset,$timestamp,$duration]"

        // If both width and height equal viewContainerNAVal, that bare value replaces the size, so
        // with -1 the result is [-1,10,20,30].
        if (width == viewContainerNAVal && height == viewContainerNAVal) {
            out = "[$viewContainerNAVal,$offset,$timestamp,$duration]"
        }

        return out
    }

    /**
     * @suppress
     */
    override fun hashCode(): Int {
        // The hash uses the mutable vars, so it changes whenever they are reassigned.
        var result = viewContainerNAVal
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + offset.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + duration
        return result
    }

    /**
     * @suppress
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ContainerSample) return false

        if (this.viewContainerNAVal == other.viewContainerNAVal
            && this.width == other.width
            && this.height == other.height
            && this.offset == other.offset
            && this.timestamp == other.timestamp
            && this.duration == other.duration) {
            return true
        }

        return false
    }
}
