/*
 * Lets observers register for FPID access times and passes each new value to all of them.
 */
package com.quavilio.app.sdk;

interface FpIdAccessTimeNotifier {
    void addAccessTimeObserver(FpIdAccessTimeObserver observer);

    void removeAccessTimeObserver(FpIdAccessTimeObserver observer);

    void notifyAccessTimeObservers(String fpidAccessTime);
}
