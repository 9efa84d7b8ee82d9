/*
 * Lays out a real activity under Robolectric with a player view half covered by a sibling, then
 * checks the ratios the viewability callbacks report, what the exposure buffer keeps and the runs
 * the drained time series gives. The application is an ActivityTracker, so the tracked activity is
 * known. Each layout pass is forced by requesting layout and idling the main looper, so the ratios
 * are in before the test reads them. The last test checks the covered-area calculation on its own.
 */
package com.quavilio.app.sdk;

import static com.quavilio.app.sdk.Sdk.content;
import static com.quavilio.app.sdk.Sdk.json;
import static com.quavilio.app.sdk.Sdk.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityTracker.class)
public class ViewabilityTest {
    /**
     * Every ratio reported by the callback, in order; lastRatio reads the latest one.
     */
    private final List<Integer> ratios = new ArrayList<>();
    private ActivityController<Activity> first;
    private FrameLayout root;
    private View player;
    private View cover;

    /** A 100x100 view tagged "player", its right half covered by a later sibling tagged "cover". */
    @Before
    public void showPlayer() {
        // setup takes the activity through create, start and resume, so it is the current
        // activity.
        first = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = first.get();
        root = new FrameLayout(activity);
        player = new View(activity);
        player.setTag("player");
        root.addView(player, new FrameLayout.LayoutParams(100, 100));
        cover = new View(activity);
        cover.setTag("cover");
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(50, 100);
        // The cover's left margin of 50 puts it over the player's right half, from x 50 to 100.
        right.leftMargin = 50;
        root.addView(cover, right);
        activity.setContentView(root);
    }

    private AppApi track(String appInfo, String tag, String... obstructions) {
        AppApi api = Sdk.tracker(appInfo).getAppApi();
        api.viewabilityTracker().getCallbacks().add((ratio, view) -> ratios.add(ratio));
        // Having no obstruction tags is passed as null, not as an empty list.
        api.viewabilityTracker().trackView(tag, obstructions.length == 0 ? null : new ArrayList<>(Arrays.asList(obstructions)));
        layoutPass();
        return api;
    }

    private void layoutPass() {
        root.requestLayout();
        // Idling runs everything queued on the main looper, including the layout and the passes it
        // sets off.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int lastRatio() {
        return ratios.get(ratios.size() - 1);
    }

    @Test
    public void coveredHalfGivesFiftyAndLandsInTheExposureBuffer() {
        AppApi api = track("", "player");
        assertEquals(50, lastRatio());
        // The buffer keeps the same 50 and the tracked view's width of 100.
        assertEquals(50, api.exposureBuffer().lastSample().getRatio());
        assertEquals(100, api.exposureBuffer().lastSample().getTargetWidth());
    }

    @Test
    public void backFromASecondActivityTracksTheFirstOne() {
        // This sequence leaves the first activity resumed after the second is destroyed, and
        // tracking must then pick the first one.
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        second.pause();
        first.resume();
        second.stop().destroy();
        track("", "player");
        // From Java, the Kotlin companion's activity is read through Companion.
        assertSame(first.get(), ViewabilityManager.Companion.getActivity());
        assertEquals(50, lastRatio());
    }

    @Test
    public void friendlyObstructionDoesNotCover() {
        // Naming the cover as an obstruction keeps it from counting against the player.
        track("", "player", "cover");
        assertEquals(100, lastRatio());
    }

    @Test
    public void hiddenOrTransparentViewGivesZero() {
        player.setVisibility(View.INVISIBLE);
        track("", "player");
        assertEquals(0, lastRatio());
        player.setVisibility(View.VISIBLE);
        // Alpha 0 with the view visible again must also give 0.
        player.setAlpha(0f);
        layoutPass();
        assertEquals(0, lastRatio());
    }

