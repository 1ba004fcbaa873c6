/*
 * Checks a server for a newer app version and tells the user. The constructor builds a spinner,
 * which onPreExecute shows. doInBackground streams the URL given as the first argument into
 * versionupdate.txt in the temp folder; on any failure it sets isError and message instead of
 * throwing. onPostExecute then runs on the UI thread. Only when no error was recorded does it read
 * the first JSON object of that file, compare its version with the installed versionName and show
 * a dialog chosen by updatetype. The spinner is dismissed in onPostExecute's finally block,
 * whatever the outcome.
 */
package com.lanmedex.sdp.SdpAsyncTask;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerUpdateAvailable extends AsyncTask<String, String, String> {

    private AppCompatActivity mContext;
    private static String TAG = "SERVER_UPDATE_AVAILABLE";
    /**
     * Set only by doInBackground and read by onPostExecute; AsyncTask runs them in that order, so
     * the flag is settled before it is checked.
     */
    private boolean isError = false;
    private String message = "";
    private ProgressDialog progressDialog;

    public ServerUpdateAvailable(AppCompatActivity contxt) {
        this.mContext = contxt;

        // Not cancelable, so the user cannot dismiss the wait while the check runs; only
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            // Only the first argument is used; with no arguments the array access throws and is
            // caught like any other failure.
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.setConnectTimeout(DefaultValues.TIME_OUT); // 30 seconds
            conection.setReadTimeout(DefaultValues.TIME_OUT);
            conection.connect();
            File dir = new File(SdCardFilePaths.SD_CARD_PATH + "temp");
            conection.getContentLength();
            input = new BufferedInputStream(conection.getInputStream(), 8192);
            if (!dir.exists()) {
                // A folder that cannot be made fails the file below, which ends the check.
                dir.mkdirs();
            }

            Thread.sleep(10);

            // Opens with truncation, so a previous response is replaced rather than appended to.
            output = new FileOutputStream(SdCardFilePaths.SD_CARD_TEMP_PATH + "versionupdate.txt");

            byte data[] = new byte[1024];

            // Copies in 1 KB chunks and stops early if the task is cancelled; a cancelled task
            // gets onCancelled instead of onPostExecute, so a partial file is not parsed here.
            while ((count = input.read(data)) != -1 && !isCancelled()) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Throwable e) {
            isError = true;
            message = e.getMessage();
            Log.d(TAG, "doInBackground: Exception: " + ExceptionHandler.getExceptionString(e));
            e.printStackTrace();
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {

        try {
            if (!isError) {
                // Expects a JSON array whose first element has string fields version and
                // updatetype, for example [{"version":"1.3","updatetype":"2"}]; a missing field or
                // an empty array throws into the catch below, so no dialog is shown.
                JSONArray jsonArray = FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_TEMP_PATH, "versionupdate.txt");
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                String serverVersion = jsonObject.getString("version");
                String updateType = jsonObject.getString("updatetype");
                String appVersion = getApplicationVersion();
                // Any difference counts, not only a higher server version: installed 1.2 with
                // server 1.3 shows a dialog, and so would server 1.1, while equal strings
                // (ignoring case) show nothing. An empty installed version, returned when the
                // lookup fails, skips the check.
                if (!appVersion.equalsIgnoreCase("") && !appVersion.equalsIgnoreCase(serverVersion)) {
                    // Type 1 only informs; type 2 blocks the app until the user presses OK and
                    // then exits; any other type shows nothing.
                    if (updateType.equalsIgnoreCase("1")) {
                        Common.showCustomDialog(mContext, mContext.getResources().getString(R.string.Information_Title), mContext.getResources().getString(R.string.message1));
                    } else if (updateType.equalsIgnoreCase("2")) {
                        final Dialog dialog = new Dialog(mContext);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.alertdialog);
                        // Cannot be cancelled, so the OK button is the only way out.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(mContext.getResources().getString(R.string.Information_Title));
                        ((TextView) dialog.findViewById(R.id.dialog_info)).setText(mContext.getResources().getString(R.string.message2));
                        Button buttonOk = (Button) dialog.findViewById(R.id.dialog_ok);
                        buttonOk.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                try {
                                    // Finishing the activity and then calling System.exit ends the
                                    // whole process, not just this screen.
                                    mContext.finish();
                                    System.exit(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "doInBackground: Exception: " + ExceptionHandler.getExceptionString(e));
        } finally {
            Log.d(TAG, "onPostExecute: dismiss dialog");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        super.onPostExecute(file_url);
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    private String getApplicationVersion() {
        String appVersion = "";
        try {

            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return appVersion;
    }
}
