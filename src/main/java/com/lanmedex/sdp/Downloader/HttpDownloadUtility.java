/*
 * Streams the HTTP body into the file in 4096-byte chunks and then calls exactly one of the two
 * callbacks. Both callbacks run only after the connection has been disconnected. If connecting,
 * reading or writing throws, the exception leaves downloadFile and neither callback runs.
 */
package com.lanmedex.sdp.Downloader;

import android.content.Context;
import android.util.Log;

import com.lanmedex.sdp.R;
import com.lanmedex.sdp.interfaces.ErrorListener;
import com.lanmedex.sdp.interfaces.OnDownloadComplete;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file with a blocking GET, on the caller's thread. The body is saved as
 * saveDir + fileName (joined directly, so saveDir ends with "/"), then onDownloadComplete runs.
 * A status other than 200 OK goes to the ErrorListener; connection failures are thrown.
 */
public class HttpDownloadUtility {
    private static final String TAG = "HTTP_DOWNLOAD_UTILITY";
    private static final int BUFFER_SIZE = 4096;

    private Context mContext;

    public HttpDownloadUtility(Context context) {
        this.mContext = context;
    }

    public void downloadFile(String fileURL, String saveDir, String fileName, int timeout,
                             OnDownloadComplete onDownloadComplete, ErrorListener errorListener) throws IOException {
        Log.d(TAG, "downloadFile: " + fileURL + " -> " + saveDir + fileName);
        // Opened outside the try, so a malformed URL or a failed openConnection throws before
        // there is any connection to disconnect.
        HttpURLConnection httpConn = (HttpURLConnection) new URL(fileURL).openConnection();
        int responseCode;
        try {
            httpConn.setConnectTimeout(timeout);
            httpConn.setReadTimeout(timeout);
            // Both timeouts are in milliseconds. getResponseCode is what actually connects, so a
            // connect or read timeout throws from here.
            responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The mkdirs result is ignored; if the folder still does not exist, the
                // FileOutputStream below throws FileNotFoundException.
                new File(saveDir).mkdirs();
                InputStream inputStream = httpConn.getInputStream();
                // An existing file at saveDir + fileName is overwritten, not appended to.
                FileOutputStream outputStream = new FileOutputStream(saveDir + fileName);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                }
            }
        } finally {
            httpConn.disconnect();
        }

        // responseCode is always set here, because a failed getResponseCode would already have
        // thrown out of the method.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Log.d(TAG, "downloadFile: saved " + saveDir + fileName);
            onDownloadComplete.onDownloadComplete();
        } else {
            Log.d(TAG, "downloadFile: response code " + responseCode);
            // The first argument is the localised text for the user. The second is technical
            // detail, e.g. "Download failed with HTTP code 404: " followed by the URL.
            errorListener.onErrorOccurred(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor),
                    "Download failed with HTTP code " + responseCode + ": " + fileURL);
        }
    }
}
