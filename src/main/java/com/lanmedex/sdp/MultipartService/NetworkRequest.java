package com.lanmedex.sdp.MultipartService;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking HTTP GET. Run it off the main thread. Connection failures (SocketTimeoutException,
 * UnknownHostException, ConnectException) are thrown to the caller.
 */
public class NetworkRequest {
    private static final String TAG = "NETWORK_REQUEST";
    private static final int TIMEOUT = 30 * 1000;

    private String mUrl;

    public NetworkRequest(String url) {
        this.mUrl = url;
    }

    /** Returns the response body, or null when the server does not answer 200 OK. */
    public String execute() throws IOException {
        Log.d(TAG, "execute: " + mUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "execute: response code " + responseCode);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
