/*
 * Runs a caller's two-step job: backgroundWork on a fresh thread, then backgroundPost queued to
 * the main looper.
 */
package com.lanmedex.sdp.Threads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Starts at once: backgroundWork runs on a new thread, then backgroundPost runs on the main
 * thread.
 */
public class GlobalThread {
    private static final String TAG = "GLOBAL_THREAD";

    public interface BackgroundInterface {
        void backgroundWork();

        void backgroundPost();
    }

    public GlobalThread(final BackgroundInterface backgroundInterface) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Anything backgroundWork throws is printed and swallowed, so backgroundPost
                    // still runs after a failure. It has to learn the outcome from state the work
                    // left behind.
                    backgroundInterface.backgroundWork();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "run: background work done");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Not wrapped in a try, so an exception here is thrown on the main thread.
                        backgroundInterface.backgroundPost();
                    }
                });
            }
        }).start();
    }
}
