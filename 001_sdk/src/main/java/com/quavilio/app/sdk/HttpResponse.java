package com.quavilio.app.sdk;

import java.util.List;
import java.util.Map;

/** Status, body and (for redirects) header fields of a response. */
class HttpResponse {
  private final int responseCode;
  final String body;
  final Map<String, List<String>> header;

  HttpResponse(int responseCode, String body, Map<String, List<String>> header) {
    this.responseCode = responseCode;
    this.body = body;
    this.header = header;
  }

  int getResponseCode() {
    return responseCode;
  }
}
