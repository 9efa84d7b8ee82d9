package com.quavilio.app.sdk

/**
 * A y position and whether it starts or ends.
 */
data class YPoint(val y: Float, val isStart: Boolean)
