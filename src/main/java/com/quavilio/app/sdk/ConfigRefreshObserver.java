/*
 * Single-method callback that receives a refresh flag together with an AppApi instance.
 */
package com.quavilio.app.sdk;

/** Told each time the config has been loaded. */
interface ConfigRefreshObserver {
    void onConfigRefreshed(boolean didConfigRefresh, AppApi appApi);
}
