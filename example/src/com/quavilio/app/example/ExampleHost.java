/*
 * Runs ExampleActivity inside Robolectric as a JUnit test, with the SDK's ActivityTracker as the
 * application. main turns a port argument into a system property, and the test reads it into the
 * intent extra. The test then drives the activity through its lifecycle, reports Wi-Fi to whatever
 * network callbacks are registered, drains the main looper and waits. The exit code tells whether
 * the run failed.
 */
package com.quavilio.app.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.quavilio.app.sdk.ActivityTracker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Robolectric as the Android host of the example: starts the activity, reports a Wi-Fi network,
 * and lets the app run. Run: java ... com.quavilio.app.example.ExampleHost PORT
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityTracker.class)
public class ExampleHost {
    @Test
    public void host() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
            .putExtra("collectorPort", Integer.getInteger("collectorPort", 8090));
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).create();
        // Sent after create(), when the tracker has been built, because reportWifi reaches only
        // the callbacks registered by then.
        reportWifi(true);
        app.start().resume().visible();
        // Runs what the main looper has queued, including the reportPlayback posted in onCreate.
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves 3 s for work on other threads, such as requests on AppRequestManager's pool,
        // before the test returns.
        Thread.sleep(3000);
    }

    /** The host reports a Wi-Fi network with internet to the app, or its loss. */
    public static void reportWifi(boolean available) {
        ShadowConnectivityManager connectivity =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        Network wifi = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are registered before any callback runs, so a callback that queries
        // this network finds internet over Wi-Fi.
        connectivity.setNetworkCapabilities(wifi, capabilities);
        // Every callback registered with the shadow manager gets the call; with none registered
        // nothing happens.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(wifi);
            } else {
                callback.onLost(wifi);
            }
        }
    }

    public static void main(String[] args) {
        // Robolectric loads its own copy of this class, so the port reaches it as a system property.
        if (args.length > 0) {
            System.setProperty("collectorPort", args[0]);
        }
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit code 0 only when every test passed, after the failure traces are printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
