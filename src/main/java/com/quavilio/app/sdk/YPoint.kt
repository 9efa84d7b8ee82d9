/*
 * Holds a y coordinate with a flag marking a start value.
 */
package com.quavilio.app.sdk

data class YPoint(val yValue: Float, val isStartValue: Boolean)
