/*
 * Reads the branch's myjobs.txt job list from its output folder with Gson and answers two queries
 * for one job number, each returned as JSON text: the referenced documents stored in each form's
 * own file, and the job's form entries grouped by form type. Both queries take the form type as
 * the text before the first "-" of Form_Id, and match job numbers ignoring case against the
 * trimmed requested number. A third helper copies a file into the downloads directory on an
 * AsyncTask, showing a spinner while it copies and then a snackbar whose action opens the copy
 * with the type from getMimeType. Failures are logged and become an empty JSON array or a null
 * copy result.
 */
package com.lanmedex.sdp.JavaScript;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsUtil {

    /**
     * Walks every entry of the requested job except TF forms, opens that form's file at
     * <output><jobNo>/<type>/<jobId>/<jobId>.txt, and gathers its referenced-docs array. Example:
     * JobNo "123", Form_Id "JS-7", JobID "55" reads output + "123/JS/55/55.txt" and gives each
     * document a filePath of output + "123/JS/55/doc/" + fileName. Types not named below, such as
     * DC, add nothing.
     */
    public static String getRefrenceDocuments(String jobNumber, String branch) {
        JSONArray _refrenceDocuments = new JSONArray();
        try {
            JSONObject formObject = new JSONObject();
            JSONArray jArray = new JSONArray();
            String outputFolder = SdCardFilePaths.getFolderPathOutput(branch);
            ArrayList<MyJobs> _myjobs = new ArrayList<MyJobs>();
            String strDetails = FileUtil.readJsonFile(outputFolder, "myjobs.txt").toString();
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<MyJobs>>() {
            }.getType();
            _myjobs = gson.fromJson(strDetails, listType);
            for (int i = 0; i < _myjobs.size(); i++) {
                // A Form_Id without "-" is used whole as the type; "PM-3" gives "PM".
                String formType = _myjobs.get(i).Form_Id.split("-")[0];
                String jobNo = _myjobs.get(i).JobNo;
                String jobId = _myjobs.get(i).JobID;
                // Only the requested number is trimmed, so a stored JobNo with surrounding spaces
                // does not match.
                if (jobNo.equalsIgnoreCase(jobNumber.trim()) && !formType.equalsIgnoreCase("TF")) {
                    if (formType.equalsIgnoreCase("JS")) {
                        JSONArray jobs = FileUtil.readJsonFile(outputFolder + jobNo + "/" + formType + "/" + jobId + "/", jobId + ".txt");
                        // Only the first object in the form file is read; the other branches do
                        // the same.
                        formObject = jobs.getJSONObject(0);
                        String docFolderPath = outputFolder + jobNo + "/" + formType + "/" + jobId + "/doc/";
                        jArray = Common.getJsonArray(formObject, "JS_Referenced_Docs");
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject document = jArray.getJSONObject(j);
                            // The absolute path is written into each document object so callers
                            // can open the file from the form's doc subfolder without rebuilding
                            // the path.
                            document.put("filePath", docFolderPath + Common.getString(document, "fileName"));
                            _refrenceDocuments.put(document);
                        }
                    } else if (formType.equalsIgnoreCase("WT")) {
                        JSONArray jobs = FileUtil.readJsonFile(outputFolder + jobNo + "/" + formType + "/" + jobId + "/", jobId + ".txt");
                        formObject = jobs.getJSONObject(0);
                        String docFolderPath = outputFolder + jobNo + "/" + formType + "/" + jobId + "/doc/";
                        jArray = Common.getJsonArray(formObject, "WT_Referenced_Docs");
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject document = jArray.getJSONObject(j);
                            document.put("filePath", docFolderPath + Common.getString(document, "fileName"));
                            _refrenceDocuments.put(document);
                        }
                    } else if (formType.equalsIgnoreCase("CR") || formType.equalsIgnoreCase("PM") || formType.equalsIgnoreCase("NM") || formType.equalsIgnoreCase("FI") || formType.equalsIgnoreCase("RD") || formType.equalsIgnoreCase("RR")) {
                        JSONArray jobs = FileUtil.readJsonFile(outputFolder + jobNo + "/" + formType + "/" + jobId + "/", jobId + ".txt");
                        formObject = jobs.getJSONObject(0);
                        String docFolderPath = outputFolder + jobNo + "/" + formType + "/" + jobId + "/doc/";
                        // The six form types CR, PM, NM, FI, RD and RR all keep their documents
                        // under the one ED key.
                        jArray = Common.getJsonArray(formObject, "ED_Referenced_Docs");
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject document = jArray.getJSONObject(j);
                            document.put("filePath", docFolderPath + Common.getString(document, "fileName"));
                            _refrenceDocuments.put(document);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.d("EXCEPTION", "getRefrenceDocuments: " + ExceptionHandler.getExceptionString(e));
            // The partly filled array is replaced so a failure part-way returns "[]" rather than a
            // partial list.
            _refrenceDocuments = new JSONArray();
        }
        return _refrenceDocuments.toString();
    }

    /**
     * Sorts the job's entries into six buckets and joins them in the fixed order TF, JS, WT,
     * CR/PM/NM, FI/RD/RR, DC, keeping file order inside each bucket; entries of any other type are
     * left out. Example: file order PM-1, TF-2, JS-3 comes out as TF-2, JS-3, PM-1. Any exception
     * gives "[]".
     */
    public static String getMyJobsSummery(String jobNo, String branch) {
        ArrayList<MyJobs> summeryJobs = new ArrayList<MyJobs>();
        ArrayList<MyJobs> tf = new ArrayList<MyJobs>();
        ArrayList<MyJobs> js = new ArrayList<MyJobs>();
        ArrayList<MyJobs> wt = new ArrayList<MyJobs>();
        ArrayList<MyJobs> crPmNm = new ArrayList<MyJobs>();
        ArrayList<MyJobs> fiRdRr = new ArrayList<MyJobs>();
        ArrayList<MyJobs> dc = new ArrayList<MyJobs>();
        try {
            String outputFolder = SdCardFilePaths.getFolderPathOutput(branch);
            ArrayList<MyJobs> _myjobs = new ArrayList<MyJobs>();
            String strDetails = FileUtil.readJsonFile(outputFolder, "myjobs.txt").toString();
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<MyJobs>>() {
            }.getType();
            _myjobs = gson.fromJson(strDetails, listType);
            for (int i = 0; i < _myjobs.size(); i++) {
                String formType = _myjobs.get(i).Form_Id.split("-")[0];
                String joNo = _myjobs.get(i).JobNo;
                if (joNo.equalsIgnoreCase(jobNo.trim())) {
                    if (formType.equalsIgnoreCase("TF")) {
                        tf.add(_myjobs.get(i));
                    } else if (formType.equalsIgnoreCase("JS")) {
                        js.add(_myjobs.get(i));
                    } else if (formType.equalsIgnoreCase("WT")) {
                        wt.add(_myjobs.get(i));
                    } else if (formType.equalsIgnoreCase("CR") || formType.equalsIgnoreCase("PM") || formType.equalsIgnoreCase("NM")) {
                        crPmNm.add(_myjobs.get(i));
                    } else if (formType.equalsIgnoreCase("FI") || formType.equalsIgnoreCase("RD") || formType.equalsIgnoreCase("RR")) {
                        fiRdRr.add(_myjobs.get(i));
                    } else if (formType.equalsIgnoreCase("DC")) {
                        dc.add(_myjobs.get(i));
                    }

                }
            }
            if (!tf.isEmpty()) summeryJobs.addAll(tf);
            if (!js.isEmpty()) summeryJobs.addAll(js);
            if (!wt.isEmpty()) summeryJobs.addAll(wt);
            if (!crPmNm.isEmpty()) summeryJobs.addAll(crPmNm);
            if (!fiRdRr.isEmpty()) summeryJobs.addAll(fiRdRr);
            if (!dc.isEmpty()) summeryJobs.addAll(dc);
            return new Gson().toJson(summeryJobs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "[]";
    }

    /**
     * Returns at once; fileName is the full source path, handed to the task as its only parameter,
     * and rlContainer is the view the snackbar attaches to. As an AsyncTask, it has to be started
     * on the UI thread.
     */
    public static void copyFileToDownloadsDir(final String fileName, final Context context, final RelativeLayout rlContainer) throws Throwable{

        new AsyncTask<String, Void, String>() {

            // Created in onPreExecute and dismissed in onPostExecute whether or not the copy
            // worked.
            private ProgressDialog mProgressDialog;
            private boolean isError = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // With a null context there is no spinner here and no snackbar later; the copy
                    // itself still runs.
                    if (context != null) {
                        mProgressDialog = new ProgressDialog(context);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setMessage(context.getString(R.string.please_wait));

                        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The destination directory is made before the background copy starts so that the
                // copy has a folder to write into.
                File file = new File(SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }


            @Override
            protected String doInBackground(String... strings) {
                try {
                    String destinationFileName = "";
                    String sourcePath = strings[0];
                    // The name is everything after the last "/": "/x/doc/Report.PDF" gives
                    // "Report.PDF".
                    destinationFileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                    String originalFileName = destinationFileName;
                    int count = 0;
                    // Prefix "(n)_" until the name is free in the downloads directory
                    while (new File(SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY + "/" + destinationFileName.toLowerCase()).exists()) {
                        // Example: if "report.pdf" already exists, the next try is
                        // "(1)_Report.PDF", checked as "(1)_report.pdf", then "(2)_Report.PDF",
                        // until the name is free. The lowercased form is both checked and written.
                        count++;
                        destinationFileName = "(" + count + ")_" + originalFileName;
                    }
                    if (new File(sourcePath).exists()) {
                        FileUtil.copyFile(sourcePath, SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY + "/" + destinationFileName.toLowerCase());
                        // The lowercased name goes to onPostExecute, which builds the path to open
                        // from it; null, returned for a missing source or an error, means no
                        // snackbar.
                        return destinationFileName.toLowerCase();
                    } else {
                        Log.d("EXCEPTION", "doInBackground: File Not Found at: " + sourcePath);
                    }
                } catch (Throwable e) {
                    Log.d("EXCEPTION", "moveRefrenceAttachmentToDownloadsDir: " + ExceptionHandler.getExceptionString(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(final String destinationFileName) {
                super.onPostExecute(destinationFileName);
                if (destinationFileName != null && context != null) {
                    Snackbar snackbar = Snackbar.make(rlContainer, "Downloaded Successfully.", Snackbar.LENGTH_LONG);
                    snackbar.setAction("View", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent();
                                String destinationFilePath = SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY + "/" + destinationFileName;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Uri imageUri = FileProvider.getUriForFile(
                                            context,
                                            "com.lanmedex.sdp.fileprovider",
                                            new File(destinationFilePath));
                                    // The type can be null when the extension is unknown.
                                    intent.setDataAndType(imageUri, getMimeType(destinationFilePath));
                                } else {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(destinationFilePath)), getMimeType(destinationFilePath));
                                }
                                context.startActivity(intent);
                            } catch (Throwable e) {
                                Log.i("", e.getMessage());
                                // Failures such as no installed app handling the type are shown to
                                // the user in a dialog.
                                Common.showCustomDialog(context, context.getString(R.string.Information_Title), ExceptionHandler.getExceptionString(e));
                            }
                        }
                    });
                    snackbar.setActionTextColor(context.getResources().getColor(R.color.light_blue));
                    View sbView = snackbar.getView();
                    // Uses the support library's snackbar_text view to recolour the message text
                    // white.
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }

                // Runs for success and failure alike, so the spinner never stays up after the task
                // ends.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }

        }.execute(fileName);
    }


    /**
     * Takes the extension from the path with MimeTypeMap and looks up its MIME type, giving null
     * when no type is known. Example: "/d/report.pdf" gives "pdf", then "application/pdf".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

}
