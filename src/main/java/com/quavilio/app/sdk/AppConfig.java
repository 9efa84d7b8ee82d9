/*
 * Holds the merged config: config.json from the classpath, overlaid with the app's appInfo, kept
 * both as raw JSON and as an AppDictionary. load rebuilds both, then calls every registered
 * ConfigRefreshObserver with whether a load has ever succeeded. Listeners added before a load
 * therefore hear it. processorDictionary layers a processor's own entry between the two.
 */
package com.quavilio.app.sdk;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config: config.json that ships with the SDK, with the app's appInfo values set over it.
 * Tells its listeners each time it has been loaded.
 */
class AppConfig {
    /** A listener of the config. */
    interface ConfigListener extends ConfigRefreshObserver {}

    private final AppApi appApi;
    private final JSONObject appInfo;
    private final List<ConfigRefreshObserver> listeners = new ArrayList<>();
    private JSONObject json = new JSONObject();
    private AppDictionary dictionary = new AppDictionary();
    private boolean loaded;

    AppConfig(AppApi appApi, JSONObject appInfo) {
        this.appApi = appApi;
        this.appInfo = appInfo;
    }

    void addListener(ConfigRefreshObserver listener) {
        listeners.add(listener);
    }

    /** Reads the config and tells the listeners. */
    void load() {
        try (InputStream in = AppConfig.class.getResourceAsStream("config.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            json = new JSONObject(scanner.next());
            // Built aside and then swapped in, so a failed load leaves the previous dictionary in
            // place; appInfo goes last and overrides config.json.
            AppDictionary loadedValues = new AppDictionary();
            loadedValues.addValues(json);
            loadedValues.addValues(appInfo);
            dictionary = loadedValues;
            loaded = true;
        } catch (Exception e) {
            appApi.log(e, 'E', "Could not load the config");
        }
        for (ConfigRefreshObserver listener : listeners) {
            listener.onConfigRefreshed(loaded, appApi);
        }
    }

    /** A processor's dictionary: the config's values, its own entry of "processors" and appInfo. */
    AppDictionary processorDictionary(JSONObject processor) {
        AppDictionary processorValues = new AppDictionary();
        processorValues.addValues(json);
        // Later layers win: with nol_url "A" in config.json and "B" in the entry, the processor
        // gets "B" unless appInfo sets it too.
        processorValues.addValues(processor);
        processorValues.addValues(appInfo);
        return processorValues;
    }

    JSONObject getJson() {
        return json;
    }

    AppDictionary getDictionary() {
        return dictionary;
    }

    boolean isUploadAllowed() {
        return loaded;
    }

    boolean hasViewabilityConfig() {
        // Presence is enough: the value "false" still counts.
        return dictionary.get("enableViewability") != null;
    }
}
