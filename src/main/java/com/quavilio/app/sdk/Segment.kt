/*
 * Holds one segment's volume, offset, timestamp and duration and prints it as a bracketed list.
 * Equality and hashing cover all five constructor values, including flushDelimiter.
 */
package com.quavilio.app.sdk

/**
 * Data Segment Class
 * Provides a data structure to store a segment's attributes
 */
data class Segment(
    val flushDelimiter: String,
    val volume: Int,
    var offset: Long,
    var timestamp: Long,
    var duration: Int,
) {
    override fun toString(): String {
        // A duration of exactly 5555 is printed as flushDelimiter instead. For example, volume 3,
        // offset 100 and timestamp 200 give [3,100,200,X] for delimiter X, and
        // [3,100,200,duration] otherwise.
        return if (duration == 5555) {
            "[$volume,$offset,$timestamp,$flushDelimiter]"
        } else {
            "[$volume,$offset,$timestamp,$duration]"
        }
    }

    /**
     * @suppress
     */
    override fun hashCode(): Int {
        var result = flushDelimiter.hashCode()
        result = 31 * result + volume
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

        if (other !is Segment) return false

        if (this.flushDelimiter == other.flushDelimiter
            && this.volume == other.volume
            && this.offset == other.offset
            && this.timestamp == other.timestamp
            && this.duration == other.duration) {
            return true
        }

        return false
    }
}
