package com.quavilio.app.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * FPID (First Party ID) manager. State maintenance for FPID and its related values
 */
class FpIdManager implements FpIdChangeNotifier, AppConfig.ConfigListener, ConfigRefreshObserver, FpIdTimeUpdateListener, FpIdAccessTimeNotifier, FpIdEmmTimeNotifier {
    /**
     * All values live in the "FpIdPrefs" store as strings. Times are UTC seconds written in
     * decimal.
     */
    static final String PREFS_NAME = "FpIdPrefs";
    static final String FPID_KEY = "FPID";
    static final String FPID_CREATION_TIME_KEY = "FPID_CREATION_TIME";
    static final String FPID_ACCESS_TIME_KEY = "FPID_ACCESS_TIME";
    static final String FPID_EMM_TIME_KEY = "FPID_EMM_TIME";

    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    private static FpIdManager instance;
    private PrefsStore store;
    private List<FpIdChangeObserver> fpIdChangeObservers;
    private List<FpIdAccessTimeObserver> accessTimeObservers;
    private List<FpIdEmmTimeObserver> emmTimeObservers;

    private FpIdManager(Context context) {
        // With no context the store stays null. Every read then returns empty or null, and every
        // write is skipped.
        if (context != null) {
            store = PrefsStore.getInstance(context);
        }
    }

    /**
     * Only the first caller's context is used and later ones are ignored. A first call with null
     * therefore leaves the manager without storage for the process lifetime.
     */
    static synchronized FpIdManager getInstance(Context context) {
        if (instance == null) {
            instance = new FpIdManager(context);
        }

        return instance;
    }

    /**
     * Checks if a valid First party Id already exists.
     *
     * @return true if the FpId exists else false
     */
    boolean hasFpId() {
        return store != null && store.contains(FPID_KEY);
    }

    /**
     * Creates a new first party Id and saved to storage along with its creation details.
     *
     * @param appApi reference to AppApi to use to log messages
     */
    void createFpId(AppApi appApi) {
        // Nothing is created when appApi or its session is null.
        if (appApi != null) {
            AppSession appSession = appApi.getSession();
            if (appSession != null) {
                String fpId = appSession.generateFpId();
                String fpIdCreationSecs = String.valueOf(AppSession.getUtcTimeSeconds());
                appApi.log('D', "First Party Id created (%s) at (%s) secs(UTC)", fpId, fpIdCreationSecs);

                // A new ID is stored without an access time, so isFpIdExpired reports false until
                // one is stored.
                storeFpId(appApi, fpId, fpIdCreationSecs);
            }
        }
    }

    /**
     * Saves first party ID and its related details to the storage
     *
     * @param appApi              reference to AppApi to use to log messages
     * @param fpId                the first party id
     * @param creationTimeSeconds the first party id's created time in UTC seconds
     */
    void storeFpId(AppApi appApi, String fpId, String creationTimeSeconds) {
        if (store != null) {
            store.putString(FPID_KEY, fpId);
            store.putString(FPID_CREATION_TIME_KEY, creationTimeSeconds);
            // appApi is dereferenced here, so callers must pass a non-null appApi whenever a store
            // exists.
            appApi.log('D', "First Party Id details stored.");
        }
    }

    /**
     * Saves first party ID last access time to the storage
     *
     * @param appApi         reference to AppApi to use to log messages
     * @param accessTimeSecs the first party id's last access time in UTC seconds
     */
    synchronized void storeAccessTime(AppApi appApi, String accessTimeSecs) {
        if (store != null) {
            store.putString(FPID_ACCESS_TIME_KEY, accessTimeSecs);
            // Observers run while this manager's monitor is held, after the value has been
            // written.
            notifyAccessTimeObservers(accessTimeSecs);
            appApi.log('D', "First Party Id Access time (%s) stored.", accessTimeSecs);
        }
    }

    /**
     * Saves first party ID last Emm time to the storage
     *
     * @param appApi      reference to AppApi to use to log messages
     * @param emmTimeSecs the first party id's last Emm time in UTC seconds
     */
    synchronized void storeEmmTime(AppApi appApi, String emmTimeSecs) {
        if (store != null) {
            store.putString(FPID_EMM_TIME_KEY, emmTimeSecs);
            notifyEmmTimeObservers(emmTimeSecs);
            appApi.log('D', "First Party Id Emm time (%s) stored.", emmTimeSecs);
        }
    }

    /**
     * Retrieves the first party id
     *
     * @return the first party id or an empty string if an FPID doesn't exist
     */
    String getFpId() {
        String fpid = "";

        if (store != null) {
            fpid = store.getString(FPID_KEY, "");
        }
        return fpid;
    }

