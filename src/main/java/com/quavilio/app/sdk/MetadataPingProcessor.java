/*
 * Turns loaded-metadata records into an upload ping: only metadata-loaded and playback-complete
 * events do anything, and every other event hook is empty. onMetadataLoaded validates and parses
 * the record's JSON, then handleMetadata updates the shared dictionary, notifies any metadata
 * listener, checks the disable flags and hands off to sendOcrPing. sendOcrPing writes session
 * values into the dictionary, builds the URL through generatePing, queues it in the ping store and
 * runs the scheduled task. The dictionary, appSession, userSession, limitAd and isDisabled are
 * shared state, read and written across these calls.
 */
package com.quavilio.app.sdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.quavilio.app.sdk.PingDatabase.PendingPingRecord;

class MetadataPingProcessor extends BaseProcessor {

    private static final String QUERY_SEPARATOR = "&";
    private static final String SCHEME_SEPARATOR = "://";
    private static final String QUERY_START = "?";
    /**
     * Query parameter dropped from the tag by removeQueryParam; matching is by substring, so any
     * parameter containing this text is removed.
     */
    private static final String OCR_PARAM_KEY = "uoo=";
    private boolean isDisabled;

    public MetadataPingProcessor(int idSDK, final AppDictionary appDictionary, AppApi appApi) {
        super(idSDK, 4, 0, appDictionary, appApi);
        // No shown code reads this initial value: generatePing and isDisabledByMetadata assign the
        // field before it is used.
        isDisabled = true;
    }

