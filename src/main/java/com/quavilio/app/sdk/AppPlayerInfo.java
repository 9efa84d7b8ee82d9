/*
 * Keeps an AssetInfo built on the dictionary of the latest metadata; getAssetInfo returns null
 * until onMetadata has run once.
 */
package com.quavilio.app.sdk;

import java.util.List;

import org.json.JSONObject;

/** What the player's metadata looks like: the asset info of the last metadata taken. */
class AppPlayerInfo implements MetadataListener {
    private AssetInfo assetInfo;

    AssetInfo getAssetInfo() {
        return assetInfo;
    }

    @Override
    public void onMetadata(JSONObject metadata, AppDictionary dictionary, List<String> sessionKeys) {
        assetInfo = new AssetInfo(dictionary);
    }
}
