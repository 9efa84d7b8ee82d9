/*
 * Runs the CollectionServer stub on a port the system picks and points the tracker's host and HTTP
 * method at it. It checks that played pings reach the server and leave the database. It also
 * checks that they stay stored when the network is reported missing or the server does not answer
 * 200. Arrival is awaited rather than checked at once, and uploadTask.execute runs an upload pass
 * directly.
 */
package com.quavilio.app.sdk;

import static com.quavilio.app.sdk.Sdk.await;
import static com.quavilio.app.sdk.Sdk.content;
import static com.quavilio.app.sdk.Sdk.play;
import static com.quavilio.app.sdk.Sdk.storedPings;
import static com.quavilio.app.example.ExampleHost.reportWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import collector.CollectionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private CollectionServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and every reply is 200 until a test changes
        // status.
        server = new CollectionServer(0, 200);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private EventTracker tracker(String method) {
        // This nol_host follows the one Sdk.tracker writes first; the test that reads the port
        // back from the config counts on this later value taking effect.
        return Sdk.tracker(",\"nol_host\":\"http://127.0.0.1:" + server.port() + "\",\"nol_httpMethod\":\"" + method + "\"");
    }

    @Test
    public void handedOverPingArrivesOnceAndLeavesTheDatabase() throws Exception {
        EventTracker tracker = tracker("GET");
        reportWifi(true);
        play(tracker, content("u1", 120), 0, 60);

        assertTrue(await(() -> server.pings.size() == 1));
        // sendTime, digits only, is expected as the last parameter.
        assertTrue(server.pings.get(0), server.pings.get(0).matches("GET /ping\\?ci=APP1&c6=vc,u1&ev=loop&pos=60&.*&sendTime=\\d+"));
        // A further pass must not send the delivered ping again.
        tracker.getAppApi().uploadTask.execute();
        assertEquals(0, storedPings(tracker.getAppApi()).size());
        assertEquals(1, server.pings.size());
    }

    @Test
    public void postSendsTheQueryAsItsBody() throws Exception {
        EventTracker tracker = tracker("POST");
        reportWifi(true);
        play(tracker, content("u2", 120), 0, 60);

        assertTrue(await(() -> server.pings.size() == 1));
        // The stub records a POST only when its body is labelled as a form, and it uses the body
        // as the query, so this match also proves the content type.
        assertTrue(server.pings.get(0), server.pings.get(0).startsWith("POST /ping?ci=APP1&c6=vc,u2&ev=loop&pos=60&"));
    }

    @Test
    public void withoutNetworkNothingIsSentAndThePingStays() throws Exception {
        EventTracker tracker = tracker("GET");
        reportWifi(false);
        play(tracker, content("u3", 120), 0, 60);
        tracker.getAppApi().uploadTask.execute();

        assertEquals(1, storedPings(tracker.getAppApi()).size());
        assertEquals(0, server.pings.size());

        // a network lost while the monitor is stopped is not taken as still there
        reportWifi(true);
        NetworkStateMonitor.getInstance().stop();
        reportWifi(false);
        tracker.getAppApi().uploadTask.execute();
        assertEquals(1, storedPings(tracker.getAppApi()).size());
        assertEquals(0, server.pings.size());
    }

    @Test
    public void failedUploadStaysAndGoesOutOnALaterPass() throws Exception {
        // A 503 answer is not recorded by the stub, so the ping must stay stored.
        server.status = 503;
        EventTracker tracker = tracker("GET");
        reportWifi(true);
        play(tracker, content("u4", 120), 0, 60);
        tracker.getAppApi().uploadTask.execute();
        assertEquals(1, storedPings(tracker.getAppApi()).size());

        // With the server stopped the pass cannot connect, and the ping must still stay.
        server.stop();
        tracker.getAppApi().uploadTask.execute();
        assertEquals(1, storedPings(tracker.getAppApi()).size());

        server = new CollectionServer(Integer.parseInt(tracker.getAppApi().getConfig().getDictionary().get("nol_host").split(":")[2]), 200);
        tracker.getAppApi().uploadTask.execute();
        // Two passes must still deliver the ping only once.
        tracker.getAppApi().uploadTask.execute();
        assertEquals(1, server.pings.size());
        assertEquals(0, storedPings(tracker.getAppApi()).size());
    }
}
