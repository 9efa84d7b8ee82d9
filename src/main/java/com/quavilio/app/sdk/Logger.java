/*
 * Static logging helper that formats a message and sends it to Android's Log under one tag, at the
 * level given by a single character.
 */
package com.quavilio.app.sdk;

import android.util.Log;

/** The SDK's logger, on Android's log, and its levels. */
final class Logger {
    static final String TAG = "AppSdk";
    static final char DEBUG = 'D';
    static final char INFO = 'I';
    static final char WARN = 'W';
    static final char ERROR = 'E';

    private Logger() {}

    static void log(char level, String format, Object... args) {
        log(null, level, format, args);
    }

    static void log(Throwable error, char level, String format, Object... args) {
        // With no arguments the format is used as is, so log('D', "100%") prints 100% instead of
        // going through String.format.
        String message = args.length == 0 ? format : String.format(format, args);
        switch (level) {
            case ERROR:
                Log.e(TAG, message, error);
                break;
            case WARN:
                Log.w(TAG, message, error);
                break;
            case INFO:
                Log.i(TAG, message, error);
                break;
            // Any other character, DEBUG included, logs at debug level.
            default:
                Log.d(TAG, message, error);
        }
    }
}
