/*
 * Turns a stream of JSON trackEvent payloads into ordered SDK calls by keeping a small state
 * machine of idle, content, ad, paused and completed. trackEvent reads the event and type, applies
 * opt-out and OTT data, normalises the payload through calibratePayload, stores the playhead and
 * ID3 values in fields, and then hands the event to the handler for the current state. Each
 * handler copies metadata blocks into shared fields and calls executeAction, whose fall-through
 * switch issues stop or end, play, loadMetadata and setPlayheadPosition in a fixed order. The
 * previous content and ad blocks that executeAction records drive later comparisons, so calls must
 * arrive in playback order.
 */
package com.quavilio.app.sdk;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * EventTracker is an alternative way to integrate the SDK. With the single trackEvent API the app reports
 * playhead, pause, complete and adStop events. The tracker keeps the playback state and turns the events into
 * play, loadMetadata, setPlayheadPosition, sendID3, stop and end calls.
 * </p>
 * <p>
 * Sample playhead payload:
 * <pre>
 * {
 *   "event": "playhead",
 *   "type": "content/ad/static",
 *   "playheadPosition": "12",
 *   "metadata": {
 *     "content": {
 *       "property1": "value",
 *       "property2": "value"
 *     },
 *     "ad": {
 *       "property1": "value",
 *       "property2": "value"
 *     },
 *     "static": {
 *       "property1": "value",
 *       "property2": "value"
 *     }
 *   }
 * }
 * </pre>
 * Sample event payload:
 * <pre>
 * {
 *   "event": "complete/pause/adStop",
 *   "type": "content/ad/static"
 * }
 * </pre>
 * A payload may also carry "id3Data", "optout" and "ottData". Opt-out values are passed to userOptOut and OTT data
 * to updateOTT.
 * </p>
 */
public class EventTracker extends AppSdkBase {

    // ********************************************************************
    // Track Event API
    // ********************************************************************

    // Payload keys

    /**
     * Constant for "event"
     */
    public static final String TRACK_EVENT_PARAM_EVENT = "event";
    /**
     * Constant for "type"
     */
    public static final String TRACK_EVENT_PARAM_TYPE = "type";
    /**
     * Constant for "metadata"
     */
    public static final String TRACK_EVENT_PARAM_METADATA = "metadata";
    /**
     * Constant for "playheadPosition"
     */
    public static final String TRACK_EVENT_PARAM_PLAYHEADPOSITION = "playheadPosition";
    /**
     * Constant for "optout"
     */
    public static final String TRACK_EVENT_PARAM_OPTOUT = "optout";
    /**
     * Constant for "ottData"
     */
    public static final String TRACK_EVENT_PARAM_OTTDATA = "ottData";
    /**
     * Constant for "id3Data"
     */
    public static final String TRACK_EVENT_PARAM_ID3DATA = "id3Data";

    // Events

    /**
     * Constant for "playhead" as event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PLAYHEAD = "playhead";
    /**
     * Constant for "pause" as event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PAUSE = "pause";
    /**
     * Constant for "complete" as event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_COMPLETE = "complete";
    /**
     * Constant for "adStop" as event
     */
    public static final String TRACK_EVENT_PARAM_EVENT_ADSTOP = "adStop";

    /**
     * Constant for "content" as type
     */
    public static final String TRACK_EVENT_PARAM_TYPE_CONTENT = "content";
    /**
     * Constant for "ad" as type
     */
    public static final String TRACK_EVENT_PARAM_TYPE_AD = "ad";
    /**
     * Constant for "static" as type
     */
    public static final String TRACK_EVENT_PARAM_TYPE_STATIC = "static";

    // Metadata keys

    /**
     * Constant for "content" block of metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_CONTENT = "content";
    /**
     * Constant for "ad" block of metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_AD = "ad";
    /**
     * Constant for "static" block of metadata
     */
    public static final String TRACK_EVENT_PARAM_METADATA_STATIC = "static";

    // States

    /**
     * Value representing the "idle" state.
     */
    private static final int STATE_IDLE = 0;

    /**
     * Value representing the "content" state.
     */
    private static final int STATE_CONTENT = 1;

    /**
     * Value representing the "ad" state.
     */
    private static final int STATE_AD = 2;
    /**
     * Value representing the "paused" state.
     */
    private static final int STATE_PAUSED = 3;

    /**
     * Value representing the "completed" state.
     */
    private static final int STATE_COMPLETED = 4;

    // Actions

    /**
     * optionally plays the default payload, loads content and ad metadata and sets the playhead position
     */
    private static final int ACTION_PLAY_CONTENT = 1;
    /**
     * optionally loads ad metadata and sets the playhead position
     */
    private static final int ACTION_PLAY_AD = 2;
    /**
     * calls stop (unless suppressed) or end, then continues like ACTION_PLAY_CONTENT
     */
    private static final int ACTION_STOP = 3;

    /**
     * only sets the playhead position
     */
    private static final int ACTION_SEEK = 4;
    /**
     * calls stop
     */
    private static final int ACTION_PAUSE = 5;
    /**
     * calls end
     */
    private static final int ACTION_COMPLETE = 6;

    /**
     * loads the static metadata
     */
    private static final int ACTION_LOAD_STATIC_METADATA = 7;
    /**
     * resets the ad and clears the previous ad metadata.
     */
    private static final int ACTION_RESET_AD = 8;
    /**
     * Calls sendID3
     */
    private static final int ACTION_SEND_ID3 = 9;
    /**
     * plays the default payload
     */
    private static final int ACTION_PLAY_DEFAULT = 10;
    // Ad positions

    /**
     * Constant to denote ad position is none
     */
    private static final int AD_POSITION_NONE = 0;

    /**
     * Constant to denote ad position is preroll
     */
    private static final int AD_POSITION_PREROLL = 1;

    /**
     * Constant to denote ad position is midroll
     */
    private static final int AD_POSITION_MIDROLL = 2;
    /**
     * Constant to denote ad position is postroll
     */
    private static final int AD_POSITION_POSTROLL = 3;

    // Pre-defined type values from metadata

    /**
     * Constant to denote ad type is "preroll" using the metadata property
     */
    private static final String AD_TYPE_PREROLL = "preroll";
    /**
     * Constant to denote ad type is "midroll" using the metadata property
     */
    private static final String AD_TYPE_MIDROLL = "midroll";
    /**
     * Constant to denote ad type is "postroll" using the metadata property
     */
    private static final String AD_TYPE_POSTROLL = "postroll";

    /**
     * a variable to keep track of current state
     */
    private int currentState = STATE_IDLE;

    /**
     * JsonFieldReader instance to read values from JSON
     */
    private JsonFieldReader helper = null;
    /**
     * JSONObject variable to keep track of previous content metadata
     */
    private JSONObject previousContentMetadata;
    /**
     * JSONObject variable to keep track of previous ad metadata
     */
    private JSONObject previousAdMetadata;

    /**
     * Empty payload passed to play
     */
    private JSONObject defaultPayload = new JSONObject();

    /**
     * JSONObject variable to keep track of current payload
     */
    private JSONObject currentPayload;

    /**
     * JSONObject variable to keep track of current meta data
     */
    private JSONObject currentMetadata;

    /**
     * JSONObject varibale to keep track of content metadata
     */
    private JSONObject contentMetadata;

