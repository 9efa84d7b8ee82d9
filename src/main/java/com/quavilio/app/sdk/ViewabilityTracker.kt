/*
 * Gives a callback a freshly built snapshot tree of the current activity's decor view after every
 * layout or scroll, and once right after observing starts. It also calls a separate focus callback
 * on each window focus change. startObserving takes the activity from ViewabilityManager,
 * registers three listeners on the decor view's tree observer and posts a first pass.
 * stopObserving removes those same listener instances and drops the callback, so later passes do
 * nothing.
 */
package com.quavilio.app.sdk

import android.app.Activity
import android.graphics.Rect
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Watches the current activity's view tree and hands a fresh ViewNode tree to the block after each
 * layout or scroll pass; tells the focus block when the window gains or loses focus.
 */
class ViewabilityTracker(val context: Context, val api: AppApi) {
    private var block: ((ViewNode?) -> Unit)? = null
    private var focusBlock: (() -> Unit)? = null
    private var observedView: View? = null
    private var keyboardPopup: KeyboardPopup? = null
    /**
     * The listeners are kept as single instances because removing a listener from a
     * ViewTreeObserver needs the same object that was added.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { pass() }
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { pass() }
    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { focusBlock?.invoke() }

    init {
        // Constructing a tracker makes it the api's viewTracker, replacing any tracker it held
        // before.
        api.viewTracker = this
    }

    val isWindowFocused: Boolean
        get() = observedView?.hasWindowFocus() ?: false

    private fun currentActivity(): Activity? {
        (context.applicationContext as? ActivityTracker)?.currentActivity?.let { ViewabilityManager.activity = it }
        // When the application is an ActivityTracker with a current activity, that activity is
        // first stored in the shared ViewabilityManager.activity; otherwise the last stored one is
        // returned, which may be null.
        return ViewabilityManager.activity
    }

    fun startObserving(block: (ViewNode?) -> Unit) {
        // Clearing first means a second call never leaves listeners on an old root, and if no
        // activity or window is found the tracker stays stopped.
        stopObserving()
        val root = currentActivity()?.window?.decorView ?: return
        this.block = block
        observedView = root
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        root.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        root.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        // The posted pass gives the block a tree even if no layout or scroll follows.
        root.post { pass() }
    }

    fun stopObserving() {
        observedView?.viewTreeObserver?.let {
            it.removeOnGlobalLayoutListener(layoutListener)
            it.removeOnScrollChangedListener(scrollListener)
            it.removeOnWindowFocusChangeListener(focusListener)
        }
        observedView = null
        block = null
    }

    fun setFocusChangedBlock(block: () -> Unit) {
        focusBlock = block
    }

    /** The keyboard's area while it shows, else null. */
    fun createKeyboardNode(): ViewNode? {
        val root = observedView ?: return null
        // The popup is made for the observed root on the first call and reused by later calls.
        val popup = keyboardPopup ?: KeyboardPopup(context, root).also { keyboardPopup = it }
        if (!popup.keyboardVisible) return null
        // Copying the frame keeps the node apart from later changes to the popup's Rect.
        val frame = Rect(popup.visibleFrame)
        return ViewNode(frame, false, 1f, false, false, "", null, "Keyboard", frame.width(), frame.height())
    }

    private fun pass() {
        val root = observedView ?: return
        block?.invoke(buildNode(root, null))
    }

    private fun buildNode(view: View, parent: ViewNode?): ViewNode {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // The frame is in window coordinates: a view at (50, 0) that is 50 wide and 100 high gives
        // Rect(50, 0, 100, 100).
        val frame = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        // A view that is not a ViewGroup is passed as clipping, the hidden flag is true for both
        // INVISIBLE and GONE, and a missing tag becomes an empty string.
        val node = ViewNode(
            frame, (view as? ViewGroup)?.clipChildren ?: true, view.alpha, view.visibility != View.VISIBLE,
            view.background == null, view.tag?.toString() ?: "", parent, view.javaClass.simpleName, view.width, view.height
        )
        if (view is ViewGroup) {
            // Children are added in child-index order, so a later sibling, which a FrameLayout
            // draws on top, comes later in the list.
            for (i in 0 until view.childCount) node.children.add(buildNode(view.getChildAt(i), node))
        }
        return node
    }
}
