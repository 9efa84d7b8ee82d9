/*
 * Runs the base media processor on its VOD path by returning true from isVod.
 */
package com.quavilio.app.sdk;

class VodMediaProcessor extends BaseMediaProcessor {

  public VodMediaProcessor(
      int id, AppDictionary dictionary, AppApi appApi) {
    super(id, 9, 7, dictionary,
        appApi);
  }

  @Override
  boolean isVod() {
    return true;
  }
}
