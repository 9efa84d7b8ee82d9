/*
 * Holds a random UUID and the time of the last ping; a read replaces the id once it has gone
 * stale. Both methods are synchronized, so a rotation and a ping update never interleave.
 */
package com.quavilio.app.sdk;

import java.util.UUID;

/** The user session id: a new one after the given seconds without a ping. */
class UserSession {
    private final long timeoutSeconds;
    private String sessionId = UUID.randomUUID().toString();
    private long lastPing = AppSession.getUtcTimeSeconds();

    UserSession(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    synchronized void onPingGenerated() {
        lastPing = AppSession.getUtcTimeSeconds();
    }

    synchronized String getSessionId() {
        // The test is strictly greater. With a timeout of 1800 and the last ping at 1000, a read
        // at 2800 keeps the id and a read at 2801 gets a new one; a rotation also resets the
        // clock.
        if (AppSession.getUtcTimeSeconds() - lastPing > timeoutSeconds) {
            sessionId = UUID.randomUUID().toString();
            lastPing = AppSession.getUtcTimeSeconds();
        }
        return sessionId;
    }
}
