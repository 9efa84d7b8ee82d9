/*
 * Runs one HTTP request on a worker thread and reports its progress as RequestMessages on the
 * callback's queue. Callers set the method and user agent, then call sendRequest, which maps the
 * method to type 1 or 2. enqueueRequest stores the URL and type in fields and hands this object to
 * AppRequestManager. When run() executes, processRequest builds an HttpClient from those fields
 * and executes it. It maps the response code, or the exception thrown, to a type 2 or type 3
 * message and always ends by calling completeRequest. Because the fields are shared between the
 * submitting thread and the running one, everything must be set before sendRequest.
 */
package com.quavilio.app.sdk;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLException;

/**
 * Runnable that sendRequest hands to AppRequestManager. Each run posts RequestMessages to the
 * callback's queue: type 1 when it starts, then type 2 (error) or type 3 (success). If an Error is
 * thrown, or there is no callback or queue, nothing after type 1 is posted, but completeRequest is
 * still called.
 */
class HttpRequest implements Runnable {

    /**
     * Status codes made up locally when no real response exists (see the catch blocks in
     * processRequest). They are posted as type 2 directly and never go through isErrorCode.
     */
    public static final int HTTP_REQUEST_TIMEOUT = 408;
    /**
     * Posted for an SSLException.
     */
    public static final int HTTP_FORBIDDEN = 403;
    /**
     * Posted for an UnknownHostException.
     */
    public static final int HTTP_NOT_FOUND = 404;
    /**
     * Posted for any IOException not caught by the more specific handlers above it.
     */
    public static final int HTTP_SERVICE_UNAVAILABLE = 503;
    /**
     * Posted for a RuntimeException or any other Exception, such as a null response or an invalid
     * request type.
     */
    public static final int HTTP_UNKNOWN_ERROR = 999;

    /**
     * Without a callback, enqueueRequest refuses to submit the request and processRequest posts
     * nothing.
     */
    private RequestCallback callback = null;
    /**
     * Replaced by a new HttpClient on every run, so it holds the client from the latest execution.
     */
    private HttpClient connection = null;
    /**
     * Stays 0 until sendRequest sets it to 1 or 2. If 0 reached processRequest, it would fail the
     * type check and be reported as 999.
     */
    private int requestType = 0;
    private AppRequestManager requestManager = null;
    /**
     * Both timeouts are passed to HttpClient unchanged; this class does not interpret their units.
     */
    private int timeoutConnection = 0;
    private int timeoutData = 0;
    /**
     * Copied from sendRequest, passed to execute and used to pick the log line.
     */
    private int pingRequestType = 0;
    /**
     * Used only in log lines and as the name carried in each RequestMessage.
     */
    private String name = "";
    private String userAgent = "";
    private boolean xDeviceUserAgentRequired = false;
    /**
     * Read twice: in sendRequest to derive requestType, and in processRequest as the method given
     * to HttpClient.
     */
    private String requestMethod = "GET";
    /**
     * Only these codes count as errors in isErrorCode. Any other code, including 2xx, 3xx, 416 to
     * 499 and 999, is reported as type 3.
     */
    private final String[] responseCodes = new String[]{"400", "401", "402", "403", "404", "405",
             "406", "407", "408", "409", "410", "411", "412", "413", "414", "415", "500", "501", "502", "503",
             "504", "505"};

    private String url = "";
    /**
     * Stored by sendRequest and only exposed through getTimestamp; processRequest never reads it.
     */
    private long timestamp = 0L;
    /**
     * Holds 20 until the first sendRequest overwrites it.
     */
    private int messageType = 20;

    private AppApi api = null;

