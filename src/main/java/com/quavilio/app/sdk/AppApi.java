/*
 * Builds and wires one SDK instance. It creates the config merged from config.json and appInfo,
 * then the session, ping database, user session and upload task, and one processor per entry of
 * the config's "processors" array. It then sets up the FPID manager with the session as its
 * observer, the event series processor and the viewability manager. The processors take shared
 * parts from this object while they are constructed, so those fields are set before the loop.
 * Viewability ratio updates come back through onRatioUpdated, which turns each into an exposure
 * event sampled at the last playhead.
 */
package com.quavilio.app.sdk;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The core of an SDK instance: creates, holds and joins its parts, and stores the viewability
 * ratio updates in the exposure buffer.
 */
public class AppApi implements RatioListener {
    private final Context context;
    private final AppConfig config;
    private final AppSession session;
    private final PingDatabase pingDatabase;
    private final AppRequestManager requestManager = new AppRequestManager();
    private final ProcessorManager processorManager = new ProcessorManager();
    private final AppPlayerInfo playerInfo = new AppPlayerInfo();
    private final JsonFieldReader jsonFieldReader = new JsonFieldReader();
    private final TimeSeriesStore exposureBuffer = new TimeSeriesStore();
    final UserSession userSession;
    final PingManager pingManager = new PingManager();
    final PendingPingUploadTask uploadTask;
    final FpIdManager fpIdManager;
    final EventSeriesProcessor eventSeriesProcessor;
    private final ViewabilityManager viewabilityManager;
    /** The engine that watches the view tree, set as it is created. */
    ViewabilityTracker viewTracker;
    /**
     * Volatile, so a write from userOptOut is seen by readers of getLimitAd on other threads.
     */
    private volatile boolean optedOut;
    /** The playhead of the last setPlayheadPosition, in seconds. */
    volatile long playhead;

    AppApi(Context context, JSONObject appInfo) {
        this.context = context;
        config = new AppConfig(this, appInfo);
        // Read now for the parts built below; loaded again at the end, once its listeners are registered.
        config.load();
        session = new AppSession(context, this);
        pingDatabase = new PingDatabase(context);
        AppDictionary values = config.getDictionary();
        userSession = new UserSession(values.getLong("nol_userSessionTimeout", 1800));
        // The period is configured in seconds and passed on in milliseconds: the default 60 gives
        // 60000.
        uploadTask = new PendingPingUploadTask(pingManager, 1000 * values.getLong("nol_uploadPeriod", 60), this);
        int mediaWid = 0;
        JSONArray processors = config.getJson().optJSONArray("processors");
        // An absent "processors" array leaves the processor manager empty and mediaWid at 0.
        for (int i = 0; processors != null && i < processors.length(); i++) {
            JSONObject entry = processors.optJSONObject(i);
            AppDictionary dictionary = config.processorDictionary(entry);
            int id = entry.optInt("id");
            // Entries of type 9 become VodMediaProcessor and every other type
            // MetadataPingProcessor; a missing id or type reads as 0.
            BaseProcessor processor = entry.optInt("type") == 9 ? new VodMediaProcessor(id, dictionary, this)
                : new MetadataPingProcessor(id, dictionary, this);
            processorManager.add(processor);
            // The wid of the last media processor in the array wins; it stays 0 when there is
            // none.
            mediaWid = processor instanceof BaseMediaProcessor ? processor.wid : mediaWid;
        }
        NetworkStateMonitor.getInstance().start(context);
        fpIdManager = FpIdManager.getInstance(context);
        fpIdManager.addFpIdChangeObserver(session);
        fpIdManager.addAccessTimeObserver(session);
        fpIdManager.addEmmTimeObserver(session);
        config.addListener(fpIdManager);
        eventSeriesProcessor = new EventSeriesProcessor(this, mediaWid);
        viewabilityManager = new ViewabilityManager(context, this);
        viewabilityManager.getCallbacks().add(this);
        config.addListener(viewabilityManager);
        // Second load: the fpIdManager and viewabilityManager registered above now receive the
        // refresh.
        config.load();
        // Uploads start only after the whole instance is wired.
        uploadTask.start();
    }

    public void log(char level, String format, Object... args) {
        Logger.log(level, format, args);
    }

    public void log(int code, char level, String format, Object... args) {
        // The code goes in front of the message; e.g. code 12 with "Bad ping" logs "[12] Bad
        // ping".
        Logger.log(level, "[" + code + "] " + format, args);
    }

    public void log(Throwable error, char level, String format, Object... args) {
        Logger.log(error, level, format, args);
    }

    public void log(Throwable error, int code, char level, String format, Object... args) {
        Logger.log(error, level, "[" + code + "] " + format, args);
    }

    AppSession getSession() {
        return session;
    }

    AppConfig getConfig() {
        return config;
    }

    PingDatabase getPingDatabase() {
        return pingDatabase;
    }

    AppRequestManager getRequestManager() {
        return requestManager;
    }

    ProcessorManager getProcessorManager() {
        return processorManager;
    }

    MetadataListener getMetadataListener() {
        return playerInfo;
    }

    JsonFieldReader getJsonFieldReader() {
        return jsonFieldReader;
    }

    AppPlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /** Resets the processors' ad state. */
    void resetAd() {
        processorManager.dispatch(BaseProcessor::onStop);
    }

    boolean isOptedOut() {
        return optedOut;
    }

    void setOptedOut(boolean optedOut) {
        this.optedOut = optedOut;
    }

    public TimeSeriesStore exposureBuffer() {
        return exposureBuffer;
    }

    public ViewabilityManager viewabilityTracker() {
        return viewabilityManager;
    }

    public ViewabilityTracker getViewTracker() {
        return viewTracker;
    }

    /** Stores a ratio update with the device volume and time, and samples it at the playhead. */
    @Override
    public void onRatioUpdated(int ratio, ViewNode targetView) {
        // The music stream's volume is stored with each ratio; e.g. ratio 75 at volume 8 with
        // playhead 40 is buffered, then recorded as a sample at 40.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ExposureEvent event = new ExposureEvent(ratio, audio.getStreamVolume(AudioManager.STREAM_MUSIC),
            AppSession.getUtcTimeSeconds(), targetView);
        exposureBuffer.addItem(event);
        eventSeriesProcessor.recordSample(event, playhead, event.getTimestamp());
    }
}
