/*
 * A process-wide wrapper over one private SharedPreferences file: create must run before
 * getInstance returns anything. All values are strings.
 */
package com.altavo.utils.Library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store, kept across launches in SharedPreferences. A missing key reads as "".
 */
public class LocalMemory {

    private static LocalMemory instance = null;

    private final SharedPreferences mPreferences;

    public static void create(Context context) {
        instance = new LocalMemory(context);
    }

    public static LocalMemory getInstance() {
        return instance;
    }

    private LocalMemory(Context context) {
        // Using the application context means the store never holds an activity, whichever context
        // create received.
        mPreferences = context.getApplicationContext().getSharedPreferences("LocalMemory", Context.MODE_PRIVATE);
    }

    /** Every read and write goes straight to the store, so there is nothing left to sync. */
    public LocalMemory sync() {
        return this;
    }

    public String call(String key) {
        // A missing key and a stored "" both read as "", so isEmpty cannot tell them apart.
        return mPreferences.getString(key, "");
    }

    public boolean isEmpty(String key) {
        return call(key).isEmpty();
    }

    public void save(String key, String value) {
        // commit writes synchronously on the calling thread and returns only after the write has
        // been attempted.
        mPreferences.edit().putString(key, value).commit();
    }
}
