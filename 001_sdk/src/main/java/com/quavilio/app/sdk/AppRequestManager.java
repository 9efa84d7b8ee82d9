package com.quavilio.app.sdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each submitted HttpRequest on its own worker; the request posts its messages to its
 * callback's queue.
 */
class AppRequestManager {
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Set<HttpRequest> running = Collections.synchronizedSet(new HashSet<>());

  void submitRequest(HttpRequest request) {
    running.add(request);
    executor.execute(request);
  }

  void completeRequest(HttpRequest request) {
    running.remove(request);
  }
}
