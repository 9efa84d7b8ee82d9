/*
 * Implementers get an event code with a position for seeks, or with an offset and a timestamp for
 * pauses.
 */
package com.quavilio.app.sdk

/** Told of playback events: seek (6 forward, 5 rewind) and pause (1). */
interface PlaybackEventListener {
    fun onSeekEvent(event: Int, position: Long)
    fun onPauseEvent(event: Int, offset: Long, timestamp: Long)
}
