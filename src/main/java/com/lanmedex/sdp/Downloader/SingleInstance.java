/*
 * Lazily creates one shared holder of a Volley RequestQueue, so every request in the app goes
 * through the same queue and its worker threads.
 */
package com.lanmedex.sdp.Downloader;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole app, built on the application context.
 */
public class SingleInstance {
    private static SingleInstance mInstance;
    private RequestQueue mRequestQueue;

    private SingleInstance(Context context) {
        // The queue keeps the application context, so it does not hold on to whichever activity
        // made the first call.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so two first callers cannot build two queues. After the first call, the context
     * argument is ignored.
     */
    public static synchronized SingleInstance getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SingleInstance(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