    /**
     * Retrieves the create time of the first party id in UTC seconds
     *
     * @return the first party id's created time in UTC seconds or empty string if an FPID doesn't exist
     */
    String getFpIdCreationTime() {
        String fpidCreationTime = "";

        if (store != null) {
            fpidCreationTime = store.getString(FPID_CREATION_TIME_KEY, "");
        }
        return fpidCreationTime;
    }

    /**
     * Retrieves last access time of the first party id in UTC seconds
     *
     * @return the first party id's access time in UTC seconds or null if no value for FPID access time exists
     */
    String getFpIdAccessTime() {
        String fpidAccessTime = "";

        if (store != null) {
            // An absent access time reads as null. An empty string comes back only when there is
            // no store, so callers must test for both.
            fpidAccessTime = store.getString(FPID_ACCESS_TIME_KEY, null);
        }
        return fpidAccessTime;
    }

    /**
     * Retrieves last Emm time of the first party id in UTC seconds
     *
     * @return the first party id's Emm time in UTC seconds or null if no value for FPID Emm time exists
     */
    String getFpIdEmmTime() {
        String fpidEmmTime = "";

        if (store != null) {
            fpidEmmTime = store.getString(FPID_EMM_TIME_KEY, null);
        }
        return fpidEmmTime;
    }

    /**
     * Deletes a first party id if one exists.
     *
     * @param appApi reference to AppApi to use to log messages
     */
    void deleteFpId(AppApi appApi) {
        if (store != null) {
            store.remove(FPID_CREATION_TIME_KEY);
            store.remove(FPID_ACCESS_TIME_KEY);
            store.remove(FPID_EMM_TIME_KEY);
            // FPID_KEY is removed last, so hasFpId() keeps reporting true until the related values
            // are gone.
            store.remove(FPID_KEY);
            appApi.log('D', "Deleted FpId details !");
        }
    }

    private void resetFpId(AppApi appApi) {
        // Deleting first drops the old access and Emm times, so the new ID starts without them.
        deleteFpId(appApi);
        createFpId(appApi);
    }

    /**
     * Checks if the first party ID has expired or not.
     *
     * @param appApi reference to AppApi used to read the FPID time to live
     */
    boolean isFpIdExpired(AppApi appApi) {
        boolean expired = false;

        String accessTimeStr = getFpIdAccessTime();

        if (accessTimeStr != null && !accessTimeStr.isEmpty()) {
            // A non-numeric stored access time makes parseLong throw NumberFormatException out of
            // this method.
            long accessTime = Long.parseLong(accessTimeStr);
            long currentTime = AppSession.getUtcTimeSeconds();
            long ttlSec = getFpIdTtl(appApi);

            // The ID expires only when strictly more seconds than the TTL have passed, and a TTL
            // of zero or less never expires. With access at 1000 and the default TTL, it expires
            // once now exceeds 15,553,000.
            if (ttlSec > 0 && (currentTime - accessTime) > ttlSec) {
                expired = true;
            }
        }

        return expired;
    }

    /**
     * Returns the TTL in seconds. "nol_fpid_ttl" is in days and defaults to 180, giving 180 *
     * 86,400 = 15,552,000. A missing appApi, config or dictionary yields 0, which disables expiry.
     */
    long getFpIdTtl(AppApi appApi) {
        long ttlSec = 0;

        if (appApi != null) {
            AppConfig appConfig = appApi.getConfig();
            if (appConfig != null) {
                AppDictionary dictionary = appConfig.getDictionary();
                if (dictionary != null) {
                    ttlSec = SECONDS_PER_DAY * dictionary.getLong("nol_fpid_ttl", 180L);
                }
            }
        }

        return ttlSec;
    }

    /**
     * Tracking stays off unless "enableFpid" parses as true. A missing appApi, config or
     * dictionary also means off, since the default passed is false.
     */
    boolean isFpIdEnabled(AppApi appApi) {
        boolean fpidEnabled = false;

        if (appApi != null) {
            AppConfig appConfig = appApi.getConfig();
            if (appConfig != null) {
                AppDictionary dictionary = appConfig.getDictionary();
                if (dictionary != null) {
                    String fpidEnabledStr = dictionary.get("enableFpid");
                    fpidEnabled = AppSession.toBoolean(fpidEnabledStr, false);
                }
            }
        }

        return fpidEnabled;
    }

    /**
     * The list is created on the first add and is not synchronized. Null is ignored, and an
     * observer added twice is notified twice.
     */
    @Override
    public void addFpIdChangeObserver(FpIdChangeObserver appFpIdChangeObserver) {
        if (fpIdChangeObservers == null) {
            fpIdChangeObservers = new ArrayList<FpIdChangeObserver>();
        }

        if (appFpIdChangeObserver != null) {
            fpIdChangeObservers.add(appFpIdChangeObserver);
        }
    }