    @Override
    final void onPlayhead(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onPauseEvent(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onStop() {}

    @Override
    final void onSessionStart(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onEnd(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onMetadataLoaded(PendingPingRecord appPendingPingRecord) {
        // Each check below logs and returns before the dictionary is touched, so a bad record
        // leaves all state unchanged.
        if (appPendingPingRecord == null) {
            appApi.log('E', "Received empty process data on load metadata");
            return;
        }

        // Retrieve the metadata information
        String metadata = appPendingPingRecord.getData();
        final long timestamp = appPendingPingRecord.getTimestamp();

        if (metadata == null || metadata.isEmpty()) {
            appApi.log('E', "Received empty data on load metadata");
            return;
        }

        if (dictionary == null) {
            appApi.log('E', "Failed to process metadata ("+metadata+"). Missing data dictionary object");
            return;
        }

        // A null result means the text is not valid JSON.
        JSONObject jsonMetadata = parseJson(metadata);
        if (jsonMetadata == null) {
            appApi.log('E', "Received invalid metadata (%s) ", metadata);
            return;
        }

        handleMetadata(appPendingPingRecord, timestamp, jsonMetadata);
    }

    @Override
    final void onSeek(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onAdBreak(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onResumeEvent(PendingPingRecord appPendingPingRecord) {}

    @Override
    void onPlaybackComplete(PendingPingRecord appPendingPingRecord) {
        // Runs any scheduled task straight away instead of waiting for it to fire.
        flushPendingPing();
    }

    /**
     * Returns an empty string when the dictionary is missing, the product is disabled, the parsed
     * template is empty or there is no session; callers test isEmpty, not null.
     */
    String generatePing () {
        String ping = "";

        if (dictionary == null) {
            appApi.log('E', "(%s) Cannot prepare ping without accessing dictionary object", logTag);
            return ping;
        }

        // Check if api is disabled
        boolean disabled = isProductDisabled();
        if (dictionary.getBoolean("nol_appdisable")) {
            appApi.log('W', "(%s) Upload ping disabled by App SDK disabled", logTag);
            disabled = true;
        }
        // Recomputed on every call, so clearing both flags re-enables ping generation.
        isDisabled = disabled;

        // Do not generate ping in case the api is disabled
        if (isDisabled)
            return ping;

        // Runs before parse, so the template is expanded from a dictionary that already holds what
        // this call adds.
        AppSession.populateDictionary(appApi, dictionary);
        String basePing = dictionary.parse(pingType);
        if (basePing.isEmpty() || appSession == null) {
            return ping;
        }

        // limitAd is the value sendOcrPing last read from the session.
        ping = appSession.preparePing(basePing, null, limitAd);
        appApi.log('I', "(%s) PING generated", logTag);

        // Set session data for the generated ping
        if (userSession != null)
            userSession.onPingGenerated();
        return ping;
    }


    /**
     * No dictionary null check here: the only caller runs after onMetadataLoaded has checked it.
     */
    private void applyVideoTypeData(PendingPingRecord appPendingPingRecord, JSONObject jsonObject) {
        if (appPendingPingRecord == null || jsonObject == null)
            return;

        String  vidTypeKey      = dictionary.getMappedKey("nol_vidtype");
        int     jsonVideoType   = getContentType(appApi.getJsonFieldReader().readString(jsonObject,vidTypeKey));
        applyMetadataKeys(appPendingPingRecord, buildVideoTypeList(jsonVideoType));
    }


    /**
     * With videoType 6 the list holds the mapped key for nol_vidtype; with 3 it is empty, so
     * applyMetadataKeys gets nothing.
     */
    private List<String> buildVideoTypeList(int videoType) {
        List<String> videoTypeList = new ArrayList<>();
        if (dictionary == null)
            return videoTypeList;

        // Content type 6 is the only one that carries a video type
        if (videoType == 6) {
            String type = dictionary.getMappedKey("nol_vidtype");
            videoTypeList.add(type);
        }

        return videoTypeList;
    }

    private void applyContentType(JSONObject jsonData, String contentTypeValue) {
        if (dictionary == null)
            return;

        // Get content type from metadata
        int contentType = getContentType(contentTypeValue);
        if (contentType == 6) {
            // The whole metadata object is merged into the dictionary only for content type 6;
            // other types are not merged.
            dictionary.addMetadata(jsonData);
        }
    }

    private boolean isDisabledByMetadata () {
        // Identify custom product disabling data at metadata processing
        List<String> disableKeys = dictionary.getEventKeys("onCmsDetected");
        // Keys for onCmsDetected take priority; onLoadMetadata is only the fallback.
        if (disableKeys == null)
            disableKeys = dictionary.getEventKeys("onLoadMetadata");
        if (disableKeys != null) {
            dictionary.processKeys(disableKeys, null, true);
            // The assignment stores the flag as a side effect. If neither key list exists, the
            // method returns false and isDisabled keeps its earlier value.
            if ((isDisabled = dictionary.getBoolean("nol_disabled"))) {
                appApi.log('I', "(%s) product is disabled on metadata processing", logTag);
                return true;
            }
        }
        return false;
    }

    /**
     * The listener sees the metadata after prepareMetadata and the video-type keys, but before the
     * content-type merge and the start time are added.
     */
    private void handleMetadata(PendingPingRecord appPendingPingRecord, long timestamp, JSONObject jsonMetadata) {
        // Remove all metadata variables from dictionary
        prepareMetadata(jsonMetadata);

        // Apply "nol_vidtype" data to Processor Data
        applyVideoTypeData(appPendingPingRecord, jsonMetadata);

        // Notify the metadata listener, if any
        MetadataListener listener = appApi.getMetadataListener();
        if (listener != null) {
            listener.onMetadata(jsonMetadata, dictionary, sessionState);
        }

        // Add metadata data to application dictionary (just content type 6)
        String vidTypeKey = dictionary.getMappedKey("nol_vidtype");
        applyContentType(jsonMetadata, appApi.getJsonFieldReader().readString(jsonMetadata, vidTypeKey));

        // Add ping start time to dictionary for extended ping
        dictionary.put("nol_pingStartTimeUTC",String.valueOf(timestamp));

        // Check if product is disabled by load metadata
        if (isDisabledByMetadata())
            return;

        sendOcrPing(timestamp);
    }

    private void sendOcrPing(long timestamp) {
        // Get the ocrtag and validate its value
        String originalOcrTag = dictionary.get("nol_ocrtag");
        if (originalOcrTag == null || originalOcrTag.isEmpty())
            return;

        // The tag is not validated when there is no session.
        if (appSession != null && !appSession.isValidTag(originalOcrTag)) {
            appApi.log(5, 'E',"Incorrect ocrTag provided");
            return;
        }

        // A tag whose query contains the parameter is rebuilt without it; otherwise it is used
        // unchanged.
        String ocrTag = removeQueryParam(originalOcrTag, OCR_PARAM_KEY);

        // Add constant data
        dictionary.put("nol_ocrtag", ocrTag);
        dictionary.put("nol_createTime", Long.toString(timestamp));
        if (appSession != null) {
            // The assignment also updates the limitAd field that generatePing passes to
            // preparePing.
            dictionary.putInt("nol_limitad", (limitAd = appSession.getLimitAd()));
            String nuid = appSession.getNuid();
            dictionary.put("nol_nuid", nuid);
            // The same nuid is stored as the device id.
            dictionary.put("nol_deviceId", nuid);
            dictionary.put("nol_bldv", appSession.getBuildVersion());
            String veid = appSession.getVeid();
            dictionary.put("nol_veid", veid);
        }

        if (userSession != null)
            dictionary.put("nol_userSessionId", userSession.getSessionId());

        // If no ping comes back, the stripped tag stays in the dictionary and nothing is queued or
        // flushed.
        String pingURL = generatePing();
        if (!pingURL.isEmpty()) {
            // Send OCR ping

            String sessionSpecificParams = buildSessionValue(dictionary, sessionInfo);
            pingStore.addPing(PingDatabase.UPLOAD, sessionId, 5, timestamp, pingURL, sessionSpecificParams, null);

            // Clear ocr values after ping sending
            dictionary.put("nol_ocrtag", "");
            dictionary.put("ocrtag", "");

            // Flush pending ping once the OCR ping was handed over
            flushPendingPing();
        }
    }

    /**
     * Example: the query a=1&uoo=2&b=3 becomes a=1&b=3. The URL is rebuilt from the scheme, "://",
     * the raw authority and the decoded path. If the URI cannot be parsed, the original tag is
     * returned.
     */
    private String removeQueryParam(String originalOcrTag, String paramToBeRemoved) {
        String ocrTagUpdated = originalOcrTag;

        try {
            final URI uri = new URI(originalOcrTag);
            final String scheme = uri.getScheme();
            final String host = uri.getRawAuthority();
            final String path = uri.getPath();
            final String query = uri.getRawQuery();

            if (query == null || !query.contains(paramToBeRemoved)) {
                return ocrTagUpdated;
            }

            final String[] paramsList = query.split(QUERY_SEPARATOR);
            final StringBuilder builder = new StringBuilder();
            for (String param : paramsList) {
                if (!param.contains(paramToBeRemoved)) {
                    // The first kept parameter carries the scheme, authority, path and "?"; later
                    // ones are added with "&".
                    if (builder.toString().isEmpty()) {
                        builder.append(scheme + SCHEME_SEPARATOR + host + path + QUERY_START + param);
                    } else {
                        builder.append(QUERY_SEPARATOR).append(param);
                    }
                }
            }

            ocrTagUpdated = builder.toString();
            // When every parameter was removed, the result has no "?": query uoo=2 gives just
            // scheme, "://", authority and path.
            if (ocrTagUpdated.isEmpty()) {
                ocrTagUpdated = scheme + SCHEME_SEPARATOR + host + path;
            }
        } catch (URISyntaxException e) {
            appApi.log(e,'W',"Failed to update the OCR tag string. URISyntaxException occurred while updating the OCR tag string.");
        } catch (Exception e) {
            appApi.log(e,'W',"Failed to update the OCR tag string. Exception occurred while updating the OCR tag string.");
        }

        return ocrTagUpdated;
    }

    private void flushPendingPing() {
        // Calls run directly on the current thread, and only if a task is set.
        if (scheduledTask != null)
            scheduledTask.run();
    }
}
