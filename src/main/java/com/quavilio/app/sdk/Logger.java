package com.quavilio.app.sdk;

/** Log levels. */
final class Logger {
    static final char DEBUG = 'D';
    static final char INFO = 'I';
    static final char WARN = 'W';
    static final char ERROR = 'E';

    private Logger() {}
}
