/*
 * PingSender reads getResponseCode only for its failure log, and the code is fixed once the
 * instance is built.
 */
package com.quavilio.app.sdk;

import java.util.List;
import java.util.Map;

/** A response's status; the body and redirect header fields are read by none. */
class HttpResponse {
  private final int responseCode;

  HttpResponse(int responseCode, String body, Map<String, List<String>> header) {
    this.responseCode = responseCode;
  }

  int getResponseCode() {
    return responseCode;
  }
}
