/*
 * Resolves nol_* names to the app's metadata names through the dictionary's mapping; unmapped
 * names come back unchanged.
 */
package com.quavilio.app.sdk;

/** The names under which an asset's metadata comes. */
class AssetInfo {
    private final AppDictionary dictionary;

    AssetInfo(AppDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The metadata name for a nol_* name, e.g. "assetid" for "nol_assetid". */
    String getProperty(String name) {
        return dictionary.getMappedKey(name);
    }
}
