/*
 * Both callbacks carry the AppApi the time belongs to; PingSender passes the current UTC seconds
 * as a decimal string.
 */
package com.quavilio.app.sdk;

/** Takes the FPID times to store: access when a ping carries the FPID, Emm when it was uploaded. */
interface FpIdTimeUpdateListener {
    void onAccessTimeUpdated(AppApi appApi, String fpidAccessTime);

    void onEmmTimeUpdated(AppApi appApi, String fpidEmmTime);
}
