package com.quavilio.app.sdk;

import android.util.Log;

/** The SDK's logger, on Android's log. */
final class Log2 {
    static final String TAG = "AppSdk";

    private Log2() {}

    static void log(char level, String format, Object... args) {
        log(null, level, format, args);
    }

    static void log(Throwable error, char level, String format, Object... args) {
        String message = args.length == 0 ? format : String.format(format, args);
        switch (level) {
            case Logger.ERROR:
                Log.e(TAG, message, error);
                break;
            case Logger.WARN:
                Log.w(TAG, message, error);
                break;
            case Logger.INFO:
                Log.i(TAG, message, error);
                break;
            default:
                Log.d(TAG, message, error);
        }
    }
}
