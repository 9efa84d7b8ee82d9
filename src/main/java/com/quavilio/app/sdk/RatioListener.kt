/*
 * Callback interface receiving an integer ratio and an optional ViewNode.
 */
package com.quavilio.app.sdk

interface RatioListener {
    fun onRatioUpdated(ratio: Int, targetView: ViewNode?)
}
