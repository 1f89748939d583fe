// Stand-in for the Google Analytics v3 EasyTracker: keeps the hits it is sent in memory and logs
// them; sends nothing. One tracker per application context.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EasyTracker {
    private static final String TAG = "EasyTrackerStandIn";
    private static EasyTracker instance;

    private final Context appContext;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    private EasyTracker(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized EasyTracker getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new EasyTracker(app);
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
        Log.i(TAG, "hit " + hit);
    }

    /** Read accessor for runs and tests: copies of the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> hit : hits) {
            copy.add(new LinkedHashMap<>(hit));
        }
        return copy;
    }
}
