/*
 * Builds a GameState from the grid, spin, symbol, pay table, gamble, payline and progressive
 * settings inherited from AppComponent, and reports itself as always supported.
 */
package com.quavilio.app.sdk;

/**
 * Application definition component
 */

class AppDefinition extends AppComponent{

    /**
     * Constructor
     * @param id component id
     * @param dictionary app dictionary
     * @param api app api
     */
    public AppDefinition(int id, AppDictionary dictionary, AppApi api){
        super(id, 3, 1, dictionary, api);
    }

    @Override
    GameState create() {
        // The first argument is the total cell count, multiplied before the cast to int; for
        // example, 3 rows by 5 columns gives 15.
        GameState gameDef = new GameState(
                (int)(this.rowCount * this.columnCount),
                (int)this.columnCount,
                (int)spinTypes,
                multiSpinTypes,
                separateSpinTypes,
                separateMultiSpinTypes,
                locationGranularity,
                symbolSetMode,
                symbolComplexity,
                symbolLayerSet,
                (int)maxPayTableSize,
                (int)gamblePoolCount,
                paylines,
                progressivePoolCount,
                false,
                null);

        return gameDef;
    }

    @Override
    GameState.Builder createBuilder()
    {
        return new GameState.Builder();
    }

    @Override
    boolean isSupported() {
        // Support does not depend on any of this component's settings.
        return true;
    }
}
