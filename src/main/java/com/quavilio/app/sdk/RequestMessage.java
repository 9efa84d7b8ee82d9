/*
 * Only type and response are kept; PingSender skips type 1 and treats type 3 alone as success.
 */
package com.quavilio.app.sdk;

/** A message of an HttpRequest: 1 started, 2 error, 3 success. */
class RequestMessage {
  final int type;
  final HttpResponse response;

  RequestMessage(int type, int requestType, String name, long time, long startTime, long endTime,
      HttpResponse response, String body, Exception exception) {
    this.type = type;
    this.response = response;
  }
}
