/*
 * PingSender implements this and drains the queue until a message other than type 1 arrives.
 */
package com.quavilio.app.sdk;

import java.util.concurrent.BlockingQueue;

/** Receives the messages of an HttpRequest. */
interface RequestCallback {
  BlockingQueue<RequestMessage> getQueue();

  /** Called as the request starts, before its first message. */
  void start();
}
