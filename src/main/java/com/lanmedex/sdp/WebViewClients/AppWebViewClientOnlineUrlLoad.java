/*
 * Routes links clicked in an online WebView by their URL. PDF links go to the system
 * DownloadManager. Links containing vnd.ms-excel are written to an .xls file on a worker thread
 * and offered to a viewer app. CSV links only clear the spinner, and anything else loads in the
 * same view. Each intercepted URL first shows the spinner, and each branch hides it itself or
 * leaves that to onPageFinished. The checks run in that order, so a URL ending in .pdf is never
 * treated as a spreadsheet.
 */
package com.lanmedex.sdp.WebViewClients;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmedex.sdp.R;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Calendar;

public class AppWebViewClientOnlineUrlLoad extends WebViewClient {
    Context mContext;
    private static String TAG = "APP_WEBVIEW_CLIENT_ONLINE";
    public ProgressDialog pDialog;

    public AppWebViewClientOnlineUrlLoad(Context context) {
        this.mContext = context;

        pDialog = new ProgressDialog(mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.setMessage(mContext.getString(R.string.please_wait));
                pDialog.show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "shouldOverrideUrlLoading: " + e.getMessage());
        }

        // Because true is returned below, the WebView never loads download links itself; only the
        // last branch loads a page.
        if (url.endsWith(".pdf")) {
            downloadPdfFromServer(url);
        } else if (url.contains("vnd.ms-excel")) {
            downloadXlsFromServer(url.trim());
        } else if (url.endsWith(".csv")) {
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else
            view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onPageFinished(view, url);
    }

    void downloadPdfFromServer(String pdfUrl) {
        try {
            if (pdfUrl.endsWith(".pdf")) {
                try {
                    Thread.sleep(500);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // File name is the part after the last '='
                int index = pdfUrl.lastIndexOf("=") + 1;
                String pdfName = downloadFileName(pdfUrl.substring(index));

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads folder under the reduced name; DownloadManager
                // fetches it in the background and posts a notification when done.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pdfName);
                DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);

                Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                photoPickerIntent.setType("*/*");
                // Only confirms that the request was queued, not that the download finished.
                Toast.makeText(mContext, "Exporting File...", Toast.LENGTH_LONG).show();
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        } catch (Throwable e) {
            // An invalid name from downloadFileName lands here as IllegalArgumentException and is
            // shown in the toast.
            Toast.makeText(mContext, "File Exporting Error ..." + e.getMessage(), Toast.LENGTH_LONG).show();
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Reduces a URL-encoded name to a bare file name, so no directory part reaches the download
     * destination: ..%2F..%2Freport.pdf decodes to ../../report.pdf and File.getName keeps
     * report.pdf. Backslashes count as separators too. An empty result, . or .. is rejected with
     * IllegalArgumentException, and the result is encoded again for the request.
     */
    private static String downloadFileName(String name) {
        String fileName = new File(Uri.decode(name).replace('\\', '/')).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return Uri.encode(fileName);
    }

    void downloadXlsFromServer(final String url) {
        if (url.contains("vnd.ms-excel")) {
            try {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The current time in milliseconds makes export names distinct for calls
                        // made at different moments.
                        String mFileName = "download_" + Calendar.getInstance().getTimeInMillis() + ".xls";
                        File file = new File(SdCardFilePaths.SD_CARD_EXPORTS_PATH + mFileName);
                        BufferedOutputStream out = null;
                        try {

                            // Creates the Downloads_Exports folder under the card path when it is
                            // absent, before the file is opened.
                            if (!new File(SdCardFilePaths.SD_CARD_PATH + "Downloads_Exports").exists())
                                FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH + "Downloads_Exports");


                            out = new BufferedOutputStream(new FileOutputStream(file));

                            // The decoded URL itself is written as the file content
                            String fileContent = URLDecoder.decode(url, "UTF-8");

                            byte[] bytes = fileContent.getBytes();
                            out.write(bytes);
                            out.flush();
                            out.close();
                            out = null;
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }

                        // Runs whether or not the write above succeeded.
                        try {
                            Intent target = new Intent(Intent.ACTION_VIEW);
                            // The authority must match a FileProvider declared in the app
                            // manifest, otherwise getUriForFile throws and the catch below only
                            // hides the spinner.
                            target.setDataAndType(FileProvider.getUriForFile(mContext, "com.lanmedex.sdp.fileprovider", file), "application/vnd.ms-excel");
                            // Grants the chosen app read access to this one content URI.
                            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            Intent intent = Intent.createChooser(target, "Open File");
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                    }
                });

                thread.start();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "File Exporting Error ..." + e.getMessage(), Toast.LENGTH_LONG).show();
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

        }

    }
}