    /**
     * JSONObject variable to keep track of ad metadata
     */
    private JSONObject adMetadata;

    /**
     * JSONObject variable to keep track of static metadata
     */
    private JSONObject staticMetadata;

    /**
     * String variable to keep track of playhead position
     */
    private String playheadPosition;

    /**
     * String variable to keep track of ID3 data
     */
    private String id3Data;

    /**
     * A control variable to suppress stop call.
     */
    private boolean suppressStop = false;

    /**
     * Cleared when the ad type passed in the current trackEvent call is invalid.
     */
    private boolean adEnabled = true;

    /**
     * Creates a new EventTracker instance.
     *
     * @param context  The main application context.
     * @param appInfo  The application info as a JSON string.
     * @param notifier An optional implementation of IAppNotifier.
     */
    @Deprecated
    public EventTracker(Context context, String appInfo, IAppNotifier notifier) {
        // Only forwards to the base class. Every tracker field keeps its declared starting value,
        // so the first trackEvent call is handled in the idle state with an empty default payload.
        super(context, appInfo, notifier, true);
    }

    /**
     * Creates a new EventTracker instance.
     *
     * @param context  The main application context.
     * @param appInfo  The application info.
     * @param notifier An optional implementation of IAppNotifier.
     */
    public EventTracker(Context context, JSONObject appInfo, IAppNotifier notifier) {
        // Same as the string variant except that the app info arrives as a JSONObject. No tracker
        // state is set here either.
        super(context, appInfo, notifier, true);
    }

    /**
     * Method to calibrate the track event payload
     *
     * @param jsonPayload track event playload
     * @return {@code true} If the payload is calibrated correctly Or else {@code false}
     */
    private boolean calibratePayload(JSONObject jsonPayload) {
        // Returns false only in two cases: a content playhead with an empty content block and no
        // id3Data, or a static playhead with no static block. Every other outcome returns true, so
        // the event is still processed. That includes a missing helper and any caught exception.
        try {
            // trackEvent returns before calling this method when its reader is null, so on that
            // path helper is always set here.
            if (jsonPayload != null && helper != null) {
                String event = helper.readString(jsonPayload, TRACK_EVENT_PARAM_EVENT);
                // event is non-null and non-empty here because trackEvent checks it first. Pause,
                // complete and adStop carry no metadata to check.
                if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                    // Returned before type and metadata are read, so pause, complete and adStop
                    // payloads are never rejected here, whatever type they carry.
                    return true;
                } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                    return true;
                } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) {
                    return true;
                }

                // For playhead events, trackEvent has already replaced a missing, empty or unknown
                // type (parseVideoType 8 or 7) with content.
                String type = helper.readString(jsonPayload, TRACK_EVENT_PARAM_TYPE);
                // All three blocks are read up front, even though each branch below uses only one
                // or two of them.
                JSONObject metadata = helper.readObject(jsonPayload, TRACK_EVENT_PARAM_METADATA);

