/*
 * Turns queued playback records into upload pings for VOD or live playback. onSessionStart merges
 * the play info into the dictionary. onMetadataLoaded runs processMetadata, which resolves the
 * video type, rereads the disable flag, tracks the asset id and sets the pause and resume flags.
 * onPlayhead reads those flags to decide when sendPing writes values into the dictionary, builds a
 * ping through preparePing and stores it. productDisabled starts true, so playheads are dropped
 * until a metadata pass clears it. Both mode checks return false here, so a subclass must override
 * isVod or isLive before any playhead or end ping can be sent.
 */
package com.quavilio.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Media Processor for AppSdk */
abstract class BaseMediaProcessor extends BaseProcessor {
  /**
   * Asset id of the current content, empty until first set; a different incoming id counts as a
   * new asset.
   */
  private String  assetId;
  /**
   * Cleared only when a metadata pass or preparePing reads the disable flags as false; while true,
   * playheads are rejected.
   */
  private boolean productDisabled;
  /**
   * Set when metadata resolves to a non-content type and cleared when it resolves to content;
   * while true, playheads are rejected.
   */
  private boolean paused;
  /**
   * Live only: true at construction and on each new asset, so the next accepted playhead sends a
   * start ping.
   */
  private boolean startPending;
  /**
   * Last accepted playhead in seconds; used to detect a live jump back to the start and for the
   * VOD end check.
   */
  private long    lastPlayhead;
  /**
   * VOD content length in whole seconds, rounded from nol_length; bounds the 60-second pings and
   * the end check.
   */
  private long    lengthSeconds;
  private boolean vodResumed;
  private boolean liveResumed;
  /**
   * VOD value for nol_vriEvent: "loop" for periodic pings, "ended" for the end ping.
   */
  private String  pingEvent;

  public BaseMediaProcessor(
      int id, int type, int wid, AppDictionary dictionary, AppApi appApi) {
    super(id, type, wid, dictionary, appApi);
    assetId = "";
    productDisabled = true;
    startPending = true;
    pingEvent = "";
  }

  @Override
  boolean isEnabled() {
    return true;
  }

  /**
   * Any missing or invalid input is logged and the method returns without touching the dictionary
   * or playInfo.
   */
  @Override
  final void onSessionStart(PingDatabase.PendingPingRecord action) {
    if (action == null) {
      appApi.log('E', "(%s) Received empty process data on start session", logTag);
      return;
    }

    String play_info = action.getData();

    if (play_info == null || play_info.isEmpty()) {
      appApi.log('E', "(%s) Received empty data on start session", logTag);
      return;
    }
    if (dictionary == null) {
      appApi.log('E', "(%s) Failed to start session (%s). Missing dictionary object",
          logTag, play_info);
      return;
    }

    JSONObject play_info_json = parseJson(play_info);
    if (play_info_json == null) {
      appApi.log('E', "Received invalid play info (%s) ", play_info);
      return;
    }

    dictionary.addMetadata(play_info_json);
    playInfo = play_info_json;
  }

  /**
   * Validates and parses the record the same way as session start, then hands the JSON to
   * processMetadata.
   */
  @Override
  final void onMetadataLoaded(PingDatabase.PendingPingRecord action) {
    if (action == null) {
      appApi.log('E', "Received empty process data on load metadata");
      return;
    }

    String data = action.getData();

    if (data == null || data.isEmpty()) {
      appApi.log('E', "Received empty data on load metadata");
      return;
    }
    if (dictionary == null) {
      appApi.log('E', "Failed to process metadata (" +
          data + "). Missing data dictionary object");
      return;
    }
    JSONObject data_json = parseJson(data);
    if (data_json == null) {
      appApi.log('E', "Received invalid metadata (%s) ", data);
      return;
    }

    processMetadata(action, data_json);
  }

