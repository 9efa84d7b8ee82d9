/*
 * Measures how much of a tagged view is visible and reports it to RatioListener callbacks. Config
 * refreshes set the timeout, the fallback ratio, the flush delimiter and the disabled flag;
 * trackView sets the tag and starts the ViewabilityTracker, whose observer calls updateRatio with
 * a root ViewNode. updateRatio finds the tagged node, computes its visible percentage and passes
 * it to every listener. While the node is missing, it sends fallbackRatio until timeout seconds
 * have passed, then stops observing. Window focus changes reach the same callbacks as 1 or 0.
 */
package com.quavilio.app.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics

class ViewabilityManager(val context: Context, val mApi: AppApi) : AppConfig.ConfigListener {


    /**
     * The tracker that observes the view tree; every start passes updateRatio as its node
     * callback.
     */
    private val engine = ViewabilityTracker(context, mApi)
    /**
     * The tag being searched for; while it is null, updateRatio does nothing and a config refresh
     * does not restart observing.
     */
    var tag: String? = null
    private var dictionary: AppDictionary? = null
    /**
     * Every listener receives each ratio, each fallback value and each focus value.
     */
    var callbacks: ArrayList<RatioListener> = ArrayList()
    /**
     * Set from config on every refresh; this class only stores it.
     */
    var flushDelimiter = ""
        private set
    /**
     * Compared against differences of AppSession.getUtcTimeSeconds(), so it must use that unit.
     */
    private var timeout = 15L
    /**
     * The value listeners get while the target is missing; -1 unless config sets
     * nol_viewContainerNA.
     */
    var fallbackRatio = -1
        private set
    // true when viewability is disabled in config
    var disabled = false
    /**
     * The tags passed to TagFilter.filterByTags; when null, no filtering happens.
     */
    private var obstructions: ArrayList<String>? = null
    /**
     * Null after a successful find or a new trackView call; otherwise the UTC second of the first
     * miss in the current run of misses.
     */
    private var nodeMissingSince: Long? = null


    companion object {
        /**
         * Shared by every instance; viewSize reads the decor view of whichever activity is set
         * here.
         */
        @SuppressLint("StaticFieldLeak")
        var activity: Activity? = null

         /**
          * Returns (0, 0) when no activity or decor view is set.
          */
         val viewSize: Pair<Int, Int> get() {
            // Width first, then height, of the activity's decor view.
            return if (activity?.window?.decorView != null) Pair(activity?.window?.decorView?.width!!, activity?.window?.decorView?.height!!) else Pair(0, 0)
        }

        /**
         * Width first, then height; unlike viewSize it needs no activity.
         */
        val screenSize: Pair<Int, Int> get() {
            // System display metrics describe the whole display, not this activity's window.
            val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            return Pair(width, height)
        }
    }

    init {
        // Without viewability config the defaults above stay and observing waits for trackView.
        if (mApi.config.hasViewabilityConfig())
            // Reads every setting from mApi at construction, as a later refresh would.
            onConfigRefreshed(false, mApi)
    }


    /**
     * Without both a tag and a root node, no listener hears anything for this pass.
     */
    private fun updateRatio(view: ViewNode?) {
        val tagLocal = tag
        if (tagLocal != null && view != null) {
            // Filtering runs on the whole tree before the search and again on the found target.
            obstructions?.let { TagFilter.filterByTags(it, view) }
            val targetView = ViewTreeSearch.findNodeByTag(tagLocal, view)
            obstructions?.let { targetView?.let { tv -> TagFilter.filterByTags(it, tv) } }

            val keyboard = engine.createKeyboardNode()
            // The keyboard node may be null, and it is added only when the target has a parent.
            targetView?.parent?.let {
                // The keyboard node is added under the target's parent, but its own parent link is
                // cleared.
                if (keyboard != null && targetView != null) {
                    it.addChild(keyboard)
                    keyboard.parent = null
                }
            }

            if (targetView != null) {
                // Scaled to a percentage and truncated, so 0.456 is reported as 45.
                val ratio = VisibleAreaCalculator.getVisibilityRatio(targetView, view) * 100
                // Every listener gets the same truncated percentage together with the target node.
                for (callback in callbacks) callback.onRatioUpdated(ratio.toInt(), targetView)
                // A found target resets the missing timer.
                nodeMissingSince = null
            } else {
                mApi.log(
                    Logger.DEBUG,
                    "Target View not found. Please check if tag provided is valid. Stopping the viewability observer."
                )
                // For example, with a timeout of 15 and the first miss at 100, misses before 115
                // send fallbackRatio, and a miss at 115 or later stops the engine.
                if (nodeMissingSince == null)
                    // The timer starts at the first miss, not at each one.
                    nodeMissingSince = AppSession.getUtcTimeSeconds()

                // Once the target has been missing for timeout, observing stops and tag is
                // cleared, so a later config update will not restart it.
                if (AppSession.getUtcTimeSeconds() - nodeMissingSince!! >= timeout) {
                    engine.stopObserving()
                    mApi.log(30, Logger.ERROR, "")
                    // With tag null, later observer callbacks return at the first check of
                    // updateRatio.
                    tag = null
                    nodeMissingSince = null
                    mApi.log(
                        Logger.DEBUG,
                        "Shutting down the Viewability Engine as Target View is not available for %d seconds!",
                        timeout
                    )
                } else {
                    // Until timeout, listeners get fallbackRatio with a null view.
                    for (callback in callbacks) {
                        // One debug log is written per listener, not one per pass.
                        callback.let {
                            it.onRatioUpdated(fallbackRatio, null)
                            mApi.log(
                                Logger.DEBUG,
                                "Adding %d as the intersection ratio in Viewability storage as Traget view is not available!",
                                fallbackRatio
                            )
                        }
                    }
                    }

            }
        }
    }

