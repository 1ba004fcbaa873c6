/*
 * Hosts the main dashboard as a WebView that loads local HTML forms from the SD card forms folder
 * and exposes native services to their scripts through one JavaScriptInterface registered as
 * "AndroidFunction". loadDashboard configures the WebView and wires callbacks for camera, gallery,
 * file picking, dialogs, progress, syncing, server checks and online pages. Results flow back into
 * the page by loading "javascript:" URLs. onBackPressed and the bridge's backButton callback walk
 * the WebView history to choose a parent page per form type, and often set
 * Common.needToScheduleBackgroundSyncing. Image results are stored as Base64 in
 * JavaScriptInterface.imageBase64Value before setImage is called, and on Android M and later an
 * auto-update sync waits for storage and camera permissions.
 */
package com.lanmedex.sdp.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.kosalgeek.android.photoutil.CameraPhoto;
import com.kosalgeek.android.photoutil.GalleryPhoto;
import com.kosalgeek.android.photoutil.ImageLoader;
import com.lanmedex.sdp.Downloader.SingleInstance;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.JavaScript.JobsUtil;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.SyncType;
import com.lanmedex.sdp.WebViewClients.AppWebChormeClient;
import com.lanmedex.sdp.WebViewClients.AppWebViewClientDashboard;
import com.lanmedex.sdp.interfaces.DashboardWebViewActionsListener;
import com.lanmedex.sdp.interfaces.UtilInterfaces;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements DashboardWebViewActionsListener so that, once onResume assigns this activity to
 * mDashboardWebViewListener, other code can reload the WebView, load a URL into it or read its
 * current URL through the three interface methods near the end of the class.
 */
public class DashboardActivity extends BaseActivity implements DashboardWebViewActionsListener {
    private static final String TAG = "DASHBOARD_ACTIVITY";
    /**
     * Request code for the permission requests made by checkRuntimePermissions and its retry
     * dialogs; onRequestPermissionsResult evaluates grants only for this code and starts the sync
     * when both permissions are granted.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Request code used only by showPermissionDeniedDialog; results with this code fall to the
     * default branch of onRequestPermissionsResult and are passed to the superclass unchanged.
     */
    private static final int PERMISSIONS_REQUEST_All = 100;
    /**
     * Absolute path of the file made by createImageFile in the camera flow for Android N and
     * later; onActivityResult reads it back after capture, so it has to be set before the capture
     * intent starts.
     */
    String mCurrentPhotoPath = "";
    /**
     * Created fresh for each gallery request and read again in onActivityResult to resolve the
     * returned URI into a file path, so it must not be replaced between the request and its
     * result.
     */
    GalleryPhoto galleryPhoto;
    /**
     * The two permissions requested again from the denied dialog; they are the same two that
     * onRequestPermissionsResult requires before syncing.
     */
    private static final String[] PERMISSIONS_LIST = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Used only in the camera flow before Android N; the path it reports is read back in
     * onActivityResult.
     */
    private CameraPhoto cameraPhoto;
    private PreferenceUtils mPreferenceUtils;
    /**
     * Collects every permission addPermission finds missing; it is a field so the OK listeners of
     * the explanation and retry dialogs can request the same list later.
     */
    private List<String> permissionsList = new ArrayList<>();

    /**
     * The activity itself, kept so anonymous callbacks can use it as a Context, build dialogs on
     * it or finish it.
     */
    private AppCompatActivity mContext;
    /**
     * Spinner shown by the bridge's progress callbacks and by the online-URL loaders; it is a
     * different dialog from the pDialog owned by the WebView client.
     */
    private ProgressDialog pDialog = null;
    private WebView wvDashboard;
    private AppWebChormeClient appWebChormeClient;
    /**
     * True for two seconds after the first back press on the dashboard page; a second press inside
     * that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Navigation client attached to the WebView; its pDialog is shown while back navigation loads
     * a parent page and dismissed before message dialogs appear.
     */
    private AppWebViewClientDashboard appWebViewClients;
    private boolean isError = false, isLast = false, isCancelled;
    /**
     * Subfolder name passed by the page with a camera request; when it is not empty,
     * onActivityResult also saves the full-resolution capture under it.
     */
    private String folderNameInPictures = "";

