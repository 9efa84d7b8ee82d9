package com.quavilio.app.sdk

/** A run of the exposure ratio (intersection), like Segment for the volume. */
data class ImpressionRecord(
    val sourceId: String,
    val intersection: Int,
    var offset: Long,
    var timestamp: Long,
    var duration: Int,
)
