/*
 * Feeds trackEvent the payloads an app sends and checks which ping URLs end up stored. Pings are
 * picked out by c6=vc, followed by the asset id, so each test sees only the media pings of its own
 * content. A played content is expected to give one loop ping at position 60. It gives an ended
 * ping only when it was played to its full length before complete.
 */
package com.quavilio.app.sdk;

import static com.quavilio.app.sdk.Sdk.containing;
import static com.quavilio.app.sdk.Sdk.content;
import static com.quavilio.app.sdk.Sdk.json;
import static com.quavilio.app.sdk.Sdk.play;
import static com.quavilio.app.sdk.Sdk.playhead;
import static com.quavilio.app.sdk.Sdk.storedPings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackEventTest {

    @Test
    public void vodPlaybackGivesOneLoopAndOneEndedPing() {
        // An empty extra appInfo keeps the default host, which the stored URLs must begin with.
        EventTracker tracker = Sdk.tracker("");
        // Playheads 0 to 120 cover the whole 120-second length, which the ended ping at 120 needs.
        play(tracker, content("a1", 120), 0, 120);
        tracker.trackEvent(json("{\"event\":\"complete\",\"type\":\"content\"}"));

        List<String> pings = containing(storedPings(tracker.getAppApi()), "c6=vc,a1");
        assertEquals(2, pings.size());
        assertEquals(1, containing(pings, "ev=loop&pos=60&").size());
        assertEquals(1, containing(pings, "ev=ended&pos=120&").size());
        // The appid APP1 appears as the ci parameter right after /ping?.
        assertTrue(pings.get(0), pings.get(0).startsWith("http://127.0.0.1:9/ping?ci=APP1&"));
    }

    @Test
    public void id3PayloadsStillPlayAndEndTheContent() throws Exception {
        EventTracker tracker = Sdk.tracker("");
        for (long position = 0; position <= 120; position++) {
            // put returns the same JSONObject, so id3Data is added inline; its checked
            // JSONException is why the test declares throws Exception.
            tracker.trackEvent(playhead("content", position, content("a7", 120), null).put("id3Data", "www.example.test/id3"));
        }
        tracker.trackEvent(json("{\"event\":\"complete\",\"type\":\"content\",\"id3Data\":\"www.example.test/id3\"}"));

        List<String> pings = containing(storedPings(tracker.getAppApi()), "c6=vc,a7");
        assertEquals(1, containing(pings, "ev=loop&pos=60&").size());
        assertEquals(1, containing(pings, "ev=ended&pos=120&").size());
    }

    @Test
    public void preRollOcrTagGivesOnePingWithoutItsOptOutParameter() {
        EventTracker tracker = Sdk.tracker("");
        // A preroll ad at playhead 0 with an ocrtag is expected to store the tag's own URL as a
        // ping.
        tracker.trackEvent(playhead("ad", 0, content("a2", 600),
            json("{\"type\":\"preroll\",\"assetid\":\"ad1\",\"ocrtag\":\"http://127.0.0.1:9/ocr?ci=X&uoo=1&am=2\"}")));

        List<String> pings = containing(storedPings(tracker.getAppApi()), "/ocr?");
        assertEquals(1, pings.size());
        // From ci=X&uoo=1&am=2 the uoo pair is dropped and uid is appended, giving ci=X&am=2&uid=.
        assertTrue(pings.get(0), pings.get(0).startsWith("http://127.0.0.1:9/ocr?ci=X&am=2&uid="));
        assertEquals(-1, pings.get(0).indexOf("uoo="));
    }

    @Test
    public void optOutPayloadMakesTheNextMediaPingCarryOptoutAndNoFpId() {
        EventTracker tracker = Sdk.tracker("");
        // The id is read before opting out, so the test can check that it is absent while opted
        // out and present again afterwards.
        String fpid = tracker.getAppApi().fpIdManager.getFpId();
        // The opt-out payload has no event key, yet it still takes effect.
        tracker.trackEvent(json("{\"optout\":\"true\"}"));
        play(tracker, content("a3", 200), 0, 60);

        List<String> pings = containing(storedPings(tracker.getAppApi()), "c6=vc,a3");
        assertEquals(1, pings.size());
        assertTrue(pings.get(0), pings.get(0).contains("&uid=optout&idfa=optout&"));
        assertEquals(pings.get(0), -1, pings.get(0).indexOf(fpid));

        // The value no ends the opt-out.
        tracker.trackEvent(json("{\"optout\":\"no\"}"));
        // Playheads 61 to 120 continue the same content and give the ping at 120, which must carry
        // the id again.
        play(tracker, content("a3", 200), 61, 120);
        assertEquals(1, containing(storedPings(tracker.getAppApi()), "&pos=120&uid=" + fpid + "&").size());
    }

    @Test
    public void payloadWithoutEventChangesNothing() {
        EventTracker tracker = Sdk.tracker("");
        for (long position = 0; position <= 60; position++) {
            org.json.JSONObject payload = playhead("content", position, content("a4", 120), null);
            // Only the event key is removed, so the payload is otherwise a normal playhead.
            payload.remove("event");
            tracker.trackEvent(payload);
        }
        tracker.trackEvent(json("{\"type\":\"content\"}"));
        assertEquals(0, containing(storedPings(tracker.getAppApi()), "c6=vc,a4").size());
    }

    @Test
    public void completeBeforeTheFullLengthSendsNoEndedPing() {
        EventTracker tracker = Sdk.tracker("");
        play(tracker, content("a5", 120), 0, 90);
        // Complete at 90 of 120 leaves just the loop ping from 60.
        tracker.trackEvent(json("{\"event\":\"complete\",\"type\":\"content\"}"));

        List<String> pings = containing(storedPings(tracker.getAppApi()), "c6=vc,a5");
        assertEquals(1, pings.size());
        assertTrue(pings.get(0), pings.get(0).contains("ev=loop&pos=60&"));
    }

    @Test
    public void adMetadataPausesTheMediaPingsUntilContentReturns() {
        EventTracker tracker = Sdk.tracker("");
        for (long position = 0; position <= 60; position++) {
            // Sixty-one ad playheads carrying midroll metadata must add no ping for the content
            // a6.
            tracker.trackEvent(playhead("ad", position, content("a6", 600),
                json("{\"type\":\"midroll\",\"assetid\":\"ad6\",\"length\":\"90\"}")));
        }
        assertEquals(0, containing(storedPings(tracker.getAppApi()), "c6=vc,a6").size());

        // Content playheads from 0 after the ad give the one loop ping.
        play(tracker, content("a6", 600), 0, 60);
        assertEquals(1, containing(storedPings(tracker.getAppApi()), "c6=vc,a6").size());
    }
}
