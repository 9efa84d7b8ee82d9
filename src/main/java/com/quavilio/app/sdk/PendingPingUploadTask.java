/*
 * Periodically uploads at most one stored pending ping per run. Under a lock it checks the stored
 * ping count, network availability and several session, config and database gates, and deletes the
 * IDs of pings handed out earlier. It then picks the first record, in priority order, that is not
 * already in pendingRequests. The record's data is either expanded through its processor's
 * dictionary and URL template or used directly as the URL, then timestamps and a suffix are added
 * and a PingSender sends it. The pendingRequests, pendingIds and priorities collections are shared
 * with every PingSender and read again by this task on later runs.
 */
package com.quavilio.app.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * A task run from a {@link PingManager} that looks for pending pings every set interval and fires them off.
 * Each task instance will only execute if the app is able to upload at the time.
 *
 */
class PendingPingUploadTask extends PingManager.ScheduledTask {

    public static final String TASK_NAME = "AppPendingUpload";
    /**
     * The minimum period of the pending upload check we'll tolerate
     */
    public static final int MIN_PERIOD = 1000;
    /**
     * Held for the whole upload pass and released in the finally block, so overlapping runs on
     * this instance cannot interleave the delete, select and send steps.
     */
    private Lock lock = new ReentrantLock();
    /**
     * IDs passed on to each PingSender; each pass first deletes these from the PENDING table, and
     * if that delete fails the pass stops without sending.
     */
    private List<Long> pendingIds = null;
    private AppApi appApi;
    private AppSession session;
    /**
     * Keyed by ping ID; a record whose ID is a key here is skipped when choosing the next ping, so
     * it is not picked again while its ID stays in the map.
     */
    private Map<Long, PingSender> pendingRequests;
    /**
     * Map of pending requests and their priority levels
     */
    private Map<Long, Integer> priorities;

    /**
     * Default Constructor
     *
     * @param pingManager The {@link PingManager} kicking off this task
     * @param period      The period between checks, raised to {@value com.quavilio.app.sdk.PendingPingUploadTask#MIN_PERIOD} if it is not greater
     * @param appApi      The core {@link AppApi}
     */
    public PendingPingUploadTask(final PingManager pingManager, long period, final AppApi appApi) {
        // The period is clamped to at least MIN_PERIOD: 500 becomes 1000, 1000 stays 1000, 5000
        // stays 5000.
        pingManager.super(TASK_NAME, 0, (period > MIN_PERIOD ? period : MIN_PERIOD));
        this.appApi = appApi;
        // The session is read once here; execute later treats a null session as a missing
        // dependency and returns false.
        session = appApi.getSession();
        pendingRequests = new HashMap<Long, PingSender>();
        priorities = new HashMap<Long, Integer>();
        pendingIds = new ArrayList<Long>();
    }

