/*
 * Writes a multipart/form-data body by hand over one HttpURLConnection. The constructor opens the
 * connection and its output stream, each addFilePart writes a boundary, part headers and raw file
 * bytes, and finish writes the closing boundary and reads the reply. Calls must follow that order.
 * The object is single-use, because finish closes the writer and disconnects.
 */
package com.lanmedex.sdp.MultipartService;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST: open it with the URL, add file parts, then finish() sends it and
 * returns the response lines.
 */
public class MultipartUtility {
    private static final String TAG = "MULTIPART_UTILITY";
    private static final String LINE_FEED = "\r\n";
    /**
     * In milliseconds: 30 s to connect and 180 s per read wait.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 180 * 1000;

    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is built from the current time in milliseconds between "===" markers.
        // Nothing checks that it is absent from the file contents.
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setConnectTimeout(CONNECT_TIMEOUT);
        httpConn.setReadTimeout(READ_TIMEOUT);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream starts the request, so every header and the method must be set before
        // this line.
        outputStream = httpConn.getOutputStream();
        // The PrintWriter and the raw file bytes share the same outputStream, so text and bytes
        // must be flushed in order to stay in sequence.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        Log.d(TAG, "addFilePart: " + fieldName + " " + fileName);
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Pushes the part headers out before the file bytes go straight to outputStream; without
        // it, buffered header text could land after the file data.
        writer.flush();

        // The file bytes bypass the writer's charset encoding, so binary content is sent
        // unchanged.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // The CRLF ends this part's data, so the next "--boundary" starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /** Ends the request and returns the response lines; a status other than 200 OK throws. */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // The closing delimiter is the boundary with a trailing "--".
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes outputStream, which ends the request body. This has to
        // happen before getResponseCode.
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            Log.d(TAG, "finish: response code " + status);
            if (status != HttpURLConnection.HTTP_OK) {
                // The finally below still disconnects when this throws.
                throw new IOException("Server returned non-OK status: " + status);
            }
            // The reply is decoded with the same charset given for the request.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
        } finally {
            httpConn.disconnect();
        }
        return response;
    }
}
