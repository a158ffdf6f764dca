// Stand-in for the Parse SDK's ParseObject (sign-in and push service): the fields of a user or
// an installation, kept on the device in SharedPreferences; nothing goes to a network.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParseObject {
    private final String storageKey;
    final JSONObject data;

    ParseObject(String storageKey) {
        this.storageKey = storageKey;
        String json = Parse.prefs().getString(storageKey, null);
        try {
            data = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("stored " + storageKey + " is not JSON", e);
        }
    }

    public synchronized void put(String key, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value may not be null.");
        }
        try {
            data.put(key, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public synchronized String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized void addUnique(String key, Object value) {
        JSONArray list = data.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            put(key, list);
        }
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.opt(i))) {
                return;
            }
        }
        list.put(value);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Writes to SharedPreferences on the calling thread and then always reports success (null) on
     * the main thread, while the library saves to the Parse server and can pass back an error.
     */
    public void saveInBackground(final SaveCallback callback) {
        store();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null);
                }
            });
        }
    }

    void store() {
        String json;
        synchronized (this) {
            json = data.toString();
        }
        Parse.prefs().edit().putString(storageKey, json).apply();
    }
}
