package com.quavilio.app.sdk

import android.graphics.Rect

/**
 * Frame Data Structure Class
 * Provides a data structure to store frame attributes
 */
data class Frame(val x: Int, val y: Int, val width: Int, val height: Int) {
    val area = this.width * this.height

    /**
     * Right and bottom are exclusive: Frame(5, 5, 10, 20) gives Rect(5, 5, 15, 25).
     */
    val bounds = Rect(this.x, this.y, this.x + this.width, this.y + this.height)

    constructor(rect: Rect) : this(rect.left, rect.top, rect.width(), rect.height())

    companion object {
        val ZERO = Frame(0, 0, 0, 0)
    }
}
