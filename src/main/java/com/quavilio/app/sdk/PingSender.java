/*
 * send registers the sender in pendingRequests, sends through HttpRequest and then blocks on its
 * own queue, which HttpRequest fills with RequestMessages. The first message that is not type 1
 * decides the outcome: type 3 counts as success, and anything else, including no message at all,
 * counts as failure. The three maps and lists come from the caller and are written from here, so
 * the caller must read them only after send returns.
 */
package com.quavilio.app.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends one stored ping and books the result in the upload task's shared collections: after a
 * success its id goes to the ids deleted on the next pass, after a failure it waits behind the
 * other pings for a later pass.
 */
class PingSender implements RequestCallback {
  /**
   * Passed twice to HttpRequest and tripled to 30000 ms as the wait for each queue message.
   */
  private static final int TIMEOUT_MS = 10000;

  /**
   * Filled by HttpRequest through getQueue and drained only by send.
   */
  private final BlockingQueue<RequestMessage> queue = new LinkedBlockingQueue<>();
  private final AppRequestManager requestManager;
  private final String url;
  private final long id;
  private final long sendTime;
  private final AppApi appApi;
  private final Map<Long, PingSender> pendingRequests;
  private final List<Long> pendingIds;
  private final Map<Long, Integer> priorities;

  PingSender(AppRequestManager requestManager, String url, long id, int refType, int typeId, long sendTime,
      String attributes, String options, AppApi appApi, Map<Long, PingSender> pendingRequests,
      List<Long> pendingIds, Map<Long, Integer> priorities) {
    this.requestManager = requestManager;
    this.url = url;
    this.id = id;
    this.sendTime = sendTime;
    this.appApi = appApi;
    this.pendingRequests = pendingRequests;
    this.pendingIds = pendingIds;
    this.priorities = priorities;
  }

  @Override
  public BlockingQueue<RequestMessage> getQueue() {
    return queue;
  }

  @Override
  public void start() {
    appApi.log('D', "Uploading ping %d", id);
  }

  /** Sends the ping and waits for its result. */
  void send() {
    // Kept in pendingRequests only for the duration of send; it is removed at the end on every
    // path that returns normally.
    pendingRequests.put(id, this);
    HttpRequest request = new HttpRequest("PingSender", this, TIMEOUT_MS, TIMEOUT_MS, false, appApi, requestManager);
    request.setRequestMethod(appApi.getConfig().getDictionary().getString("nol_httpMethod", "GET"));
    RequestMessage message = null;
    try {
      if (request.sendRequest(2, url, 1, sendTime)) {
        do {
          // Skips type 1 messages, so a sequence 1, 1, 3 ends on the 3; a 30 s gap with no message
          // ends the loop with null.
          message = queue.poll(3 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } while (message != null && message.type == 1);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; message stays null, so the ping is booked as failed.
      Thread.currentThread().interrupt();
    }
    // Only type 3 counts as success. A false sendRequest, a timeout, an interrupt or a type 2
    // message all go to the failure branch.
    if (message != null && message.type == 3) {
      pendingIds.add(id);
      if (appApi.fpIdManager.hasFpId()) {
        // The Emm time is recorded only when an FPID exists, as the current UTC seconds.
        appApi.fpIdManager.onEmmTimeUpdated(appApi, String.valueOf(AppSession.getUtcTimeSeconds()));
      }
    } else {
      // Counts failures per id: the first failure stores 1, and a stored 2 becomes 3.
      Integer priority = priorities.get(id);
      priorities.put(id, priority == null ? 1 : priority + 1);
      appApi.log('W', "Upload of ping %d failed (%s), it stays for a later pass", id,
          message == null || message.response == null ? "no answer" : message.response.getResponseCode());
    }
    pendingRequests.remove(id);
  }
}
