/*
 * Registers FPID change observers and notifies them for a given AppApi.
 */
package com.quavilio.app.sdk;

interface FpIdChangeNotifier {
    void addFpIdChangeObserver(FpIdChangeObserver observer);

    void removeFpIdChangeObserver(FpIdChangeObserver observer);

    void notifyFpIdChangeObservers(AppApi appApi);
}
