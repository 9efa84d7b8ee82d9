package com.quavilio.app.sdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class MetadataPingProcessor extends BaseProcessor {

    private static final String QUERY_SEPARATOR = "&";
    private static final String SCHEME_SEPARATOR = "://";
    private static final String QUERY_START = "?";
    private static final String OCR_PARAM_KEY = "uoo=";
    private boolean isDisabled;

    public MetadataPingProcessor(int idSDK, final AppDictionary appDictionary, AppApi appApi) {
        super(idSDK, 4, 0, appDictionary, appApi);
        // Starts disabled; generatePing recomputes the flag before every use.
        isDisabled = true;
    }

    @Override
    final void onDataReady(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onDataCleared(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onReset() {}

    @Override
    final void onSessionStart(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onSessionEnd(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onLoadMetadata(PendingPingRecord appPendingPingRecord) {
        // A null record, empty data, a missing dictionary or unparsable JSON are each logged and
        // the metadata is dropped.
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

        JSONObject jsonMetadata = toJsonObject(metadata);
        if (jsonMetadata == null) {
            appApi.log('E', "Received invalid metadata (%s) ", metadata);
            return;
        }

        handleMetadata(appPendingPingRecord, timestamp, jsonMetadata);
    }

    @Override
    final void onStart(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onMetadataReady(PendingPingRecord appPendingPingRecord) {}

    @Override
    final void onResume(PendingPingRecord appPendingPingRecord) {}

    @Override
    void onProcessingEnd(PendingPingRecord appPendingPingRecord) {
        flushPendingPing();
    }

    /**
     * Returns an empty string on every skip path, and callers test for that rather than for null.
     */
    String generatePing () {
        String ping = "";

        if (dictionary == null) {
            appApi.log('E', "(%s) Cannot prepare ping without accessing dictionary object", productName);
            return ping;
        }

        // Check if api is disabled
        boolean disabled = checkDisabled();
        // An app-wide disable overrides whatever checkDisabled reported.
        if (dictionary.getBoolean("nol_appdisable")) {
            appApi.log('W', "(%s) Upload ping disabled by App SDK disabled", productName);
            disabled = true;
        }
        isDisabled = disabled;

        // Do not generate ping in case the api is disabled
        if (isDisabled)
            return ping;

        // Runs before pingKey is resolved so the resolved ping sees the updated values.
        AppSession.updateDictionary(appApi, dictionary);
        String basePing = dictionary.resolveValue(pingKey);
        if (basePing.isEmpty() || appSession == null) {
            return ping;
        }

        ping = appSession.preparePing(basePing, null, limitAd);
        appApi.log('I', "(%s) PING generated", productName);

        // Set session data for the generated ping
        if (userSession != null)
            userSession.onPingGenerated();
        return ping;
    }


    private void applyVideoTypeData(PendingPingRecord appPendingPingRecord, JSONObject jsonObject) {
        if (appPendingPingRecord == null || jsonObject == null)
            return;

        String  vidTypeKey      = dictionary.getMappedKey("nol_vidtype");
        int     jsonVideoType   = getContentType(JsonUtil.getString(jsonObject,vidTypeKey));
        // Called for every record, so content other than type 6 sets an empty list and replaces
        // any earlier entry.
        setVideoTypes(appPendingPingRecord, buildVideoTypeList(jsonVideoType));
    }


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
            dictionary.addMetadata(jsonData);
        }
    }

    /**
     * A non-null "onCmsDetected" list takes precedence, and "onLoadMetadata" is then never
     * applied. Without either list the stored disabled flag is left as it was.
     */
    private boolean isDisabledByMetadata () {
        // Identify custom product disabling data at metadata processing
        List<String> disableKeys = dictionary.getList("onCmsDetected");
        if (disableKeys == null)
            disableKeys = dictionary.getList("onLoadMetadata");
        if (disableKeys != null) {
            dictionary.applyRules(disableKeys, null, true);
            // The assignment also stores the result in isDisabled.
            if ((isDisabled = dictionary.getBoolean("nol_disabled"))) {
                appApi.log('I', "(%s) product is disabled on metadata processing", productName);
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: old metadata values are removed first, the listener sees the parsed JSON
     * before content type 6 data is merged, and the start time is stored even when the product
     * turns out to be disabled.
     */
    private void handleMetadata(PendingPingRecord appPendingPingRecord, long timestamp, JSONObject jsonMetadata) {
        // Remove all metadata variables from dictionary
        removeMetadataValues(jsonMetadata);

        // Apply "nol_vidtype" data to Processor Data
        applyVideoTypeData(appPendingPingRecord, jsonMetadata);

        // Notify the metadata listener, if any
        MetadataListener listener = appApi.getMetadataListener();
        if (listener != null) {
            listener.onMetadata(jsonMetadata, dictionary, sessionData);
        }

        // Add metadata data to application dictionary (just content type 6)
        String vidTypeKey = dictionary.getMappedKey("nol_vidtype");
        applyContentType(jsonMetadata, JsonUtil.getString(jsonMetadata, vidTypeKey));

        // Add ping start time to dictionary for extended ping
        dictionary.put("nol_pingStartTimeUTC",String.valueOf(timestamp));

        // Check if product is disabled by load metadata
        if (isDisabledByMetadata())
            return;

        sendOcrPing(timestamp);
    }

    private void sendOcrPing(long timestamp) {
        // Get the ocrtag and validate its value
        String originalOcrTag = dictionary.getValue("nol_ocrtag");
        if (originalOcrTag == null || originalOcrTag.isEmpty())
            return;

        AppSession appSession = this.appSession;
        // The tag is only validated when a session exists; without one it is used as given.
        if (appSession != null && !appSession.isValidTag(originalOcrTag)) {
            appApi.logError(5, 'E',"Incorrect ocrTag provided");
            return;
        }

        String ocrTag = removeQueryParam(originalOcrTag, OCR_PARAM_KEY);

        // Add constant data
        dictionary.put("nol_ocrtag", ocrTag);
        dictionary.put("nol_createTime", Long.toString(timestamp));
        if (appSession != null) {
            // Also refreshes the limitAd field, which generatePing passes to preparePing.
            dictionary.putInt("nol_limitad", (limitAd = appSession.getLimitAd()));
            String nuid = appSession.getNuid();
            dictionary.put("nol_nuid", nuid);
            dictionary.put("nol_deviceId", nuid);
            dictionary.put("nol_bldv", appSession.getBuildVersion());
            String veid = appSession.getVeid();
            dictionary.put("nol_veid", veid);
        }

        UserSession userSession = this.userSession;
        if (userSession != null)
            dictionary.put("nol_userSessionId", userSession.getSessionId());

        // Must run after the dictionary is filled above, because the ping is resolved from it.
        String pingURL = generatePing();
        if (!pingURL.isEmpty()) {
            // Send OCR ping

            String sessionSpecificParams = buildSessionParams(dictionary, dataKey);
            pingSender.send(1, pingId, 5, timestamp, pingURL, sessionSpecificParams, null);

            // Clear ocr values after ping sending
            dictionary.put("nol_ocrtag", "");
            dictionary.put("ocrtag", "");

            // Flush pending ping once the OCR ping was handed over
            flushPendingPing();
        }
    }

    private String removeQueryParam(String originalOcrTag, String paramToBeRemoved) {
        String ocrTagUpdated = originalOcrTag;

        try {
            final URI uri = new URI(originalOcrTag);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            final String path = uri.getPath();
            final String query = uri.getRawQuery();

            if (query == null || !query.contains(paramToBeRemoved)) {
                return ocrTagUpdated;
            }

            final String[] paramsList = query.split(QUERY_SEPARATOR);
            final StringBuilder builder = new StringBuilder();
            for (String param : paramsList) {
                if (!param.contains(paramToBeRemoved)) {
                    if (builder.toString().isEmpty()) {
                        builder.append(scheme + SCHEME_SEPARATOR + host + path + QUERY_START + param);
                    } else {
                        builder.append(QUERY_SEPARATOR).append(param);
                    }
                }
            }

            ocrTagUpdated = builder.toString();
            if (ocrTagUpdated.isEmpty()) {
                ocrTagUpdated = originalOcrTag;
            }
        } catch (URISyntaxException e) {
            appApi.logException(e,'W',"Failed to update the OCR tag string. URISyntaxException occurred while updating the OCR tag string.");
        } catch (Exception e) {
            appApi.logException(e,'W',"Failed to update the OCR tag string. Exception occurred while updating the OCR tag string.");
        }

        return ocrTagUpdated;
    }

    private void flushPendingPing() {
        if (scheduledTask != null)
            scheduledTask.run();
    }
}
