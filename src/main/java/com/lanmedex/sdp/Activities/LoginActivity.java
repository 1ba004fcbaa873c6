/*
 * Runs the app's sign-in screen. On creation it stops a duplicate launcher instance, loads locale
 * and server settings, starts an endless two-image background scroll and schedules background
 * syncing, then either requests storage and camera permissions or goes straight to copying bundled
 * assets. A sign-in tap goes through verifylogin, which tries an online Volley check when a
 * network is available and otherwise, or on any online error, runs OfflineLoginTask against the
 * locally stored user list. A server user without an employee number is held in tempLoginUser
 * until the employee number dialog verifies one. Successful online logins are merged into the
 * encrypted local user file by addUserEntry before navigateToDashboard closes this screen; the
 * shared pDialog field is reassigned by several of these steps, so each dismiss acts on whichever
 * dialog was assigned last.
 */
package com.lanmedex.sdp.Activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lanmedex.sdp.Downloader.SingleInstance;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.MultipartService.NetworkRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.SdpAsyncTask.CopyFiles;
import com.lanmedex.sdp.SdpAsyncTask.ServerUpdateAvailable;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.Singlton.SharedPreferenceHandler;
import com.lanmedex.sdp.services.ClearFromRecentService;
import com.lanmedex.sdp.util.Constants;
import com.lanmedex.sdp.util.CryptLib;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileEncryption;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static String TAG = "LOGIN_INSIDE";
    /**
     * Server user object kept between the online login response and the employee number dialog;
     * verifyEmployeeNumber reads its ADLogin and UserID, adds EmployeeNo on acceptance and then
     * hands it to sucessfullyLogin.
     */
    private JSONObject tempLoginUser;
    private EditText etLoginUserName, etLoginUserPassword, etEmployeeNumber;
    private TextView tvAppVersion, btnLoginSignIn, tvLoginUserNameError, tvLoginPasswordError, tvEmployeeNumberError;
    /**
     * Progress dialog shared by the asset copy, the online and offline logins and the employee
     * number check. ProgressDialog.show in the login tasks replaces the instance built in
     * initializeValues, so later show and dismiss calls act on the most recently assigned dialog.
     */
    private ProgressDialog pDialog;
    private AppCompatActivity mContext;
    /**
     * Passed to every requestPermissions call and matched in onRequestPermissionsResult; results
     * for any other code go to the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 125;
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * userName and userPassword are the trimmed field values captured on each sign-in tap.
     * eUserPassword is the encrypted and encoded password built by OnlineLoginTask; addUserEntry
     * stores it, and verifyUser later decodes it for offline comparison.
     */
    private String userName = "", userPassword = "", eUserPassword = "";
    private CopyFiles copyFiles;
    private ValueAnimator animator;
    private TextView tvEnglish, tvFrench;
    private LinearLayout layoutKmcKal;
    private TextView tvKmc, tvKal, tvLabelAppName, tvLabelUserIdOrEmail, tvLabelPassword;
    private Dialog dialog;
    /**
     * First object of Settings.txt, loaded lazily by updateKmcKal; once it is non-null the file is
     * not read again.
     */
    private JSONObject settingJsonObject;
    /**
     * Collects the permissions that were not yet granted; it is a field so the dialog listeners
     * can request the same list again later.
     */
    private List<String> permissionsList = new ArrayList<String>();
    private SharedPreferenceHandler sharedPreferenceHandler;
    /**
     * Dismisses the shared progress dialog when a sync broadcast asks for it. Like the two
     * receivers below, it only receives while registered, between onResume and onPause.
     */
    private BroadcastReceiver mDismissProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            if (receivedIntent != null && receivedIntent.getAction() != null && receivedIntent.getAction().equalsIgnoreCase("action_sync_dismiss_progress_dialog")) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } else {
                Log.e(TAG, "mDismissProgressDialogReceiver : inside else of Login class");
            }

        }
    };
    /**
     * Shows a custom dialog built from the title and message extras of a sync error broadcast.
     */
    private BroadcastReceiver mShowCustomDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            if (receivedIntent != null && receivedIntent.getAction() != null && receivedIntent.getAction().equalsIgnoreCase("action_sync_show_error_dialog")) {
                String title = Common.extractBroadcastStringExtra(receivedIntent, "extra_title");
                String message = Common.extractBroadcastStringExtra(receivedIntent, "extra_message");
                Common.showCustomDialog(LoginActivity.this, title, message);
            } else {
                Log.e(TAG, "mShowCustomDialogReceiver : inside else of Login class");
            }
        }
    };
    /**
     * Refreshes the login page once the asset zip has been extracted, which also dismisses the
     * spinner that copyFiles showed.
     */
    private BroadcastReceiver mAssetsZipExtractedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            if (receivedIntent != null && receivedIntent.getAction() != null && receivedIntent.getAction().equalsIgnoreCase("action_assets_zip_extracted")) {
                loadloginPage();
            } else {
                Log.e(TAG, "mAssetsZipExtractedReceiver : inside else of Login class");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Prevent application multiple instances
        //==========================================================
        try {
            // When this activity is not the root of its task but was started by a launcher MAIN
            // intent, the app is already running in a task, so this copy finishes and returns
            // instead of stacking a second instance; any failure in this check is logged and
            // start-up continues.
            if (!isTaskRoot()) {
                Log.d(TAG, "onCreate: isTaskRoot");
                final Intent intent = getIntent();
                final String intentAction = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                    Log.d(TAG, "onCreate: multipleInstances");
                    finish();
                    return;
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "onCreate: Exception : " + e.getMessage() + " " + e.getStackTrace());
            e.printStackTrace();
        }
        //==========================================================

        // Prevent activity from force closing
        //==========================================================
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        //==========================================================

        startService(new Intent(getBaseContext(), ClearFromRecentService.class));

        // initialize locale
        //=================================
        LocaleHandler.getInstance(this).updateLocale();
        //=================================


        // assign layout to the class
        //======================================================
        setContentView(R.layout.activity_login_n);
        // ======================================================


        mContext = this;

        // initializeViews must run before initializeValues, which writes into the views it looks
        // up, and startBackgroundInitializer must run before onResume, which resumes the animator
        // it creates.
        initializeViews();
        initializeValues();
        startBackgroundInitializer();
        autoSyncSchedule(); // schedules background syncing

        /**
         * Permission - From android 6.0, App should request permission
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkRuntimePermissions();
        else
            copyFiles();
    }

    /**
     * initialize views
     */
    private void initializeViews() {
        etLoginUserName = (EditText) findViewById(R.id.et_login_username);
        etLoginUserPassword = (EditText) findViewById(R.id.et_login_password);
        tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
        btnLoginSignIn = (TextView) findViewById(R.id.btn_login_sign_in);
        tvLoginUserNameError = (TextView) findViewById(R.id.tv_login_usernameError);
        tvLoginPasswordError = (TextView) findViewById(R.id.tv_login_passwordError);
        tvEnglish = (TextView) findViewById(R.id.tv_english);
        tvFrench = (TextView) findViewById(R.id.tv_french);

        layoutKmcKal = (LinearLayout) findViewById(R.id.kmc_kal_layout);
        tvKmc = (TextView) findViewById(R.id.tv_kmc);
        tvKal = (TextView) findViewById(R.id.tv_kal);

        tvLabelAppName = (TextView) findViewById(R.id.tv_label_appName);
        tvLabelUserIdOrEmail = (TextView) findViewById(R.id.tv_label_userIdOrEmail);
        tvLabelPassword = (TextView) findViewById(R.id.tv_label_password);

        // With no focused view yet, hideKeyboard sets the window's soft input mode to always
        // hidden, so the keyboard stays closed when the screen opens.
        hideKeyboard();

        // Each tap reads both fields afresh, so edits between taps are picked up;
        // validateCredentials shows the per-field errors and verifylogin only runs when both
        // values are non-empty after trimming.
        btnLoginSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    hideKeyboard();
                    userName = etLoginUserName.getText().toString().trim();
                    userPassword = etLoginUserPassword.getText().toString().trim();

                    if (validateCredentials())
                        verifylogin();


                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Switching language stores the locale, bolds the chosen option and re-reads every label,
        // including the KMC and KAL labels taken per locale from Settings.txt.
        tvEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocaleHandler.getInstance(mContext).setCurrentLocale("en");
                tvEnglish.setTypeface(null, Typeface.BOLD);
                tvFrench.setTypeface(null, Typeface.NORMAL);
                updateLabels();
            }
        });

        tvFrench.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocaleHandler.getInstance(mContext).setCurrentLocale("fr");
                tvEnglish.setTypeface(null, Typeface.NORMAL);
                tvFrench.setTypeface(null, Typeface.BOLD);
                updateLabels();
            }
        });

        // The choice is stored under the userDomain preference, which getUserDomain sends as the
        // domain for online and offline logins while the chooser is visible.
        tvKal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvKmc.setTypeface(null, Typeface.NORMAL);
                tvKal.setTypeface(null, Typeface.BOLD);
                PreferenceUtils.getDefaultInstance(LoginActivity.this).putString("userDomain", Constants.UserDomain.KAL.toString());

            }
        });

        tvKmc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvKmc.setTypeface(null, Typeface.BOLD);
                tvKal.setTypeface(null, Typeface.NORMAL);
                PreferenceUtils.getDefaultInstance(LoginActivity.this).putString("userDomain", Constants.UserDomain.KMC.toString());
            }
        });
    }

    /**
     * initialize values
     */
    private void initializeValues() {

        tempLoginUser = new JSONObject();
        sharedPreferenceHandler = new SharedPreferenceHandler(mContext);

        // Prefills the fields with the credentials that navigateToDashboard saved on the last
        // successful login, and puts the cursor at the end of the user name.
        etLoginUserName.setText(sharedPreferenceHandler.getUserNamePassword(false));
        etLoginUserPassword.setText(sharedPreferenceHandler.getUserNamePassword(true));

        etLoginUserName.setSelection(etLoginUserName.getText().length());

        tvAppVersion.setText(sharedPreferenceHandler.getApplicationVersion());


        Common.needBackgroundSyncing = true;
        String locale = LocaleHandler.getInstance(mContext).getCurrentLocale();
        // An empty stored locale counts as English, so exactly one language option is always
        // bolded.
        if (locale.isEmpty()) {
            locale = "en";
        }
        if (locale.equalsIgnoreCase("fr")) {
            tvFrench.setTypeface(null, Typeface.BOLD);
        } else {
            tvEnglish.setTypeface(null, Typeface.BOLD);
        }

        String settings = DefaultValues.getSettingsFromFile();

        // A non-blank value from the settings file replaces SERVER_FOLDER before setAllSettings
        // runs, so anything that call reads from SERVER_FOLDER sees the file's value; a null or
        // blank result keeps the current value.
        if (settings != null && !settings.trim().isEmpty()) {
            Log.d(TAG, "initializeValues: settings: " + settings);
            DefaultValues.SERVER_FOLDER = settings;
        }

        DefaultValues.setAllSettings();

        // Non-cancelable so a back press cannot close the spinner while assets are being copied;
        // copyFiles shows it and loadloginPage dismisses it.
        pDialog = new ProgressDialog(mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);


        copyFiles = new CopyFiles(mContext);
        // Invoked when CopyFiles reports a finished copy; mAssetsZipExtractedReceiver leads to the
        // same loadloginPage call, so either signal refreshes the page.
        copyFiles.setEndCopyFiles(new CopyFiles.EndCopyFiles() {
            @Override
            public void endCopyFilesSuccessfully() {
                loadloginPage();
            }
        });


    }


    /**
     * update message specific to the language
     */
    private void updateLabels() {
        // Each label is fetched from resources again so it follows the locale just set;
        // updateKmcKal then refreshes the labels that come from the settings file. Any failure is
        // only logged and leaves the old text.
        try {
            tvLabelAppName.setText(getResources().getString(R.string.app_name));
            tvLabelUserIdOrEmail.setText(getResources().getString(R.string.user_id));
            tvLoginUserNameError.setText(getResources().getString(R.string.username_is_required));
            tvLabelPassword.setText(getResources().getString(R.string.password));
            tvLoginPasswordError.setText(getResources().getString(R.string.password_is_required));
            btnLoginSignIn.setText(getResources().getString(R.string.sign_in));

            updateKmcKal();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void updateKmcKal() {
        try {
            // The file is only read while nothing is cached. An empty array leaves the cache null,
            // and then the labels and chooser visibility stay unchanged and only the bold state
            // below is applied.
            if (settingJsonObject == null) {
                JSONArray settingJsonArray = new JSONArray();
                settingJsonArray = FileUtil.readJsonFile(SdCardFilePaths.FOLDER_PATH_SCRIPTS, "Settings.txt");
                if (settingJsonArray.length() > 0) {
                    settingJsonObject = settingJsonArray.getJSONObject(0);
                }
            }
            if (settingJsonObject != null) {
                String locale = LocaleHandler.getInstance(mContext).getCurrentLocale();
                // Labels are keyed by locale; with locale "fr" the keys are "kal_fr" and "kmc_fr".
                // An empty value falls back to the bundled string resource.
                String valueKal = Common.getString(settingJsonObject, "kal_" + locale);
                String valueKmc = Common.getString(settingJsonObject, "kmc_" + locale);
                String isShowKmcKal = Common.getString(settingJsonObject, "isShowKmcKal");
                // Only the exact string "false" hides the chooser; a missing key or any other
                // value leaves it visible.
                layoutKmcKal.setVisibility(isShowKmcKal.equals("false") ? View.GONE : View.VISIBLE);

                if (valueKal.isEmpty()) {
                    valueKal = getResources().getString(R.string.kal);
                }
                tvKal.setText(valueKal);

                if (valueKmc.isEmpty()) {
                    valueKmc = getResources().getString(R.string.kmc);
                }
                tvKmc.setText(valueKmc);
            }

            // The bold option follows the stored preference, defaulting to KAL when nothing is
            // saved, so one option is always highlighted.
            String userDomain = PreferenceUtils.getDefaultInstance(this).getString("userDomain", Constants.UserDomain.KAL.toString());

            if (userDomain.equalsIgnoreCase(Constants.UserDomain.KMC.toString())) {
                tvKmc.setTypeface(null, Typeface.BOLD);
                tvKal.setTypeface(null, Typeface.NORMAL);
            } else {
                tvKmc.setTypeface(null, Typeface.NORMAL);
                tvKal.setTypeface(null, Typeface.BOLD);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String getUserDomain() {
        String userDomain;

        // When the chooser is hidden the stored preference is ignored and KAL is always returned,
        // so a KMC choice made while the chooser was visible does not carry over.
        if (layoutKmcKal.getVisibility() == View.VISIBLE) {
            userDomain = PreferenceUtils.getDefaultInstance(mContext).getString("userDomain", Constants.UserDomain.KAL.toString());
        } else {
            userDomain = Constants.UserDomain.KAL.toString();
        }
        Log.d(TAG, "getUserDomain: " + userDomain);
        return userDomain;

    }

    /**
     * starts moving background images
     */
    private void startBackgroundInitializer() {
        try {
            final ImageView backgroundOne = (ImageView) findViewById(R.id.background_one);
            final ImageView backgroundTwo = (ImageView) findViewById(R.id.background_two);

            backgroundOne.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            backgroundTwo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Runs from 1 to 0 over 90 seconds and back again, forever, at constant speed.
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setDuration(90000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    final float progress = (float) animation.getAnimatedValue();
                    final float width = backgroundOne.getWidth();
                    // The two images sit one width apart so they tile the screen. With width 1080
                    // and progress 0.5, backgroundOne is at 540 and backgroundTwo at -540; at
                    // progress 1 the first is a full width to the right and the second is at 0.
                    // Width is read on every frame, so it is 0 until layout has happened.
                    final float translationX = width * progress;
                    backgroundOne.setTranslationX(translationX);
                    backgroundTwo.setTranslationX(translationX - width);
                }
            });
            animator.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows employee number dialog to fetch employee number
     */
    private void showEmployeeNumberDialog() {
        try {
            // A new dialog is built on each call and kept in the dialog field so
            // verifyEmployeeNumber can dismiss it on success; a touch outside cannot close it.
            dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.employee_number_dialog);
            dialog.setCanceledOnTouchOutside(false);
            etEmployeeNumber = (EditText) dialog.findViewById(R.id.et_employee_number);
            tvEmployeeNumberError = (TextView) dialog.findViewById(R.id.tv_employee_numberError);
            Button btnEmployeeNumberSubmit = (Button) dialog.findViewById(R.id.btn_employee_number_submit);

            btnEmployeeNumberSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String employeeNumber = etEmployeeNumber.getText().toString().trim();

                    // Valid input clears the error look and starts the server check; empty input
                    // shows the required-field error and sends nothing.
                    if (validateEmployeeNumber(employeeNumber)) {
                        tvEmployeeNumberError.setVisibility(View.INVISIBLE);
                        etEmployeeNumber.setBackgroundResource(R.drawable.border_theme);
                        verifyEmployeeNumber(employeeNumber);
                    } else {
                        tvEmployeeNumberError.setText(R.string.employee_number_is_required);
                        tvEmployeeNumberError.setVisibility(View.VISIBLE);
                        etEmployeeNumber.setBackgroundResource(R.drawable.border_theme_error);
                    }
                }
            });

            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Login based on network connection check
     */
    private void verifylogin() {
        try {
            // isAutoUpdate is set true here and set false by OfflineLoginTask.onPreExecute, so it
            // stays true only while the offline task has not run for this attempt.
            Common.isAutoUpdate = true;
            if (Common.isNetworkConnected(mContext))
                checkOnlineLogin();
            else
                new OfflineLoginTask().execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Check Online Authentication from Web service
     */
    public void checkOnlineLogin() {

        try {
            // doInBackground is called directly, not through AsyncTask, so it runs on the calling
            // UI thread; it calls its own onPreExecute and onPostExecute, and the network round
            // trip happens in the Volley queue.
            new OnlineLoginTask().doInBackground();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles online authentication process
     */
    private class OnlineLoginTask {

        /**
         * URL-encoded values and the domain, filled in doInBackground and onPreExecute and read
         * when onPostExecute builds the request URL.
         */
        String userNameEncode = "";
        String passwordEncode = "";
        String userDomain = "";

        private void onPreExecute() {
            pDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.msg_login_authenticate));
            // The domain is read here because getUserDomain inspects view visibility.
            userDomain = getUserDomain();
        }

        private Void doInBackground(Void... params) {

            try {
                onPreExecute();
                userNameEncode = userName;
                passwordEncode = userPassword;

                CryptLib _crypt = new CryptLib();
                // The password is encrypted and encoded before URL encoding. The encrypted form is
                // kept in eUserPassword so addUserEntry stores exactly what verifyUser later
                // decodes and compares against the typed password.
                eUserPassword = _crypt.encryptAndEncode(userPassword).trim();

                userNameEncode = URLEncoder.encode(userName, "UTF-8");
                passwordEncode = URLEncoder.encode(eUserPassword, "UTF-8");

                Log.i(TAG, "doInBackground: login details : userName: " + userNameEncode);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The request is built and queued even when encoding above threw, using whatever
            // values the fields hold at that point.
            onPostExecute(null);

            return null;
        }

        private void onPostExecute(Void response) {

            // The query string is appended directly to URL_LOGIN and carries the user name, the
            // encrypted password, the current locale and the chosen domain.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, DefaultValues.URL_LOGIN +
                    "username=" + userNameEncode + "&&password=" + passwordEncode +
                    "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale() + "&&userDomain=" + userDomain
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        Log.d(TAG, "Authenticate Login: " + response);

                        // Accepted when the JSON has at least one key and UserID, trimmed, is not
                        // "0". A missing UserID key makes getString throw, which the catch below
                        // turns into an offline attempt.
                        if (jsonObject.length() > 0 && !jsonObject.getString("UserID").trim().equalsIgnoreCase("0")) {

                            // A missing, empty or "0" EmployeeNo sends the user to the employee
                            // number dialog; the object waits in tempLoginUser and nothing is
                            // saved locally until the number is verified.
                            if (Common.getString(jsonObject, "EmployeeNo").isEmpty() || Common.getString(jsonObject, "EmployeeNo").equalsIgnoreCase("0")) {
                                tempLoginUser = jsonObject;

                                showEmployeeNumberDialog();
                            } else {
                                sucessfullyLogin(jsonObject);
                            }

                        } else {
                            // A rejection shows the server's ExceptionMessage when there is one,
                            // otherwise a generic authentication error.
                            if (Common.getString(jsonObject, "ExceptionMessage").isEmpty()) {
                                Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title), getResources().getString(R.string.msg_login_authenticate_error));
                            } else {
                                Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title), Common.getString(jsonObject, "ExceptionMessage"));
                            }
                        }

                    } catch (Throwable e) {
                        // Any failure while handling the body, such as a reply that is not JSON,
                        // checks the same credentials against the local user list instead.
                        e.printStackTrace();

                        // Performs offline authentication
                        new OfflineLoginTask().execute();
                    }

                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof NoConnectionError) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof NetworkError) {
                    } else if (error instanceof TimeoutError) {
                    }

                    // Every Volley error, including a timeout after all retries, dismisses the
                    // spinner and falls back to the offline check.
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                    // Performs offline authentication
                    new OfflineLoginTask().execute();
                }
            });

            // A backoff multiplier of 0 keeps every retry at the same TIME_OUT instead of
            // lengthening it, and MAX_RETRIES bounds the attempts before the error listener runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultValues.TIME_OUT, DefaultValues.MAX_RETRIES, 0f));

            // Queued on the shared request queue; Volley delivers the response and error callbacks
            // on the main thread, so they can touch the views.
            SingleInstance.getInstance(mContext).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Verify all login input details
     *
     * @return boolean true or false
     */
    private boolean validateCredentials() {
        // Both fields are always checked, so both error labels update together; the result is true
        // only when both are non-empty, and any exception gives false.
        boolean returnValue = false;
        try {
            boolean validUserName = false;
            boolean validPassword = false;

            if (userName == null || userName.isEmpty()) {
                tvLoginUserNameError.setVisibility(View.VISIBLE);
                etLoginUserName.setBackgroundResource(R.drawable.border_theme_error);
            } else {
                tvLoginUserNameError.setVisibility(View.INVISIBLE);
                etLoginUserName.setBackgroundResource(R.drawable.border_theme);
                validUserName = true;
            }

            if (userPassword == null || userPassword.isEmpty()) {
                tvLoginPasswordError.setVisibility(View.VISIBLE);
                etLoginUserPassword.setBackgroundResource(R.drawable.border_theme_error);
            } else {
                tvLoginPasswordError.setVisibility(View.INVISIBLE);
                etLoginUserPassword.setBackgroundResource(R.drawable.border_theme);
                validPassword = true;
            }

            returnValue = validUserName && validPassword;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Verify employee number input details
     *
     * @param employeeNumber string
     * @return boolean true/false
     */
    private boolean validateEmployeeNumber(String employeeNumber) {
        try {
            // Null or empty is rejected; the caller trims first, so whitespace-only input is also
            // rejected.
            if (employeeNumber != null && !employeeNumber.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides keyboard from UI
     */
    public void hideKeyboard() {
        try {
            // With a focused view, its window token is used to hide the keyboard; without one, the
            // window's soft input mode is set to hidden instead.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // The locale is re-applied and the receivers are registered each time the screen comes to
        // the front; onPause unregisters them, so broadcasts are only handled while visible.
        LocaleHandler.getInstance(this).updateLocale();

        registerReceivers();

        Common.needToScheduleBackgroundSyncing = true;

        /**
         * Animation starts on onresume event
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            animator.resume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();

        // Unregistering here balances the registration in onResume. Animator pause and resume
        // exist only from API 19, so on older devices the background animation keeps running.
        unRegisterReceivers();

        // stops all animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            animator.pause();
    }

    /**
     * Handles runtime permission changes and if user denies permission, requests permission
     */
    private void checkRuntimePermissions() {
        // Holds readable names of the permissions for which addPermission returned false; they
        // make up the explanatory message.
        List<String> listPermissionsNeeded = new ArrayList<>();

        String permissionExternal = "android.permission.WRITE_EXTERNAL_STORAGE";
        String permissionCamera = "android.permission.CAMERA";


        if (!addPermission(permissionsList, permissionExternal)) {
            listPermissionsNeeded.add(getResources().getString(R.string.access_external_storage));
        }

        if (!addPermission(permissionsList, permissionCamera)) {
            listPermissionsNeeded.add(getResources().getString(R.string.access_camera));
        }

        // With nothing missing, copyFiles runs at once. With missing permissions that need no
        // rationale, an explanatory dialog is shown whose OK requests them and whose Cancel closes
        // the app; otherwise the missing permissions are requested directly.
        if (permissionsList.size() > 0) {
            if (listPermissionsNeeded.size() > 0) {
                String message = getResources().getString(R.string.you_need_to_grant_access_to) + " " +
                        listPermissionsNeeded.get(0);

                // With both missing, the message is the prefix, a space, the storage name, a comma
                // and space, then the camera name.
                for (int i = 1; i < listPermissionsNeeded.size(); i++) {
                    message = message + ", " + listPermissionsNeeded.get(i);
                }

                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                mContext.finish();
                            }
                        });
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        } else {
            copyFiles();
        }
    }

    /**
     * Displays Permission message
     *
     * @param message          string
     * @param okListener       dialogue
     * @param cancelOnListener dialogue
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelOnListener) {
        // Non-cancelable, so the user must press OK or Cancel.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), okListener)
                .setNegativeButton(getResources().getString(R.string.cancel),
                        cancelOnListener)
                .create()
                .show();
    }

    /**
     * Below API 23 it always returns true and adds nothing, since permissions are granted at
     * install. From API 23 an ungranted permission is added; the result is false when the system
     * says no rationale is needed, as on a first request or after a permanent denial, and true
     * otherwise.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Both start as granted because only missing permissions were requested; one that
                // was already granted is absent from the results yet still counts. With only
                // CAMERA requested and granted, both end up granted and copyFiles runs.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with both permissions
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for both permissions
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        ) {
                    // process the normal flow
                    copyFiles();
                    // else any one or both the permissions are not granted
                } else {
                    // Any denial shows a dialog whose OK requests the same list again and whose
                    // Cancel closes the app, so the screen cannot go on without both permissions.
                    showMessageOKCancel(getString(R.string.dialog_permission_denied_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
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
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the chosen locale after a system configuration change.
        LocaleHandler.getInstance(this).updateLocale();
    }

    /**
     * Reached from the CopyFiles callback, the assets receiver or copyFiles directly; it closes
     * the start-up spinner and refreshes the domain chooser from Settings.txt.
     */
    public void loadloginPage() {
        try {
            /**
             * Dialog dismiss after page Loaded.
             */
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

            updateKmcKal();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits. The first sets the flag and shows a hint, and the
        // delayed task clears the flag, so presses 1.5 s apart exit while presses 3 s apart only
        // show the hint twice.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, getResources().getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT).show();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    /**
     * Performs offline authentication process
     */
    public class OfflineLoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 means no match or a failure, 1 a match, 2 no login.txt; set in doInBackground and read
         * in onPostExecute.
         */
        int resultCode = 0;
        private String userDomain = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step. It marks isAutoUpdate false, shows
            // a new spinner, reads the domain from the views and calls decryptUsersInfoJSON before
            // verifyUser looks for login.txt.
            Common.isAutoUpdate = false;
            pDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.msg_login_authenticate));
            userDomain = getUserDomain();
            Common.decryptUsersInfoJSON();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The file read and password comparisons run off the UI thread.
            resultCode = verifyUser(userName.trim(), userPassword.trim(), userDomain);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // login.txt is deleted after every check, whatever the result, so the readable
                // user list only exists while a check is running.
                new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").delete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Codes 2 and 0 both show the offline failure message, and only 1 opens the dashboard.
            if (resultCode == 2)
                Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title), getResources().getString(R.string.cannot_login_offline_mode));

            if (resultCode == 1)
                navigateToDashboard();
            else if (resultCode == 0)
                Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title), getResources().getString(R.string.cannot_login_offline_mode));

        }
    }

    /**
     * Verify all user offline details
     *
     * @param aDLogin           String user username
     * @param password          String user password
     * @param expectedAuthMechs String user AuthMechanism
     * @return int success/failure code
     */
    int verifyUser(String aDLogin, String password, String expectedAuthMechs) {
        boolean isValid = false;
        JSONObject user = null;
        try {
            user = new JSONObject();
            File userCredentials = new File(SdCardFilePaths.SD_CARD_PATH + "login.txt");
            // A missing file returns 2 before any comparison is made.
            if (userCredentials.exists()) {
                JSONArray loginArray = new JSONArray();
                String authMechanism = "";
                String decUserPassword;
                loginArray = FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_PATH, "login.txt");

                for (int iCount = 0; iCount < loginArray.length(); iCount++) {
                    try {
                        // Each entry is decrypted on its own; one whose password cannot be decoded
                        // or whose fields are unreadable is skipped and the loop goes on.
                        decUserPassword = new CryptLib().decodeAndDecrypt(loginArray.getJSONObject(iCount).getString("password"));
                        authMechanism = Common.getString(loginArray.getJSONObject(iCount), "Auth_Mechanism").trim();
                        if (authMechanism.isEmpty()) {
                            authMechanism = Constants.UserDomain.KAL.toString();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        continue;
                    }

                    // ADLogin is compared trimmed and case-insensitively, the password exactly,
                    // and the mechanism case-insensitively with empty counting as KAL; the first
                    // match wins. An entry without Auth_Mechanism therefore matches only when the
                    // chosen domain is KAL.
                    if (loginArray.getJSONObject(iCount).getString("ADLogin").trim().equalsIgnoreCase(aDLogin.trim()) && decUserPassword.equals(password) && authMechanism.equalsIgnoreCase(expectedAuthMechs)) {
                        user = loginArray.getJSONObject(iCount);
                        isValid = true;
                        break;
                    }
                }

            } else {
                return 2;
            }

            // No match returns 0, and so does any exception while reading the list.
            if (!isValid) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            // The matched entry becomes pref_user_object, as addUserEntry does for online logins;
            // a failure here is logged and the result is still 1.
            PreferenceUtils.getDefaultInstance(this).putString("pref_user_object", "" + user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }


    /**
     * Add success login user data to local
     *
     * @param userObj JSON Object contains user data
     */
    void addUserEntry(JSONObject userObj) {
        try {
            JSONArray userArray = new JSONArray();

            JSONArray newJsonArray = new JSONArray();
            // The stored password is the encrypted form from the online login, which verifyUser
            // reverses with decodeAndDecrypt.
            userObj.put("password", eUserPassword);

            userObj.put("username", userName);
            // Server time minus device time in milliseconds, as a string.
            userObj.put("timeDifference", getTimeDifferenceFromCurrentTime(Common.getString(userObj, "ServerTime")));
            /**
             * Store user credentials locally to the user object preference
             */
            PreferenceUtils.getDefaultInstance(this).putString("pref_user_object", "" + userObj);

            // When only the encrypted copy exists, it is decrypted to login.txt so it can be
            // merged, and the encrypted file is removed.
            if (new File(SdCardFilePaths.SD_CARD_PATH + "logine.txt").exists()) {
                FileEncryption.decrypt(new FileInputStream(SdCardFilePaths.SD_CARD_PATH + "logine.txt"), new FileOutputStream(SdCardFilePaths.SD_CARD_PATH + "login.txt"));
                new File(SdCardFilePaths.SD_CARD_PATH + "logine.txt").delete();
            }
            if (new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").exists()) {
                userArray = FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_PATH, "login.txt");
                // Entries with the same trimmed UserID, compared case-insensitively, are dropped
                // so each user appears once. With stored users 5 and 7 and a login by 7, the
                // result is 5 followed by the new 7.
                for (int iCount = 0; iCount < userArray.length(); iCount++) {
                    if (!userArray.getJSONObject(iCount).getString("UserID").trim().equalsIgnoreCase(userObj.getString("UserID").trim())) {
                        newJsonArray.put(userArray.getJSONObject(iCount));
                    }
                }
            }

            newJsonArray.put(userObj);

            FileUtil.writeJsonFile(newJsonArray.toString(), SdCardFilePaths.SD_CARD_PATH + "login.txt");

            // After writing, the list is encrypted to logine.txt and the plain file is deleted, so
            // only the encrypted copy stays between logins. Any failure is logged, and
            // sucessfullyLogin still goes on to the dashboard.
            FileEncryption.encrypt(new FileInputStream(SdCardFilePaths.SD_CARD_PATH + "login.txt"), new FileOutputStream(SdCardFilePaths.SD_CARD_PATH + "logine.txt"));
            new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").delete();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies Application assets folder.
     */
    private void copyFiles() {
        // Shows the spinner unless it is already showing; loadloginPage dismisses it once the page
        // is ready.
        if (pDialog != null && !pDialog.isShowing()) {
            pDialog.show();
        }

        // Either extraction runs, ending in loadloginPage through the callback or the receiver, or
        // the page loads right away.
        if (checkResourceUpadeteRequired())
            copyFiles.extrackAssetToApplicationDirectory();
        else
            loadloginPage();

        // The server update check starts every time, whichever branch ran above.
        new ServerUpdateAvailable(mContext).execute(DefaultValues.SERVER_PATH + "versionupdate.txt");
    }

    /**
     * Calculates login user's time difference between submission time and server time
     *
     * @param serverDateTime
     * @return String
     */
    private String getTimeDifferenceFromCurrentTime(String serverDateTime) {
        try {
            // Both times are read in the device's default time zone at second precision. If the
            // server string is 30 seconds ahead of the device clock the result is "30000", a
            // negative number if behind; an unparseable or empty string returns "0".
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date serverDate = sdf.parse(serverDateTime);
            // The current time is formatted and parsed back to drop milliseconds, so both sides
            // have the same precision as the server string.
            Date currentDate = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
            return "" + (serverDate.getTime() - currentDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "0";
    }


    private boolean checkResourceUpadeteRequired() {
        try {
            // With the input folder present, assets are copied only when the stored versionCode,
            // default 0, differs from the installed one; the new code is stored first. A missing
            // folder always triggers a copy, and so does any exception.
            File folder = new File(SdCardFilePaths.FOLDER_PATH_INPUT);

            if (folder.exists()) {
                int appVersionCodeLastTime = PreferenceUtils.getDefaultInstance(mContext).getInt("versionCode", 0);
                int appVersionCodeCurrent = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                if (appVersionCodeCurrent != appVersionCodeLastTime) {
                    PreferenceUtils.getDefaultInstance(mContext).putInt("versionCode", appVersionCodeCurrent);
                    return true;
                } else {
                    return false;
                }
            } else {
                int appVersionCodeCurrent = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                PreferenceUtils.getDefaultInstance(mContext).putInt("versionCode", appVersionCodeCurrent);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Registers Broadcast Receivers
     */
    private void registerReceivers() {

        // Local broadcasts stay inside this app's process; each receiver gets only its own action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDismissProgressDialogReceiver, new IntentFilter("action_sync_dismiss_progress_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowCustomDialogReceiver, new IntentFilter("action_sync_show_error_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsZipExtractedReceiver, new IntentFilter("action_assets_zip_extracted"));
    }

    /**
     * UnRegisters Broadcast Receivers
     */
    private void unRegisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissProgressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowCustomDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsZipExtractedReceiver);
    }

    /**
     * Schedules background syncing unless a sync is already running
     */
    private void autoSyncSchedule() {
        // When no sync is marked as running, the stored job id is reset to -1 and any existing
        // schedule is cancelled before a new one is made; during a sync nothing is changed.
        boolean isSyncing = PreferenceUtils.getDefaultInstance(mContext).getBoolean("pref_is_syncing", false);

        if (!isSyncing) {
            Log.d("inside login", "scheduling background syncing");
            PreferenceUtils.getDefaultInstance(this).putInt("pref_current_job_sync_id", -1);
            Common.cancelBackgroundSyncing(mContext);
            Common.scheduleBackgroundSyncing(mContext);

        } else {
            Log.d("inside login", "not scheduling background syncing");
        }
    }


    /**
     * Success login function for user information
     *
     * @param jsonObject JSON object contains user related information
     * @throws Throwable
     */
    private void sucessfullyLogin(JSONObject jsonObject) throws Throwable {
        // addUserEntry handles its own exceptions, so navigation happens even if the local save
        // fails.
        addUserEntry(jsonObject);
        navigateToDashboard();
    }


    /**
     * Verify Employee number based at Server
     *
     * @param empNo String contatins entered employee number
     */
    private void verifyEmployeeNumber(final String empNo) {

        // Re-shows the current pDialog, which after an online login is the dialog created by
        // OnlineLoginTask, with the generic wait message.
        if (pDialog != null && !pDialog.isShowing()) {
            pDialog.setMessage(getString(R.string.please_wait));
            pDialog.show();
        }

        // The request runs on a worker thread because NetworkRequest.execute returns the reply
        // directly; UI changes are posted back with runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (tempLoginUser != null && tempLoginUser.length() > 0) {
                        // Only the employee number is URL-encoded; ADLogin, locale and UserID are
                        // appended as they are. When tempLoginUser is null or empty no request is
                        // made and no UI update is posted.
                        NetworkRequest networkRequest = new NetworkRequest(DefaultValues.URL_CHECK_EMPLOYEE_NO +
                                "employeeNo=" + URLEncoder.encode(empNo, "UTF-8") + "&&ADLogin=" + Common.getString(tempLoginUser, "ADLogin") + "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale() +
                                "&&userID=" + Common.getString(tempLoginUser, "UserID"));

                        final String response = networkRequest.execute();

                        Runnable updateUi = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (response != null && !response.isEmpty()) {
                                        Log.d(TAG, "verifyEmployeeNumber: responce: " + response);

                                        // The reply is compared as a quoted JSON string; only
                                        // exactly "\"0\"" accepts the number, closes both dialogs
                                        // and completes the login with the stored user.
                                        if (response.equalsIgnoreCase("\"0\"")) {
                                            tempLoginUser.put("EmployeeNo", empNo);

                                            if (pDialog != null && pDialog.isShowing()) {
                                                pDialog.dismiss();
                                            }

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }

                                            sucessfullyLogin(tempLoginUser);

                                        } else {
                                            verifyEmployeeNumberAgain(response);
                                        }
                                    } else {
                                        Log.d(TAG, "verifyEmployeeNumber: responce: " + response);
                                        // A null or empty reply is shown as the not-exists case,
                                        // as is any failure while handling the reply.
                                        verifyEmployeeNumberAgain("\"2\"");
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "verifyEmployeeNumber: " + ExceptionHandler.getExceptionString(e));
                                    verifyEmployeeNumberAgain("\"2\"");
                                }

                            }
                        };

                        runOnUiThread(updateUi);
                    }
                } catch (SocketTimeoutException e) {
                    // Network exceptions are passed on by name so verifyEmployeeNumberAgain can
                    // pick the matching dialog; any other failure is shown as the not-exists case.
                    Log.e("Exception", e.toString());
                    verifyEmployeeNumberAgain("SocketTimeoutException");
                } catch (UnknownHostException e) {
                    verifyEmployeeNumberAgain("UnknownHostException");
                } catch (ConnectException e) {
                    verifyEmployeeNumberAgain("ConnectException");
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.d(TAG, "verifyEmployeeNumber: " + ExceptionHandler.getExceptionString(e));
                    verifyEmployeeNumberAgain("\"2\"");
                }
            }
        }).start();

    }

    /**
     * Shows the result of a failed employee number verification
     *
     * @param response String
     */
    private void verifyEmployeeNumberAgain(final String response) {
        try {
            // Posts to the UI thread, so the worker thread can call it directly.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // "\"1\"" marks the number as already in use and "\"2\"" as unknown, both
                        // shown in the dialog; the exception names open error dialogs, and any
                        // other reply shows nothing.
                        if (response.equalsIgnoreCase("\"1\"")) {
                            tvEmployeeNumberError.setText(R.string.employee_number_already_exists);
                            tvEmployeeNumberError.setVisibility(View.VISIBLE);
                            etEmployeeNumber.setBackgroundResource(R.drawable.border_theme_error);
                        } else if (response.equalsIgnoreCase("\"2\"")) {
                            tvEmployeeNumberError.setText(R.string.employee_does_not_exist);
                            tvEmployeeNumberError.setVisibility(View.VISIBLE);
                            etEmployeeNumber.setBackgroundResource(R.drawable.border_theme_error);
                        } else if (response.equalsIgnoreCase("SocketTimeoutException")) {
                            Common.showCustomDialog(mContext, mContext.getResources().getString(R.string.error), mContext.getString(R.string.timeout_exception_message));
                        } else if (response.equalsIgnoreCase("UnknownHostException")) {
                            Common.showCustomDialog(mContext, mContext.getResources().getString(R.string.error), mContext.getString(R.string.network_connection_failed));
                        } else if (response.equalsIgnoreCase("ConnectException")) {
                            Common.showCustomDialog(mContext, mContext.getResources().getString(R.string.error), mContext.getString(R.string.network_connection_failed));
                        }

                        // The spinner is dismissed in every case, so an unrecognised reply ends
                        // the wait with no message.
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigates to dashboard and closes the current activity
     */
    private void navigateToDashboard() {
        // The screen finishes first, then the credentials are saved so initializeValues can
        // prefill them on the next launch, and then the dashboard starts.
        finish(); // closing current activity
        sharedPreferenceHandler.setUserNamePassword(userName, userPassword);
        startActivity(new Intent(mContext, DashboardActivity.class));

    }


}
