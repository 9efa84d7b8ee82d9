/*
 * Helpers that let tests drive an EventTracker through JSON payloads as an app would and read back
 * the ping URLs it stored. Every tracker gets appid APP1 and a host on port 9 of the loopback
 * address, where nothing answers unless a test names another host.
 */
package com.quavilio.app.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Builds trackers and trackEvent payloads as an app does, and reads the stored pings. */
final class Sdk {
    private Sdk() {}

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Wrapping the checked JSONException lets callers build payloads inline without
            // declaring it.
            throw new IllegalArgumentException(e);
        }
    }

    /** A tracker for the app, with appInfo values over the host (where no collection server runs). */
    static EventTracker tracker(String extraAppInfo) {
        // extraAppInfo is spliced in before the closing brace, so it must be empty or start with a
        // comma, and a key it repeats appears twice in the text.
        return new EventTracker(RuntimeEnvironment.getApplication(),
            json("{\"appid\":\"APP1\",\"nol_host\":\"http://127.0.0.1:9\"" + extraAppInfo + "}"), null);
    }

    /** Waits up to ten seconds for the condition. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // There are up to 100 checks, 100 ms apart; the condition is read once more after the
        // loop, so a change at the last moment still counts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    static JSONObject content(String assetId, int length) {
        // The length is written as a string, and the title is always T.
        return json("{\"assetid\":\"" + assetId + "\",\"type\":\"content\",\"length\":\"" + length + "\",\"title\":\"T\"}");
    }

    static JSONObject playhead(String type, long position, JSONObject content, JSONObject ad) {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("content", content);
            // putOpt leaves the ad key out entirely when ad is null.
            metadata.putOpt("ad", ad);
            return new JSONObject().put("event", "playhead").put("type", type)
                .put("playheadPosition", String.valueOf(position)).put("metadata", metadata);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Playheads of the content from..to, one a second. */
    static void play(EventTracker tracker, JSONObject content, long from, long to) {
        // Both ends are included, so 0 to 60 sends 61 playheads.
        for (long position = from; position <= to; position++) {
            tracker.trackEvent(playhead("content", position, content, null));
        }
    }

    /** The URLs of the pings stored for upload. */
    static List<String> storedPings(AppApi api) {
        List<String> urls = new ArrayList<>();
        for (PingDatabase.PendingPingRecord record : api.getPingDatabase().getPings(PingDatabase.PENDING, -1, -1, 0, true)) {
            urls.add(record.getData());
        }
        return urls;
    }

    static List<String> containing(List<String> pings, String part) {
        List<String> found = new ArrayList<>();
        for (String ping : pings) {
            // This is a plain substring match, and results keep the stored order.
            if (ping.contains(part)) {
                found.add(ping);
            }
        }
        return found;
    }
}