  /**
   * Pause and resume events are ignored; the paused flag follows only the video type in metadata.
   */
  @Override
  final void onPauseEvent(PingDatabase.PendingPingRecord action) {}

  @Override
  final void onResumeEvent(PingDatabase.PendingPingRecord action) {}

  /**
   * The record data is parsed as a playhead in seconds and passes these gates in order:
   * non-negative, dictionary present, product enabled, not paused, and for VOD at most 86400.
   */
  @Override
  final void onPlayhead(PingDatabase.PendingPingRecord action) {
    if (action == null) {
      appApi.log('E', "(%s) Received empty process data", logTag);
      return;
    }

    long res = Long.parseLong(action.getData());
    if (res < 0) {
      appApi.log('W', "(%s) Negative playhead detected ! Rejecting the playhead (%d)",
          logTag, res);
      return;
    }
    if (dictionary == null) {
      appApi.log('E', "(%s) There is no data dictionary object", logTag);
      return;
    } else if (productDisabled) {
      appApi.log('W', "(%s) Product is disabled on playhead processing", logTag);
      return;
    } else if (paused) {
      appApi.log('W', "(%s) Product is paused on playhead processing", logTag);
      return;
    } else if (isVod() && res > 86400) {
      appApi.log('W', "(%s) VOD playhead limit crossed! Rejecting the playhead (%d)",
          logTag, res);
      return;
    }

    if (isLive()) {
      // A start ping goes out on a new asset or when the playhead jumps back to 0 or 1
      if (startPending || (lastPlayhead > res && (res == 0 || res == 1))) {
        startPending = false;
        sendPing(action.getTimestamp(), res);
      } else if (liveResumed) {
        sendPing(action.getTimestamp(), res);
      }
      liveResumed = false;
    } else if (isVod()) {
      // With lengthSeconds 300, pings go out at 60, 120, 180 and 240; 0 and 300 are excluded.
      // After a resume, the first accepted playhead sends no ping and only clears vodResumed.
      if ((res != 0) && (res % 60 == 0) && (res < lengthSeconds) && !vodResumed) {
        pingEvent = "loop";
        sendPing(action.getTimestamp(), res);
      } else if (vodResumed) {
        vodResumed = false;
      }
    }
    // Only reached for accepted playheads; rejected values leave the previous one in place.
    lastPlayhead = res;
  }

  /**
   * Sends no ping, only notifies the ping listener; this method is the one ping hook that is not
   * final.
   */
  @Override
  void onPlaybackComplete(PingDatabase.PendingPingRecord action) {
    onPingSent();
  }

  @Override
  final void onStop() {}

  @Override
  final void onAdBreak(PingDatabase.PendingPingRecord action) {}

  @Override
  final void onSeek(PingDatabase.PendingPingRecord action) {}

  /**
   * VOD only. Example: with length 300, a last playhead of 300 sends an "ended" ping at 300, while
   * 298 sends nothing. The playhead resets to 0 in both cases.
   */
  @Override
  final void onEnd(PingDatabase.PendingPingRecord action) {
    if (!isVod()) {
      return;
    }

    if (action == null) {
      appApi.log('E', "(%s) Received empty process data on end", logTag);
      return;
    }

    if (lastPlayhead >= lengthSeconds) {
      pingEvent = "ended";
      sendPing(action.getTimestamp(), lastPlayhead);
    }
    lastPlayhead = 0;
  }

  /** Methods for these class are executed only in case of Vod logic. */
  boolean isVod() {
    // With both checks false, onPlayhead and onEnd send nothing unless a subclass overrides one of
    // them.
    return false;
  }

  /** Methods for these class are executed only in case of Live logic. */
  boolean isLive() {
    return false;
  }

