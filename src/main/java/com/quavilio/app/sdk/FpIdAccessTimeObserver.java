/*
 * Implementers receive every stored FPID access time as text, one call per stored value.
 */
package com.quavilio.app.sdk;

/** Told of each FPID access time stored. */
interface FpIdAccessTimeObserver {
    void onAccessTimeStored(String fpidAccessTime);
}
