package com.quavilio.app.sdk;

import static com.quavilio.app.sdk.Sdk.content;
import static com.quavilio.app.sdk.Sdk.json;
import static com.quavilio.app.sdk.Sdk.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityTracker.class)
public class ViewabilityTest {
    private final List<Integer> ratios = new ArrayList<>();
    private FrameLayout root;
    private View player;
    private View cover;

    /** A 100x100 view tagged "player", its right half covered by a later sibling tagged "cover". */
    @Before
    public void showPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        player = new View(activity);
        player.setTag("player");
        root.addView(player, new FrameLayout.LayoutParams(100, 100));
        cover = new View(activity);
        cover.setTag("cover");
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(50, 100);
        right.leftMargin = 50;
        root.addView(cover, right);
        activity.setContentView(root);
    }

    private AppApi track(String appInfo, String tag, String... obstructions) {
        AppApi api = Sdk.tracker(appInfo).getAppApi();
        api.viewabilityTracker().getCallbacks().add((ratio, view) -> ratios.add(ratio));
        api.viewabilityTracker().trackView(tag, obstructions.length == 0 ? null : new ArrayList<>(Arrays.asList(obstructions)));
        layoutPass();
        return api;
    }

    private void layoutPass() {
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int lastRatio() {
        return ratios.get(ratios.size() - 1);
    }

    @Test
    public void coveredHalfGivesFiftyAndLandsInTheExposureBuffer() {
        AppApi api = track("", "player");
        assertEquals(50, lastRatio());
        assertEquals(50, api.exposureBuffer().lastSample().getRatio());
        assertEquals(100, api.exposureBuffer().lastSample().getTargetWidth());
    }

    @Test
    public void friendlyObstructionDoesNotCover() {
        track("", "player", "cover");
        assertEquals(100, lastRatio());
    }

    @Test
    public void hiddenOrTransparentViewGivesZero() {
        player.setVisibility(View.INVISIBLE);
        track("", "player");
        assertEquals(0, lastRatio());
        player.setVisibility(View.VISIBLE);
        player.setAlpha(0f);
        layoutPass();
        assertEquals(0, lastRatio());
    }

    @Test
    public void unknownTagGivesTheFallbackUntilTheTimeoutThenStops() throws Exception {
        AppApi api = track(",\"nol_vwTimeout\":\"1\",\"nol_viewContainerNA\":\"-7\"", "missing");
        assertEquals(-7, lastRatio());
        for (int i = 0; i < 30 && api.viewabilityTracker().getTag() != null; i++) {
            Thread.sleep(100);
            layoutPass();
        }
        assertNull(api.viewabilityTracker().getTag());
        int given = ratios.size();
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

    @Test
    public void drainedSeriesGivesTheRunsUpToThePause() {
        EventTracker tracker = Sdk.tracker("");
        AppApi api = tracker.getAppApi();
        play(tracker, content("v1", 600), 0, 0);
        api.viewabilityTracker().trackView("player", null);
        layoutPass();
        play(tracker, content("v1", 600), 1, 5);
        layoutPass();
        play(tracker, content("v1", 600), 6, 10);
        root.removeView(cover);
        layoutPass();
        tracker.trackEvent(json("{\"event\":\"pause\",\"type\":\"content\"}"));

        List<String> runs = new ArrayList<>();
        for (ImpressionRecord run : api.eventSeriesProcessor.drainTimeSeries(AppSession.getUtcTimeSeconds() + 1)) {
            runs.add(run.getIntersection() + "@" + run.getOffset() + "+" + run.getDuration());
        }
        assertEquals(Arrays.asList("50@0+5", "100@10+0", "100@10+0", "100@10+5555"), runs);
    }

    @Test
    public void coveredAreaCountsOverlapsOnce() {
        ArrayList<Frame> frames = new ArrayList<>(Arrays.asList(new Frame(0, 0, 10, 10), new Frame(5, 5, 10, 10)));
        assertEquals(175f, VisibleAreaCalculator.INSTANCE.computeCoveredArea(frames), 0f);
    }
}
