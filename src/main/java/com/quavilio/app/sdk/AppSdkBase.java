/*
 * Wraps one AppApi and turns each public playback call into a PendingPingRecord that holds the
 * call's data as text and the current UTC second. The record is then dispatched to every processor
 * through the ProcessorManager. Some calls update shared state first: setPlayheadPosition stores
 * the playhead on AppApi, and stop records a pause in the event series before the processors see
 * it.
 */
package com.quavilio.app.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public SDK: builds the core from the app's appInfo and hands each call to the processors,
 * as a record of the call's data and time.
 */
public class AppSdkBase {
    private final AppApi appApi;
    private final AppCatApiLogger appCatApiLogger;

    public AppSdkBase(Context context, String appInfo, IAppNotifier notifier, boolean eventTracker) {
        this(context, toJson(appInfo), notifier, eventTracker);
    }

    public AppSdkBase(Context context, JSONObject appInfo, IAppNotifier notifier, boolean eventTracker) {
        appApi = new AppApi(context, appInfo);
        appCatApiLogger = new AppCatApiLogger(appApi);
    }

    private static JSONObject toJson(String appInfo) {
        try {
            return new JSONObject(appInfo);
        } catch (JSONException e) {
            // Invalid appInfo text is logged and replaced by an empty object, so the SDK still
            // starts from config.json alone.
            Logger.log(e, Logger.ERROR, "Invalid appInfo (%s)", appInfo);
            return new JSONObject();
        }
    }

    public AppApi getAppApi() {
        return appApi;
    }

    AppCatApiLogger getAppCatApiLogger() {
        return appCatApiLogger;
    }

    private static PingDatabase.PendingPingRecord record(String data) {
        // Only the time and the data are filled in; the other fields are zero or null.
        return new PingDatabase.PendingPingRecord(0, 0, 0, AppSession.getUtcTimeSeconds(), data, null, null);
    }

    public void play(JSONObject playInfo) {
        PingDatabase.PendingPingRecord call = record(String.valueOf(playInfo));
        appApi.getProcessorManager().dispatch(p -> p.onSessionStart(call));
    }

    public void loadMetadata(JSONObject metadata) {
        PingDatabase.PendingPingRecord call = record(String.valueOf(metadata));
        appApi.getProcessorManager().dispatch(p -> p.onMetadataLoaded(call));
    }

    /** The playhead in seconds. */
    public void setPlayheadPosition(long position) {
        // Stored before dispatch so that later ratio updates and stop or end use it; 40 becomes
        // the record data "40".
        appApi.playhead = position;
        PingDatabase.PendingPingRecord call = record(String.valueOf(position));
        appApi.getProcessorManager().dispatch(p -> p.onPlayhead(call));
    }

    public void sendID3(String id3) {
        PingDatabase.PendingPingRecord call = record(id3);
        appApi.getProcessorManager().dispatch(p -> p.onAdBreak(call));
    }

    /** Pauses the measurement. */
    public void stop() {
        PingDatabase.PendingPingRecord call = record(String.valueOf(appApi.playhead));
        // The event series gets the pause before the processors handle it.
        appApi.eventSeriesProcessor.onPauseEvent(1, appApi.playhead, call.getTimestamp());
        appApi.getProcessorManager().dispatch(p -> p.onPauseEvent(call));
    }

    /** Ends the content: its last pings, then they are flushed. */
    public void end() {
        PingDatabase.PendingPingRecord call = record(String.valueOf(appApi.playhead));
        appApi.getProcessorManager().dispatch(p -> p.onEnd(call));
        // onEnd reaches every processor before any processor gets onPlaybackComplete.
        appApi.getProcessorManager().dispatch(p -> p.onPlaybackComplete(call));
    }

    /** Opts the user out ("true", "yes" or "1") or back in. */
    public void userOptOut(String optOut) {
        // Null or unrecognized text counts as opting back in.
        appApi.setOptedOut(AppSession.toBoolean(optOut));
    }

    /** Adds the OTT device values to the values of every ping. */
    public void updateOTT(JSONObject ott) {
        // Each processor's own dictionary takes the values: strings as values, arrays as rule
        // lists.
        appApi.getProcessorManager().dispatch(p -> p.getDictionary().addValues(ott));
    }
}
