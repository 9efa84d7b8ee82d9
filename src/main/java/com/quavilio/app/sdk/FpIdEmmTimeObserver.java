package com.quavilio.app.sdk;

/**
 * Used by FPID to notify others of change in FpId Emm Time
 */
interface FpIdEmmTimeObserver {
    /**
     * Called by FpIdManager.storeEmmTime after the value is written, under the manager's monitor.
     */
    public void onEmmTimeStored(String fpidEmmTime);
}