  /**
   * Order matters. The disable checks come after the listener and length steps, so those always
   * run. Either check returning true stops processing before the pause and resume flags change.
   */
  private void processMetadata(
      PingDatabase.PendingPingRecord action, JSONObject metaData) {
    prepareMetadata(metaData);
    updateVideoType(action, metaData);

    MetadataListener listener = appApi.getMetadataListener();
    if (listener != null) {
      listener.onMetadata(metaData, dictionary, sessionState);
    }

    String videoType = appApi.getJsonFieldReader().readString(metaData, dictionary.getMappedKey("nol_vidtype"));

    if (isVod()) {
      // Example: nol_length "1800.6" parses to 1800.6f and rounds to 1801.
      lengthSeconds = Math.round(
          Float.parseFloat(appApi.getJsonFieldReader().readString(metaData, dictionary.getMappedKey("nol_length"))));
    }

    applyVideoType(metaData, videoType);

    String contentSource = resolveVideoType(videoType);

    String assetId = getAssetId(metaData);
    if (assetId == null) {
      assetId = "";
    }

    if (checkDisabledOnCms(assetId)) {
      return;
    }
    if (checkDisabledForAsset(assetId)) {
      return;
    }

    // productDisabled can still be true from the constructor when neither check reread it, for
    // example when no event keys exist and the asset is unchanged.
    if (productDisabled) {
      setAssetId(assetId);
      appApi.log('I', "(%s) Product is disabled on metadata processing", logTag);
      return;
    }

    // "content" resumes playback and may reset state for a new asset; "ad" and "static" both
    // pause.
    if (contentSource.equalsIgnoreCase("content")) {
      handleContentAsset(assetId);
    } else {
      pause();
    }

    // The resume flag is set only when the key is present and reads as true, and only for the
    // active mode.
    String isContentResumed = dictionary.getMappedKey("nol_isContentResumed");
    if (appSession.hasKey(metaData, isContentResumed)) {
      if (AppSession.toBoolean(
          appApi.getJsonFieldReader().readString(metaData, isContentResumed))) {
        if (isLive()) {
          liveResumed = true;
        } else if (isVod()) {
          vodResumed = true;
        }
      }
    }
  }

  private void pause() {
    paused = true;
  }

  /**
   * For a new asset, live arms a start ping and VOD restarts from playhead 0. For the same asset,
   * playback only resumes.
   */
  private void handleContentAsset(String assetId) {
    if (!assetId.equals(this.assetId)) {
      setAssetId(assetId);

      if (isLive()) {
        startPending = true;
      } else if (isVod()) {
        lastPlayhead = 0;
      }
    }
    resume();
  }

  private void resume() {
    paused = false;
  }