    /**
     * Query the {@code PendingPingTable} for any pending pings and attempt to upload one if there's network service.
     * Previously sent pings are deleted from the table before a new one is sent.
     *
     * @return false if the AppApi or one of the objects it provides is missing, true otherwise. Keep in mind that
     * this method delegates the sending of each ping to a {@code PingSender} object.
     */
    @Override
    public boolean execute() {
        // Without AppApi there is no logger to go through, so the static Logger is used and the
        // task reports failure.
        if (appApi == null) {
            Logger.log('E', "Could not send pings from PENDING table! AppApi object is null.");
            return false;
        }

        PingDatabase table = appApi.getPingDatabase();
        AppConfig appConfig = appApi.getConfig();
        AppRequestManager rm = appApi.getRequestManager();
        ProcessorManager pm = appApi.getProcessorManager();

        // sanity check
        if (table == null || appConfig == null || rm == null || pm == null || session == null) {
            appApi.log(10, 'E',
                    "Could not send pings from PENDING table." +
                            " Missing cache, config, request manager or processor manager objects");
            return false;
        }


        // Never reassigned, so every path that reaches the end returns true, including runs that
        // sent nothing or caught an exception.
        boolean shouldContinue = true;

        try {
            // Taken inside the try so the finally block unlocks it; an empty table or no network
            // goes straight to the unlock.
            lock.lock();
            long dbPingsCount = table.getPingCount();
            if (dbPingsCount > 0) {

                if (NetworkStateMonitor.getInstance().isNetworkAvailable()) {
                    // A single-pass loop: every path ends in a break, so the breaks serve as early
                    // exits from the gate checks and the body runs at most once per call.
                    do {
                        if (session.isPingSendingDisabled()) {
                            break;
                        }

                        // When uploads are not allowed nothing is sent and control falls through
                        // to the final break.
                        if (appConfig.isUploadAllowed()) {

                            if (session.isUploadSuspended()) {
                                break;
                            }

                            if (table.isWritable() == false) {
                                appApi.log('W', "Database not writable ! Skipping the pending pings.");
                                break;
                            }

                            // If we are unable to delete previously sent pings,
                            // wait till the next polling to try and delete the pings in pendingIds
                            if(!table.deletePings(pendingIds, PingDatabase.PENDING)) {
                                appApi.log('W', "Unable to delete all the previously sent pings " +
                                        "from database ! Skipping the pending pings.");
                                break;
                            }

                            // The fetched records are sorted here by the in-memory priorities
                            // rather than relying on the table's order.
                            List<PingDatabase.PendingPingRecord> sortedList = table.getPings(PingDatabase.PENDING, -1, -1, 0, true);
                            // Collections.sort is stable, so records with equal priority keep the
                            // table's order; priorities {A:2, B:none, C:1} sort to B, C, A because
                            // a missing entry counts as 0.
                            Collections.sort(sortedList, new Comparator<PingDatabase.PendingPingRecord>() {
                                @Override
                                public int compare(PingDatabase.PendingPingRecord lhs, PingDatabase.PendingPingRecord rhs) {

                                    Integer leftPriority = 0;
                                    Integer rightPriority = 0;

                                    if (priorities != null) {
                                        if (lhs != null && rhs != null) {
                                            leftPriority = priorities.get(lhs.getId());
                                            rightPriority = priorities.get(rhs.getId());
                                        }
                                    }
                                    leftPriority = leftPriority != null ? leftPriority : 0;
                                    rightPriority = rightPriority != null ? rightPriority : 0;
                                    // Subtraction gives an ascending order, so lower priority
                                    // values are chosen first.
                                    return leftPriority - rightPriority;
                                }
                            });
                            PingDatabase.PendingPingRecord choice = null;
                            // If every record's ID is already a key in pendingRequests, choice
                            // stays null and nothing is sent this run.
                            for (PingDatabase.PendingPingRecord ppRec : sortedList) {
                                long ppRecId = ppRec.getId();
                                // Choose the first ping record from table if this record is not already in our map
                                if (pendingRequests == null || !pendingRequests.containsKey(ppRecId)) {
                                    choice = ppRec;
                                    break;
                                }
                            }

                            PingDatabase.PendingPingRecord pingRecord = choice;
                            BaseProcessor processorRegistry = null;
                            String processorUrl = "";
                            if (pingRecord != null) {
                                AppDictionary packageDictionary = null;
                                String pingRecordUrl = "";

                                // Add recovered value from PENDING table if needed
                                try {
                                    // A missing processor leaves processorUrl empty and the
                                    // dictionary null, which blocks the refType 7 path below.
                                    processorRegistry = pm.getProcessor(pingRecord.getTypeId());
                                    if (processorRegistry != null) {
                                        processorUrl = processorRegistry.getUrl();
                                        packageDictionary = processorRegistry.getDictionary();
                                    }
                                    String packageDictionaryValues = pingRecord.getData();
                                    int refType = pingRecord.getRefType();
                                    // For refType 7 the stored data is parsed as JSON values and
                                    // merged into the processor dictionary, and the URL is rebuilt
                                    // by parsing the processor's URL template.
                                    if (refType == 7) {
                                        if (packageDictionary != null && processorUrl != null && !processorUrl.isEmpty()) {
                                            if (packageDictionaryValues != null && !packageDictionaryValues.isEmpty()) {
                                                //Generate a new JSONObject from our values
                                                JSONObject packageJsonObject = new JSONObject(packageDictionaryValues);
                                                packageDictionary.addValues(packageJsonObject);
                                            }

                                            AppSession.populateDictionary(appApi, packageDictionary);
                                            // An empty parse result is treated as failure.
                                            pingRecordUrl = packageDictionary.parse(processorUrl);
                                            // if we were unable to parse the hit
                                            if (pingRecordUrl.isEmpty()) {
                                                appApi.log('W', "parsing failed. Can't send PING from PENDING");
                                            } else {
                                                String limitAd = packageDictionary.get("nol_limitad");
                                                String osOptout = packageDictionary.get("nol_useroptout");
                                                try {
                                                    // The opt-out flag is added only when both keys are
                                                    // present; a non-numeric nol_limitad is logged and
                                                    // the URL goes on without the flag.
                                                    if (limitAd != null && osOptout != null) {
                                                        pingRecordUrl = session.addOptOutFlag(pingRecordUrl, osOptout, Integer.parseInt(limitAd));
                                                    }
                                                } catch (NumberFormatException e) {
                                                    appApi.log(e, 'E', "Error while adding optout flag to parsed ping");
                                                }
                                                appApi.log('D', "generate PING from PENDING");
                                                // Switching refType to 3 lets the built URL into the
                                                // send branch below; if building failed, refType
                                                // stays 7, nothing is sent and the record is left in
                                                // the table.
                                                refType = 3;
                                            }
                                        } else {
                                            appApi.log('W', "no dictionary or URL to parse. Can't send PING from PENDING");
                                        }
                                    }

                                    if (refType != 7) {
                                        if (pingRecordUrl.isEmpty()) {
                                            // For other ref types the stored data itself is the
                                            // URL.
                                            pingRecordUrl = packageDictionaryValues;
                                        }

                                        if (pingRecordUrl != null && !pingRecordUrl.isEmpty()) {
                                            int tdTypeId = pingRecord.getTypeId();
                                            long senttime = pingRecord.getTimestamp();
                                            // The offset branch runs when a processor exists whose
                                            // type is not 9, or whenever refType is 13, even
                                            // without a processor.
                                            processorRegistry = pm.getProcessor(tdTypeId);
                                            // add the time offset (current time - send time) as 'vtoff'
                                            if ((processorRegistry != null && processorRegistry.getType() != 9) || refType == 13) {

                                                long currentTime = AppSession.getUtcTimeSeconds();
                                                // Current UTC seconds minus the record timestamp,
                                                // e.g. stored at 1000 and now 1060 appends
                                                // &vtoff=60; a negative difference is not appended.
                                                long timeCustomization = currentTime - senttime;
                                                pingRecordUrl = pingRecordUrl.replace("DEFAULTSENDTIME",
                                                        String.valueOf(currentTime));
                                                if (timeCustomization >= 0) {
                                                    pingRecordUrl = pingRecordUrl + "&vtoff=" + timeCustomization;
                                                }
                                            }
                                            // Every refType except 15 gets the session's ping URL
                                            // suffix.
                                            if(refType != 15) {
                                                pingRecordUrl += AppSession.getPingUrlSuffix();
                                            }
                                            // This second replacement covers URLs that skipped the
                                            // offset branch and any placeholder the suffix itself
                                            // carried.
                                            if (pingRecordUrl.contains("DEFAULTSENDTIME")) {
                                                pingRecordUrl = pingRecordUrl.replace("DEFAULTSENDTIME",
                                                        String.valueOf(AppSession.getUtcTimeSeconds()));
                                            }

                                            // The sender gets the same pendingRequests, pendingIds
                                            // and priorities instances this task holds, so what it
                                            // stores there shapes the next run's delete and
                                            // selection steps.
                                            PingSender sender = new PingSender(
                                                    rm,
                                                    pingRecordUrl,
                                                    pingRecord.getId(),
                                                    refType,
                                                    tdTypeId,
                                                    senttime,
                                                    pingRecord.getAttributes(),
                                                    pingRecord.getOptions(),
                                                    appApi,
                                                    pendingRequests,
                                                    pendingIds,
                                                    priorities
                                            );
                                            sender.send();
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    // Failures for this record are logged with the processor URL
                                    // and not rethrown, so execute still returns true.
                                    appApi.log(e, 10, 'E', "RuntimeException occurred. Failed sending pending ping from PENDING: %s",
                                            processorUrl);
                                } catch (Exception e) {
                                    appApi.log(e, 10, 'E', "Exception occurred. Failed sending pending ping from PENDING: %s",
                                            processorUrl);
                                }
                            }
                        }
                        break;
                    } while (true);

                }
            }
        } catch (RuntimeException e) {
            appApi.log(e, 'E', "RuntimeException occurred. Error while sending pending pings from PENDING to Census");
        } catch (Exception e) {
            appApi.log(e, 'E', "Exception occurred. Error while sending pending pings from PENDING to Census");
        } catch (Error e) {
            // Errors are caught too, so even these are logged instead of propagating, and the
            // finally block still releases the lock.
            appApi.log(e, 'E', "An unrecoverable error encountered inside AppTaskPendingUploader#execute : %s ",
                    e.getMessage());
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        return shouldContinue;
    }
}
