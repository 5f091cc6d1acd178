/*
 * load may throw a network or JSON error. load and save report their outcome as a boolean, and
 * onAfter returns nothing.
 */
package com.obteria.macyandlarry.business.chat;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * One push-driven job: load what the push names, store it, then tell the user.
 */
public interface Task {

    boolean load() throws VolleyError, JSONException;

    boolean save();

    void notifyUser();

    void onAfter();
}
