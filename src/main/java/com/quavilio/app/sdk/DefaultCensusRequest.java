/*
 * Builds a GameState request from the fields inherited from AppComponent, supplies a plain
 * GameState builder and reports that batching is supported.
 */
package com.quavilio.app.sdk;

/**
 * A census request component built from the values held by {@link AppComponent}
 *
 */
class DefaultCensusRequest extends AppComponent {

    public DefaultCensusRequest(final int sampleRate, final AppDictionary dictionary, final AppApi api) {
        super(sampleRate, 3, 0, dictionary, api);
    }

    @Override
    GameState buildRequest() {
        // Total seconds is segment count times segment length, e.g. 4 segments of 15 give 60, then
        // narrowed to int with the other long fields.
        long numSeconds = segmentCount * segmentLength;
        return new GameState((int) numSeconds, (int) segmentLength, (int) pingOffset, reportingType, ingestType, segmentType, productId, firstSegment, lastSegment, segmentState, (int) minDuration, (int) maxDuration, timestamps, metadata, false, null);
    }

    @Override
    GameState.Builder createBuilder() {
        return new GameState.Builder();
    }

    @Override
    boolean supportsBatching() {
        return true;
    }
}
