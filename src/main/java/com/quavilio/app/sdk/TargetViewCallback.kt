/*
 * Callback interface that receives a non-null ViewNode through onTargetViewUpdated.
 */
package com.quavilio.app.sdk

interface TargetViewCallback {
    fun onTargetViewUpdated(targetView: ViewNode)
}
