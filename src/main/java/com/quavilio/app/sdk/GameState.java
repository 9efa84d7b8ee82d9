/*
 * The constructor takes every value but keeps none, and Builder is empty, so instances hold no
 * state.
 */
package com.quavilio.app.sdk;

/** What an AppComponent builds; no job uses it yet. */
class GameState {
    GameState(int size, int width, int count, int a, int b, int c, int d, int e, int f, int g, int max, int pool,
              int h, int i, boolean flag, Object extra) {}

    static class Builder {}
}