  /**
   * Runs only when the asset id changes. It processes the onAssetIdChanged and onComplete event
   * keys, then rereads nol_disabled. For the same asset, productDisabled is left as it was.
   */
  private boolean checkDisabledForAsset(String assetId) {
    if (!assetId.equals(this.assetId)) {
      List<String> nonExtractedKeys = dictionary.getEventKeys(
          "onAssetIdChanged");
      if (nonExtractedKeys != null) {
        dictionary.processKeys(nonExtractedKeys, null, true);
      }

      nonExtractedKeys = dictionary.getEventKeys("onComplete");
      if (nonExtractedKeys != null) {
        dictionary.processKeys(nonExtractedKeys, null, true);
      }

      productDisabled =
          dictionary.getBoolean("nol_disabled");
      if (productDisabled) {
        setAssetId(assetId);
        appApi.log('I', "(%s) product is disabled on metadata processing", logTag);
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the onCmsDetected keys, falling back to onLoadMetadata. If neither exists,
   * productDisabled is left untouched and false is returned.
   */
  private boolean checkDisabledOnCms(String assetId) {
    List<String> nonExtractedKeys = dictionary.getEventKeys("onCmsDetected");

    if (nonExtractedKeys == null) {
      nonExtractedKeys = dictionary.getEventKeys("onLoadMetadata");
    }

    if (nonExtractedKeys != null) {
      dictionary.processKeys(nonExtractedKeys, null, true);

      productDisabled =
          dictionary.getBoolean("nol_disabled");
      if (productDisabled) {
        setAssetId(assetId);
        appApi.log('I', "(%s) product is disabled on metadata processing", logTag);
        return true;
      }
    }
    return false;
  }

  /**
   * A null id never replaces the recorded one.
   */
  private void setAssetId(String assetId) {
    if (assetId != null) {
      this.assetId = assetId;
    }
  }

  /**
   * The default lists are installed first. Matching ignores case, and the static list is checked
   * after the content list, so a type in both resolves to static. Example: "text" misses
   * "radio,content", matches "static,text", and nol_ac becomes "static". An unmatched type stays
   * "ad".
   */
  private String resolveVideoType(String videoType) {
    String content_src = "ad";
    ensureContentType();
    ensureStaticType();
    if (dictionary != null) {
      String[] contentTypes = dictionary.get(
          "nol_contentType").split(",");
      if (contentTypes.length > 0) {
        for (String type : contentTypes) {
          if (type.equalsIgnoreCase(videoType)) {
            content_src = "content";
            break;
          }
        }
      }
      String[] staticTypes = dictionary.get(
          "nol_staticType").split(",");
      if (staticTypes.length > 0) {
        for (String type : staticTypes) {
          if (type.equalsIgnoreCase(videoType)) {
            content_src = "static";
            break;
          }
        }
      }

      if (content_src.equalsIgnoreCase("content")) {
        dictionary.put("nol_ac", "content");
      } else if (content_src.equalsIgnoreCase("static")) {
        dictionary.put("nol_ac", "static");
      } else {
        dictionary.put("nol_ac", "ad");
      }
    }
    return content_src;
  }

  private void ensureStaticType() {
    String content_key = "";
    if (dictionary != null) {
      content_key = dictionary.get("nol_staticType");
      if (content_key == null || content_key.isEmpty()) {
        dictionary.put("nol_staticType", "static,text");
      }
    }
  }

  private void ensureContentType() {
    String content_key = "";
    if (dictionary != null) {
      content_key = dictionary.get(
          "nol_contentType");
      if (content_key == null || content_key.isEmpty()) {
        dictionary.put("nol_contentType", "radio,content");
      }
    }
  }

  /**
   * Only for content type 3. On an asset change, preparePing runs first, with its result
   * discarded, so the disable state is refreshed against the old dictionary values. The JSON is
   * then merged.
   */
  private void applyVideoType(
      JSONObject json, String value) {
    if (dictionary != null) {
      int type = getContentType(value);
      if (type == 3) {
        if (isAssetChanged(json)) {
          preparePing();
        }
        dictionary.addMetadata(json);
      }
    }
  }

  /**
   * The first asset, while the recorded id is still empty, never counts as a change. A null
   * session or a missing id also gives false.
   */
  private boolean isAssetChanged(JSONObject json) {
    boolean assetChanged = false;
    if (appSession != null) {
      String assetId = getAssetId(json);
      if (assetId != null) {
        if (!this.assetId.isEmpty() && !this.assetId.equals(assetId)) {
          assetChanged = true;
        }
      }
    }
    return assetChanged;
  }

  /**
   * Reads the raw video type through its mapped key and applies the key list for the resulting
   * content type.
   */
  private void updateVideoType(
      PingDatabase.PendingPingRecord action, JSONObject json) {
    if (null != action) {
      if (null != json) {
        String videoType;
        videoType = dictionary.getMappedKey("nol_vidtype");

        videoType = appApi.getJsonFieldReader().readString(json, videoType);
        applyMetadataKeys(action, getMetadataKeys(getContentType(videoType)));
      }
    }
  }

  /**
   * Ten mapped keys for type 3; an empty list for any other type or when the dictionary is null.
   */
  private List<String> getMetadataKeys(int action_type) {
    List<String> list = new ArrayList<>();
    if (dictionary != null) {
      if (action_type == 3) {
        list.add(dictionary.getMappedKey("nol_programId"));
        list.add(dictionary.getMappedKey("nol_tvStationId"));
        list.add(dictionary.getMappedKey("nol_length"));
        list.add(dictionary.getMappedKey("nol_vidtype"));
        list.add(dictionary.getMappedKey("nol_assetid"));
        list.add(dictionary.getMappedKey("nol_isFullEpisode"));
        list.add(dictionary.getMappedKey("nol_title"));
        list.add(dictionary.getMappedKey("nol_airDate"));
        list.add(dictionary.getMappedKey("nol_adLoadType"));
        list.add(dictionary.getMappedKey("nol_category"));
      }
    }
    return list;
  }

  /**
   * Needs both session info and dictionary, otherwise nothing happens. Live always reports "start"
   * and folds 0 or 1 into position 0 (1 gives "0", 42 gives "42"). VOD reports pingEvent. Values
   * go into the dictionary before preparePing so the parsed ping carries them.
   */
  private void sendPing(long ts, long currPos) {
    if (sessionInfo == null) {
      return;
    }
    if (dictionary == null) {
      return;
    }

    Map<String, String> adRequiredMapping = new HashMap<>();
    if (isLive()) {
      adRequiredMapping.put("nol_vriEvent", "start");
      if (currPos == 0 || currPos == 1) {
        adRequiredMapping.put("nol_currPos", String.valueOf(0));
      } else {
        adRequiredMapping.put("nol_currPos", String.valueOf(currPos));
      }
    } else if (isVod()) {
      adRequiredMapping.put("nol_currPos", String.valueOf(currPos));
      adRequiredMapping.put("nol_vriEvent", pingEvent);
    }
    if (appSession != null) {
      adRequiredMapping.put("nol_random", appSession.generateRandom());
      // When opted out, both the user id and the advertising id are replaced by "optout".
      if (appApi.isOptedOut()) {
        adRequiredMapping.put("nol_uid", "optout");
        adRequiredMapping.put("nol_vriIDFA", "optout");
      } else {
        adRequiredMapping.put("nol_uid", appSession.getUserId());
        adRequiredMapping.put("nol_vriIDFA", appSession.getAdvertisingId(false));
      }
    }

    dictionary.addValues(adRequiredMapping);

    String ping = preparePing();
    // The listener is notified only after a ping is stored; an empty ping or a null store sends
    // nothing.
    if (!ping.isEmpty()) {
      if (null != pingStore) {
        String session = buildSessionValue(dictionary, sessionInfo);
        pingStore.addPing(PingDatabase.UPLOAD, sessionId, 4,
            ts, ping, session, null);
        onPingSent();
      }
    }
  }

  private void onPingSent() {
    if (pingListener != null) {
      pingListener.notifyPingSent();
    }
  }

  /**
   * Combines isProductDisabled with nol_appdisable and writes the result to productDisabled, so a
   * disabled result here also stops later playheads. Returns an empty string when disabled or when
   * parsing yields nothing.
   */
  private String preparePing() {
    boolean isProductDisabled;
    String pingUrl = "";
    if (dictionary == null) {
      appApi.log('E', "(%s) Cannot prepare ping without accessing dictionary object", logTag);
      return pingUrl;
    }
    isProductDisabled = isProductDisabled();
    if (dictionary.getBoolean("nol_appdisable")) {
      appApi.log('W', "(%s) Upload ping disabled by App SDK disabled", logTag);
      isProductDisabled = true;
    }
    productDisabled = isProductDisabled;
    if (!productDisabled) {
      AppSession.populateDictionary(appApi, dictionary);
      pingUrl = dictionary.parse(pingType);
      if (!pingUrl.isEmpty()) {
        appApi.log('I', "(%s) PING generated", logTag);
      } else {
        pingUrl = "";
      }
    }
    return pingUrl;
  }
}
