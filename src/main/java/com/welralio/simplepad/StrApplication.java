package com.welralio.simplepad;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Holds usage-access state, recent launches and the shared app cache, and relays cache and
 * "lastunlocked" updates to registered listeners.
 */
public class StrApplication extends Application implements BillingHelper.BillingStateListener, AppInfoLoader.CacheListener, SharedPreferences.OnSharedPreferenceChangeListener {
    static public final String[] IGNORED_PACKAGES = {			// packages that are not recorded as launched apps
        "com.android.systemui"
    };
    public boolean ready;                              // global application state
    public boolean justBooted;                         // application started shortly after system start-up
    public boolean deviceUnlocked;                     // persisted "lastunlocked" state
    public BillingHelper usageMonitor;
    public UsageStatsManager usageStats;
    public WeakReference<AppInfoLoader.CacheListener> listenerRef; // listener notified on app cache updates
    public long lastQueryTime = 0;
    public long lastEventTime = 0;                     // time stamp + 1 of the last recorded launch event
    public int eventCount = 0;
    public int historySize = 0;                        // history length the recent-launch list was built for
    public LinkedList<String> recentPackages;          // launched packages in time order; last entry is the latest launch
    public String lastPackage;                         // key of the last recorded package
    public UsageEvents.Event lastEvent;
    public AppInfoLoader appCache;
    public ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> preferenceListeners = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays false until setup is done and the first query is about to start.
        ready = false;
        deviceUnlocked = false;               // global application state

        refreshUsageAccess();   // create usageStats

        long ms = SystemClock.elapsedRealtime();
        justBooted = (ms <= 300000);            // up for less than 5 minutes?
        // other states, persisted in SharedPreferences
        SharedPreferences pSettings = getSharedPreferences("appstatus", MODE_PRIVATE);
        if (pSettings != null) {
            deviceUnlocked = pSettings.getBoolean("lastunlocked", false);
            long lastSession = pSettings.getLong("lastchecked", 0);
            // The app already ran during this uptime, so this is not a fresh boot. Example: uptime
            // 120000 ms, lastchecked 60000 ms ago; 60000 <= 120000 clears justBooted.
            if (justBooted && (System.currentTimeMillis() - lastSession <= ms)) {
                justBooted = false;
            }
            pSettings.registerOnSharedPreferenceChangeListener(this);
        }
        usageMonitor = new BillingHelper(this, this);

        preferenceListeners = null;
        ready = true;
        usageMonitor.connectAndQuery(true);
    }

    @Override
    public void onTerminate() {
        if (usageMonitor != null) {
            usageMonitor.endConnection();
        }
        super.onTerminate();
    }

    /**
     * Created lazily. The application registers as listener only once, on creation.
     */
    public AppInfoLoader getAppCache() {
        if (appCache != null) {
            return appCache;
        }
        appCache = new AppInfoLoader(this);
        appCache.listeners.add(this);
        return appCache;
    }

    public boolean hasUsageAccess() {
        return (usageStats != null);
    }

    // -------------------------------------------------------------------------------------------
    // public methods
    public void refreshUsageAccess() {
        int uid = android.os.Process.myUid();
        AppOpsManager appOps = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; any other mode is treated as revoked.
        boolean granted = (appOps != null && (appOps.checkOpNoThrow("android:get_usage_stats", uid, getPackageName()) == AppOpsManager.MODE_ALLOWED));
        // A new grant resets the query counters, and a revoke drops the manager. Either change
        // also clears the recent-launch state below; an unchanged grant keeps it.
        if (granted && usageStats == null) {
            // Usage Access now granted
            usageStats = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
            lastQueryTime = 0;
            lastEventTime = 0;
            eventCount = 0;
        }
        else if (!granted) {
            // Usage Access revoked; remove
            usageStats = null;
        }
        else {
            // granted, and already granted: don't make any changes
            return;
        }

        // reset application status
        recentPackages = null;
        lastPackage = null;
        lastEvent = null;

        listenerRef = null;
    }

    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        // Null and duplicate listeners are ignored.
        if (l == null) {
            return;
        }
        if (preferenceListeners == null) {
            preferenceListeners = new ArrayList<>();
        }
        if (!preferenceListeners.contains(l)) {
            preferenceListeners.add(l);
        }
    }

    // -------------------------------------------------------------------------------------------
    // implementation
    public final void recordLaunch(UsageEvents.Event event, PackageManager pckman) {
        String name = event.getPackageName();
        if (name == null || name.length() <= 0) {
            return;
        }
        // do some filtering on package names
        for (String ignored : IGNORED_PACKAGES) {
            if (ignored.equals(name)) {
                return;
            }
        }
        String key = AppInfoLoader.makeComponentKey("", name);
        lastPackage = key;
        if (pckman.getLaunchIntentForPackage(name) == null) {
            return;
        }
        // place a launch record in the stack of latest launched entries
        recentPackages.remove(key);     // remove earlier record if it exists
        recentPackages.add(key);        // at the end of the list
        // Taken from the recorded event. Example: timestamp 1000 gives 1001.
        lastEventTime = event.getTimeStamp() + 1;
    }

    // -------------------------------------------------------------------------------------------
    // interfaces implementation
    @Override
    public void onCacheUpdated() {
        // A weak reference, so a cleared or unset listener is skipped.
        if (listenerRef != null) {
            AppInfoLoader.CacheListener l = listenerRef.get();
            if (l != null) { l.onCacheUpdated(); }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (prefs == null || key == null || preferenceListeners == null) {
            return;
        }
        // Only "lastunlocked" changes are forwarded.
        if (key.equals("lastunlocked")) {
            // notify all registered listeners
            for (SharedPreferences.OnSharedPreferenceChangeListener l : preferenceListeners) {
                l.onSharedPreferenceChanged(prefs, key);
            }
        }
    }

}
