/*
 * Holds the activity most recently reported by lifecycle callbacks so other code can read it. The
 * class registers itself when constructed. Created, started, resumed and paused each overwrite the
 * reference, stopped and save-state leave it alone, and destruction clears it only for the held
 * activity.
 */
package com.quavilio.app.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker: Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Null before any callback and after the held activity is destroyed.
     */
    var currentActivity: Activity? = null

    init {
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Pausing still records the activity; only destruction clears it.
     */
    override fun onActivityPaused(activity: Activity) {
        currentActivity = activity
    }

    /**
     * A stopped activity stays current until another activity reports or it is destroyed.
     */
    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Cleared only when the destroyed activity is currentActivity.
     */
    override fun onActivityDestroyed(activity: Activity) {
        // Identity check: if an older activity is destroyed after a newer one took over, the newer
        // reference stays.
        if (currentActivity === activity) currentActivity = null
    }
}