    /**
     * If the image is loaded from camera then it is required to rotate some times
     * therefore this is used
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        // EXIF data is read from the file path of the URI, so the URI has to be a file URI such as
        // those onActivityResult builds from plain paths.
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        // A missing orientation tag reads as normal, which sends the bitmap through the default
        // branch unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations are handled; mirrored or transposed orientation values
        // fall to default and the input bitmap is returned as is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering on; for 90 or 270 the width and
     * height swap, so a 512x384 input becomes 384x512. The source is recycled here, so callers may
     * use only the returned bitmap afterwards.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix,
                true);
        source.recycle();
        return rotatedBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes uncaught exceptions from any thread to ExceptionHandler; it is installed first so
        // failures in the rest of setup are reported through it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        // Runs before setContentView, so any locale change it makes is already in place when the
        // layout is inflated.
        LocaleHandler.getInstance(this).updateLocale();
        setContentView(R.layout.activity_dashboard); // Main Dashboard layout
        mContext = this;
        mPreferenceUtils = PreferenceUtils.getDefaultInstance(this);
        // initializing  progressDialog
        pDialog = Common.getInstanceProgressDialog(mContext, getResources().getString(R.string.please_wait), ProgressDialog.STYLE_SPINNER);
        // Created before loadDashboard because that method attaches this client to the WebView,
        // and several methods here read its pDialog.
        appWebViewClients = new AppWebViewClientDashboard(mContext);
        // Has to run before loadDashboard, which uses wvDashboard without a null check.
        initView();
        // finishing the activity if there is no the user information
        if (Common.getUserJsonObject(this) == null)
            finish();
        // create the temp folder in the SDCard if not there
        try {
            // Failures are printed and otherwise ignored, so a missing or unwritable SD card path
            // does not stop the dashboard from loading.
            FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH + "temp");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // loading the Dashboard
        loadDashboard();
        // Checking whether to update  or not
        if (Common.isAutoUpdate) {
            // Before M permissions are granted at install time, so the sync starts straight away;
            // on M and later checkRuntimePermissions starts it only after storage and camera
            // access are granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkRuntimePermissions();
            } else {
                updateDownload();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "In Start Method");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Reapplied on each resume, as in onCreate and onConfigurationChanged, so pages loaded
        // after returning use the current locale.
        LocaleHandler.getInstance(this).updateLocale();
        /// setting the listener so that we can get callback for the Events of web view
        mDashboardWebViewListener = this;
        // A null URL means nothing has loaded yet; that case, the dashboard, the job list, and the
        // timesheet pages while Common.BackButtonAllow is true are all reloaded, and background
        // syncing is flagged for them.
        String url = getWebViewUrl();
        if (url == null || url.contains("Dashboard_Sup.html") ||
                url.contains("MyJobs.html") ||
                (url.contains("MyTimeSheet.html") && Common.BackButtonAllow)
                || (url.contains("AddTimeSheet.html") && Common.BackButtonAllow)) {
            Common.needToScheduleBackgroundSyncing = true;
            // The reload runs inside the page through location.reload(true) rather than through
            // WebView.reload, so it reloads whatever page the WebView currently shows.
            reloadUrlInWebView("javascript:window.location.reload( true )");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "In Pause Method");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Closes the activity when no user record is found on returning from the background, the
        // same check onCreate makes.
        if (Common.getUserJsonObject(this) == null)
            finish();
        Log.d(TAG, "In Restart Method");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "In Stop Method");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale whenever the configuration changes, since a new Configuration
        // can carry a different locale.
        LocaleHandler.getInstance(this).updateLocale();
    }

    /**
     * Non-cancelable dialog that either requests PERMISSIONS_LIST again under
     * PERMISSIONS_REQUEST_All or cancels and finishes the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDeniedDialog() {
        // Building a custom dialog for the permission request
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_permission_denied_title));
        builder.setMessage(getString(R.string.dialog_permission_denied_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_permission_denied_positive_btn),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(PERMISSIONS_LIST, PERMISSIONS_REQUEST_All);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.dialog_permission_denied_negative_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mContext.finish();
                    }
                });
        AlertDialog permissionAlert = builder.create();
        permissionAlert.show();
    }

    /**
     * Caches the WebView from the layout; every WebView call in this class goes through this
     * field.
     */
    public void initView() {
        wvDashboard = (WebView) findViewById(R.id.wv_dashboard);
    }

