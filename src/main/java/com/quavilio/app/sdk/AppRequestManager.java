/*
 * Hands each request to a cached thread pool, which reuses idle threads and adds new ones when all
 * are busy; completion is only logged with the request's URL.
 */
package com.quavilio.app.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each submitted HttpRequest on its own worker; the request posts its messages to its
 * callback's queue.
 */
class AppRequestManager {
  private final ExecutorService executor = Executors.newCachedThreadPool();

  void submitRequest(HttpRequest request) {
    executor.execute(request);
  }

  void completeRequest(HttpRequest request) {
    Logger.log('D', "Request to %s completed", request.getUrl());
  }
}