    @Override
    public void removeFpIdChangeObserver(FpIdChangeObserver appFpIdChangeObserver) {
        if (fpIdChangeObservers != null && appFpIdChangeObserver != null) {
            fpIdChangeObservers.remove(appFpIdChangeObserver);
        }
    }

    @Override
    public void notifyFpIdChangeObservers(AppApi appApi) {
        if (fpIdChangeObservers != null) {
            // Values are read once before the loop, so every observer receives the same snapshot.
            // The access and Emm times may be null.
            String fpid = getFpId();
            String fpidCreationTime = getFpIdCreationTime();
            String fpidAccessTime = getFpIdAccessTime();
            String fpidEmmTime = getFpIdEmmTime();

            // Callbacks must not add or remove change observers, because this list is iterated
            // directly.
            for (FpIdChangeObserver observer : fpIdChangeObservers) {
                observer.onFpIdChanged(fpid, fpidCreationTime, fpidAccessTime, fpidEmmTime);
            }
            appApi.log('D', "Notified FpId (%s), FpId Create Time (%s), FpId Access Time (%s) and FpId Emm Time (%s) to all observers !",
                    fpid, fpidCreationTime, fpidAccessTime, fpidEmmTime);
        }
    }

    @Override
    public void onConfigRefreshed(boolean didConfigRefresh, AppApi appApi) {
        // This uses the same monitor as storeAccessTime and storeEmmTime, so a time update cannot
        // interleave with create, reset or delete.
        synchronized (this) {
            if (isFpIdEnabled(appApi) == true) {
                appApi.log('D', "FpId tracking is enabled !");

                if (hasFpId() == false) {
                    appApi.log('D', "No First Party Id found !");
                    createFpId(appApi);
                } else {
                    appApi.log('D', "First Party Id already exists (%s) ", getFpId());

                    if (isFpIdExpired(appApi)) {
                        appApi.log('D', "First Party Id expired !");
                        resetFpId(appApi);
                    }
                }
                // While enabled, observers receive the current values after every refresh, even
                // when nothing changed.
                notifyFpIdChangeObservers(appApi);
            } else {
                appApi.log('D', "FpId tracking is not enabled !");
                // While disabled, observers are notified only when an ID was actually removed, so
                // repeated refreshes stay silent.
                if (hasFpId()) {
                    deleteFpId(appApi);
                    notifyFpIdChangeObservers(appApi);
                }
            }
        }
    }

    @Override
    public void onAccessTimeUpdated(AppApi appApi, String fpidAccessTime) {
        storeAccessTime(appApi, fpidAccessTime);
    }

    @Override
    public void onEmmTimeUpdated(AppApi appApi, String fpidEmmTime) {
        storeEmmTime(appApi, fpidEmmTime);
    }

    @Override
    public void addAccessTimeObserver(FpIdAccessTimeObserver appFpIdAccessTimeStoredObserver) {
        if (accessTimeObservers == null) {
            accessTimeObservers = new ArrayList<FpIdAccessTimeObserver>();
        }

        if (appFpIdAccessTimeStoredObserver != null) {
            accessTimeObservers.add(appFpIdAccessTimeStoredObserver);
        }
    }

    @Override
    public void removeAccessTimeObserver(FpIdAccessTimeObserver appFpIdAccessTimeStoredObserver) {
        if (accessTimeObservers != null && appFpIdAccessTimeStoredObserver != null) {
            accessTimeObservers.remove(appFpIdAccessTimeStoredObserver);
        }
    }

    @Override
    public void notifyAccessTimeObservers(String fpidAccessTime) {
        // Reached from storeAccessTime under the manager's monitor. Nothing happens if no observer
        // was ever added.
        if (accessTimeObservers != null) {
            for (FpIdAccessTimeObserver observer : accessTimeObservers) {
                observer.onAccessTimeStored(fpidAccessTime);
            }
        }
    }

    @Override
    public void addEmmTimeObserver(FpIdEmmTimeObserver appFpIdEmmTimeStoredObserver) {
        if (emmTimeObservers == null) {
            emmTimeObservers = new ArrayList<FpIdEmmTimeObserver>();
        }

        if (appFpIdEmmTimeStoredObserver != null) {
            emmTimeObservers.add(appFpIdEmmTimeStoredObserver);
        }
    }

    @Override
    public void removeEmmTimeObserver(FpIdEmmTimeObserver appFpIdEmmTimeStoredObserver) {
        if (emmTimeObservers != null && appFpIdEmmTimeStoredObserver != null) {
            emmTimeObservers.remove(appFpIdEmmTimeStoredObserver);
        }
    }

    @Override
    public void notifyEmmTimeObservers(String fpidEmmTime) {
        if (emmTimeObservers != null) {
            for (FpIdEmmTimeObserver observer : emmTimeObservers) {
                observer.onEmmTimeStored(fpidEmmTime);
            }
        }
    }
}
