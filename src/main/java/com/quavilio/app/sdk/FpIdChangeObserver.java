/*
 * Implementers receive four strings per call and must accept an empty or null value for each.
 */
package com.quavilio.app.sdk;

/**
 * Told the FPID and its times after each config load while FPID is enabled, and once when it is
 * deleted (all empty or null then).
 */
interface FpIdChangeObserver {
    void onFpIdChanged(String fpid, String creationTime, String accessTime, String emmTime);
}
