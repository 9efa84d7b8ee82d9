/*
 * Holds a component's id, type, wid, dictionary and owning AppApi, fixed at construction, plus
 * mutable numeric settings for subclasses to fill. By default create and buildRequest return null,
 * and isSupported and supportsBatching return false. A subclass that does not override them
 * therefore reports no support and builds nothing; createBuilder has no default.
 */
package com.quavilio.app.sdk;

/**
 * Base of the components (AppDefinition, DefaultCensusRequest), which no job uses yet: the values
 * they read and the methods they override, and no more.
 */
abstract class AppComponent {
    final int id;
    final int type;
    final int wid;
    final AppDictionary dictionary;
    final AppApi api;
    long rowCount, columnCount, spinTypes, maxPayTableSize, gamblePoolCount;
    int multiSpinTypes, separateSpinTypes, separateMultiSpinTypes, locationGranularity, symbolSetMode,
        symbolComplexity, symbolLayerSet, paylines, progressivePoolCount;
    long segmentCount, segmentLength, pingOffset, minDuration, maxDuration;
    int reportingType, ingestType, segmentType, productId, firstSegment, lastSegment, segmentState, timestamps,
        metadata;

    AppComponent(int id, int type, int wid, AppDictionary dictionary, AppApi api) {
        this.id = id;
        this.type = type;
        this.wid = wid;
        this.dictionary = dictionary;
        this.api = api;
    }

    GameState create() {
        return null;
    }

    GameState buildRequest() {
        return null;
    }

    /**
     * Each subclass must supply its own builder.
     */
    abstract GameState.Builder createBuilder();

    boolean isSupported() {
        return false;
    }

    boolean supportsBatching() {
        return false;
    }
}