    /**
     * Only stores its arguments; no connection is opened until run() executes.
     */
    public HttpRequest(String name, RequestCallback callback, int timeoutConnection, int timeoutData, boolean xDeviceUserAgentRequired, AppApi api, AppRequestManager appRequestManager) {

        try {
            this.timeoutConnection = timeoutConnection;
            this.timeoutData = timeoutData;
            this.name = name;
            this.xDeviceUserAgentRequired = xDeviceUserAgentRequired;
            this.callback = callback;

            this.api = api;
            this.requestManager = appRequestManager;

        } catch(Exception e) {
            this.api.log(e, 9, 'E', "Failed to instantiate the meter request object");
        }

    }

    /**
     * Must be called before sendRequest, because requestType is derived from this value at send
     * time.
     */
    void setRequestMethod(String httpRequestType) {

        this.requestMethod = httpRequestType;
    }

    /**
     * Read only when processRequest builds the HttpClient, so it must be set before the manager
     * runs this object.
     */
    void setUserAgent(String userAgent) {

        this.userAgent = userAgent;
    }

    public String getUrl() {
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Any method other than "POST" (in any case) becomes type 1. requestMethod itself still goes
     * to HttpClient unchanged.
     */
    public boolean sendRequest(int pingRequestType, final String url, int messageType, long timestamp) {
        // 1 = GET, 2 = POST
        int type = 1;
        // A null requestMethod makes this call throw a NullPointerException out of sendRequest,
        // because it sits outside enqueueRequest's try block.
        if (this.requestMethod.equalsIgnoreCase("POST"))
            type = 2;

        // Returns false when there is no callback or submitRequest throws; true means only that
        // the request was queued, not that it succeeded.
        return this.enqueueRequest(pingRequestType, type, url, messageType, timestamp);
    }

    /**
     * Returns true only once the manager has accepted this object. Failures are logged, not
     * thrown.
     */
    private boolean enqueueRequest(int pingRequestType, int type, final String url, int messageType, long timestamp) {
        // Set to true only after submitRequest returns, so an exception from it leaves the result
        // false.
        boolean success = false;

        try {
            // processRequest reads these fields when run() executes, so they must be set before
            // submitRequest hands this object over. Calling sendRequest again while a request is
            // pending overwrites them.
            this.url = url;
            this.timestamp = timestamp;
            this.messageType = messageType;
            this.requestType = type;
            this.pingRequestType = pingRequestType;
            // With a null callback, the fields above are still overwritten, but nothing is
            // submitted.
            if (this.callback != null) {
                this.callback.getQueue();
                this.requestManager.submitRequest(this);
                success = true;
            } else {
                this.api.log(9, 'E', "(%s) No callback object on create", this.name);
            }
        } catch (Exception e) {
            this.api.log(e, 9, 'E', "(%s) Failed creating HTTP request (%s)", this.name, url);
        }
        return success;
    }

    @Override
    public void run() {
        // Passes the field set by enqueueRequest, so run() uses the values from the latest
        // sendRequest call.
        this.processRequest(pingRequestType);
    }

    /**
     * pingRequestType only picks the log line below and is passed to execute.
     */
    private void processRequest(int pingRequestType) {
        // Declared outside the try block so each catch block can tell whether a queue was
        // obtained. If it stays null, the handlers log only and post nothing.
        BlockingQueue<RequestMessage> queue = null;
        // Reused in the catch blocks to hold the locally made response carrying the mapped status
        // code.
        HttpResponse response = null;
        try {
            if (this.callback != null) {
                queue = this.callback.getQueue();
                if (queue != null) {
                    // The start message is posted before HttpClient is built and before
                    // requestType is checked, so consumers always see type 1 before any error from
                    // those steps.
                    this.callback.start();
                    // message type 1: request started
                    queue.put(new RequestMessage(
                            1,
                            requestType,
                            name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            null,
                            null,
                            null));
                    // Built from the fields at run time, so a change to userAgent or requestMethod
                    // between sendRequest and run is sent. requestType, however, keeps the value
                    // computed in sendRequest.
                    this.connection = new HttpClient(this.url,
                            timeoutConnection,
                            timeoutData,
                            requestMethod,
                            userAgent,
                            xDeviceUserAgentRequired,
                            this.api);

                    // Only 1 (GET) and 2 (POST) are valid. Anything else goes to the
                    // RuntimeException handler and is reported as 999.
                    if (requestType != 1 && requestType != 2) {
                        throw new IllegalStateException("Invalid HTTP request type received");
                    }
                    // Cases 1 to 6 log at debug level and 0 logs at info level. Any other value
                    // sends the request without a log line.
                    switch(pingRequestType) {
                        case 1:
                            api.log('D', "Sending message: %s", this.url);
                            break;
                        case 2:
                            api.log('D', "Sending message (from pending table): %s", this.url);
                            break;
                        case 3:
                            api.log('D', "Sending message (TSV request): %s", this.url);
                            break;
                        case 4:
                            api.log('D', "Sending message (Station Id request): %s", this.url);
                            break;
                        case 5:
                            api.log('D', "Sending message (CAT request): %s", this.url);
                            break;
                        case 6:
                            api.log('D', "Sending message (Immediate Error request): %s", this.url);
                            break;
                        case 0:
                            api.log('I', "Config request. Sending message: %s", this.url);
                            break;
                        default:
                            break;
                    }
                    // A status outside responseCodes is reported as type 3 even when it is not
                    // 2xx.
                    response = this.connection.execute(pingRequestType);
                    // The raw response code decides between type 2 and type 3, and the whole
                    // HttpResponse travels in the message.
                    if (response != null) {
                        // message type 2: error response, 3: successful response
                        if (this.isErrorCode(response.getResponseCode())) {
                            // The exception slot is null here; it is filled only in the handlers
                            // below.
                            queue.put(new RequestMessage(
                                    2,
                                    this.requestType,
                                    this.name,
                                    AppSession.getUtcTimeSeconds(),
                                    0L,
                                    0L,
                                    response,
                                    null,
                                    null));
                        } else {
                            queue.put(new RequestMessage(
                                    3,
                                    this.requestType,
                                    this.name,
                                    AppSession.getUtcTimeSeconds(),
                                    0L,
                                    0L,
                                    response,
                                    null,
                                    null));
                        }
                    } else {
                        // Goes to the RuntimeException handler below, so a null response is
                        // reported as a type 2 message with code 999.
                        throw new IllegalStateException("Server response shouldn't be null here but it is.");
                    }
                    // The finally block still runs after this return, so completeRequest is
                    // reached on every path.
                    return;

                } else {
                    // A null queue means the RuntimeException handler below can post nothing, so
                    // this case is only logged before completeRequest.
                    throw new IllegalStateException("Callback object has no queue");
                }
            } else {
                // Also thrown before callback.start(), so start() is never called in this case.
                throw new IllegalStateException("No request callback object on execution");
            }
        } catch (RuntimeException exception) {
            // Catches the IllegalStateExceptions thrown above and any unchecked exception from
            // HttpClient. Each is posted as type 2 with code 999, with the exception attached as
            // the last message argument.
            this.api.log(9, 'E', "(%s) %s", this.name, exception.getMessage());
            if (queue != null) {
                try {
                    response = new HttpResponse(HTTP_UNKNOWN_ERROR, null, null);
                    queue.put(new RequestMessage(
                            2,
                            this.requestType,
                            this.name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            response,
                            null,
                            exception));
                } catch (RuntimeException re) {
                    // A failure while posting the error is only logged, so the consumer sees type
                    // 1 with no closing message.
                    this.api.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", this.name);
                } catch (Exception ex) {
                    this.api.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", this.name);
                }
            }
        } catch (SocketTimeoutException exception) {
            // Must stay ahead of the IOException handler. SocketTimeoutException is a subclass of
            // IOException, so Java rejects a subclass catch placed after its superclass.
            this.api.log(9, 'E', "(%s) %s", this.name, exception.getMessage());
            if (queue != null) {
                try {
                    // The timeout is reported as 408 with no headers or body.
                    response = new HttpResponse(HTTP_REQUEST_TIMEOUT, null, null);
                    queue.put(new RequestMessage(
                            2,
                            this.requestType,
                            this.name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            response,
                            null,
                            exception));
                } catch (RuntimeException re) {
                    this.api.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", this.name);
                } catch (Exception ex) {
                    this.api.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", this.name);
                }
            }
        } catch (SSLException exception) {
            // SSLException also extends IOException, so it needs the same ordering as the timeout
            // handler.
            this.api.log(9, 'E', "(%s) %s", this.name, exception.getMessage());
            if (queue != null) {
                try {
                    // A TLS failure is reported as 403.
                    response = new HttpResponse(HTTP_FORBIDDEN, null, null);
                    queue.put(new RequestMessage(
                            2,
                            this.requestType,
                            this.name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            response,
                            null,
                            exception));
                } catch (RuntimeException re) {
                    this.api.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", this.name);
                } catch (Exception ex) {
                    this.api.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", this.name);
                }
            }
        } catch (UnknownHostException exception) {
            // UnknownHostException is an IOException too, so it needs the same ordering.
            this.api.log(9, 'E', "(%s) %s", this.name, exception.getMessage());
            if (queue != null) {
                try {
                    // A failed host lookup is reported as 404.
                    response = new HttpResponse(HTTP_NOT_FOUND, null, null);
                    queue.put(new RequestMessage(
                            2,
                            this.requestType,
                            this.name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            response,
                            null,
                            exception));
                } catch (RuntimeException re) {
                    this.api.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", this.name);
                } catch (Exception ex) {
                    this.api.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", this.name);
                }
            }
        } catch (IOException exception) {
            // Catches every other IOException from building or executing the HttpClient.
            this.api.log(9, 'E', "(%s) %s", this.name, exception.getMessage());
            if (queue != null) {
                try {
                    // Reported as 503.
                    response = new HttpResponse(HTTP_SERVICE_UNAVAILABLE, null, null);
                    queue.put(new RequestMessage(
                            2,
                            this.requestType,
                            this.name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            response,
                            null,
                            exception));
                } catch (RuntimeException re) {
                    this.api.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", this.name);
                } catch (Exception ex) {
                    this.api.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", this.name);
                }
            }
        } catch (Exception exception) {
            // Catches the remaining checked exceptions. For example, an InterruptedException from
            // one of the puts in the try block lands here and becomes a type 2 message with code
            // 999.
            this.api.log(9, 'E', "(%s) %s", this.name, exception.getMessage());
            if (queue != null) {
                try {
                    response = new HttpResponse(HTTP_UNKNOWN_ERROR, null, null);
                    queue.put(new RequestMessage(
                            2,
                            this.requestType,
                            this.name,
                            AppSession.getUtcTimeSeconds(),
                            0L,
                            0L,
                            response,
                            null,
                            exception));
                } catch (RuntimeException re) {
                    this.api.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", this.name);
                } catch (Exception ex) {
                    this.api.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", this.name);
                }
            }
        } catch (Error err) {
            // An Error is logged but neither posted nor rethrown. The thread continues into the
            // finally block, and the consumer never gets type 2 or 3.
            this.api.log(err, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequest thread : %s ", err.getMessage());
        } finally {
            try {
                // Reached on every path, including a missing callback or a missing queue, so the
                // manager is told this object has finished. Failures here are only logged.
                this.requestManager.completeRequest(this);
            } catch(Exception e) {
                api.log(9, 'E', "(%s) Could not complete request", name);
            }
        }
    }

    /**
     * Compared as strings against responseCodes. For example, 404 becomes "404", which is listed,
     * so it is an error, while 418 becomes "418", which is not.
     */
    private boolean isErrorCode(int ret) {
        // Arrays.asList wraps the array, and contains scans all 22 entries on each call. Values
        // such as 0 or -1 become "0" and "-1", which are not listed, so they count as success.
        return Arrays.asList(this.responseCodes).contains(String.valueOf(ret));
    }


}