    /**
     * trackView hands this to the engine on each of its calls.
     */
    private fun windowFocusChanged() {
        // Focus is sent through the ratio callback as 1 or 0 with a null view.
        val fl: Int = if (engine.isWindowFocused) 1 else 0
        for (c in callbacks) {
            c.onRatioUpdated(fl, null)
        }
    }


    override fun onConfigRefreshed(didConfigRefresh: Boolean, appApi: AppApi?) {
        // All four settings are read before the enable check, so a restart below already uses the
        // new timeout and fallbackRatio. A null appApi gives "", 15, -1 and disabled.
        flushDelimiter = readFlushDelimiter(appApi)
        timeout = readTimeout(appApi)
        fallbackRatio = readContainerNA(appApi)
        disabled = !isViewabilityEnabled(appApi)
        if (disabled) {
            // stopTracking keeps tag and obstructions, so the else branch of a later enabling
            // refresh restarts observing with them.
            stopTracking()
            appApi?.log(Logger.INFO, "Viewability is disabled in config.");
        } else if (!disabled && tag != null && tag!!.isNotEmpty())
            // Restarts only for a non-empty tag that is still set.
            engine.startObserving { node: ViewNode? -> updateRatio(node) }
    }

    fun trackView(tag: String, friendlyObstructions: ArrayList<String>?) {
        // A new track always starts with a fresh missing timer, even when the tag is unchanged.
        nodeMissingSince = null
        this.tag = tag
        // The focus callback is registered even while disabled.
        engine.setFocusChangedBlock { windowFocusChanged() }
        obstructions = friendlyObstructions
        // Tag and obstructions are stored even when disabled, so a later config update can start
        // observing.
        if (!disabled) {
            mApi.log(Logger.INFO, "Viewability track view with tag $tag")
            engine.startObserving { node: ViewNode? -> updateRatio(node) }
        }else  mApi.log(Logger.WARN, "Not able to track view with tag $tag as viewability is disabled from config.")
    }

    /**
     * Stops this engine and, when mApi has one, its view tracker; tag and callbacks are left as
     * they are.
     */
    fun stopTracking() {
        engine.stopObserving()

        // Universal clean up
        mApi.getViewTracker()?.stopObserving()
    }

    /**
     * The enableViewability value goes through AppSession.toBoolean with false as its fallback.
     */
    fun isViewabilityEnabled(appApi: AppApi?): Boolean {
        // A missing dictionary yields false, which the tracker treats as disabled.
        return appApi?.config?.dictionary?.let { AppSession.toBoolean(it.get("enableViewability"), false) }
            ?: false
    }

    /**
     * A value in seconds, compared with UTC second differences in updateRatio; it is 15 when there
     * is no api, config or dictionary.
     */
    fun readTimeout(appApi: AppApi?): Long {
        return appApi?.config?.dictionary?.getLong("nol_vwTimeout", 15L) ?: 15L
    }

    /**
     * toInt keeps the low 32 bits, so 4294967297 becomes 1; the default is -1.
     */
    fun readContainerNA(appApi: AppApi?): Int {
        // The Long value is truncated to Int.
        return appApi?.config?.dictionary?.getLong("nol_viewContainerNA", -1L)?.toInt()
            ?: -1
    }

    /**
     * "" when there is no api, config or dictionary.
     */
    fun readFlushDelimiter(appApi: AppApi?): String {
        return appApi?.config?.dictionary?.getString("nol_vbFlushDelimiter", "") ?: ""
    }
}
