package com.lanmedex.sdp.ExceptionsHandler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.PreferenceUtils;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uncaught-exception handler of every screen. It reports the crash to the server and then hands
 * it to the handler that was the default before, which ends the process as usual.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "EXCEPTION_HANDLER";
    private static final int TIMEOUT = 10000;

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public ExceptionHandler(Activity activity) {
        this.mContext = activity.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Each screen installs a new handler; chain to the system one, not to an earlier screen's.
        if (previous instanceof ExceptionHandler) {
            previous = ((ExceptionHandler) previous).mDefaultHandler;
        }
        this.mDefaultHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String message = getExceptionString(throwable);
        Log.d(TAG, "uncaughtException: " + message);
        try {
            // The report is sent from its own thread (no network on the main thread) and waited
            // for, so it leaves before the process ends.
            sendToServer(mContext, message).join(TIMEOUT);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

    /** The exception's text followed by its stack trace. */
    public static String getExceptionString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /** Posts the message to the server in the background. */
    public static void logExceptionToServer(Context context, String message) {
        sendToServer(context, message);
    }

    private static Thread sendToServer(final Context context, final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("Message", message);
                    String userObject = PreferenceUtils.getDefaultInstance(context).getString(PreferenceUtils.Key.PREF_USER_OBJECT, "");
                    body.put("UserID", userObject.isEmpty() ? "" : new JSONObject(userObject).optString("UserID"));

                    connection = (HttpURLConnection) new URL(DefaultValues.URL_SUBMIT_EXCEPTION_TO_SERVER).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(body.toString().getBytes("UTF-8"));
                    outputStream.close();
                    Log.d(TAG, "logExceptionToServer: response code " + connection.getResponseCode());
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        thread.start();
        return thread;
    }
}
