/*
 * Gives every processor its id, type, wid and dictionary, plus shared parts taken from AppApi at
 * construction: session, user session, ping database, ping manager and upload task. AppApi must
 * therefore create these before its processors. Subclasses implement the playback hooks, while the
 * helpers here read the dictionary for the enabled flag, content type, asset id and session value.
 */
package com.quavilio.app.sdk;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the processors. The core hands each SDK call to every processor as a
 * {@link PingDatabase.PendingPingRecord} through the hooks below.
 */
abstract class BaseProcessor {
  final int sessionId;
  final int type;
  final int wid;
  final AppDictionary dictionary;
  final AppApi appApi;
  final AppSession appSession;
  final UserSession userSession;
  final String logTag;
  /** URL template of this processor's pings. */
  final String pingType;
  /** Template of the session value stored with each ping. */
  final String sessionInfo;
  final PingDatabase pingStore;
  final PingManager pingListener;
  final PingManager.ScheduledTask scheduledTask;
  JSONObject playInfo;
  /** Metadata names that the last metadata carries over to the session. */
  List<String> sessionState;
  int limitAd;

  BaseProcessor(int id, int type, int wid, AppDictionary dictionary, AppApi appApi) {
    this.sessionId = id;
    this.type = type;
    this.wid = wid;
    this.dictionary = dictionary;
    this.appApi = appApi;
    this.appSession = appApi.getSession();
    this.userSession = appApi.userSession;
    // E.g. "VodMediaProcessor-3" for id 3, used in log lines.
    this.logTag = getClass().getSimpleName() + "-" + id;
    // Read once here, so later changes to nol_url or nol_session do not reach these fields.
    this.pingType = dictionary.get("nol_url");
    this.sessionInfo = dictionary.get("nol_session");
    this.pingStore = appApi.getPingDatabase();
    this.pingListener = appApi.pingManager;
    this.scheduledTask = appApi.uploadTask;
  }

  boolean isEnabled() {
    return !isProductDisabled();
  }

  abstract void onSessionStart(PingDatabase.PendingPingRecord record);

  abstract void onMetadataLoaded(PingDatabase.PendingPingRecord record);

  abstract void onPlayhead(PingDatabase.PendingPingRecord record);

  abstract void onPauseEvent(PingDatabase.PendingPingRecord record);

  abstract void onResumeEvent(PingDatabase.PendingPingRecord record);

  abstract void onAdBreak(PingDatabase.PendingPingRecord record);

  abstract void onSeek(PingDatabase.PendingPingRecord record);

  abstract void onEnd(PingDatabase.PendingPingRecord record);

  abstract void onPlaybackComplete(PingDatabase.PendingPingRecord record);

  abstract void onStop();

  String getUrl() {
    return pingType;
  }

  AppDictionary getDictionary() {
    return dictionary;
  }

  int getType() {
    return type;
  }

  boolean isProductDisabled() {
    return dictionary.getBoolean("nol_disabled");
  }

  JSONObject parseJson(String data) {
    try {
      return new JSONObject(data);
    } catch (JSONException e) {
      appApi.log(e, 'E', "(%s) Invalid JSON (%s)", logTag, data);
      // Null after the error is logged, so callers must check for it.
      return null;
    }
  }

  /** Drops the values that earlier metadata left in the dictionary. */
  void prepareMetadata(JSONObject metadata) {
    // Runs before new metadata is added, so values from the previous asset do not carry over into
    // it.
    dictionary.removeMetadata();
  }

  void applyMetadataKeys(PingDatabase.PendingPingRecord record, List<String> keys) {
    sessionState = keys;
  }

  /**
   * 3 for the configured content types, 4 for the static types, 6 for anything else (ads).
   */
  int getContentType(String videoType) {
    // Entries are compared as written, without trimming: "content, vod" does not match "vod". A
    // null videoType matches nothing and gives 6, while nol_contentType "content,episode" with
    // "Content" gives 3.
    for (String content : dictionary.getString("nol_contentType", "").split(",")) {
      if (content.equalsIgnoreCase(videoType)) {
        return 3;
      }
    }
    for (String staticType : dictionary.getString("nol_staticType", "").split(",")) {
      if (staticType.equalsIgnoreCase(videoType)) {
        return 4;
      }
    }
    return 6;
  }

  String getAssetId(JSONObject metadata) {
    // Reads the field mapped to nol_assetid, or nol_assetid itself when it is unmapped.
    return appApi.getJsonFieldReader().readString(metadata, dictionary.getMappedKey("nol_assetid"));
  }

  String buildSessionValue(AppDictionary values, String sessionTemplate) {
    // A null template gives ""; otherwise it is filled URL-encoded, like a ping URL.
    return sessionTemplate == null ? "" : values.parse(sessionTemplate);
  }
}
