/*
 * One callback per metadata; the dictionary and the list of session keys arrive with it in the
 * same call.
 */
package com.quavilio.app.sdk;

import java.util.List;

import org.json.JSONObject;

/** Told of each metadata a processor takes, with its dictionary and the session's metadata names. */
interface MetadataListener {
    void onMetadata(JSONObject metadata, AppDictionary dictionary, List<String> sessionKeys);
}
