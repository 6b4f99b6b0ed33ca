/*
 * Keeps the module's configuration in public static fields, mirrored into SharedPreferences and
 * driven by a table of SettingEntry records, each giving a key, a type code from 0 to 6, a
 * default, an optional minimum, an optional method name and two flags. applySettings takes a JSON
 * config and handles each listed key in turn: it clamps the value to its minimum and may pass it
 * through a static method found by reflection. It then assigns the static field whose name equals
 * the key and writes the value to preferences. resetToDefaults runs the same write path with
 * defaults, and getStoredSettings reads the stored values back into JSON. The prefs handle and the
 * settings table are shared by all of these and must be filled before any of them runs. A separate
 * path, verifySignature, compares a digest built from the package name with a manifest meta-data
 * value; on a mismatch it logs a boxed message and posts a SettingsFailureEvent, and applyEnabled
 * chooses between that check and a reset to defaults.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ServiceHelper;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    /**
     * The boxed fields from here on are the targets that writeField assigns by name, so a field's
     * name must match the key of its SettingEntry exactly. The getters below unbox many of them,
     * so reading one before it is assigned throws a NullPointerException.
     */
    public static Long                      backgroundDelay;
    public static final long                DEFAULT_HEARTBEAT_INTERVAL      = 5L;
    public static Integer                   sessionCount;
    public static final float               DEFAULT_DISTANCE_FILTER         = 100.0F;
    public static ArrayList<Integer>        activityTypes;
    public static Boolean                   stationaryEnabled;
    public static final long                DEFAULT_TIMEOUT                 = 10000L;
    public static Integer                   maxRetries;
    public static final int                 DEFAULT_ACCURACY_LIMIT          = 75;
    public static Long                      lastHeartbeat;
    public static Boolean                   syncEnabled;
    public static final boolean             DEFAULT_HEADLESS                = false;
    public static Boolean                   batteryOptimized;
    public static final int                 DEFAULT_PRIORITY                = 0;
    public static Integer                   httpTimeout;
    public static final boolean             DEFAULT_ALLOW_FOREGROUND        = false;
    public static Integer                   connectionType;
    public static final int                 DEFAULT_ACCURACY_LEVEL          = 1;
    public static String                    licenseKey;
    public static final int                 DEFAULT_ACCURACY                = -1;
    public static String                    userAgent;
    public static Boolean                   resetPending;
    public static Integer                   stopTimeout;
    public static final boolean             DEFAULT_AUTO_SYNC               = true;
    public static Boolean                   geofenceEnabled;
    public static Integer                   maxDays;
    public static final boolean             DEFAULT_DEBUG                   = false;
    public static JSONObject                configJson;
    public static final int                 DEFAULT_NOTIFICATION_PRIORITY   = -1;
    public static JSONObject                extras;
    public static JSONObject                defaults;
    public static String                    notificationTitle;
    public static String                    notificationText;
    public static String                    licenseEmail;
    public static String                    url;
    public static final boolean             DEFAULT_PERSIST                 = false;
    public static Integer                   locationLimit;
    public static final boolean             DEFAULT_STOP_DETECTION          = true;
    public static Long                      lastFlushTime;
    public static final boolean             DEFAULT_HEARTBEAT_ENABLED       = false;
    public static Boolean                   activityRecognition;
    public static final boolean             DEFAULT_STOP_ON_TERMINATE       = false;
    public static Boolean                   foregroundOnly;
    public static final int                 DEFAULT_MAX_RECORDS_TO_PERSIST  = -1;
    public static Boolean                   proxyEnabled;
    public static final boolean             DEFAULT_SYNC                    = false;
    public static Integer                   maxAge;
    public static Boolean                   heartbeatEnabled;
    public static Boolean                   wifiOnly;
    public static Boolean                   extendedMode;
    /**
     * Backing store for every persisted setting. The readers, writers and setters in this class
     * all dereference it without a check, so it must be assigned before any of them runs.
     */
    private static SharedPreferences        prefs;
    public static Boolean                   compatibilityMode;
    public static Boolean                   sharedSessions;
    public static Boolean                   pausable;
    public static final int                 DEFAULT_STOP_TIMEOUT            = 5;
    public static Integer                   minDistance;
    public static final int                 DEFAULT_RETRY_COUNT             = 3;
    public static Boolean                   notificationChannelSet;
    public static Boolean                   autoSync;
    public static Integer                   stopOnTerminateLevel;
    public static Boolean                   debugMode;
    public static String                    deviceToken;
    public static String                    appId;
    public static String                    appName;
    public static Boolean                   notificationsEnabled;
    public static String                    token;
    public static Float                     distanceFilter;
    public static String                    baseUrl;
    public static final int                 DEFAULT_LOCATION_LIMIT          = 0;
    public static Float                     distanceBase;
    public static String                    fallbackUrl;
    public static final long                DEFAULT_INTERVAL_MS             = 1000L;
    public static Integer                   interval;
    public static String                    authToken;
    public static final long                DEFAULT_EXPIRY_MS               = 10000L;
    public static Float                     speedFilter;
    public static JSONArray                 rules;
    public static final long                DEFAULT_FASTEST_INTERVAL        = 1000L;
    public static Long                      timeOffset;
    public static String                    version;
    public static final boolean             DEFAULT_ALLOW_BACKGROUND        = true;
    public static Long                      lastUpdateTime;
    public static Boolean                   stopOnTerminate;
    public static Integer                   accuracyThreshold;
    public static String                    sdkVersion;
    public static final boolean             DEFAULT_WIFI_ONLY               = false;
    public static Long                      lastLocationTime;
    public static Integer                   heartbeatInterval;
    public static Boolean                   stationary;
    public static final long                DEFAULT_OFFSET                  = 0L;
    public static Float                     multiplier;
    public static final int                 DEFAULT_ACCURACY_MIN            = 25;
    public static Boolean                   started;

    public static final String DEFAULT_TITLE                = Application.decode("");
    public static final String DEFAULT_MESSAGE              = Application.decode("");
    public static final String DEFAULT_CHANNEL              = Application.decode("");
    public static final String DEFAULT_HTTP_METHOD          = Application.decode("");
    public static final String EMPTY_STRING;
    public static final String EMPTY_HEADER;
    public static final String DEFAULT_LOCATION_TAG;
    public static final String EMPTY_FOOTER;
    public static final String EMPTY_NOTIFICATION_TITLE;
    public static final String DEFAULT_USER_AGENT_SUFFIX;
    private static final String DEFAULT_ROUTE;
    public static final String DEFAULT_PLATFORM;
    public static final String EMPTY_NOTIFICATION_TEXT;
    public static final String EMPTY_VALUE;
    public static final String DEFAULT_DEVICE_TYPE;
    public static final Float DEFAULT_SPEED_FILTER;

    public static ArrayList<SettingEntry> settings;                         // <-- config settings
    public static ArrayList<String> appliedKeys;                            // <-- keys applied from config

    /**
     * Set only through setConfigured; isResetPending reports a pending reset only while this is
     * false.
     */
    private static boolean configured;
    /**
     * Set to true by markSessionStarted, which verifySignature calls once it has a digest
     * instance. When it is false, applyEnabled may reset settings to their defaults.
     */
    private static boolean sessionStarted;
    private static boolean hasProvider;
    /**
     * Chooses the branch in applyEnabled: when true the signature is checked; when false a reset
     * to defaults may happen instead.
     */
    private static boolean firstRun;
    /**
     * Becomes true only when readManifestKey finds a value in the manifest meta-data, and
     * applyEnabled reads it.
     */
    private static boolean hasManifestKey;
    /**
     * Refreshed on each verifySignature call; when it is true, reportFailure swaps in fixed text
     * for the reason and detail it was given.
     */
    private static boolean isDebugApp;
    /**
     * Becomes true at the end of applySettings, even when some entries failed to parse, and
     * isLoaded reports it.
     */
    private static boolean settingsLoaded;

    public static final Float DEFAULT_SPEED;
    public static final Integer DEFAULT_PERIOD;
    public static final Float DEFAULT_SCALE;
    public static final Integer DEFAULT_ALTITUDE;
    public static final Boolean DEFAULT_ENABLED;
    public static final Integer DEFAULT_LOG_MAX;
    public static final Integer DEFAULT_BATCH_WINDOW;
    public static final Integer DEFAULT_HISTORY_LIMIT;
    public static final String DEFAULT_CHANNEL_ID;

    public static Boolean                   enabled;
    public static Integer                   logLevel;
    public static Integer                   maxHistory;

    static {
        // Static init order matters here: DEFAULT_HISTORY_LIMIT copies DEFAULT_LOG_MAX, so it must
        // be assigned after it. enabled, logLevel and maxHistory get starting values (false, 5 and
        // 3), so their getters work before any config arrives.
        EMPTY_STRING                = "";
        EMPTY_HEADER                = "";
        DEFAULT_LOCATION_TAG        = Application.decode("");
        EMPTY_FOOTER                = "";
        EMPTY_NOTIFICATION_TITLE    = "";
        DEFAULT_USER_AGENT_SUFFIX   = Application.decode("");
        DEFAULT_ROUTE               = Application.decode("");
        DEFAULT_PLATFORM            = Application.decode("");
        EMPTY_NOTIFICATION_TEXT     = "";
        EMPTY_VALUE                 = "";
        DEFAULT_DEVICE_TYPE         = Application.decode("");
        DEFAULT_SPEED_FILTER        = 100.0F;
        settings = new ArrayList<>();
        appliedKeys = new ArrayList<>();
        configured = false;
        sessionStarted = false;
        hasProvider = false;
        firstRun = false;
        hasManifestKey = false;
        isDebugApp = false;
        settingsLoaded = false;
        DEFAULT_SPEED               = 10.0F;
        DEFAULT_PERIOD              = 60;
        DEFAULT_SCALE               = 1.0F;
        DEFAULT_ALTITUDE            = 25;
        DEFAULT_ENABLED             = Boolean.FALSE;
        DEFAULT_LOG_MAX             = 0;
        DEFAULT_BATCH_WINDOW        = 60000;
        DEFAULT_HISTORY_LIMIT       = DEFAULT_LOG_MAX;
        DEFAULT_CHANNEL_ID          = null;
        enabled = DEFAULT_ENABLED;
        logLevel = 5;
        maxHistory = 3;
    }

    private static boolean isNotificationChannelSet() {
        // From API 26 (O) the flag is forced to true. On older releases the stored field is
        // returned unboxed, so it must already be non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelSet = true;
        }
        return notificationChannelSet;
    }

    private static boolean isActivityRecognition() {
        return activityRecognition;
    }

    private static long getLastFlushTime() {
        return lastFlushTime;
    }

    private static String getLicenseEmail() {
        // Maps an empty email to null. A null field throws here, because isEmpty is called on it.
        return (!licenseEmail.isEmpty()) ? licenseEmail : null;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static String getVersion() {
        return version;
    }

    private static Integer getMinDistance() {
        return minDistance;
    }

    private static String getUserAgent() {
        // Only a null agent falls back to the decoded default; an empty string is returned as it
        // is.
        if (userAgent == null) {
            return Application.decode("");
        }
        else {
            return userAgent;
        }
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static Integer getLocationLimit() {
        return locationLimit;
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    private static String getNotificationText() {
        return (!notificationText.isEmpty()) ?  notificationText : null;
    }

    private static Integer getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static long getTimeOffset() {
        return timeOffset;
    }

    private static String getUrl() {
        // Any url that matches neither of the two decoded values, ignoring case, is logged and
        // replaced. The replacement stays in the static field, so later calls return it without
        // warning again; preferences are not updated.
        if (!url.equalsIgnoreCase(Application.decode("")) && !url.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + url));
            url = Application.decode("");
        }
        return url;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getMaxDays() {
        return maxDays;
    }

    private static int getHttpTimeout() {
        return httpTimeout;
    }

    private static Integer getConnectionType() {
        return connectionType;
    }

    private static Integer getSessionCount() {
        return sessionCount;
    }

    private static String getToken() {
        return token;
    }

    private static String getBaseUrl() {
        return baseUrl;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static Integer getStopOnTerminateLevel() {
        return stopOnTerminateLevel;
    }

    private static String getFallbackUrl() {
        // An empty fallback yields baseUrl instead. A null fallbackUrl throws on isEmpty.
        return (!fallbackUrl.isEmpty()) ? fallbackUrl : baseUrl;
    }

    private static float computeDistanceFilter(float speed) {
        // A speed of zero or less, or the stationary state, gives the base distance unchanged.
        // distanceBase, multiplier and stationary are all unboxed on this path, so each must be
        // set first.
        if ((speed <= 0) || SettingsManager.isStationary()) return distanceBase;

        // Round the speed to the nearest multiple of 5.
        float scalingFactor = (float) (Math.floor(speed / 5d + 0.5) * 5 / 5);
        if (scalingFactor < 0) { scalingFactor = 0; }

        // The factor works out to round(speed / 5), because the "* 5 / 5" cancels. For example,
        // speed 12 gives 12/5 + 0.5 = 2.9, floored to 2. With distanceBase 100 and multiplier 0.5
        // the result is 100 + 100 × 0.5 × 2 = 200.
        return distanceBase + (distanceBase * multiplier * scalingFactor);
    }

    private static long getBackgroundDelay() {
        return backgroundDelay;
    }

    private static Boolean isTracked(String setting) {
        // True only for keys that the most recent applySettings call found in its JSON, because
        // that method clears the list first.
        return appliedKeys.contains(setting);
    }

    /**
     * Reads one stored value with the typed SharedPreferences getter chosen by entry.type, using
     * the entry's default when the key is absent. An unknown type code leaves the result null.
     */
    private static Object readSetting(SettingEntry entry) {
        Object value = null;

        try {
            switch (entry.type) {
                case 0: // string
                    value = prefs.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : null);
                    break;
                case 1: // integer
                    value = prefs.getInt(entry.key, (int) entry.defaultValue);
                    break;
                case 2: // float
                    value = prefs.getFloat(entry.key, (float) entry.defaultValue);
                    break;
                case 3: // boolean
                    value = prefs.getBoolean(entry.key,  (boolean) entry.defaultValue);
                    break;
                case 4: // long
                    value = prefs.getLong(entry.key, (long) entry.defaultValue);
                    break;
                case 5: // JSON object
                    try {
                        // JSON types are stored as strings by writeSetting. Unparseable text gives
                        // an empty object here, not the default, so the caller still receives a
                        // usable value.
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6: // JSON array
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            value = entry.defaultValue;
        }

        return value;
    }

    // Passes the value through the entry's setter-style method, if it has one.
    private static Object resolveSettingValue(Object value, SettingEntry entry) {
        // A null value becomes the default before any setter sees it. Entries with no method name
        // skip reflection entirely.
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.methodName == null) {
            return value;
        }

        Method method = null;
        try {
            // getDeclaredMethod matches parameter types exactly, so a named method must declare
            // the boxed class for the entry's type (Integer, not int). Otherwise it is not found
            // and the value passes through unchanged.
            switch (entry.type) {
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, String.class);
                    break;
                case 1:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, Integer.class);
                    break;
                case 2:
                    method =  SettingsManager.class.getDeclaredMethod(entry.methodName, Float.class);
                    break;
                case 3:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, Boolean.class);
                    break;
                case 4:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, Long.class);
                    break;
                case 5:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, JSONObject.class);
                    break;
                case 6:
                    method = SettingsManager.class.getDeclaredMethod(entry.methodName, JSONArray.class);
                    break;
            }

            if (method != null) {
                // Static invocation (null receiver). Setters such as setDistanceFilter also
                // persist the value themselves, so this call can write preferences before
                // writeSetting does.
                Object result = method.invoke(null, value);
                // A void setter returns null: keep the value it was handed.
                if (method.getReturnType() != void.class) {
                    value = result;
                }
            } else {
                // Reached only for a type code outside 0 to 6, where no lookup is tried and the
                // default is used instead.
                value = entry.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return value;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return value;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return value;
        }

        return value;
    }

    private static Object parseSettingValue(JSONObject config, SettingEntry entry) throws JSONException {
        // Throws JSONException if the key is absent, so callers check has() first. A JSON null
        // compares equal to null here and yields the default.
        Object value = config.get(entry.key);
        if (value.equals(null)) {
            return entry.defaultValue;
        }

        try {
            // Only int, float, boolean and long are coerced through the typed getters. String and
            // JSON entries keep the raw object from config.get, and writeSetting later converts
            // them with toString.
            switch (entry.type) {
                case 1:
                    value = config.getInt(entry.key);
                    break;
                case 2:
                    // Narrowed to a Float, so the clamp below requires a Float minimum for type 2
                    // entries; any other boxed number would fail the cast.
                    value = (float) config.getDouble(entry.key);
                    break;
                case 3:
                    value = config.getBoolean(entry.key);
                    break;
                case 4:
                    value = config.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException ex) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + entry.defaultValue + Application.decode("")));

            return entry.defaultValue;
        }

        if (entry.minValue == null) {
            return value;
        }

        // Clamp numeric values to the entry's minimum.
        Object minimalValue = null;
        // Only numeric types are clamped, and only from below. For example, an int entry with
        // minValue 0 and a config value of -5 becomes 0, with a warning. Booleans, strings and
        // JSON values pass through even when a minimum is set.
        switch (entry.type) {
            case 1:
                if ((int) value < (int)entry.minValue) {
                    minimalValue = entry.minValue;
                }
                break;
            case 2:
                if ((float) value < (float) entry.minValue) {
                    minimalValue = entry.minValue;
                }
                break;
            case 4:
                if (Long.compare((long) value, (long) entry.minValue) < 0) {
                    minimalValue = entry.minValue;
                }
                break;
        }

        if (minimalValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + minimalValue));
            value = minimalValue;
        }

        return value;
    }

    private static void setLastFlushTime(long value) {
        // Updates the cached field and the stored copy together. apply() writes to disk in the
        // background, so the field reflects the new value right away.
        lastFlushTime = value;
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        editor.putLong(Application.decode(""), lastFlushTime);
        editor.apply();
    }

    private static void setDebugMode(Boolean debugMode) {
        // Called through reflection when an entry names it, because its parameter is a boxed
        // Boolean. Unboxing a null argument in putBoolean would throw.
        SharedPreferences.Editor editor = prefs.edit();
        SettingsManager.debugMode = debugMode;
        editor.putBoolean(Application.decode(""), debugMode);
        editor.apply();
    }

    private static void setDistanceFilter(Float distanceFilter) {
        SettingsManager.distanceFilter = distanceFilter;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), SettingsManager.distanceFilter);
        editor.apply();
    }

    private static void setMaxRetries(Integer maxRetries) {
        // Updates memory only; nothing is written to preferences here, unlike the neighbouring
        // setters.
        SettingsManager.maxRetries = maxRetries;
    }

    /**
     * Mirrors readSetting's type codes so each value is read back with the getter it was written
     * by. Types 1 to 4 unbox the value, so null must be turned into the default beforehand. JSON
     * types are stored as their string form.
     */
    private static void writeSetting(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, (value != null) ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (int) value);
                break;
            case 2:
                editor.putFloat(entry.key, (float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    private static void reportFailure(String reason, String detail) {
        // In a debuggable app the caller's reason and detail are swapped for fixed text before
        // logging and posting.
        if (isDebugApp) {
            reason = Application.decode("");
            detail = Application.decode("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(
                TSLog.header(reason)
        );
        sb.append(
                TSLog.boxRow(detail)
        );
        Log.i(Application.decode(""), sb.toString());
        // Subscribers get the same reason and detail that were logged, after any debug-app
        // replacement.
        EventBus.getDefault().post(new SettingsFailureEvent(reason, detail));
    }

    private static void applySettings(JSONObject params) {
        // Reset on every call, so isTracked reflects only this config.
        appliedKeys.clear();

        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);

            // Entries flagged ignoreInJson, and keys missing from params, are left untouched:
            // their fields and stored values keep what they held.
            if (entry.ignoreInJson) continue;
            if (!params.has(entry.key)) continue;

            try {
                // The key is recorded before parsing, so it still counts as applied even when
                // parsing throws below.
                appliedKeys.add(entry.key);
                final Object value = parseSettingValue(params, entry);

                final Object resolvedValue = resolveSettingValue(value, entry);
                // The field gets the value after the optional method, while preferences get the
                // clamped value from before it. When the method returns a transformed value,
                // memory and storage can differ until the next read.
                writeField(resolvedValue, entry);
                writeSetting(value, entry, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the loop so that config-supplied logLevel and maxHistory take effect in the
        // same call.
        TSLog.setLogLevel(SettingsManager.getLogLevel());
        TSLog.setMaxHistory(SettingsManager.getMaxHistory());

        // One batched apply() for all entries. The write to disk is asynchronous, but readers of
        // this same SharedPreferences instance see the values at once.
        editor.apply();

        settingsLoaded = true;
    }

    private static void setConfigured(boolean configured) {
        SettingsManager.configured = configured;
    }

    private static boolean validate(Context context) {
        // Same result as verifySignature, including its side effects on isDebugApp, hasManifestKey
        // and sessionStarted, and the failure event.
        return verifySignature(context);
    }

    private static String getAppName() {
        return appName;
    }

    private static Integer mapErrorCode(Integer locationErrorCode) {
        // Each branch overwrites this starting value. Worked cases: -2, -1 and 0 give 100; 10
        // gives 102; 100 gives 104; 1000 and 3000 give 105; anything else, such as 7, also gives
        // 102. A null argument throws when the switch unboxes it.
        Integer code = locationErrorCode;
        switch(locationErrorCode) {
            case -2:
            case -1:
            case 0:
                code = 100;
                break;
            case 10:
                code = 102;
                break;
            case 100:
                code = 104;
                break;
            case 1000:
            case 3000:
                code = 105;
                break;
            default:
                code = 102;
                break;
        }
        return code;
    }

    private static void setDistanceBase(float distance) {
        distanceBase = distance;
    }

    private static void applyEnabled(Context context) {
        // The first run always checks the signature. After that, a non-debuggable app is reset to
        // defaults whenever the session mark, hasProvider or the manifest key flag is false.
        if (firstRun) {
            verifySignature(context);
        } else if (!isDebuggableApp(context) && (!sessionStarted || !hasProvider || !hasManifestKey)) {
            // We'll apply / reset default settings each boot/re-boot.
            resetToDefaults();
        }
    }

    // Assigns the value to the static field named by the entry's key.
    private static void writeField(Object value, SettingEntry entry) {
        try {
            // The key must name a static field of this class, because set(null, ...) uses no
            // instance. The value's runtime type must also fit the field's declared type, such as
            // Float for a Float field.
            Field field = SettingsManager.class.getDeclaredField(entry.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setAppId(String appId) {
        // Persists appId under a fixed key as well as caching it. matchesAppId later unboxes
        // nothing but does call a method on it, so it must not be null.
        SettingsManager.appId = appId;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), SettingsManager.appId);
        editor.apply();
    }

    private static void setAutoSync(boolean autoSync) {
        // This takes a primitive boolean, so resolveSettingValue's lookup, which passes
        // Boolean.class, does not find it.
        SettingsManager.autoSync = autoSync;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), autoSync);
        editor.apply();
    }

    private static boolean isStarted() {
        return started;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static Integer normalizeLevel(Integer level) {
        // Every path returns the value that came in, and a null level throws when it is unboxed
        // for the switch.
        int value = level;
        switch (value) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return value;
            default:
                return level;
        }
    }

    private static String readManifestKey(Context context) {
        try {
            // Read the key from the manifest meta-data.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) {
                return null;
            }
            String key = bundle.getString(Application.decode(""));
            if (key == null) {
                return null;
            } else {
                hasManifestKey = true;
                return key;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setLicenseKey(String licenseKey) {
        SettingsManager.licenseKey = licenseKey;
    }

    private static void setNotificationsEnabled(boolean notificationsEnabled) {
        SettingsManager.notificationsEnabled = notificationsEnabled;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), notificationsEnabled);
        editor.apply();
    }

    private static boolean isResetPending() {
        // A pending reset is reported only while the manager has not been marked configured. Both
        // fields are unboxed.
        return resetPending && !configured;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static ArrayList<Integer> parseActivityTypes(String names) {
        ArrayList<Integer> out = new ArrayList<>();
        // replaceAll and split both take regular expressions, so the decoded patterns are treated
        // as regex, not literal text.
        names = names.replaceAll(Application.decode(""), "");
        List<String> array = Arrays.asList(names.split(Application.decode("")));
        // Each name maps case-insensitively to one of the codes 0, 1, 2, 8 or 7. Unknown names are
        // logged and skipped. Input order and duplicates are kept, so two known names and one
        // unknown name give a two-element list.
        for (String name : array) {
            int type;
            if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 8;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + name));
                continue;
            }
            out.add(type);
        }
        return out;
    }

    private static boolean isDebuggableApp(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageMgr = context.getPackageManager();
        boolean debugMode = false;

        int flags;
        try {
            // Reads a static int flag constant from ApplicationInfo by reflection. Passing the
            // Field object as the receiver to getInt works because the receiver is ignored for
            // static fields.
            Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            flags = packageMgr.getApplicationInfo(packageName, 0).flags;
            int debuggable = field.getInt(field);
            // Debuggable when that flag bit is set in this app's flags. If the package is not
            // found, the method returns false without logging.
            debugMode = ((flags & debuggable) != 0);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }  catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return debugMode;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    public static boolean isServiceAvailable(Context context) {
        return ServiceHelper.isServiceAvailable(context);
    }

    private static boolean isBatteryOptimized() {
        // Both fields are unboxed. The result is true only when battery optimisation is on and
        // connectionType is non-zero.
        return (batteryOptimized) && (connectionType != 0);
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public static void prepareService(Context context) {
        ServiceHelper.prepareService(context);
    }

    private static JSONArray getRules() {
        return rules;
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    // Compares a digest of the package name against the key found in the manifest.
    private static boolean verifySignature(Context context) {
        // Refreshes isDebugApp first so that reportFailure, called later in this method, sees the
        // current value.
        isDebugApp = isDebuggableApp(context);

        String packageName = context.getPackageName();
        final String manifestKey = readManifestKey(context);
        String reason;
        if (manifestKey == null) {
            // Without a manifest key, the failure report uses fixed text for both the reason and
            // the detail instead of the real package name.
            reason = Application.decode("");
            packageName = Application.decode("");
        } else {
            // The labelled block lets a failure to create the digest skip straight to the generic
            // failure reason below.
            digestCheck: {
                MessageDigest sha1;
                try {
                    sha1 = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception e) {
                    break digestCheck;
                }
                // The session is marked started as soon as a digest instance exists, before the
                // comparison, so a mismatch still sets it.
                markSessionStarted();
                try {
                    byte[] digest = sha1.digest((packageName + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
                    // The format width is twice the digest length, so the BigInteger, which is
                    // always non-negative because of signum 1, is padded to a fixed length before
                    // the case-insensitive comparison with the manifest value.
                    String chunk = String.format(Application.decode("") + digest.length * 2 + Application.decode(""), new BigInteger(1, digest));
                    if (chunk.equalsIgnoreCase(manifestKey)) {
                        return true;
                    }
                } catch(Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            reason = Application.decode("");
        }
        // Every path that does not return true ends here, with a log entry and a
        // SettingsFailureEvent, and then returns false.
        reportFailure(reason, packageName);
        return false;
    }

    private static boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static JSONObject getStoredSettings() {
        JSONObject storedSettings = new JSONObject();

        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);

            // Only keys already present in preferences are reported, so settings that were never
            // written are left out rather than shown as defaults.
            if (!prefs.contains(entry.key)) continue;

            Object value = readSetting(entry);

            if (entry.type == 2) {
                // Converting through toString keeps the short decimal form. For example, 0.1f
                // becomes 0.1 rather than 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }

            try {
                // Values are added in table order. A failed put is logged and that key is left out
                // of the result.
                storedSettings.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
            }
        }

        return storedSettings;
    }

    private static Integer getInterval() {
        return interval;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static float getSpeedFilter() {
        return speedFilter;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static boolean isConfigured() {
        return configured;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isStationary() {
        return stationary;
    }

    private static boolean isForegroundOnly() {
        return foregroundOnly;
    }

    private static boolean isStationaryEnabled() {
        return stationaryEnabled;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static float getDistanceBase() {
        return distanceBase;
    }

    private static String getAppId() {
        return appId;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static String getLicenseKey() {return licenseKey;}

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static void refresh() {}

    private static JSONObject getDefaults() {
        return defaults;
    }

    public static boolean isLoaded() {
        return settingsLoaded;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static boolean matchesAppId() {
        // Compares appId, ignoring case, with a decoded constant; a null appId throws.
        return (appId.equalsIgnoreCase(Application.decode("")));
    }

    private static boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    private static void logStoredSettings() {
        StringBuffer msg = new StringBuffer(4096);
        msg.append(TSLog.header(Application.decode("")));
        try {
            // Indented by two spaces per level. If rendering fails, the message keeps only the
            // header and footer.
            msg.append(getStoredSettings().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.append(Application.decode(""));

        TSLog.logger.info(msg.toString());
    }

    private static boolean isExtendedMode() {
        return extendedMode;
    }

    private static void resetToDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        // Initialize prefs with defaulted values.
        for (int index = 0; index < settings.size(); index++) {
            SettingEntry entry = settings.get(index);

            // Entries flagged keepExisting that already have a stored value are skipped entirely,
            // including their fields; every other entry is overwritten.
            if (!prefs.contains(entry.key) || !entry.keepExisting) {

                // As in applySettings, the field receives the default after the optional method,
                // while preferences store the raw default.
                final Object value = resolveSettingValue(entry.defaultValue, entry);
                writeField(value, entry);
                writeSetting(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();  // <-- commit changes
    }

    private static boolean isSharedSessions() {
        return sharedSessions;
    }

    private static void markSessionStarted() {
        // Called from verifySignature; it is one of the three flags that applyEnabled checks
        // before resetting settings.
        sessionStarted = true;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static boolean isPausable() {
        // Unboxes pausable, so it throws if no config or default has assigned it yet.
        return pausable;
    }
}
