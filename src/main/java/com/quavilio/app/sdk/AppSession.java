/*
 * Supplies per-instance identity and helpers: a random veid fixed for the instance's life, the
 * device id, UTC seconds, URL encoding and lenient boolean parsing. The FpIdManager pushes FPID
 * values in through the three observer callbacks. populateDictionary copies them, with the
 * timestamp and veid, into a dictionary before a ping template is filled, and reports an access
 * time back when an FPID is present. The URL helpers append the limit-ad and opt-out flags.
 */
package com.quavilio.app.sdk;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Ids, time and value parsing of an SDK instance, and the finishing of its pings. Keeps the FPID
 * values that the FpIdManager tells it of, for the pings.
 */
class AppSession implements FpIdChangeObserver, FpIdAccessTimeObserver, FpIdEmmTimeObserver {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final AppApi appApi;
    private final String veid = UUID.randomUUID().toString();
    private String fpid = "";
    private String fpidCreationTime = "";
    private String fpidAccessTime = "";
    private String fpidEmmTime = "";

    AppSession(Context context, AppApi appApi) {
        this.context = context;
        this.appApi = appApi;
    }

    /** The clock of the SDK: UTC seconds. */
    static long getUtcTimeSeconds() {
        // Integer division drops the milliseconds: 1500 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    static String encode(String value) {
        try {
            // UTF-8 is a charset every JVM supports, so the fallback is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    static boolean toBoolean(String value) {
        return toBoolean(value, false);
    }

    /** "true", "yes" and "1" are true, "false", "no" and "0" false, anything else the default. */
    static boolean toBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Trimmed, and the words are matched case-insensitively: " Yes " is true, while "2" gives
        // the default.
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1")) {
            return true;
        }
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    static ExposureEvent emptyExposure() {
        return new ExposureEvent(0, 0, getUtcTimeSeconds(), null);
    }

    /**
     * Puts the session's values into a dictionary before a ping is built from it. A ping that
     * carries the FPID counts as its access.
     */
    static void populateDictionary(AppApi appApi, AppDictionary dictionary) {
        AppSession session = appApi.getSession();
        // One timestamp serves both the ping and the FPID access time, so both carry the same
        // second.
        String now = String.valueOf(getUtcTimeSeconds());
        dictionary.put("nol_timestamp", now);
        dictionary.put("nol_veid", session.getVeid());
        dictionary.put("nol_fpid", session.fpid);
        dictionary.put("nol_fpidCreateTime", session.fpidCreationTime);
        dictionary.put("nol_fpidAccessTime", session.fpidAccessTime);
        dictionary.put("nol_fpidEmmTime", session.fpidEmmTime);
        if (!session.fpid.isEmpty()) {
            appApi.fpIdManager.onAccessTimeUpdated(appApi, now);
        }
    }

    /** Appended to each uploaded ping; DEFAULTSENDTIME becomes the upload time. */
    static String getPingUrlSuffix() {
        return "&sendTime=DEFAULTSENDTIME";
    }

    String generateFpId() {
        return UUID.randomUUID().toString();
    }

    /** Finishes a ping URL: adds the given parameters and the limit-ad flag. */
    String preparePing(String url, String parameters, int limitAd) {
        return url + (parameters == null ? "" : parameters) + "&lat=" + limitAd;
    }

    boolean isValidTag(String tag) {
        return tag.startsWith("http://") || tag.startsWith("https://");
    }

    /** 1 when the user opted out, so no ad tracking. */
    int getLimitAd() {
        return appApi.isOptedOut() ? 1 : 0;
    }

    String getNuid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    String getBuildVersion() {
        return SdkBuildConfig.VERSION_NAME;
    }

    String getVeid() {
        return veid;
    }

    boolean hasKey(JSONObject json, String key) {
        return json != null && key != null && json.has(key);
    }

    String generateRandom() {
        // Non-negative, from 0 up to Integer.MAX_VALUE - 1.
        return String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
    }

    /** The FPID where there is one, else the device id. */
    String getUserId() {
        return fpid.isEmpty() ? getNuid() : fpid;
    }

    /** Stand-in: no advertising id service is reached, so there is no advertising id. */
    String getAdvertisingId(boolean refresh) {
        return "";
    }

    boolean isPingSendingDisabled() {
        return appApi.getConfig().getDictionary().getBoolean("nol_appdisable");
    }

    boolean isUploadSuspended() {
        return appApi.getConfig().getDictionary().getBoolean("nol_suspendUpload");
    }

    String addOptOutFlag(String url, String osOptout, int limitAd) {
        // uoo is 1 when the OS opt-out parses as true or the user limits ads; e.g. null with
        // limitAd 0 gives "&uoo=0".
        return url + "&uoo=" + (toBoolean(osOptout) || limitAd == 1 ? 1 : 0);
    }

    @Override
    public void onFpIdChanged(String fpid, String creationTime, String accessTime, String emmTime) {
        // Nulls become "", so the isEmpty checks on the FPID see "" rather than null and getUserId
        // falls back to the device id.
        this.fpid = fpid == null ? "" : fpid;
        this.fpidCreationTime = creationTime == null ? "" : creationTime;
        this.fpidAccessTime = accessTime == null ? "" : accessTime;
        this.fpidEmmTime = emmTime == null ? "" : emmTime;
    }

    @Override
    public void onAccessTimeStored(String fpidAccessTime) {
        this.fpidAccessTime = fpidAccessTime;
    }

    @Override
    public void onEmmTimeStored(String fpidEmmTime) {
        this.fpidEmmTime = fpidEmmTime;
    }
}
