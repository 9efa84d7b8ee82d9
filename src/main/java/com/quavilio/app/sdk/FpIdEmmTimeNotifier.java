/*
 * Registers observers for the FPID Emm time and passes each new value to them.
 */
package com.quavilio.app.sdk;

interface FpIdEmmTimeNotifier {
    void addEmmTimeObserver(FpIdEmmTimeObserver observer);

    void removeEmmTimeObserver(FpIdEmmTimeObserver observer);

    void notifyEmmTimeObservers(String fpidEmmTime);
}