    @Override
    public void onBackPressed() {
        // The current URL decides the route: on the dashboard page, or with no URL, back needs a
        // double press to exit; on any other page a parent page is chosen, usually from the
        // WebView history.
        final String currUrl = getWebViewUrl();
        Log.d(TAG, "onBackPressed: ");
        if (currUrl == null || currUrl.isEmpty() || currUrl.contains("Dashboard_Sup.html")) {
            // setting the flag to reload the records from the server or files when the app is visible on the screen
            Common.needToScheduleBackgroundSyncing = true;
            // Second press inside the two-second window: the system back handling finishes the
            // activity.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            // This already runs on the main thread, where runOnUiThread executes the toast
            // immediately.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, getResources().getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT).show();
                }
            });

            // Clears the flag after 2000 ms; presses at 0 ms and 1500 ms exit, while presses at 0
            // ms and 2500 ms just show the toast twice.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            // Shows the navigation client's spinner before a parent page loads; the branches that
            // load nothing dismiss it again.
            if (appWebViewClients.pDialog != null && !appWebViewClients.pDialog.isShowing())
                appWebViewClients.pDialog.show();
            // Snapshot of the history; each loop below scans from the entry just before the
            // current one down to index 0, so the nearest matching ancestor wins.
            WebBackForwardList mWebBackForwardList = wvDashboard.copyBackForwardList();
            if (currUrl.contains("Warranty.html")) {
                Log.d(TAG, "onBackPressed: warranty");
                // Nearest JobSummary, MyJobs or dashboard entry wins; with history [Dashboard,
                // MyJobs, JobSummary, Warranty] and current index 3, index 2 is checked first and
                // JobSummary is chosen.
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("JobSummary.html")) {
                        // Hands the target URL to the page's backButton JavaScript function
                        // instead of loading it in the WebView directly.
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("MyJobs.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("Dashboard_Sup.html")) {
                        // setting the flag to reload the records from the server or files when the app is visible on the screen
                        Common.needToScheduleBackgroundSyncing = true;
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    }
                }
                // No ancestor matched, so the dashboard page in the forms folder is passed to
                // backButton as the fallback.
                wvDashboard.loadUrl("javascript: backButton(\"" + SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html" + "\");");
            }
            else if (currUrl.contains("ConditionReport.html") || currUrl.contains("NewMachine.html") || currUrl.contains("PMChecks.html") || currUrl.contains("FinalInspection.html") || currUrl.contains("RentalDelivery.html") || currUrl.contains("RentalReceiving.html")) {
                // The six checklist-style forms use the same ancestor search as Warranty, but also
                // flag a background sync after the fallback.
                Log.d(TAG, "onBackPressed: condition reports");
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("JobSummary.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("MyJobs.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("Dashboard_Sup.html")) {
                        // setting the flag to reload the records from the server or files when the app is visible on the screen
                        Common.needToScheduleBackgroundSyncing = true;
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    }
                }
                wvDashboard.loadUrl("javascript: backButton(\"" + SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html" + "\");");
                // setting the flag to reload the records from the server or files when the app is visible on the screen
                Common.needToScheduleBackgroundSyncing = true;
            }
            else if (currUrl.contains("DozerTrackChecks.html")) {
                // Same ancestor search and fallback as the checklist forms above, including the
                // sync flag.
                Log.d(TAG, "onBackPressed: dozer track checks");
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("JobSummary.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("MyJobs.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("Dashboard_Sup.html")) {
                        // setting the flag to reload the records from the server or files when the app is visible on the screen
                        Common.needToScheduleBackgroundSyncing = true;
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    }
                }
                wvDashboard.loadUrl("javascript: backButton(\"" + SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html" + "\");");
                // setting the flag to reload the records from the server or files when the app is visible on the screen
                Common.needToScheduleBackgroundSyncing = true;
            }
            else if (currUrl.toLowerCase().contains("Jsea_Page1.html".toLowerCase())) {
                // The first JSEA page is matched without regard to case and, unlike the other
                // forms, loads the parent URL directly instead of going through the page's
                // backButton function.
                Log.d(TAG, "onBackPressed: JSEA 1");
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("JobSummary.html")) {
                        wvDashboard.loadUrl(url);
                        return;
                    } else if (url.contains("MyJobs.html")) {
                        wvDashboard.loadUrl(url);
                        return;
                    } else if (url.contains("Dashboard_Sup.html")) {
                        // clearing the History
                        wvDashboard.clearHistory();
                        // setting the flag to reload the records from the server or files when the app is visible on the screen
                        Common.needToScheduleBackgroundSyncing = true;
                        // Loaded after the history was cleared, so the dashboard becomes the start
                        // of the remaining history.
                        wvDashboard.loadUrl(url);
                        return;
                    }
                }
                // Fallback to the dashboard when the history holds none of the three parent pages.
                wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html");
                // setting the flag to reload the records from the server or files when the app is visible on the screen
                Common.needToScheduleBackgroundSyncing = true;
            } else if (currUrl.toLowerCase().contains("Jsea_Page2.html".toLowerCase())) {
                // The second JSEA page goes back to the nearest first page; the fallback passes
                // only the bare file name to backButton, leaving the page to resolve it.
                Log.d(TAG, "onBackPressed: JSEA 2");
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("Jsea_Page1.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    }
                }
                wvDashboard.loadUrl("javascript: backButton(\"" + "Jsea_Page1.html" + "\");");
            }
            else if (currUrl.contains("TakeFive_Page1.html") || currUrl.contains("TakeFive_Page1_Old.html")) {
                // Both Take Five variants use the Warranty ancestor search; their fallback does
                // not set the sync flag.
                Log.d(TAG, "onBackPressed: TAKE FIVE 1");
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("JobSummary.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("MyJobs.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    } else if (url.contains("Dashboard_Sup.html")) {
                        // setting the flag to reload the records from the server or files when the app is visible on the screen
                        Common.needToScheduleBackgroundSyncing = true;
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    }
                }
                wvDashboard.loadUrl("javascript: backButton(\"" + SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html" + "\");");
            }
            else if (currUrl.contains("TimeSheetForm.html")) {
                // The timesheet form goes back to the nearest MyTimeSheet entry or, with none in
                // history, to MyTimeSheet in the forms folder.
                Log.d(TAG, "onBackPressed: timesheet form");
                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                    if (url.contains("MyTimeSheet.html")) {
                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                        return;
                    }
                }
                wvDashboard.loadUrl("javascript: backButton(\"" + SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "MyTimeSheet.html" + "\");");
            } else if (currUrl.contains("JobSummary.html")) {
                Log.d(TAG, "onBackPressed: Job Summery");
                // The job summary always returns to the job list, regardless of history.
                wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "MyJobs.html");
            } else if (currUrl.contains("AddTimeSheet.html")) {
                Log.d(TAG, "onBackPressed: Add TimeSheet");
                // While Common.BackButtonAllow is false, back does nothing here except hide the
                // spinner shown above.
                if (Common.BackButtonAllow) {
                    for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                        String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                        if (url.contains("MyTimeSheet.html")) {
                            // Loaded directly rather than through the page's backButton function.
                            wvDashboard.loadUrl(url);
                            return;
                        }
                    }
                    Log.d(TAG, "onBackPressed: Add TimeSheet go back");
                    wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "MyTimeSheet.html");
                } else {
                    dismissPDialog(appWebViewClients.pDialog);
                }

            } else if (currUrl.contains("MyTimeSheet.html")) {
                Log.d(TAG, "onBackPressed: My Job or My Time");
                if (Common.BackButtonAllow) {
                    // setting the flag to reload the records from the server or files when the app is visible on the screen
                    Common.needToScheduleBackgroundSyncing = true;
                    // Whichever of the dashboard or a job summary is nearer in history is loaded;
                    // with neither present the dashboard is loaded from the forms folder.
                    for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                        String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();

                        if (url.contains("Dashboard_Sup.html") || url.contains("JobSummary.html")) {
                            wvDashboard.loadUrl(url);
                            return;
                        }
                    }
                    wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html");
                } else {
                    // Back is blocked while Common.BackButtonAllow is false; only the spinner
                    // shown above is removed.
                    dismissPDialog(appWebViewClients.pDialog);
                }
            } else if (currUrl.contains("MyJobs.html")) {
                Log.d(TAG, "onBackPressed: My Job or My Time");
                // The job list always returns to the dashboard and flags a sync so the records are
                // reloaded.
                wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html");
                // setting the flag to reload the records from the server or files when the app is visible on the screen
                Common.needToScheduleBackgroundSyncing = true;
            } else {
                // Pages with no rule reset to the dashboard, and the history is cleared before it
                // loads.
                Log.d(TAG, "onBackPressed: No History Matched Simple Go Back");
                Log.d(TAG, "onBackPressed: no webview history");
                wvDashboard.clearHistory();
                wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html");
                // setting the flag to reload the records from the server or files when the app is visible on the screen
                Common.needToScheduleBackgroundSyncing = true;
            }
        }
    }

    /**
     * Loads the dashboard page, enables JavaScript, file access and DOM storage, attaches the
     * WebView client, and registers one JavaScriptInterface whose callbacks the page's scripts
     * reach as AndroidFunction.
     */
    public void loadDashboard() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appWebViewClients.pDialog != null && !appWebViewClients.pDialog.isShowing()) {
                            appWebViewClients.pDialog.isShowing();
                        }
                    }
                });
            }
        });
        WebSettings webSettings = wvDashboard.getSettings();
        wvDashboard.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Dashboard_Sup.html");
        // JavaScript has to be on for the AndroidFunction bridge and for every "javascript:" URL
        // this class loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // The forms are loaded from a local folder, so the WebView must be allowed to read files.
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Remote debugging of WebView content is turned on for API levels above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets scripts in file pages read other file URLs; the setting exists only from Jelly
            // Bean onward, hence the version check.
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        wvDashboard.setWebViewClient(appWebViewClients);
        // One bridge object carries every callback set below; the page can reach it only after
        // addJavascriptInterface runs at the end of this method.
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        jsi.setOnTakeCameraCallback(new JavaScriptInterface.OnTakeImage() {
            @Override
            public void onTakeCamera(String folderName) {
                // Stored for onActivityResult, which saves a full-size copy under this name when
                // it is not empty.
                folderNameInPictures = folderName;
                // On N and later the camera receives a FileProvider content URI; earlier versions
                // use CameraPhoto's own photo file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dispatchTakePictureIntent();
                } else {
                    cameraPhoto = new CameraPhoto(mContext);
                    Intent intent = null;
                    try {
                        intent = cameraPhoto.takePhotoIntent();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without an intent there is nothing to start, so the request ends after
                        // the stack trace is printed and the page gets no image.
                        return;
                    }

                    startActivityForResult(intent, DefaultValues.CAMERA_REQUEST);
                }
            }

            @Override
            public void onTakeGallery() {
                // A new GalleryPhoto per request; onActivityResult reads this same instance when
                // the picked image comes back.
                galleryPhoto = new GalleryPhoto(mContext);
                startActivityForResult(galleryPhoto.openGalleryIntent(), DefaultValues.GALLERY_REQUEST);
            }
        });
        jsi.setOnFileChooser(new JavaScriptInterface.OnFileChooser() {
            @Override
            public void onOpenFileManager() {
                // The picked file comes back under REQUEST_CHOOSER, where its local path is passed
                // to the page's setDocumentPathtoHtml.
                Intent getContentIntent = FileUtils.createGetContentIntent();
                Intent intent = Intent.createChooser(getContentIntent, getResources().getString(R.string.select_a_file));
                startActivityForResult(intent, DefaultValues.REQUEST_CHOOSER);
            }
        });
        jsi.showMessage(new JavaScriptInterface.MessageDialog() {
            @Override
            public void showMessageDialog(String message) {
                Common.showCustomDialog(mContext, getResources().getString(R.string.alert), message);
            }

            @Override
            public void showMessageDialog(String title, String message) {
                Common.showCustomDialog(mContext, title, message);
            }

            @Override
            public void showMessageDialog(String title, String info, final String url) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.messagedialog);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView txtInfo = (TextView) dialog.findViewById(R.id.dialog_info);
                txtTitle.setText(title);
                txtInfo.setText(info);

                Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // WebView methods must be called on the UI thread; posting to the
                            // WebView ensures that whatever thread the bridge callback arrives on.
                            wvDashboard.post(new Runnable() {
                                @Override
                                public void run() {
                                    String urlToLoad = url;
                                    if (!url.contains("file") && !url.contains("logout") && !url.contains("validate_TakeFive_Form")) {
                                        urlToLoad = SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + url;
                                    }
                                    wvDashboard.loadUrl(urlToLoad);
                                    dialog.dismiss();
                                }
                            });
                        } catch (Throwable e) {
                            Log.e(TAG, ExceptionHandler.getExceptionString(e));
                            dialog.dismiss();
                        }
                    }
                });
                // The navigation spinner is hidden before the dialog is shown so it does not stay
                // on top of it.
                dismissPDialog(appWebViewClients.pDialog);
                dialog.show();
            }

            @Override
            public void showConfirmationMessage(final String title, String info, final String methodForYes, final String methodForNo) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.messagedialog);
                // Neither the back key nor a tap outside closes it, so one of the two buttons has
                // to be chosen.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView txtInfo = (TextView) dialog.findViewById(R.id.dialog_info);
                txtTitle.setText(title);
                txtInfo.setText(info);

                Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wvDashboard.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty string means no action for this button; the dialog is
                                // still dismissed.
                                if (!methodForNo.isEmpty()) {
                                    wvDashboard.loadUrl(methodForNo);
                                }
                                try {
                                    dialog.dismiss();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            wvDashboard.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!methodForYes.isEmpty()) {
                                        wvDashboard.loadUrl(methodForYes);
                                    }
                                    try {
                                        dialog.dismiss();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            Log.e(TAG, ExceptionHandler.getExceptionString(e));
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
        jsi.onProgressBar(new JavaScriptInterface.LoadingProgressBar() {
            @Override
            public void showLoadingProgressBar() {
                // Reuses pDialog when it exists and creates it otherwise; the last check shows it
                // if either branch left it hidden.
                wvDashboard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) {
                            if (!pDialog.isShowing()) {
                                pDialog.setMessage(getResources().getString(R.string.please_wait));
                                pDialog.show();
                            }
                        } else {
                            // Recreated with the same message and spinner style as in onCreate.
                            pDialog = Common.getInstanceProgressDialog(mContext, getResources().getString(R.string.please_wait), ProgressDialog.STYLE_SPINNER);
                            if (pDialog != null) {
                                pDialog.show();
                            }
                        }
                        if (pDialog != null && !pDialog.isShowing()) {
                            pDialog.show();
                        }
                    }
                });
            }

            @Override
            public void hideLoadingProgressBar() {
                wvDashboard.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismisses only when the dialog exists and is showing.
                        dismissPDialog(pDialog);
                    }
                });
            }
        });

        jsi.onReportIntertface(new JavaScriptInterface.ReportInterface() {
            @Override
            public void showReport(String url) {
                // Report reads its URL from a static field, so the field is set before the
                // activity starts.
                Intent intent = new Intent(mContext, Report.class);
                Report.url = url;
                startActivity(intent);
            }

            @Override
            public void closeReport() {

            }

            @Override
            public void exportReport(String urlOrData, String from) {

            }

            @Override
            public String getReportJson() {
                return null;
            }
        });
        jsi.setSync(new JavaScriptInterface.Sync() {
            @Override
            public void uploadData() {
                // Each sync callback maps to one SyncType, and all four pass true as the third
                // argument.
                Common.initiateSyncing(DashboardActivity.this, SyncType.UPLOAD_JOBS, true);
            }

            @Override
            public void downloadData() {
                Common.initiateSyncing(DashboardActivity.this, SyncType.DOWNLOAD_JOBS, true);
            }

            @Override
            public void syncData() {
                Common.initiateSyncing(DashboardActivity.this, SyncType.ALL, true);
            }

            @Override
            public void downloadCases(String jSonNewCases) {
                // The JSON of new cases from the page is passed through to the case download
                // unchanged.
                Common.initiateDownloadCase(DashboardActivity.this, SyncType.DOWNLOAD_MY_TIME_CASES, true, jSonNewCases);
            }

        });

        jsi.setUtilInterfaces(new UtilInterfaces() {
            @Override
            public void copyFileToDownloadsDir(String from) {
                try {
                    // Copies the file with the help of the root layout; any failure is only
                    // logged, so the page receives no error.
                    JobsUtil.copyFileToDownloadsDir(from, mContext, (RelativeLayout) findViewById(R.id.activity_main));
                } catch (Throwable e) {
                    Log.d(TAG, "copyFileToDownloadsDir: " + ExceptionHandler.getExceptionString(e));
                }
            }
        });
        jsi.setServerCheckInterface(new JavaScriptInterface.ServerCheckInterface() {
            @Override
            public void checkServerAvailable() {

                // Without a network the server is reported unavailable at once; otherwise
                // Common.checkServerAccessible decides and calls back with success or a
                // VolleyError.
                if (Common.isNetworkConnected(mContext)) {
                    Common.checkServerAccessible(mContext, new Common.ServerCheckInterface() {
                        @Override
                        public void serverAvailableCallback() {
                            try {
                                Log.d(TAG, "checkServerAvailable: serverAvailableCallback: ");
                                // Tells the page the server answered by calling its
                                // serverAvailable function.
                                wvDashboard.loadUrl("javascript: serverAvailable();");
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        @Override
                        public void errorResponceCallback(VolleyError error) {
                            try {
                                String error_msg = "";
                                // The three connection-type errors share one message, a timeout
                                // gets its own, and any other error is sent as its full exception
                                // text.
                                if (error instanceof NoConnectionError) {
                                    error_msg = mContext.getString(R.string.network_connection_failed);
                                } else if (error instanceof ServerError) {
                                    error_msg = mContext.getString(R.string.network_connection_failed);
                                } else if (error instanceof NetworkError) {
                                    error_msg = mContext.getString(R.string.network_connection_failed);
                                } else if (error instanceof TimeoutError) {
                                    error_msg = mContext.getString(R.string.timeout_exception_message);
                                } else {
                                    error_msg = ExceptionHandler.getExceptionString(error);
                                }
                                Log.d(TAG, "checkServerAvailable: errorResponceCallback: ");
                                // The message is escaped because it is placed inside a
                                // single-quoted JavaScript string, where an unescaped quote would
                                // end the string early.
                                wvDashboard.loadUrl("javascript: serverNotAvailable('" + escapeMetaCharacters(error_msg) + "');");
                            } catch (Throwable e) {
                                Log.d(TAG, "errorResponceCallback: " + ExceptionHandler.getExceptionString(e));
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    try {
                        Log.d(TAG, "checkServerAvailable: Network not connected");
                        // Posted to the WebView so the load runs on the UI thread even when this
                        // callback does not.
                        wvDashboard.post(new Runnable() {

                            @Override
                            public void run() {
                                wvDashboard.loadUrl("javascript: serverNotAvailable('" + escapeMetaCharacters(getString(R.string.unable_to_conect_server)) + "');");
                            }
                        });

                    } catch (Throwable e) {
                        Log.d(TAG, "checkServerAvailable: " + ExceptionHandler.getExceptionString(e));
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void getDataFromService(String caseNum, String oldCaseNum, String equipId, String modelId, String formType) {


                String url;
                // DC forms always use the job-list service with equipment and model IDs; other
                // forms use it only when an old case number is given. For form type PM with an
                // empty old case number the URL is URL_GET_DATA_SERVICE plus caseNum, language and
                // FormType, joined with "&&".
                if (formType.equalsIgnoreCase("DC")) {
                    url = DefaultValues.URL_GET_JOBLISTDATA_SERVICE + "caseNum=" + caseNum +
                            "&&oldCaseNum=" + oldCaseNum + "&&EquipmentID=" + equipId + "&&ModelID=" + modelId + "&&language="
                            + LocaleHandler.getInstance(mContext).getCurrentLocale();
                    if (!formType.isEmpty()) {
                        Log.d(TAG, "getDataFromService: FormType = " + formType);
                        url = url + "&&FormType=" + formType;
                    }
                } else {
                    // An empty old case number selects the plain data service, which takes only
                    // the case number and language.
                    if (oldCaseNum.isEmpty()) {
                        url = DefaultValues.URL_GET_DATA_SERVICE + "caseNum=" + caseNum + "&&language="
                                + LocaleHandler.getInstance(mContext).getCurrentLocale();
                    } else {
                        url = DefaultValues.URL_GET_JOBLISTDATA_SERVICE + "caseNum=" + caseNum +
                                "&&oldCaseNum=" + oldCaseNum + "&&language="
                                + LocaleHandler.getInstance(mContext).getCurrentLocale();
                    }
                    if (!formType.isEmpty()) {
                        Log.d(TAG, "getDataFromService: FormType = " + formType);
                        url = url + "&&FormType=" + formType;
                    }
                }
                // The finished URL, including any FormType, is logged before the request is built.
                Log.d(TAG, "getDataFromService: requested url= " + url);
                final StringRequest req = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Line breaks are dropped from the body before parsing; a body
                                    // that is not a JSON object throws and is reported through the
                                    // catch below.
                                    response = response.replaceAll("\n", "");
                                    JSONObject dataObject = new JSONObject(response);
                                    String exceptionMessage = Common.getString(dataObject, "ExceptionMessage");
                                    // A blank ExceptionMessage counts as success and the whole
                                    // object goes to populateDownloadedData; otherwise the message
                                    // goes to serverNotAvailable.
                                    if (exceptionMessage.trim().equalsIgnoreCase("")) {
                                        wvDashboard.loadUrl("javascript: populateDownloadedData('" + escapeMetaCharacters(dataObject.toString()) + "');");
                                    } else {
                                        String caseNoMessage = Common.getString(dataObject, "allJobsFinalized");
                                        // When allJobsFinalized is "false" the message is extended
                                        // to explain that the case number cannot be changed.
                                        if (caseNoMessage.equalsIgnoreCase("false")) {
                                            exceptionMessage = exceptionMessage + " " + getString(R.string.case_no_cannot_be_changed_as_existing_case_no_contains_non_finalised_forms);
                                        }
                                        wvDashboard.loadUrl("javascript: serverNotAvailable('" + escapeMetaCharacters(exceptionMessage) + "');");
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                    // The exception text is repeated in three forms and sent to
                                    // the page escaped.
                                    String error_msg = ex + "  " + ex.getMessage() + "  " + ex.toString();
                                    wvDashboard.loadUrl("javascript: serverNotAvailable('" + escapeMetaCharacters(error_msg) + "');");
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String error_msg = "";
                        if (error instanceof NoConnectionError) {
                            error_msg = mContext.getString(R.string.network_connection_failed);
                        } else if (error instanceof ServerError) {
                            error_msg = mContext.getString(R.string.network_connection_failed);
                        } else if (error instanceof NetworkError) {
                            error_msg = mContext.getString(R.string.network_connection_failed);
                        } else if (error instanceof TimeoutError) {
                            error_msg = mContext.getString(R.string.timeout_exception_message);
                        } else {
                            error_msg = ExceptionHandler.getExceptionString(error);
                        }
                        wvDashboard.loadUrl("javascript: serverNotAvailable('" + escapeMetaCharacters(error_msg) + "');");
                    }
                });
                // Timeout and retry count come from DefaultValues, with Volley's default backoff
                // multiplier.
                req.setRetryPolicy(new DefaultRetryPolicy(DefaultValues.TIME_OUT, DefaultValues.MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Queued on the shared request queue from SingleInstance; Volley delivers
                // responses on the main thread by default, so the listeners call the WebView
                // directly.
                SingleInstance.getInstance(mContext).addToRequestQueue(req);

            }
        });

        jsi.setDashboardInterface(new JavaScriptInterface.DashboardInterface() {
            @Override
            public void backButton() {
                wvDashboard.post(new Runnable() {
                    @Override
                    public void run() {
                        // Acts only when the WebView can go back: JSEA page two asks before
                        // leaving with unsaved changes, the timesheet form returns to MyTimeSheet,
                        // and other pages are left as they are.
                        String currentUrl = getWebViewUrl();
                        WebBackForwardList mWebBackForwardList = wvDashboard.copyBackForwardList();
                        if (wvDashboard.canGoBack()) {
                            if (currentUrl.toLowerCase().contains("Jsea_Page2.html".toLowerCase())) {
                                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                                    if (url.contains("Jsea_Page1.html")) {
                                        String backurl = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                                        // Confirmation dialog; OK loads backurl, which is used
                                        // unchanged when it contains "file", as a file URL does.
                                        DashboardActivity.this.showMessageDialog(mContext.getString(R.string.Unsaved_Changes), mContext.getString(R.string.Unsaved_Changes_Message), backurl);
                                        return;
                                    }
                                }
                                // No first JSEA page in history, so the page's backButton function
                                // gets the bare file name.
                                wvDashboard.loadUrl("javascript: backButton(\"" + "Jsea_Page1.html" + "\");");
                            } else if (currentUrl.contains("TimeSheetForm.html")) {
                                for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
                                    String url = mWebBackForwardList.getItemAtIndex(i).getOriginalUrl();
                                    if (url.contains("MyTimeSheet.html")) {
                                        // Same parent rule as the timesheet branch of
                                        // onBackPressed.
                                        wvDashboard.loadUrl("javascript: backButton(\"" + url + "\");");
                                        return;
                                    }
                                }
                                wvDashboard.loadUrl("javascript: backButton(\"" + SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "MyTimeSheet.html" + "\");");
                            }
                        }
                    }
                });
            }
        });
        jsi.setOnlineUrlInterface(new JavaScriptInterface.OnlineUrlInterface() {
            @Override
            public void backButton() {
                Log.d(TAG, "backButton: setSupervisorDashboardInterface");
            }

            @Override
            public void loadOnlineUrl(final String url) {
                wvDashboard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && !pDialog.isShowing()) {
                            pDialog.show();
                        }
                        if (Common.isNetworkConnected(mContext)) {
                            Common.checkServerAccessible(mContext, new Common.ServerCheckInterface() {
                                @Override
                                public void serverAvailableCallback() {
                                    try {
                                        dismissPDialog(pDialog);
                                        Intent intent = new Intent(mContext, OnlineUrlLoadActivity.class);
                                        intent.putExtra("url", url);
                                        startActivity(intent);
                                        // This activity ends after the online page opens, so going
                                        // back from there does not return to it.
                                        finish();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }

                                @Override
                                public void errorResponceCallback(VolleyError error) {
                                    dismissPDialog(pDialog);
                                    Common.showCustomDialog(mContext, getString(R.string.error), getString(R.string.failed_to_connect));
                                }
                            });
                        } else {
                            dismissPDialog(pDialog);
                            Common.showCustomDialog(mContext, getString(R.string.error), getString(R.string.failed_to_connect));
                        }

                    }
                });
            }

            @Override
            public void loadOnlineReports(final String url) {
                wvDashboard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && !pDialog.isShowing()) {
                            pDialog.show();
                        }
                        if (Common.isNetworkConnected(mContext)) {
                            Common.checkServerAccessible(mContext, new Common.ServerCheckInterface() {
                                @Override
                                public void serverAvailableCallback() {
                                    try {
                                        dismissPDialog(pDialog);
                                        Intent intent = new Intent(mContext, TimeSheetOnlineReports.class);
                                        intent.putExtra("url", url);
                                        startActivity(intent);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }

                                @Override
                                public void errorResponceCallback(VolleyError error) {
                                    dismissPDialog(pDialog);
                                    Common.showCustomDialog(mContext, getString(R.string.error), getString(R.string.failed_to_connect));
                                }
                            });
                        } else {
                            dismissPDialog(pDialog);
                            Common.showCustomDialog(mContext, getString(R.string.error), getString(R.string.failed_to_connect));
                        }
                    }
                });
            }

            @Override
            public void loadUrlInBrowser(final String url) {
                try {
                    wvDashboard.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    });

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // Registered under the name AndroidFunction, which the page's scripts use to reach the
        // callbacks above.
        wvDashboard.addJavascriptInterface(jsi, "AndroidFunction");
        // Downloads are not handled inside the WebView; each one is passed to an external app as a
        // VIEW intent for the URL.
        wvDashboard.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // hands the download over to an external app
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    /**
     * Starts syncing all data of the app
     */
    public void updateDownload() {
        // calling this for updating the data both sides.
        Common.initiateSyncing(this, SyncType.ALL, true);
    }

    /**
     * getting the value from the activity on camera image capture, gallery image capture and file selection
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored; each request code below turns the returned
        // item into data for the page.
        if (resultCode == RESULT_OK) {
            if (requestCode == DefaultValues.CAMERA_REQUEST) {
                try {
                    String path;
                    // Same version split as onTakeCamera: N and later read the path saved by
                    // createImageFile, older versions ask CameraPhoto.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri imageUri = Uri.parse(mCurrentPhotoPath);
                        path = imageUri.getPath();
                    } else {
                        path = cameraPhoto.getPhotoPath();
                    }

                    // Loads the image with a requested size of 512 by 512, then rotates it by the
                    // EXIF orientation stored in the original file.
                    Bitmap bitmap = rotateImageIfRequired(ImageLoader.init().from(path).requestSize(512, 512).getBitmap(), Uri.fromFile(new File(path)));
                    // The Base64 PNG is placed in the static field before setImage is called, so
                    // it is ready when the page handles that call.
                    JavaScriptInterface.imageBase64Value = FileUtil.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
                    wvDashboard.loadUrl("javascript: setImage('camera');");
                    // if the image from the camera has to be saved to the device then it is used
                    if (!folderNameInPictures.isEmpty()) {
                        // Also keeps a full-resolution copy in a folder built from "Komserv/" and
                        // the name the page supplied.
                        FileUtil.saveActualResolutionImage(this, path, "Komserv/" + folderNameInPictures);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure in decoding, rotating or saving is shown to the user with the
                    // exception message.
                    Common.showCustomDialog(mContext, mContext.getString(R.string.Alert), e.getMessage());
                }
            } else if (requestCode == DefaultValues.GALLERY_REQUEST) {
                try {
                    // The returned content URI is handed to the same GalleryPhoto that started the
                    // request.
                    galleryPhoto.setPhotoUri(data.getData());

                    // The library path can come back empty; on M and later the URI path is tried
                    // first, then the raw URI string, each cut to start at "/storage" when that
                    // text appears.
                    String path = galleryPhoto.getPath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (path == null || path.isEmpty()) {
                            path = Uri.parse(data.getData().toString()).getPath();
                            if (path.contains("/storage")) {
                                // A path such as /document/raw:/storage/emulated/0/a.jpg becomes
                                // /storage/emulated/0/a.jpg.
                                int index = path.indexOf("/storage");
                                path = path.substring(index);
                            }
                        }
                    }
                    if (path == null || path.isEmpty()) {
                        path = data.getData().toString();
                        if (path.contains("/storage")) {
                            int index = path.indexOf("/storage");
                            path = path.substring(index);
                        }
                    }

                    // A file URI is built from the path because rotateImageIfRequired reads EXIF
                    // data through the URI's path.
                    Uri selectedImage = Uri.fromFile(new File(path));
                    Bitmap bitmap = rotateImageIfRequired(ImageLoader.init().from(path).requestSize(512, 512).getBitmap(), selectedImage);
                    JavaScriptInterface.imageBase64Value = FileUtil.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
                    wvDashboard.loadUrl("javascript: setImage('gallery');");
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure is reported as a non-image selection with the exception text
                    // appended in brackets.
                    Common.showCustomDialog(mContext, mContext.getString(R.string.Alert), mContext.getString(R.string.Please_Select_Image_Only) + " ( " + ExceptionHandler.getExceptionString(e) + " )");
                }
            } else if (requestCode == DefaultValues.REQUEST_CHOOSER) {
                try {
                    // Resolves the chosen content URI to a file path; only local paths reach the
                    // page, others are dropped without a message.
                    String uriFromPath = FileUtils.getPath(this, data.getData());
                    if (uriFromPath != null && FileUtils.isLocal(uriFromPath)) {
                        File file = new File(uriFromPath);
                        // The path is escaped because it is placed inside a single-quoted
                        // JavaScript string.
                        wvDashboard.loadUrl("javascript: setDocumentPathtoHtml('" + escapeMetaCharacters(uriFromPath) + "');");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Common.showCustomDialog(mContext, mContext.getString(R.string.Alert), e.getMessage());
                    Log.e("EXCEPTION GALLERY", e.getMessage());
                }
            }

        }
    }

    /**
     * Starts the camera only when some app can handle the capture and the target file was created;
     * otherwise nothing starts and the page gets no result.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes to a content URI from the FileProvider with this
                // authority, which must match a provider declared for the app; file URIs cannot be
                // shared with other apps this way on N and later.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.lanmedex.sdp.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, DefaultValues.CAMERA_REQUEST);
            }
        }
    }

    /**
     * Creates an empty JPEG in the app's external Pictures directory, named JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp, an underscore, a random part from createTempFile and the .jpg
     * suffix.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // keeping the path to read the captured image later
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Dismisses only a non-null dialog that is showing, so callers can pass either progress dialog
     * in any state.
     */
    private void dismissPDialog(ProgressDialog pDialog) {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Method to check for all required permissions for the app
     */
    private void checkRuntimePermissions() {
        // permissionsNeeded collects labels only for permissions whose rationale is not advised,
        // while permissionsList collects every missing permission.
        List<String> permissionsNeeded = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add(getString(R.string.access_external_storage));
        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add(getString(R.string.access_camera));
        // With nothing missing the sync starts right away; otherwise an explanation dialog or a
        // direct request comes first, and onRequestPermissionsResult starts the sync once both are
        // granted.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Joins the labels with commas; with both missing the message is the prefix, the
                // storage label, a comma and the camera label.
                String message = getString(R.string.you_need_to_grant_access_to) + " " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Declining the explanation closes the activity, so the dashboard
                                // is not used without these permissions.
                                mContext.finish();
                            }
                        });
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
            return;
        } else {
            updateDownload();
        }
    }

    /**
     * Helper method to check whether the permission is granted for not
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        // Returns false only when the permission is missing and no rationale is advised, which
        // covers a first request and a permanently denied one; a missing permission is added to
        // the list in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        // Granted permissions, and every permission before M, return true without changing the
        // list.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Both permissions start as granted so only those present in the result can fail;
                // a result listing just CAMERA as denied fails the check, while one listing only a
                // granted storage permission passes.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for storage and camera
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    updateDownload();
                } else {
                    // On denial the user can request the same permissionsList again or close the
                    // activity.
                    showMessageOKCancel(getString(R.string.dialog_permission_denied_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    mContext.finish();
                                }
                            });
                }
            }
            break;
            default:
                // Any other request code, including PERMISSIONS_REQUEST_All, is left to the
                // superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * OK/Cancel dialog built on the activity; the caller supplies both listeners, and the dialog
     * is shown at once.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), cancelListener)
                .create()
                .show();
    }

    /**
     * Same dialog as the bridge's three-argument showMessageDialog; the native back-button
     * callback uses it to confirm leaving JSEA page two.
     */
    public void showMessageDialog(String title, String info, final String url) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.messagedialog);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView txtInfo = (TextView) dialog.findViewById(R.id.dialog_info);
        txtTitle.setText(title);
        txtInfo.setText(info);

        Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    wvDashboard.post(new Runnable() {
                        @Override
                        public void run() {
                            String urlToLoad = url;
                            // Names are resolved against the forms folder unless they contain
                            // "file", "logout" or "validate_TakeFive_Form"; MyTimeSheet.html loads
                            // from the forms folder, while a file URL for Jsea_Page1.html loads
                            // unchanged.
                            if (!url.contains("file") && !url.contains("logout") && !url.contains("validate_TakeFive_Form")) {
                                urlToLoad = SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + url;
                            }
                            wvDashboard.loadUrl(urlToLoad);
                            dialog.dismiss();
                        }
                    });
                } catch (Throwable e) {
                    Log.e("Exception", e.getMessage());
                    dialog.dismiss();
                }
            }
        });
        // The navigation spinner is hidden before the dialog appears.
        dismissPDialog(appWebViewClients.pDialog);
        dialog.show();
    }

    /**
     * Interface method implementations which is used to reloads the webview object
     */
    @Override
    public void reloadWebView() {
        // Does nothing when called before initView has set the field.
        if (wvDashboard != null)
            wvDashboard.reload();
    }

    /**
     * Interface method implementations which is used to reloads the webview object with the url passed to this
     */
    @Override
    public void reloadUrlInWebView(String url) {
        if (wvDashboard != null)
            wvDashboard.loadUrl(url);
    }

    /**
     * Interface method implementations which is used to return the Url of the current html loaded inside the
     * web view
     */
    @Override
    public String getWebViewUrl() {
        if (wvDashboard != null) {
            // Above Lollipop MR1 the current URL is returned; older versions return the entry's
            // original URL, which can differ from the current one after a redirect.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                return wvDashboard.getUrl();
            else
                return wvDashboard.getOriginalUrl();
        }
        // Returns an empty string, not null, when there is no WebView; callers test for both null
        // and empty or for page names.
        return "";
    }

    /**
     * Escapes the special characters of the given text with a backslash
     */
    public String escapeMetaCharacters(String input) {
        // Puts a backslash before each listed character so the text can sit inside a single-quoted
        // JavaScript string; the input it's (a) becomes it\'s \(a\). The backslash comes first in
        // the list so the backslashes added for later characters are not escaped again.
        try {
            String[] specialChars = {"\\", "'", "^", "$", "{", "}", "[", "]", "(", ")", ".",
                    "*", "+", "?", "|", "<", ">", "-", "&", "%"};


            for (int i = 0; i < specialChars.length; i++) {
                // The contains check skips the replace when the character does not occur.
                if (input.contains(specialChars[i])) { // To make sure the string contain or not.
                    String strep = "\\" + specialChars[i];
                    input = input.replace(specialChars[i], strep);
                }
            }
        } catch (Throwable e) {
            // A null input throws inside the loop, the error is printed, and null is returned.
            e.printStackTrace();
        }

        return input;
    }

}
