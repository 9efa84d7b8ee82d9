/*
 * Opens an invisible popup over a parent view and watches its layout to estimate the soft
 * keyboard's height. Each global layout pass of the popup's content recomputes keyboardHeight,
 * landscape, keyboardVisible and visibleFrame, which callers read as shared mutable state. Until
 * the first pass runs, these fields keep their initial zero, false and empty values.
 */
package com.quavilio.app.sdk

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow

/**
 * Keyboard Popup Class
 * Provides methods to track keyboard visibility
 */
class KeyboardPopup(val context: Context, parentView: View) : PopupWindow(context) {
    var keyboardHeight = 0
    var landscape = false
    var keyboardVisible = false
    var visibleFrame = Rect()

    /**
     * Popup Layout Listener Class
     * Inner class providing helper method to track keyboard visibility
     */
    inner class PopupLayoutListener(val popupView: LinearLayout) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val displayMetrics = Resources.getSystem().displayMetrics

            val r = Rect()
            popupView.getWindowVisibleDisplayFrame(r)

            // This is screen height minus visible-frame height, minus the status bar when that
            // resource exists. For example, screen 2000, frame 80..1200 and status bar 80 give
            // 800, while a frame of 80..2000 gives 0.
            keyboardHeight = displayMetrics.heightPixels - (r.bottom - r.top)
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                keyboardHeight -= context.resources.getDimensionPixelSize(resourceId)
            }
            // Results under 100 pixels are clamped to 0, so keyboardVisible is false for them.
            if (keyboardHeight < 100) {
                keyboardHeight = 0
            }

            landscape = displayMetrics.widthPixels > displayMetrics.heightPixels

            keyboardVisible = keyboardHeight > 0

            // left stays 0 from the initial Rect, so the frame spans the bottom keyboardHeight
            // pixels; with 800 on a 2000-pixel screen, top is 1200.
            visibleFrame.right = displayMetrics.widthPixels
            visibleFrame.bottom = displayMetrics.heightPixels
            visibleFrame.top = displayMetrics.heightPixels - keyboardHeight
        }
    }

    /**
     * @suppress
     */
    init {
        val popupView = LinearLayout(context)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        popupView.layoutParams = params
        popupView.viewTreeObserver.addOnGlobalLayoutListener(PopupLayoutListener(popupView))

        contentView = popupView

        // ADJUST_RESIZE lets the popup window shrink when the keyboard appears, which changes its
        // visible frame and fires the layout listener.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED

        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT

        setBackgroundDrawable(ColorDrawable(0))

        // Showing is posted to the parent, so it runs later from the parent's queue rather than
        // inside the constructor.
        parentView.post { showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0) }
    }
}