                JSONObject content = helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                JSONObject ad = helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_AD);
                JSONObject staticObj = helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC);

                // Type matching is case-insensitive, so a type of "Content" or "AD" takes the same
                // branch as the lower-case form.
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT)) {
                    if (content != null && content.length() > 0) {
                        // 3 = "content"
                        int tmpType = parseVideoType(helper.readString(content, TRACK_EVENT_PARAM_TYPE));
                        if (tmpType != 3) {
                            // Any other type in the content block, or none, is replaced with
                            // "content".
                            helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                        }
                    } else {
                        // The payload is read directly here because the id3Data field is only
                        // assigned in trackEvent after calibration succeeds. This local value
                        // shadows that field.
                        String id3Data = helper.readString(jsonPayload, TRACK_EVENT_PARAM_ID3DATA);
                        // Example: a content playhead whose content block is {} and whose id3Data
                        // is an empty string is rejected, while the same payload with any
                        // non-empty id3Data is kept and goes on to the state handler.
                        if  (id3Data.isEmpty()){
                            //abandon the event if metadata is null or empty and id3 data is empty.
                            return false;
                        }
                    }
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD)) {
                    // An ad playhead with no ad block, or an empty one, is accepted unchanged. The
                    // state handlers then skip ad loading for it because they test the ad block
                    // for length themselves.
                    if (ad != null && ad.length() > 0) {
                        // 1 = "preroll", 2 = "midroll", 0 = "postroll"
                        int tmpType = parseVideoType(helper.readString(ad, TRACK_EVENT_PARAM_TYPE));
                        // Only preroll, midroll and postroll are accepted inside the ad block. A
                        // plain "ad" gives 6 and is rejected like any other value.
                        if (tmpType == 1 ||
                                tmpType == 2 ||
                                tmpType == 0) {
                            //ad type is valid. continue
                        } else {
                            // The payload is still accepted. While adEnabled is false, the
                            // handlers skip the whole metadata load for ad playheads, including
                            // the playhead update. sendID3 and the state change still happen.
                            adEnabled = false;
                            getAppApi().log('W', "Unable to process the ad metadata in the trackEvent api call as the passed type is invalid.");
                            return true;
                        }
                        // Reached only for a valid ad type. A non-empty content block is given
                        // type content in the same way as for content playheads.
                        if (content != null && content.length() > 0) {
                            tmpType = parseVideoType(helper.readString(content, TRACK_EVENT_PARAM_TYPE));
                            if (tmpType != 3) {
                                helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                            }
                        } else if (content != null) {
                            // empty content block: fall back to the previous content metadata
                            if (previousContentMetadata != null &&
                                    previousAdMetadata != null) {
                                // if ad metadata is different from the previous one, put the previous content
                                // metadata into the payload
                                if (!helper.isEqual(previousAdMetadata, ad)) {
                                    // The stored previous content object itself is inserted, not a
                                    // copy, so the handler later reads back that same object as
                                    // the current content block and compares it with itself.
                                    JSONObject contentObj = helper.readObject(jsonPayload, TRACK_EVENT_PARAM_METADATA);
                                    contentObj.put(TRACK_EVENT_PARAM_TYPE_CONTENT, previousContentMetadata);
                                }
                            }
                        }
                    }
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    if (staticObj != null && staticObj.length() > 0) {
                        // 4 = "static"
                        int tmpType = parseVideoType(helper.readString(staticObj, TRACK_EVENT_PARAM_TYPE));
                        // 4 is returned only for "static". A block typed "content", typed anything
                        // else or without a type gets type static written into it.
                        if (tmpType != 4) {
                            helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_STATIC).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_STATIC);
                        }
                    } else {
                        // A static event without static metadata has nothing to load and is
                        // rejected.
                        return false;
                    }
                }

            }
        } catch (JSONException e) {
            // Normalisation may already have edited the payload before the failure. The method
            // still ends in the final return true, so the partly edited payload is processed.
            getAppApi().log(e, 'E', "JSONException occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", e.getMessage());
        } catch (Exception e) {
            getAppApi().log(e, 'E', "Exception occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", e.getMessage());
        }
        return true;
    }

    /**
     * Function to check whether the content metadata of the current ID3 track event API call differs from the
     * previous content metadata.
     *
     * @return {@code true} if ID3 data is present and the content metadata differs, else {@code false}.
     */
    private boolean isContentMetadataChanged() {
        // Returns false whenever id3Data is null or empty, or when there is no content block or no
        // previous content metadata to compare, so such payloads go through the state machine.
        if (helper != null) {
            // currentPayload was assigned by trackEvent just before this call, so the blocks read
            // here belong to the payload that is being processed now.
            JSONObject metadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
            JSONObject content = helper.readObject(metadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
            // previousContentMetadata is only assigned by executeAction when content metadata is
            // loaded, so before the first content load this check always fails and the method
            // returns false.
            if (id3Data != null && !id3Data.isEmpty() && previousContentMetadata != null) {
                if (content == null) {
                    return false;
                } else {
                    // Merging first means keys missing from the new block take their previous
                    // values, so only added or changed keys count as a change. Example: previous
                    // {a:1, b:2} and new {b:2} merge to {a:1, b:2}, equal to the previous block.
                    // New {b:3} merges to {a:1, b:3}, which differs.
                    JSONObject tempContent = mergeMetadata(previousContentMetadata, content);
                    // compare the previous content metadata with the merged one
                    if (!helper.isEqual(previousContentMetadata, tempContent)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Function to handle the Idle state of the SDK
     *
     * @param event Event received from payload
     */
    private void handleIdleState(String event) {
        // Exceptions are logged and swallowed. Actions that already ran stay in effect, and the
        // state keeps its last assigned value.
        try {
            // An event outside pause, complete and playhead, or a type matching none of the
            // playhead branches, falls through every branch with no call and no state change.
            String type = helper.readString(currentPayload, TRACK_EVENT_PARAM_TYPE);
            if (event.equalsIgnoreCase((TRACK_EVENT_PARAM_EVENT_PLAYHEAD))) {
                // Content and ad playheads need a playhead position or ID3 data. Otherwise the
                // call is ignored and the state stays idle.
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    // The blocks are stored in fields because executeAction reads contentMetadata,
                    // adMetadata and staticMetadata from there rather than taking them as
                    // parameters.
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    // play is sent once here, so ACTION_PLAY_CONTENT below runs with playFlag
                    // false and does not play again. Without content metadata the playhead is not
                    // set; only play and sendID3 run.
                    executeAction(ACTION_PLAY_DEFAULT, false, false, false, false);
                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        // With these flags the content metadata is loaded and recorded as the
                        // previous content, then the playhead is set. Play and ad loading are
                        // skipped.
                        executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                    }
                    // ID3 data goes out after the metadata load, so it always follows any play and
                    // loadMetadata issued by this call.
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                    // Set even when only play ran, so the next content playhead is judged by
                    // handleContentState against whatever previous content exists at that point.
                    currentState = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_AD);
                    // Play is sent before any check, so an ad playhead from idle always starts a
                    // session, even when nothing can be loaded afterwards.
                    executeAction(ACTION_PLAY_DEFAULT, false, false, false, false);
                    // Needs content metadata, ad metadata and a valid ad type. Otherwise only play
                    // and sendID3 run, yet the state still becomes STATE_AD.
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && adEnabled) {
                        // Content is loaded before ad metadata, so both previous blocks are
                        // recorded before the playhead is set at the end of the fall-through.
                        executeAction(ACTION_PLAY_CONTENT, false, false, true, true);
                    }
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                    currentState = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    // Unlike content and ad playheads, a static playhead needs neither a playhead
                    // position nor ID3 data.
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        // Only the static block is loaded. The state stays idle and neither stored
                        // previous block changes.
                        executeAction(ACTION_LOAD_STATIC_METADATA, false, false, false, true);
                    }
                    //idle to idle
                    // only loadmetadata
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                // A pause from idle still calls stop and moves to STATE_PAUSED. ACTION_PAUSE
                // ignores the flags.
                executeAction(ACTION_PAUSE, false, false, false, true);
                currentState = STATE_PAUSED;

            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                // Reached only when the type is not static. A static complete is ignored here and
                // in every other state, so it never triggers end.
                executeAction(ACTION_COMPLETE, false, false, false, true);
                // From now on handleCompletedState takes over, which sends play again for every
                // content playhead.
                currentState = STATE_COMPLETED;
            }
        } catch (RuntimeException re) {
            // getAppApi is checked again here. When it returns null, the exception is dropped
            // without any log.
            if (getAppApi() != null) {
                getAppApi().log(re, 'E', "RuntimeException occured while handling track event idle state");
            }
        } catch (Exception e) {
            if (getAppApi() != null) {
                getAppApi().log(e, 'E', "Exception occured while handling track event idle state");
            }
        }
    }

    /**
     * Function to handle the completed state of the SDK
     *
     * @param event Event received from payload
     */
    private void handleCompletedState(String event) {
        try {
            String type = helper.readString(currentPayload, TRACK_EVENT_PARAM_TYPE);
            // Content playheads here always start again with play. Ad playheads are compared
            // against the last loaded content, and pause or complete behave as in the other
            // states.
            if (event.equalsIgnoreCase((TRACK_EVENT_PARAM_EVENT_PLAYHEAD))) {
                // assetIdProp is the key under which asset ids are read from the previous and
                // current content blocks below. It is empty without player asset info.
                String assetIdProp = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    // Unlike the other non-idle states, a content playhead after completion always
                    // sends play first, so a new session starts before any metadata is loaded.
                    executeAction(ACTION_PLAY_DEFAULT, false, false, false, false);
                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        executeAction(ACTION_PLAY_CONTENT, false, false, false, true);//play content with metdata
                    }
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                    currentState = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_AD);
                    // An ad playhead after completion loads nothing unless content metadata from
                    // an earlier session exists. sendID3 and the move to STATE_AD still happen.
                    if (adMetadata != null && adMetadata.length() != 0 && previousContentMetadata != null && adEnabled) {
                        if (contentMetadata == null || contentMetadata.length() == 0) {
                            // An empty or missing content block falls back to the last loaded
                            // content metadata.
                            contentMetadata = previousContentMetadata;
                        }
                        // After the fallback this is true whenever the previous block is
                        // non-empty. An empty previous block leaves the check false, so nothing
                        // loads and only ID3 and the state change follow.
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            // When contentMetadata came from the fallback it is the previous
                            // object itself, so the equality check below compares that object with
                            // itself and only the asset-id branch can run.
                            String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                            String curAssetId = helper.readString(contentMetadata, assetIdProp);
                            if (!helper.isEqual(previousContentMetadata, contentMetadata)) {//if both are different
                                // Changed content with a preroll or midroll starts a fresh
                                // session: play, then load content and ad metadata.
                                if (getAdPosition(adMetadata) != AD_POSITION_POSTROLL) {
                                    executeAction(ACTION_PLAY_CONTENT, false, true, true, true);//play, load content and ad metadata
                                } else {
                                    // For a postroll only the ad metadata is loaded. This happens
                                    // only when there is no previous ad or the new ad matches it.
                                    if (previousAdMetadata != null) {
                                        // Example: with previous ad {type:postroll, id:1}, a new
                                        // ad {type:postroll, id:1} is loaded along with the
                                        // playhead, while a new ad with id 2 loads nothing but
                                        // still gets ID3 and STATE_AD.
                                        if (helper.isEqual(adMetadata, previousAdMetadata)) {
                                            executeAction(ACTION_PLAY_AD, false, false, true, true);
                                        }
                                    } else {
                                        executeAction(ACTION_PLAY_AD, false, false, true, true);
                                    }
                                }
                            } else {
                                // Same content metadata: play again only when both asset ids are
                                // present and differ.
                                if (prevAssetId.equals(curAssetId) || prevAssetId.isEmpty() || curAssetId.isEmpty()) {
                                    // Content and then ad metadata are loaded and the playhead is
                                    // set. No play is sent before the loads.
                                    executeAction(ACTION_PLAY_CONTENT, false, false, true, true);
                                } else {
                                    //assetids are different, play before loading the metadata
                                    executeAction(ACTION_PLAY_CONTENT, false, true, true, true);
                                }
                            }
                        }
                    }
                    // Sent on every ad path, including the ones where no metadata was loaded.
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                    currentState = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        // As in the other states, a static playhead only loads its block and the
                        // completed state is kept.
                        executeAction(ACTION_LOAD_STATIC_METADATA, false, false, false, true);
                    }
                    //completed to completed transition
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                // Stop follows the end that was sent earlier. handlePausedState then handles the
                // next playhead.
                executeAction(ACTION_PAUSE, false, false, false, true);
                currentState = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                //completed to completed
                executeAction(ACTION_COMPLETE, false, false, false, true);
                currentState = STATE_COMPLETED;
            }

        }catch (RuntimeException re) {
            if (getAppApi() != null) {
                getAppApi().log(re, 'E', "RuntimeException occurred while handling track event completed state");
            }
        } catch (Exception e) {
            if (getAppApi() != null) {
                getAppApi().log(e, 'E', "Exception occurred while handling track event completed state");
            }
        }
    }

    /**
     * Function to handle id3 data when content metadata is changed
     *
     * @param event Event received from payload
     */
    private void handlePlayheadId3(String event) {
        //handle id3 changes only during playhead event
        if (event != null && event.equalsIgnoreCase((TRACK_EVENT_PARAM_EVENT_PLAYHEAD))) {
            // All flags are false because ACTION_SEND_ID3 reads only the id3Data field set by
            // trackEvent. previousContentMetadata is not updated on this path, so the next call
            // compares against the same older block again.
            executeAction(ACTION_SEND_ID3, false, false, false, false);
        }

    }

    /**
     * Utility to merge two metadata JSONObjects
     *
     * @param prevMetadata previous video metadata
     * @param metadata     new video metadata
     * @return merged JSONObject of both the metadata
     */
    private JSONObject mergeMetadata(JSONObject prevMetadata, JSONObject metadata) {
        // Values are copied across with put, so nested objects in the result are shared with the
        // inputs rather than duplicated.
        JSONObject mergedMetadata = null;
        // When one side is null the other is returned as is, not copied, so a caller that changes
        // the result changes that input. Both null gives null.
        if (prevMetadata == null || metadata == null) {
            if (prevMetadata == null) {
                mergedMetadata = metadata;
            } else {
                mergedMetadata = prevMetadata;
            }
        } else {
            // Example: previous {a:1, b:2} and current {b:3, c:4} give {a:1, b:3, c:4}. On an
            // overlap the current value wins because it is written last.
            mergedMetadata = new JSONObject();
            try {
                // Add all values of previous content metadata
                Iterator<String> iterator = prevMetadata.keys();
                String key = null;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    mergedMetadata.put(key, prevMetadata.get(key));
                }

                // Now add values for current metadata
                // If there is an overlap corresponding values in current metadata will overwrite
                // the same value in previous metadata as the corresponding keys will be same
                iterator = metadata.keys();
                key = null;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    mergedMetadata.put(key, metadata.get(key));
                }
            } catch (JSONException je) {
                // On a JSONException the partly filled object is still returned.
                if (getAppApi() != null) {
                    getAppApi().log(je, 'E', "Exception occurred while merging the metadata");
                }
            }
        }
        // Callers either compare the result or store it as contentMetadata, which executeAction
        // then loads and records as the previous content.
        return mergedMetadata;
    }

    /**
     * Method to expose the Track Event API to the developers for reporting the current state of the application in
     * terms of video/audio streaming.
     *
     * @param data JSON object that contains all the current playhead information and metadata values.
     */
    public void trackEvent(JSONObject data) {

        // A null payload or a missing app API drops the call before anything is logged or any
        // state changes.
        if (data == null || getAppApi() == null) {
            return;
        }
        // Reset on every call. Only calibratePayload clears it, and only for the payload being
        // processed.
        adEnabled = true;
        // Both logs record the payload as received, before the default type is inserted below.
        AppCatApiLogger tmpLogger = getAppCatApiLogger();
        if (tmpLogger != null) {
            tmpLogger.logApiCall("trackEvent", data);
        }
        getAppApi().log('I', "trackEvent Called: %s ", data.toString());

        // The reader is fetched on every call. Without it the call stops here, before opt-out, OTT
        // or state handling.
        helper = getAppApi().getJsonFieldReader();
        if (helper == null) {
            return;
        }

        String event = helper.readString(data, TRACK_EVENT_PARAM_EVENT);
        // type is used only to decide whether the default type must be inserted. The handlers read
        // the type again from the stored payload.
        String type = helper.readString(data, TRACK_EVENT_PARAM_TYPE);

        // Example: type "Ad" gives 6 and is kept, while "" gives 7 and "video" gives 8, and both
        // of those are replaced with content for playhead events.
        int videoType = parseVideoType(type);

        // Only playhead events get a default type. Pause, complete and adStop keep whatever type
        // they carry. The put changes the caller's JSONObject.
        if (event != null && !event.isEmpty() && event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
            // a missing, unknown (8) or empty (7) type is treated as content.
            if (videoType == 8 || videoType == 7) {
                try {
                    data.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    getAppApi().log('W', "No video type passed or video type value is empty or it's invalid ! SDK will consider the video type as content.");
                } catch (Exception e) {
                    getAppApi().log(e, 'E', "Exception occurred while inserting default type in JSON data.");
                }
            }
        }

        // Opt-out and OTT data are applied before the payload is validated. They take effect even
        // when the event is missing or calibratePayload rejects the payload.
        String optOut = helper.readString(data, TRACK_EVENT_PARAM_OPTOUT);
        // Any non-empty optout string is passed to userOptOut, whatever its content, on every call
        // that carries it.
        if (optOut != null && !optOut.isEmpty()) {
            userOptOut(optOut);
        }

        JSONObject ott = helper.readObject(data, TRACK_EVENT_PARAM_OTTDATA);
        // An empty ottData object is skipped. Any non-empty one is handed to updateOTT on every
        // call that carries it.
        if (ott != null && ott.length() != 0) {
            updateOTT(ott);
        }
        // A rejected payload leaves currentPayload, the stored playhead, ID3 data and the state
        // from the previous call untouched.
        if ((event == null) || event.isEmpty() || (!calibratePayload(data))) {
            getAppApi().log('W', "Unable to process trackEvent api call." );
            return;
        }
        // Stored only after calibration succeeds, so the handlers read the normalised payload,
        // including any type fixes and content fallback made during calibration.
        currentPayload = data;

        // set the required data from the current payload to global variables
        playheadPosition = helper.readString(currentPayload, TRACK_EVENT_PARAM_PLAYHEADPOSITION);
        // Both fields are overwritten on each accepted call, so playhead or ID3 values from an
        // earlier payload are never reused.
        id3Data = helper.readString(currentPayload, TRACK_EVENT_PARAM_ID3DATA);

        // With ID3 data and changed content metadata, only sendID3 runs and the state machine is
        // skipped. The state, the previous metadata and the playhead stay as they were.
        // handlePlayheadId3 acts on playhead events alone.
        if (isContentMetadataChanged()) {
            handlePlayheadId3(event);
        } else {
            // Each handler sets currentState itself. STATE_IDLE is only the initial value and no
            // handler returns to it.
            switch (currentState) {
                // Each case handles exactly one state. The handler gets the event as a parameter
                // and reads everything else from the fields set above.
                case STATE_IDLE:
                    handleIdleState(event);
                    break;
                case STATE_CONTENT:
                    handleContentState(event);
                    break;
                case STATE_AD:
                    handleAdState(event);
                    break;
                case STATE_PAUSED:
                    handlePausedState(event);
                    break;
                case STATE_COMPLETED:
                    handleCompletedState(event);
                    break;
                default:
                    // currentState is only ever assigned the five state constants, so no other
                    // value reaches this branch.
                    break;
            }
        }
    }

    /**
     * Executes an action on the SDK
     *
     * @param action                   action to be taken
     * @param stopFlag                 for ACTION_STOP: call stop (unless suppressed) instead of end
     * @param playFlag                 play the default payload
     * @param loadAdMetadataFlag       load ad metadata flag
     * @param loadContentMetadataFlag  load content metadata flag
     */
    void executeAction(int action, boolean stopFlag, boolean playFlag, boolean loadAdMetadataFlag, boolean loadContentMetadataFlag) {
        try {
            // The first four cases fall through in order: stop or end, play, load content
            // metadata, load ad metadata, set the playhead. Entering at a later case skips the
            // earlier steps. ACTION_STOP runs all five, ACTION_PLAY_CONTENT the last four,
            // ACTION_PLAY_AD the last two and ACTION_SEEK only the playhead. Play always comes
            // before loading, and loading always comes before the playhead. Each flag matters only
            // for the step it names, and the other cases ignore all flags.
            switch (action) {
                case ACTION_STOP:
                    if (stopFlag) {
                        // suppressStop skips exactly one stop. It is cleared after every
                        // ACTION_STOP with stopFlag set, whether or not stop ran, so a set flag
                        // never carries into a later call.
                        if(!suppressStop) {
                            stop();
                        }
                        suppressStop = false;
                    } else {
                        // With stopFlag false, ACTION_STOP sends end instead, closing the session
                        // before the play that may follow.
                        end();
                    }
                    // fall through
                case ACTION_PLAY_CONTENT:
                    // Example: executeAction(ACTION_STOP, false, true, false, true) sends end and
                    // play, loads content metadata and sets the playhead. Ad metadata is skipped
                    // because its flag is false.
                    if (playFlag) {
                        // defaultPayload is the same empty object on every play, never filled from
                        // a track event payload.
                        play(defaultPayload);
                    }
                    if (loadContentMetadataFlag) {
                        loadMetadata(contentMetadata);
                        // The same object, not a copy, becomes the previous metadata. Later
                        // in-place changes through either reference show up in both.
                        previousContentMetadata = contentMetadata;
                    }
                    // fall through
                case ACTION_PLAY_AD:
                    if (loadAdMetadataFlag) {
                        loadMetadata(adMetadata);
                        // Shares the object with adMetadata. ACTION_RESET_AD later empties it in
                        // place.
                        previousAdMetadata = adMetadata;
                    }
                    // fall through
                case ACTION_SEEK:
                    if (playheadPosition != null && !playheadPosition.isEmpty()) {
                        // Long.parseLong accepts only a whole number: "12" gives 12. "12.5" or any
                        // text throws NumberFormatException, which the catch below logs, but only
                        // after the earlier fall-through steps have already run.
                        setPlayheadPosition(Long.parseLong(playheadPosition));
                    }
                    break;
                // ACTION_PAUSE and ACTION_COMPLETE each send a single call and never touch
                // metadata, the previous blocks or the playhead.
                case ACTION_PAUSE:
                    stop();
                    break;
                case ACTION_COMPLETE:
                    end();
                    break;
                case ACTION_LOAD_STATIC_METADATA:
                    // staticMetadata is never recorded as previous metadata, so static loads have
                    // no effect on later content or ad comparisons.
                    loadMetadata(staticMetadata);
                    break;
                case ACTION_RESET_AD:
                    if (getAppApi() != null) {
                        // resetAd runs before the state and the stored ad block change.
                        getAppApi().resetAd();
                    }
                    // The state is chosen before the keys are removed. Once previousAdMetadata is
                    // empty, getAdPosition returns AD_POSITION_NONE, so clearing first would
                    // always give STATE_PAUSED. A postroll ad leads to STATE_COMPLETED and any
                    // other ad to STATE_PAUSED.
                    currentState = getAdPosition(previousAdMetadata) == AD_POSITION_POSTROLL ? STATE_COMPLETED : STATE_PAUSED;

                    // The object is emptied in place rather than set to null, so it stays
                    // non-null. Any other reference to it also sees it emptied, such as adMetadata
                    // right after an ad load.
                    if (previousAdMetadata != null) {
                        // Each pass removes the first key of a fresh keys() view, and the loop
                        // stops once the length reaches zero.
                        Iterator<String> iterator = previousAdMetadata.keys();
                        while (iterator.hasNext() && previousAdMetadata.length() > 0) {
                            previousAdMetadata.remove(previousAdMetadata.keys().next());
                        }
                    }
                    break;
                case ACTION_SEND_ID3:
                    // Empty or missing ID3 data sends nothing, which is why the handlers can run
                    // this action on every playhead without checking first.
                    if (id3Data != null && !id3Data.isEmpty()) {
                        sendID3(id3Data);
                    }
                    break;
                case ACTION_PLAY_DEFAULT:
                    // Play is sent without any flag check, so callers decide whether a play is
                    // due.
                    play(defaultPayload);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception, including a playhead that is not a whole number, stops only the
            // remaining steps of this action. The handler's next executeAction call still runs.
            if (getAppApi() != null) {
                getAppApi().log(e, 'E', "Exception occurred while handling track event idle state");
            }
        }
    }

    /**
     * handles track event api calls when current state is content
     *
     * @param event current event
     */
    void handleContentState(String event) {
        try {
            String type = helper.readString(currentPayload, TRACK_EVENT_PARAM_TYPE);
            // In the content state, content playheads compare the new block with the last loaded
            // one, ad playheads move to STATE_AD, and static playheads only load their block.
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String assetIdProp = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    // A content playhead without content metadata, after content was loaded, only
                    // moves the playhead and sends ID3. The early return leaves the state
                    // unchanged.
                    if (previousContentMetadata != null && previousContentMetadata.length() != 0 && (contentMetadata == null || contentMetadata.length() == 0)) {
                        // Seek only, so the previous content block stays the reference for the
                        // next playhead.
                        executeAction(ACTION_SEEK, false, false, false, false);
                        executeAction(ACTION_SEND_ID3, false, false, false, false);
                        return;
                    } else if (contentMetadata != null && contentMetadata.length() != 0) {
                        String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                        String curAssetId = helper.readString(contentMetadata, assetIdProp);
                        if (previousContentMetadata != null && previousContentMetadata.length() != 0) {
                            // Example: previous {title:A} and new {title:B} differ, so only the
                            // playhead moves and {title:A} stays the stored previous block.
                            if (!helper.isEqual(previousContentMetadata, contentMetadata)) {
                                // metadata differs: only update the playhead position
                                executeAction(ACTION_SEEK, false, false, false, false);
                            } else {//metadata same
                                // previousContentMetadata is non-empty in this branch, so result
                                // is always false and the choice rests on the asset ids alone.
                                boolean result = previousContentMetadata.length() == 0;
                                // Example: previous asset id "x1" and current "x2" take this
                                // branch and send play, while "x1" and "x1" go to the merge branch
                                // below.
                                if (result || !prevAssetId.equals(curAssetId) && !prevAssetId.isEmpty() && !curAssetId.isEmpty()) {
                                    // asset ids differ: play and load the content metadata
                                    executeAction(ACTION_PLAY_CONTENT, false, true, false, true);
                                } else {
                                    // When only the previous asset id is empty, neither branch
                                    // runs and the playhead is not updated.
                                    if (prevAssetId.equals(curAssetId) || curAssetId.isEmpty()) {
                                        // Keys absent from the new block keep their previous
                                        // values before the merged block is loaded.
                                        contentMetadata = mergeMetadata(previousContentMetadata, contentMetadata);
                                        executeAction(ACTION_PLAY_CONTENT, false, false, false, true);//load the merged content metadata
                                    }
                                }
                            }
                        } else {// no previous content metadata
                            // With an empty previous block the new content is loaded without play
                            // and becomes the previous content.
                            executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                        }
                    }
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_AD);
                    // With no usable ad block or an invalid ad type, nothing is loaded and the
                    // playhead is not set. ID3 is still sent and the state still becomes STATE_AD.
                    if (adMetadata != null && adMetadata.length() != 0 && adEnabled) {
                        if (contentMetadata == null || contentMetadata.length() == 0) {
                            if (previousContentMetadata != null) {
                                // contentMetadata then points at the stored previous object, so
                                // the equality check below compares that object with itself.
                                contentMetadata = previousContentMetadata;
                            }
                        }
                        // With no content block in the payload and no previous content, nothing is
                        // loaded, not even the ad block.
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                            String curAssetId = helper.readString(contentMetadata, assetIdProp);
                            if (previousContentMetadata != null) {


                                if (!helper.isEqual(previousContentMetadata, contentMetadata)) {
                                    //both the previous and current content metadata are different
                                    if (getAdPosition(adMetadata) == AD_POSITION_POSTROLL) {
                                        // A postroll after changed content ends the content
                                        // session first. ACTION_PLAY_CONTENT with
                                        // loadContentMetadataFlag false then loads only the ad
                                        // metadata and sets the playhead.
                                        executeAction(ACTION_COMPLETE, false, false, false, false);//send an end event
                                        executeAction(ACTION_PLAY_CONTENT, false, false, true, false);//load the ad metadata
                                    } else {
                                        // Other ads load their metadata into the current session
                                        // without play.
                                        executeAction(ACTION_PLAY_AD, false, false, true, false);//load the ad metadata
                                    }

                                } else {//metadata same

                                    // previousContentMetadata equals a non-empty block here, so
                                    // result is false and only the asset ids decide between the
                                    // two branches.
                                    boolean result = previousContentMetadata.length() == 0;
                                    // Matching or missing asset ids reuse the session. Differing
                                    // ids also play before loading.
                                    if (!result && (prevAssetId.equals(curAssetId) || prevAssetId.isEmpty() || curAssetId.isEmpty())) {
                                        // The two inner branches differ only by the end sent
                                        // before a postroll. Both load content and ad metadata and
                                        // set the playhead without play.
                                        if (getAdPosition(adMetadata) == AD_POSITION_POSTROLL) {
                                            // A postroll always sends end before its metadata is
                                            // loaded.
                                            executeAction(ACTION_COMPLETE, false, false, false, false);//send an end event
                                            executeAction(ACTION_PLAY_CONTENT, false, false, true, true);
                                        } else {
                                            executeAction(ACTION_PLAY_CONTENT, false, false, true, true);
                                        }
                                    } else {
                                        if (getAdPosition(adMetadata) == AD_POSITION_POSTROLL) {
                                            executeAction(ACTION_COMPLETE, false, false, false, false);//send an end event
                                            // Differing asset ids add play, so a postroll here
                                            // sends end, then play, then both loads and the
                                            // playhead.
                                            executeAction(ACTION_PLAY_CONTENT, false, true, true, true);
                                        } else {
                                            executeAction(ACTION_PLAY_CONTENT, false, true, true, true);
                                        }
                                    }
                                }
                            } else {//prevContentMetadata is null
                                // Reached only while no content has been loaded yet. With the
                                // fallback above, that means the content block came from this
                                // payload.
                                executeAction(ACTION_PLAY_CONTENT, false, false, true, true);//load content and ad metadata

                            }
                        }
                    }
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                    currentState = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        executeAction(ACTION_LOAD_STATIC_METADATA, false, false, false, true);//load static metadata
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                //send pause
                executeAction(ACTION_PAUSE, false, false, false, true);
                currentState = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                // ACTION_COMPLETE ignores its flags, so only end is sent.
                executeAction(ACTION_COMPLETE, false, false, false, true);
                currentState = STATE_COMPLETED;
            }

        }  catch (RuntimeException re) {
            if (getAppApi() != null) {
                getAppApi().log(re, 'E', "RuntimeException occurred while handling track event content state");
            }
        } catch (Exception e) {
            if (getAppApi() != null) {
                getAppApi().log(e, 'E', "Exception occurred while handling track event content state");
            }
        }
    }

    /**
     * handles track event api calls when current state is ad
     *
     * @param event current event
     */
    void handleAdState(String event) {
        // adStop is handled only in this state. Every other state ignores it.
        try {
            String type = helper.readString(currentPayload, TRACK_EVENT_PARAM_TYPE);
            // In the ad state, a content playhead returns to STATE_CONTENT, an ad playhead stays
            // in STATE_AD, and adStop resets the ad.
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String assetIdProp = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    //get assetids from previous content metadata and current content metadata.
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                    String curAssetId = helper.readString(contentMetadata, assetIdProp);
                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        // No content has been loaded yet, so only the content metadata is loaded,
                        // without play.
                        if (previousContentMetadata == null) {//start scenario
                            executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                        } else { //metadata is not null
                            if (!helper.isEqual(previousContentMetadata, contentMetadata)) {
                                // New content without an asset id is not loaded here.
                                if (!curAssetId.isEmpty()) {
                                    // Coming back from a postroll: stop, then play and load the
                                    // new content. suppressStop is cleared first so the stop is
                                    // not skipped.
                                    if (getAdPosition(previousAdMetadata) == AD_POSITION_POSTROLL) {
                                        suppressStop = false;
                                        // Stop is sent, then play, content metadata is loaded and
                                        // the playhead is set. Ad metadata is not reloaded.
                                        executeAction(ACTION_STOP, true, true, false, true);
                                    } else {
                                        // Returning from a preroll or midroll to changed content
                                        // only loads the content metadata, with no play.
                                        executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                                    }

                                }
                            } else {

                                // Same content with matching non-empty asset ids: after a postroll
                                // this leads to stop and play, and after any other ad it only
                                // reloads the content block.
                                if (previousContentMetadata.length() != 0 && prevAssetId.equals(curAssetId)) {
                                    if (!curAssetId.isEmpty()) {
                                        if (getAdPosition(previousAdMetadata) == AD_POSITION_POSTROLL) {
                                            suppressStop = false;
                                            executeAction(ACTION_STOP, true, true, false, true);
                                        } else {
                                            executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                                        }

                                    }
                                } else {
                                    // play new video
                                    if (!curAssetId.isEmpty()) {
                                        if (getAdPosition(previousAdMetadata) == AD_POSITION_POSTROLL) {
                                            suppressStop = false;
                                            executeAction(ACTION_STOP, true, true, false, true);
                                        } else {
                                            // A different asset after a preroll or midroll ends
                                            // the old session, then plays and loads the new
                                            // content.
                                            executeAction(ACTION_STOP, false, true, false, true); // end, play and load content metadata
                                        }
                                    }
                                }
                            }

                        }

                    } else {
                        //content metadata is null or empty
                        if (previousContentMetadata == null || previousContentMetadata.length() == 0 || prevAssetId.isEmpty()) {
                            // nothing to restore
                        } else {
                            // Merging keeps every previous key. When the previous asset id is
                            // present, the previous content metadata is loaded again as the
                            // current one.
                            contentMetadata = mergeMetadata(previousContentMetadata, contentMetadata);
                            // With a null content block the merge returns the previous object
                            // itself, and with an empty one it returns a fresh copy, so
                            // contentMetadata may or may not share the stored object.
                            if (helper.isEqual(contentMetadata, previousContentMetadata)) {
                                executeAction(ACTION_PLAY_CONTENT, false, false, false, true);

                            }

                        }
                    }
                    // The state becomes STATE_CONTENT even when nothing was loaded.
                    executeAction(ACTION_SEND_ID3, false, false, false, false);

                    //set state to content
                    currentState = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_AD);
                    // The same ad-block and adEnabled guard as in the other states. Failing it
                    // leaves only the ID3 send below.
                    if (adMetadata != null && adMetadata.length() != 0 && adEnabled) {
                        if (contentMetadata == null || contentMetadata.length() == 0) {
                            if (previousContentMetadata != null) {
                                contentMetadata = previousContentMetadata;
                            }
                        }
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                            String curAssetId = helper.readString(contentMetadata, assetIdProp);
                            // previousAdMetadata stays non-null once any ad was loaded, even after
                            // adStop emptied it. The else branch is therefore taken only before
                            // the first ad load.
                            if (previousContentMetadata != null && previousAdMetadata != null) {
                                // if both content and ad metadata are different
                                if (!helper.isEqual(previousContentMetadata, contentMetadata) && !helper.isEqual(previousAdMetadata, adMetadata)) {
                                    // ACTION_SEEK ignores the load flags, so when both blocks
                                    // change only the playhead moves.
                                    executeAction(ACTION_SEEK, false, false, false, true);
                                }
                                // if content metadata is different but ad metadata is same
                                else if (!helper.isEqual(previousContentMetadata, contentMetadata) && helper.isEqual(previousAdMetadata, adMetadata)) {
                                    if (getAdPosition(adMetadata) == AD_POSITION_POSTROLL) {
                                        // Postroll with changed content: stop, then end, then load
                                        // the ad metadata and set the playhead.
                                        executeAction(ACTION_PAUSE, false, false, false, false);
                                        executeAction(ACTION_STOP, false, false, true, false);//end and load ad metadata
                                    } else {
                                        // Other ads: stop, load the ad metadata and set the
                                        // playhead, with no end or play.
                                        executeAction(ACTION_STOP, true, false, true, false);
                                    }

                                }
                                // content metadata is same
                                else {//metadata same
                                    // Reached only when the content blocks are equal, whatever the
                                    // ad block does. result is false because that shared content
                                    // is non-empty.
                                    boolean result = previousContentMetadata.length() == 0;
                                    if (!result && (prevAssetId.equals(curAssetId) || prevAssetId.isEmpty() || curAssetId.isEmpty())) {
                                        // Same content and asset: the flag makes ACTION_STOP skip
                                        // stop once. The session then resumes with both blocks
                                        // reloaded and no stop sent.
                                        suppressStop = true;
                                        executeAction(ACTION_STOP, true, false, true, true);//same metadata resume session
                                    } else {
                                        // Otherwise end the session, play, and load both blocks.
                                        executeAction(ACTION_STOP, false, true, true, true);// end, play and load content and ad metadata
                                    }
                                }
                            } else {//new content && new ad
                                executeAction(ACTION_PLAY_CONTENT, false, false, true, true);  //load content and ad metadata
                            }
                        }
                    }
                    // The state is left unchanged, so ad playheads keep STATE_AD.
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        executeAction(ACTION_LOAD_STATIC_METADATA, false, false, false, true);//load static metadata
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                // Pausing from an ad keeps previousAdMetadata, so the paused state and the states
                // after it still see the last ad.
                executeAction(ACTION_PAUSE, false, false, false, true);
                currentState = STATE_PAUSED;

            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                executeAction(ACTION_COMPLETE, false, false, false, true);
                currentState = STATE_COMPLETED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) {
                // reset the ad and clear the previous ad metadata
                executeAction(ACTION_RESET_AD, false, false, false, false);

            }

        } catch (RuntimeException re) {
            if (getAppApi() != null) {
                getAppApi().log(re, 'E', "RuntimeException occurred while handling track event ad state");
            }
        } catch (Exception e) {
            if (getAppApi() != null) {
                getAppApi().log(e, 'E', "Exception occurred while handling track event ad state");
            }
        }
    }

    /**
     * handles track event api calls when current state is paused
     *
     * @param event current event
     */
    void handlePausedState(String event) {
        try {
            String type = helper.readString(currentPayload, TRACK_EVENT_PARAM_TYPE);
            // Content and ad playheads leave the paused state even when nothing loads, while
            // static playheads and repeated pauses keep it.
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                String assetIdProp = getAssetId();
                // Resuming content always loads the content metadata when a block is present. Play
                // is added only when the previous metadata is empty, or the same metadata comes
                // with differing non-empty asset ids.
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    if (contentMetadata != null && contentMetadata.length() != 0) {

                        String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                        String curAssetId = helper.readString(contentMetadata, assetIdProp);

                        if (previousContentMetadata == null) { //start scenario
                            executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                        } else {//not equal null
                            if (!helper.isEqual(previousContentMetadata, contentMetadata)) {
                                // Changed content is loaded straight away, with no play and no end
                                // of the earlier session.
                                executeAction(ACTION_PLAY_CONTENT, false, false, false, true);

                            } else {//metadata same, check the asset id
                                boolean result = previousContentMetadata.length() == 0;
                                if (!result && (prevAssetId.equals(curAssetId) || prevAssetId.isEmpty() || curAssetId.isEmpty())) {
                                    executeAction(ACTION_PLAY_CONTENT, false, false, false, true);
                                } else {
                                    // Example: the same block with asset ids "a" and "b" sends
                                    // play before loading, while ids "a" and "" load without play.
                                    executeAction(ACTION_PLAY_CONTENT, false, true, false, true);
                                }
                            }
                        }
                    }
                    // Without content metadata nothing is loaded, yet the state still becomes
                    // STATE_CONTENT.
                    executeAction(ACTION_SEND_ID3, false, false, false, false);

                    currentState = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && (playheadPosition != null && !playheadPosition.isEmpty() || id3Data != null && !id3Data.isEmpty())) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    adMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_AD);
                    if (adMetadata != null && adMetadata.length() != 0 && adEnabled) {

                        if (contentMetadata == null || contentMetadata.length() == 0) {
                            if (previousContentMetadata != null) {
                                contentMetadata = previousContentMetadata;
                            }
                        }
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String prevAssetId = helper.readString(previousContentMetadata, assetIdProp);
                            String curAssetId = helper.readString(contentMetadata, assetIdProp);
                            if (previousContentMetadata != null) {
                                if (!helper.isEqual(previousContentMetadata, contentMetadata)) {
                                    if (getAdPosition(adMetadata) == AD_POSITION_POSTROLL) {
                                        // Postroll with changed content: end, then load only the
                                        // ad metadata and set the playhead.
                                        executeAction(ACTION_STOP, false, false, true, false);
                                    } else {
                                        // Other ads load their metadata and set the playhead, with
                                        // no end or play.
                                        executeAction(ACTION_PLAY_AD, false, false, true, false);
                                    }

                                } else {//metadata same
                                    boolean result = previousContentMetadata.length() == 0;
                                    if (!result && (prevAssetId.equals(curAssetId) || prevAssetId.isEmpty() || curAssetId.isEmpty())) {
                                        executeAction(ACTION_PLAY_CONTENT, false, false, true, true);//load content and ad metadata
                                    } else {
                                        executeAction(ACTION_PLAY_CONTENT, false, true, true, true);//play, load content and ad metadata
                                    }

                                }
                            } else {// no previous content metadata available
                                // Before any content has been loaded, content and ad metadata are
                                // both loaded without play.
                                executeAction(ACTION_PLAY_CONTENT, false, false, true, true);
                            }

                        }
                    }
                    executeAction(ACTION_SEND_ID3, false, false, false, false);
                    // Ad playheads always end in STATE_AD, even when the guard above skipped every
                    // load.
                    currentState = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    currentMetadata = helper.readObject(currentPayload, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = helper.readObject(currentMetadata, TRACK_EVENT_PARAM_TYPE_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        executeAction(ACTION_LOAD_STATIC_METADATA, false, false, false, true);//load static metadata
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                //pause to pause
                executeAction(ACTION_PAUSE, false, false, false, true);

            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) && !type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                executeAction(ACTION_COMPLETE, false, false, false, true);
                currentState = STATE_COMPLETED;
            }
        } catch (RuntimeException re) {
            if (getAppApi() != null) {
                getAppApi().log(re, 'E', "RuntimeException occurred while handling track event paused state");
            }
        } catch (Exception e) {
            if (getAppApi() != null) {
                getAppApi().log(e, 'E', "Exception occurred while handling track event paused state");
            }
        }
    }

    /**
     * utility to get current asset id
     *
     * @return currentassetid
     */
    String getAssetId() {
        // Empty when there is no app API, player info or asset info. Callers use the returned
        // string as the key for reading an asset id out of each metadata block.
        String assetID = "";
        AppPlayerInfo playerInfo = null;
        // Without an app API the empty default is returned.
        if (getAppApi() != null) {
            playerInfo = getAppApi().getPlayerInfo();
            if (playerInfo == null) {
                return assetID;
            }
            AssetInfo assetInfo = playerInfo.getAssetInfo();
            if (assetInfo == null) {
                return assetID;
            }
            // Whatever getProperty returns is passed back unchecked.
            assetID = assetInfo.getProperty("nol_assetid");
        }
        return assetID;
    }

    /**
     * Utility to convert video type into adposition
     *
     * @param metadata current ad metadata
     * @return valid ad position
     */
    int getAdPosition(JSONObject metadata) {
        // Example: {type:"MidRoll"} gives AD_POSITION_MIDROLL, while {type:"ad"} gives
        // AD_POSITION_NONE.
        int adPosition = AD_POSITION_NONE;

        if (metadata != null && metadata.length() != 0) {
            try {
                // getString throws JSONException when "type" is missing. The exception is logged
                // and AD_POSITION_NONE is returned, the same result as for an unrecognised type or
                // a null or empty block.
                String type = metadata.getString("type");
                if (type.equalsIgnoreCase(AD_TYPE_PREROLL)) {
                    return AD_POSITION_PREROLL;
                } else if (type.equalsIgnoreCase(AD_TYPE_MIDROLL)) {
                    return AD_POSITION_MIDROLL;
                } else if (type.equalsIgnoreCase(AD_TYPE_POSTROLL)) {
                    return AD_POSITION_POSTROLL;
                }
            } catch (JSONException e) {
                if (getAppApi() != null) {
                    getAppApi().log(e, 'E', "Exception occurred while fetching ad type from metadata");
                }
            }
        }
        return adPosition;
    }

    /**
     * Utility to check if the previous ad is postroll
     *
     * @return true is ad is postroll else false
     */
    boolean isPostroll() {
        boolean isPostroll = false;
        if (previousAdMetadata != null && previousAdMetadata.length() != 0) {
            // Checking has first avoids the logged JSONException that getAdPosition produces for a
            // block without a type.
            if (previousAdMetadata.has("type")) {
                try {
                    // Only the type value is compared. Preroll, midroll, a missing type or an
                    // empty block all give false.
                    isPostroll = previousAdMetadata.getString("type").equalsIgnoreCase(AD_TYPE_POSTROLL);
                } catch (JSONException e) {
                    if (getAppApi() != null) {
                        getAppApi().log(e, 'E', "Exception occurred while fetching ad type from metadata");
                    }
                }
            }
        }
        return isPostroll;
    }

    /**
     * Utility function to determine the type of the video.
     *
     * @param typeFromMetadata type from track event metadata
     * @return 8 for a missing or unknown type, 7 for an empty type, 3 for "content", 6 for "ad", 1 for "preroll",
     * 2 for "midroll", 0 for "postroll" and 4 for "static"
     */
    int parseVideoType(String typeFromMetadata) {
        // Values are compared case-insensitively. Example: "PostRoll" gives 0, "" gives 7, and
        // null or "live" gives 8.
        int videoType = 8;
        if (typeFromMetadata != null) {
            if (typeFromMetadata.isEmpty()) {
                videoType = 7;
            } else if (typeFromMetadata.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT)) {
                // calibratePayload and trackEvent compare these codes as bare numbers, so changing
                // a code here needs the same change in those methods.
                videoType = 3;
            } else if (typeFromMetadata.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD)) {
                videoType = 6;
            } else if (typeFromMetadata.equalsIgnoreCase(AD_TYPE_PREROLL)) {
                videoType = 1;
            } else if (typeFromMetadata.equalsIgnoreCase(AD_TYPE_MIDROLL)) {
                videoType = 2;
            } else if (typeFromMetadata.equalsIgnoreCase(AD_TYPE_POSTROLL)) {
                videoType = 0;
            } else if (typeFromMetadata.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                videoType = 4;
            }
        }
        return videoType;
    }

}
