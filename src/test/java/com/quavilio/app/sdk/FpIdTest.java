/*
 * Checks that an enabled fpid is created once, carried in pings and kept across tracker starts. It
 * also checks that the fpid is replaced once its ttl has passed since its last access, and that
 * disabling it removes it and notifies observers a single time. Each Sdk.tracker call acts as an
 * app start that reads the stored id back.
 */
package com.quavilio.app.sdk;

import static com.quavilio.app.sdk.Sdk.content;
import static com.quavilio.app.sdk.Sdk.play;
import static com.quavilio.app.sdk.Sdk.storedPings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FpIdTest {
    private static final long DAY = 24 * 60 * 60;

    /** Each test starts as a newly installed app: no manager yet, nothing stored. */
    @Before
    public void newApp() throws Exception {
        // Clearing FpIdManager's static instance by reflection makes the next tracker build a new
        // manager instead of reusing one from an earlier test.
        Field instance = FpIdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String storedFpId() {
        // Reads the preferences directly, so it sees only what was persisted and gives null when
        // no id is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(FpIdManager.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(FpIdManager.FPID_KEY, null);
    }

    private static String fpIdAfterAccess(String ttl, long daysAgo) {
        EventTracker first = Sdk.tracker(",\"enableFpid\":\"true\",\"nol_fpid_ttl\":\"" + ttl + "\"");
        String fpid = storedFpId();
        // Back-dates the stored access time by whole days in seconds: with daysAgo 3 the access
        // lies 259200 seconds back, past a ttl of 2 days.
        first.getAppApi().fpIdManager.storeAccessTime(first.getAppApi(),
            String.valueOf(AppSession.getUtcTimeSeconds() - daysAgo * DAY));
        // The age is checked at this second start; the old id is returned so callers can compare
        // it with what is stored afterwards.
        Sdk.tracker(",\"enableFpid\":\"true\",\"nol_fpid_ttl\":\"" + ttl + "\"");
        return fpid;
    }

    @Test
    public void enabledFpIdIsCreatedStoredCarriedByPingsAndKept() {
        EventTracker tracker = Sdk.tracker(",\"enableFpid\":\"true\"");
        String fpid = storedFpId();
        assertEquals(36, fpid.length());

        play(tracker, content("f1", 120), 0, 60);
        // The first stored ping must carry the id as its uid parameter, between & separators.
        assertTrue(storedPings(tracker.getAppApi()).get(0).contains("&uid=" + fpid + "&"));
        assertFalse(tracker.getAppApi().fpIdManager.getFpIdAccessTime().isEmpty());

        Sdk.tracker(",\"enableFpid\":\"true\"");
        assertEquals(fpid, storedFpId());
    }

    @Test
    public void fpIdIsReplacedOnceItsTtlHasPassedSinceItsLastAccess() {
        // With ttl 2, an access three days back gives a new id, while one a day back keeps the old
        // one.
        assertNotEquals(fpIdAfterAccess("2", 3), storedFpId());
        assertEquals(fpIdAfterAccess("2", 1), storedFpId());
        // without a TTL, 180 days
        assertNotEquals(fpIdAfterAccess("", 181), storedFpId());
        assertEquals(fpIdAfterAccess("", 179), storedFpId());
    }

    @Test
    public void disabledFpIdIsDeletedAndObserversAreToldOnce() {
        EventTracker tracker = Sdk.tracker(",\"enableFpid\":\"true\"");
        List<String> told = new ArrayList<>();
        tracker.getAppApi().fpIdManager.addFpIdChangeObserver((fpid, created, accessed, emm) -> told.add(fpid));

        Sdk.tracker(",\"enableFpid\":\"false\"");
        // Starting disabled a second time must not tell the observer again, so the list holds a
        // single empty id.
        Sdk.tracker(",\"enableFpid\":\"false\"");
        assertFalse(tracker.getAppApi().fpIdManager.hasFpId());
        assertEquals(null, storedFpId());
        assertEquals(List.of(""), told);
    }
}
