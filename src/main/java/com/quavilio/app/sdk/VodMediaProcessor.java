package com.quavilio.app.sdk;

class VodMediaProcessor extends BaseMediaProcessor {

  /**
   * Fixed type 9 and wid 7 are passed to the base processor.
   */
  public VodMediaProcessor(
      int extra, AppDictionary app_dict, AppApi apptracker) {
    super(extra, 9, 7, app_dict,
        apptracker);
  }

  /**
   * Enables the VOD loop and ended pings.
   */
  @Override
  boolean isVod() {
    return true;
  }
}
