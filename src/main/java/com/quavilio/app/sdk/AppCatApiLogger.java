/*
 * Writes an API call's name and JSON data at debug level through AppApi, e.g. "API call
 * play({...})".
 */
package com.quavilio.app.sdk;

import org.json.JSONObject;

/** Logs the public API calls. */
class AppCatApiLogger {
    private final AppApi appApi;

    AppCatApiLogger(AppApi appApi) {
        this.appApi = appApi;
    }

    void logApiCall(String api, JSONObject data) {
        appApi.log('D', "API call %s(%s)", api, data);
    }
}
