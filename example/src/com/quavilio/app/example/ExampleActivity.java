/*
 * Builds a screen holding one 320x180 player view and creates the SDK's EventTracker with an
 * appInfo whose nol_host points at a collector on the local machine. It then asks the viewability
 * engine to watch the player. Once the layout work is queued, reportPlayback feeds the tracker a
 * scripted VOD session as JSON events: playheads from 0 to 90, a pause, then complete.
 */
package com.quavilio.app.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.quavilio.app.sdk.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app screen with a player view: it creates the tracker with its appInfo, tags the player for
 * viewability and reports a short VOD playback through trackEvent.
 */
public class ExampleActivity extends Activity {
    private EventTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        View player = new View(this);
        // The tag is the key that trackView is given below, which ties the watched view to this
        // player.
        player.setTag("player");
        screen.addView(player, new FrameLayout.LayoutParams(320, 180));
        setContentView(screen);
        try {
            String host = "http://127.0.0.1:" + getIntent().getIntExtra("collectorPort", 8090);
            tracker = new EventTracker(this, new JSONObject().put("appid", "EXAMPLE").put("nol_host", host), null);
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, so it is rethrown unchecked because onCreate
            // cannot declare it.
            throw new IllegalStateException(e);
        }
        tracker.getAppApi().viewabilityTracker().getCallbacks().add((ratio, view) ->
            System.out.println("viewability ratio reported by the SDK: " + ratio));
        tracker.getAppApi().viewabilityTracker().trackView("player", null);
        // Posted to the view's queue, so the playback is reported on the main thread after
        // onCreate has returned.
        screen.post(this::reportPlayback);
    }

    /** 90 seconds of a VOD asset, paused at 40. */
    private void reportPlayback() {
        try {
            JSONObject content = new JSONObject().put("assetid", "example-asset").put("type", "content")
                .put("length", "90").put("title", "Example");
            for (int position = 0; position <= 90; position++) {
                // The pause goes in just before playhead 41, so 40 is the last position reported
                // before it.
                if (position == 41) {
                    tracker.trackEvent(new JSONObject().put("event", "pause").put("type", "content"));
                }
                tracker.trackEvent(new JSONObject().put("event", "playhead").put("type", "content")
                    .put("playheadPosition", String.valueOf(position))
                    .put("metadata", new JSONObject().put("content", content)));
            }
            tracker.trackEvent(new JSONObject().put("event", "complete").put("type", "content"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