    @Test
    public void unknownTagGivesTheFallbackUntilTheTimeoutThenStops() throws Exception {
        // With nol_vwTimeout 1 and nol_viewContainerNA -7, a tag that matches no view reports -7.
        AppApi api = track(",\"nol_vwTimeout\":\"1\",\"nol_viewContainerNA\":\"-7\"", "missing");
        assertEquals(-7, lastRatio());
        // The test makes up to 30 waits of 100 ms, with a pass after each, until the tag is
        // cleared.
        for (int i = 0; i < 30 && api.viewabilityTracker().getTag() != null; i++) {
            Thread.sleep(100);
            layoutPass();
        }
        assertNull(api.viewabilityTracker().getTag());
        int given = ratios.size();
        // Once the tag is cleared, a further pass reports nothing more.
        layoutPass();
        assertEquals(given, ratios.size());
        for (int ratio : ratios) {
            assertEquals(-7, ratio);
        }
    }

    @Test
    public void disabledViewabilityTracksNothing() {
        track(",\"enableViewability\":\"false\"", "player");
        assertTrue(ratios.isEmpty());
    }

    /** Plays to 5 with the player tracked from 0, where the player is half covered. */
    private EventTracker playTracked(String assetId) {
        EventTracker tracker = Sdk.tracker("");
        // One playhead at 0 comes before tracking starts, and the expected runs begin at offset 0.
        play(tracker, content(assetId, 600), 0, 0);
        tracker.getAppApi().viewabilityTracker().trackView("player", null);
        layoutPass();
        play(tracker, content(assetId, 600), 1, 5);
        return tracker;
    }

    /** Pauses, then drains the time series as "ratio@offset+duration" runs. */
    private static List<String> pauseAndDrain(EventTracker tracker) {
        tracker.trackEvent(json("{\"event\":\"pause\",\"type\":\"content\"}"));
        List<String> runs = new ArrayList<>();
        for (ImpressionRecord run : tracker.getAppApi().eventSeriesProcessor.drainTimeSeries(AppSession.getUtcTimeSeconds() + 1)) {
            runs.add(run.getIntersection() + "@" + run.getOffset() + "+" + run.getDuration());
        }
        return runs;
    }

    @Test
    public void drainedSeriesGivesTheRunsUpToThePause() {
        EventTracker tracker = playTracked("v1");
        layoutPass();
        play(tracker, content("v1", 600), 6, 10);
        // Removing the cover leaves the player fully visible, so the test expects runs at 100 from
        // offset 10, after the half-covered run from 0.
        root.removeView(cover);
        layoutPass();
        assertEquals(Arrays.asList("50@0+5", "100@10+0", "100@10+0", "100@10+5555"), pauseAndDrain(tracker));
    }

    @Test
    public void pauseAtAChangedRatioStartsARunOfNoLength() {
        EventTracker tracker = playTracked("v2");
        // a ratio in the buffer that no sample has taken yet
        tracker.getAppApi().exposureBuffer().addItem(new ExposureEvent(100, 0, AppSession.getUtcTimeSeconds(), null));
        // After the pause, the 50 run from 0 has no length, and it is followed by runs at 100 from
        // offset 5.
        assertEquals(Arrays.asList("50@0+0", "100@5+0", "100@5+5555"), pauseAndDrain(tracker));
    }

    @Test
    public void drainsBeforeAnySampleGiveNoRuns() {
        EventSeriesProcessor series = Sdk.tracker("").getAppApi().eventSeriesProcessor;
        long now = AppSession.getUtcTimeSeconds() + 1;
        // A fresh tracker has taken no samples, so each of the five series drains empty.
        assertTrue(series.drainTimeSeries(now).isEmpty());
        assertTrue(series.drainAudioSeries(now).isEmpty());
        assertTrue(series.drainDeviceSizeSeries(now).isEmpty());
        assertTrue(series.drainViewPortSeries(now).isEmpty());
        assertTrue(series.drainViewSeries(now).isEmpty());
    }

    @Test
    public void coveredAreaCountsOverlapsOnce() {
        ArrayList<Frame> frames = new ArrayList<>(Arrays.asList(new Frame(0, 0, 10, 10), new Frame(5, 5, 10, 10)));
        // Two 10 by 10 frames overlap in a 5 by 5 square: 100 + 100 − 25 = 175, so the shared
        // square is counted once.
        assertEquals(175f, VisibleAreaCalculator.INSTANCE.computeCoveredArea(frames), 0f);
    }
}
