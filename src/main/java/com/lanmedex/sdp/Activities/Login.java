/*
 * Drives the login screen. On creation it closes a duplicate launcher instance, schedules
 * background syncing and asks for storage and camera permissions. It then extracts bundled assets
 * when the app version changed and loads a local Login.html into a WebView whose page calls back
 * through a JavaScript interface. Credentials go to the server in a Volley GET request when a
 * network is reported, and fall back to an on-disk user list when offline or when the online
 * request fails. Both paths end by finishing this activity and starting DashboardActivity. Shared
 * state lives in the entered userName and userPassword, tempLoginUser and the single pDialog field
 * that each step replaces.
 */
package com.lanmedex.sdp.Activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.MultipartService.NetworkRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.SdpAsyncTask.CopyFiles;
import com.lanmedex.sdp.SdpAsyncTask.ServerUpdateAvailable;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.Singlton.SharedPreferenceHandler;
import com.lanmedex.sdp.WebViewClients.AppWebViewClients;
import com.lanmedex.sdp.services.ClearFromRecentService;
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
import java.net.URLEncoder;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Login extends AppCompatActivity {
    private static String TAG = "LOGIN_INSIDE";
    private AppCompatActivity mContext;
    /**
     * Server user object kept between an online reply that lacks an employee number and the later
     * verifyEmployeeNumber call; it starts as an empty object, and verifyEmployeeNumber does
     * nothing while it has no keys.
     */
    private JSONObject tempLoginUser;
    /**
     * The last credentials submitted by the page: the name is trimmed and the password is kept
     * exactly as typed; both login paths read them and navigateToDashboard stores them.
     */
    private String userName;
    private String userPassword;
    private CopyFiles copyFiles;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's own
     * permission request.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 125;
    /**
     * One field reused by every step: onCreate shows a spinner, each login task assigns a new
     * dialog, and the receivers and tasks dismiss whichever dialog it currently holds.
     */
    private ProgressDialog pDialog;
    private WebView wvLogin;
    /**
     * Set by the first back press on the WebView's first page and cleared by a timer 2000 ms
     * later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Encrypted form of the password produced in OnlineLoginTask; addUserEntry stores it in the
     * saved user record, and it keeps its previous value if encryption throws.
     */
    private String eUserPassword = "";
    /**
     * Permissions found missing by checkRuntimePermissions; the denial dialog reuses this same
     * list when the user asks to be prompted again.
     */
    private List<String> permissionsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        try {
            // A launcher MAIN intent arriving while this activity is not the task root means a
            // task already exists, so this instance finishes and returns before any setup.
            if (!isTaskRoot()) {
                Log.d(TAG, "onCreate: isTaskRoot");
                if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    String action = getIntent().getAction();
                    if (action != null && action.equals(Intent.ACTION_MAIN)) {
                        Log.d(TAG, "onCreate: multipleInstances");
                        finish();
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.d(TAG, "onCreate: Exception : " + throwable.getMessage() + " " + throwable.getStackTrace());
            throwable.printStackTrace();
        }

        // From here on, uncaught exceptions on every thread go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Started on every creation that passes the duplicate-instance guard.
        startService(new Intent(getBaseContext(), ClearFromRecentService.class));
        setContentView(R.layout.activity_login);
        mContext = Login.this;
        // Must follow the mContext assignment above because autoSyncSchedule reads mContext.
        autoSyncSchedule();
        wvLogin = findViewById(R.id.wvLogin);
        tempLoginUser = new JSONObject();

        // Non-cancelable spinner shown until a later step dismisses it; loadloginPage hands this
        // same dialog to AppWebViewClients.
        pDialog = new ProgressDialog(mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        copyFiles = new CopyFiles(mContext);

        // When asset extraction finishes, the login page is loaded; extraction itself starts only
        // from copyFiles() when checkResourceUpadeteRequired returns true.
        copyFiles.setEndCopyFiles(new CopyFiles.EndCopyFiles() {

            @Override
            public void endCopyFilesSuccessfully() {
                loadloginPage();
            }

        });
        String serverIp = PreferenceUtils.getDefaultInstance(mContext).getString("settings", "");
        // A saved non-blank "settings" value replaces DefaultValues.SERVER_FOLDER before
        // setAllSettings runs; an empty or whitespace-only value keeps the default.
        if (null != serverIp && !serverIp.trim().isEmpty()) {
            DefaultValues.SERVER_FOLDER = serverIp;
        }
        DefaultValues.setAllSettings();

        //Check Android OS Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Call function for Start Check Multiple Permission
            checkRuntimePermissions();
        } else {
            //Call function for Copy File.
            copyFiles();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locale is re-applied on every resume, and the receivers registered here are removed in
        // onPause, so broadcasts are handled only while the activity is in the foreground.
        LocaleHandler.getInstance(this).updateLocale();
        registerReceivers();
        Common.needToScheduleBackgroundSyncing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterReceivers();
    }

    /**
     * Function for Start Check the Multiple runtime permission one by one using ArrayList.
     */
    private void checkRuntimePermissions() {
        // permissionsList gathers every missing permission, while permissionsNeeded gathers
        // display names only for those where addPermission returned false. For example, storage
        // missing with no rationale and camera granted gives permissionsList
        // [WRITE_EXTERNAL_STORAGE] and a message naming only storage access.
        List<String> permissionsNeeded = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add(getResources().getString(R.string.access_external_storage));
        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add(getResources().getString(R.string.access_camera));

        // With nothing missing, the file copy starts at once; otherwise the request is made
        // directly or after the OK/Cancel dialog.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = getResources().getString(R.string.you_need_to_grant_access_to) + " " + permissionsNeeded.get(0);
                // Joins the remaining names after the first with ", ".
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    message = message + ", " + permissionsNeeded.get(i);
                }
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // requestPermissions exists only from API 23, so the version check is
                            // repeated inside the listener.
                            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Cancel closes the activity, because the login flow cannot continue
                        // without these permissions.
                        mContext.finish();
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }
        } else {

            //Call function for Copy File.
            copyFiles();
        }

    }

    /**
     * Add the Alert Dialog For Warning the User For give the Permission.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        // Not cancelable, so the user must press OK or Cancel and one of the two listeners always
        // runs.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), okListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create()
                .show();
    }

    /**
     * Appends the permission whenever it is not granted, but returns false only on API 23 and
     * above when it is missing and no rationale should be shown; it returns true when the
     * permission is granted or the device is older.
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
                // Both permissions are pre-filled as granted, so one absent from the result arrays
                // counts as granted; reported results then overwrite them. For example, requesting
                // only CAMERA and getting it granted leaves both granted, and copyFiles runs.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for storage and camera
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    //Call function for Copy File.
                    copyFiles();
                } else {
                    // On denial, OK re-requests the same permissionsList and Cancel finishes the
                    // activity, so the user cannot reach the login page without both permissions.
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
                // Request codes this activity did not issue are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app locale after a configuration change, since the change can reset it.
        LocaleHandler.getInstance(this).updateLocale();
    }

    /**
     * Runs from copyFiles when no extraction is needed, from the CopyFiles completion callback or
     * from the assets-extracted broadcast. Each call sets up the page and attaches a fresh
     * JavaScript interface with its callbacks.
     */
    public void loadloginPage() {
        WebSettings settings = wvLogin.getSettings();
        wvLogin.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Login.html");
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        wvLogin.setWebViewClient(new WebViewClient());

        final JavaScriptInterface jsInterface = new JavaScriptInterface(Login.this);
        // A WebView holds one client, so this AppWebViewClients, which receives pDialog, replaces
        // the plain WebViewClient set just above.
        wvLogin.setWebViewClient(new AppWebViewClients(pDialog));

        // The page reaches jsInterface under the global name AndroidFunction.
        wvLogin.addJavascriptInterface(jsInterface, "AndroidFunction");

        jsInterface.onVerifyLogin(new JavaScriptInterface.OnLoginService() {

            // Chooses the online or offline path from Common.isNetworkConnected; it sets
            // Common.isAutoUpdate to true here, and OfflineLoginTask sets it back to false in
            // onPreExecute.
            @Override
            public void verifylogin(String enteredUserName, String enteredPassword) {
                userName = enteredUserName.trim();
                userPassword = enteredPassword;
                Common.isAutoUpdate = true;
                if (Common.isNetworkConnected(mContext)) {
                    checkOnlineLogin();
                } else {
                    new OfflineLoginTask().execute();
                }
            }

            // Completes a login held in tempLoginUser once the page supplies an employee number. A
            // body equal, ignoring case, to the quoted JSON string "0" is treated as accepted: the
            // number is stored and the login completes. Any other body goes back to the page, and
            // an empty body or any exception sends "2" instead.
            @Override
            public void verifyEmployeeNumber(String employeeNumber) {
                try {
                    if (tempLoginUser != null && tempLoginUser.length() > 0) {
                        // execute() returns the response body as a string that the next lines
                        // inspect.
                        String response = new NetworkRequest(DefaultValues.URL_CHECK_EMPLOYEE_NO
                                + "employeeNo=" + employeeNumber
                                + "&&ADLogin=" + Common.getString(tempLoginUser, "ADLogin")
                                + "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale()).execute();
                        if (response != null && !response.isEmpty()) {
                            Log.d(TAG, "verifyEmployeeNumber: responce: " + response);
                            if (response.equalsIgnoreCase("\"0\"")) {
                                tempLoginUser.put("EmployeeNo", employeeNumber);
                                sucessfullyLogin(tempLoginUser);
                            } else {
                                verifyEmployeeNumberAgain(response);
                            }
                        } else {
                            Log.d(TAG, "verifyEmployeeNumber: responce: " + response);
                            verifyEmployeeNumberAgain("\"2\"");
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    Log.d(TAG, "verifyEmployeeNumber: " + ExceptionHandler.getExceptionString(throwable));
                    verifyEmployeeNumberAgain("\"2\"");
                }
            }
        });

        // Wires the page's message requests to native dialogs; only the one- and two-argument
        // forms show anything here.
        jsInterface.showMessage(new JavaScriptInterface.MessageDialog() {

            @Override
            public void showMessageDialog(String pMessage) {
                // Uses the localized alert title because the page supplies only the message.
                Common.showCustomDialog(mContext, getResources().getString(R.string.alert), pMessage);
            }

            @Override
            public void showMessageDialog(String Title, String pMessage) {
                Common.showCustomDialog(mContext, Title, pMessage);

            }

            @Override
            public void showMessageDialog(String Title, String pMessage, String url) {
            }

            @Override
            public void showConfirmationMessage(String strMessageTitle,
                                                String strMessage, String yesAction, String noAction) {

            }


        });

        jsInterface.setSettingMessageDialog(new JavaScriptInterface.SettingMessageDialog() {

            @Override
            public void saveSettingMessageDialog(final String message) {
                // Shows the server message in a custom dialog; pressing OK reloads Login.html on
                // the WebView's thread and dismisses the dialog there, and if posting throws, the
                // dialog is dismissed directly.
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.alertdialog);
                TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
                dialogTitle.setText(getString(R.string.Information_Title));
                TextView dialogInfo = dialog.findViewById(R.id.dialog_info);
                dialogInfo.setText(message);
                Button dialogButton = dialog.findViewById(R.id.dialog_ok);
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            wvLogin.post(new Runnable() {
                                @Override
                                public void run() {
                                    wvLogin.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Login.html");
                                    dialog.dismiss();
                                }
                            });
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // WebView history is unwound first; only on its first page does the two-press exit apply.
        // For example, a press at 0 ms shows the toast, a press at 1500 ms exits, and a press at
        // 2500 ms would show the toast again.
        if (wvLogin.canGoBack()) {
            wvLogin.goBack();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;

            // onBackPressed already runs on the UI thread, so runOnUiThread executes the toast
            // immediately.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, getResources().getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT).show();
                }
            });

            // The Handler posts to the looper of the current UI thread, so the flag is reset on
            // that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Returns 1 for a match, 0 for no match or any exception, and 2 when login.txt is absent. It
     * runs from OfflineLoginTask, which calls Common.decryptUsersInfoJSON before it and deletes
     * login.txt after it.
     */
    int verifyUser(String loginuserName, String loginuserPassword) {
        try {
            JSONObject jobject = new JSONObject();
            if (new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").exists()) {
                JSONArray userArray = new JSONArray();
                userArray = FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_PATH, "login.txt");
                int index = 0;
                for (index = 0; index < userArray.length(); index++) {
                    String password = "";
                    try {
                        // Each stored password is decrypted with CryptLib; if that throws, the
                        // stored value is compared as it stands, so an entry saved without
                        // encryption can still match.
                        CryptLib cryptLib = new CryptLib();
                        password = cryptLib.decodeAndDecrypt(userArray.getJSONObject(index).getString("password"));
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        password = userArray.getJSONObject(index).getString("password");
                    }
                    // The name is compared trimmed and ignoring case, and the password must match
                    // exactly.
                    if (userArray.getJSONObject(index).getString("ADLogin").trim().equalsIgnoreCase(loginuserName.trim()) &&
                            password.equals(loginuserPassword)) {
                        // a matching user stays valid even if storing it fails
                        try {
                            jobject = userArray.getJSONObject(index);
                            // The matching record becomes pref_user_object, just as addUserEntry
                            // does after an online login.
                            PreferenceUtils.getDefaultInstance(this).putString("pref_user_object", "" + jobject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 1;
                    }
                }
                // The loop only leaves early by returning, so index always equals the length here;
                // the final return 0 is reached only through an exception, such as a record
                // without ADLogin.
                if (index == userArray.length()) {
                    return 0; //for invalid user
                }
            } else {
                return 2; //for login file not exist
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Adds the server user object with the encrypted password, user name and clock offset, and
     * saves it as pref_user_object. It merges the object into the stored list and leaves only the
     * encrypted logine.txt on disk. Any Throwable is printed and swallowed, so sucessfullyLogin
     * still navigates.
     */
    void addUserEntry(JSONObject jsonObject) {
        try {
            JSONArray userArray = new JSONArray();
            JSONArray memberListTemp = new JSONArray();

            jsonObject.put("password", eUserPassword);
            jsonObject.put("username", userName);
            // Stores the server-minus-device offset in milliseconds, or "0" when ServerTime cannot
            // be parsed.
            jsonObject.put("timeDifference", getTimeDifferenceFromCurrentTime(Common.getString(jsonObject, "ServerTime")));
            PreferenceUtils.getDefaultInstance(this).putString("pref_user_object", "" + jsonObject);

            // Restores the plaintext list from logine.txt when it exists, so existing users are
            // merged instead of overwritten.
            if (new File(SdCardFilePaths.SD_CARD_PATH + "logine.txt").exists()) {
                FileEncryption.decrypt(
                        new FileInputStream(SdCardFilePaths.SD_CARD_PATH + "logine.txt"),
                        new FileOutputStream(SdCardFilePaths.SD_CARD_PATH + "login.txt")
                );
                // Once done, delete the logine.txt file
                new File(SdCardFilePaths.SD_CARD_PATH + "logine.txt").delete();
            }
            if (new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").exists()) {
                userArray = FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_PATH, "login.txt");
                for (int index = 0; index < userArray.length(); index++) {
                    // Drops any entry with the same UserID, compared trimmed and ignoring case.
                    // For example, [A with UserID 5, B with UserID 7] plus a new record with
                    // UserID " 7" becomes [A, new], leaving one record per UserID with the newest
                    // last.
                    if (!userArray.getJSONObject(index).getString("UserID").trim().equalsIgnoreCase(jsonObject.getString("UserID").trim())) {
                        memberListTemp.put(userArray.getJSONObject(index));
                    }
                }
            }
            memberListTemp.put(jsonObject);
            FileUtil.writeJsonFile(memberListTemp.toString(),
                    SdCardFilePaths.SD_CARD_PATH + "login.txt");
            // The merged plaintext file is encrypted into logine.txt and then deleted, so between
            // logins only the encrypted copy remains.
            FileEncryption.encrypt(
                    new FileInputStream(SdCardFilePaths.SD_CARD_PATH + "login.txt"),
                    new FileOutputStream(SdCardFilePaths.SD_CARD_PATH + "logine.txt")
            );
            // Once done, delete the login.txt file.
            new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").delete();

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Method to login to the application if internet available
     */
    public void checkOnlineLogin() {
        try {
            // OnlineLoginTask is not an AsyncTask; doInBackground is called directly on the
            // calling thread, and only the HTTP request runs asynchronously through the Volley
            // queue.
            new OnlineLoginTask().doInBackground();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Borrows AsyncTask method names, but the call order is doInBackground, which calls
     * onPreExecute, encodes the credentials and then calls onPostExecute to enqueue the request.
     */
    private class OnlineLoginTask {

        /**
         * If encryption or encoding throws, these keep the raw values assigned at the start of
         * doInBackground, and the request is still sent.
         */
        String userNameEncode = "", passwordEncode = "";

        private void onPreExecute() {
            // Replaces the pDialog reference with a new authenticating dialog; the response and
            // error listeners dismiss it.
            pDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.msg_login_authenticate));
        }

        private Void doInBackground(Void... params) {
            try {
                onPreExecute();
                userNameEncode = userName;
                passwordEncode = userPassword;

                CryptLib _crypt = new CryptLib();
                // Kept in eUserPassword so addUserEntry can store the same encrypted value the
                // server received.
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
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            onPostExecute(null);
            return null;
        }

        private void onPostExecute(Void result) {
            // Parameters are joined with "&&" in the query string, and the same format is used for
            // the employee-number request.
            StringRequest authenticateUser = new StringRequest(Request.Method.GET,
                    DefaultValues.URL_LOGIN + "username=" + userNameEncode + "&&password=" + passwordEncode + "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jobject = new JSONObject(response);
                                Log.d(TAG, "Authenticate Login: " + response);

                                // Success requires a non-empty object whose trimmed UserID is not
                                // "0". A response without UserID throws JSONException and goes to
                                // the offline fallback below.
                                if (jobject.length() > 0 && !jobject.getString("UserID").trim().equalsIgnoreCase("0")) {
                                    // user login validater
                                    if (Common.getString(jobject, "EmployeeNo").isEmpty() ||
                                            Common.getString(jobject, "EmployeeNo").equalsIgnoreCase("0")) {
                                        // An empty or "0" EmployeeNo pauses the login: the user
                                        // waits in tempLoginUser while the page opens its
                                        // employee-number modal, and verifyEmployeeNumber finishes
                                        // the flow.
                                        tempLoginUser = jobject;
                                        reloadUrlInWebView("javascript: showEmployeeNumberModal()");
                                    } else {
                                        sucessfullyLogin(jobject);
                                    }
                                } else {
                                    // Shows the server's ExceptionMessage when one is present,
                                    // otherwise the generic authentication error.
                                    if (Common.getString(jobject, "ExceptionMessage").isEmpty()) {
                                        Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title),
                                                getResources().getString(R.string.msg_login_authenticate_error));
                                    } else {
                                        Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title),
                                                Common.getString(jobject, "ExceptionMessage"));
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                // A body that cannot be parsed, or any other failure while
                                // handling it, retries the same credentials offline.
                                new OfflineLoginTask().execute();
                            }
                            if (null != pDialog && pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof NoConnectionError || error instanceof ServerError || error instanceof NetworkError) {
                    } else if (error instanceof TimeoutError) {
                    }

                    if (null != pDialog && pDialog.isShowing())
                        pDialog.dismiss();

                    // any error falls back to offline login
                    new OfflineLoginTask().execute();
                }
            });
            // With a backoff multiplier of 0, every retry reuses the same DefaultValues.TIME_OUT
            // instead of lengthening it.
            authenticateUser.setRetryPolicy(new DefaultRetryPolicy(DefaultValues.TIME_OUT, DefaultValues.MAX_RETRIES, 0F));
            // Queued on the shared SingleInstance request queue, which delivers the listeners on
            // the main thread.
            SingleInstance.getInstance(mContext).addToRequestQueue(authenticateUser);
        }
    }

    /**
     * Checks the credentials against the stored user list. onPreExecute prepares the list on the
     * UI thread, doInBackground runs verifyUser on a worker thread, and onPostExecute removes the
     * plaintext file and acts on the result.
     */
    public class OfflineLoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * 1 for a match, 0 for no match or an error, 2 when no user file exists; it is set in
         * doInBackground.
         */
        int resultCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Common.isAutoUpdate = false;
            pDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.msg_login_authenticate));
            Common.decryptUsersInfoJSON();
        }

        @Override
        protected Void doInBackground(Void... params) {
            resultCode = verifyUser(userName.trim(), userPassword);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The plaintext login.txt is deleted whatever the result, before the dialog is
                // dismissed.
                new File(SdCardFilePaths.SD_CARD_PATH + "login.txt").delete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (null != pDialog && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Codes 2 and 0 show the same cannot-log-in-offline message, and code 1 opens the
            // dashboard.
            if (resultCode == 2) {
                Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title),
                        getResources().getString(R.string.cannot_login_offline_mode));
            }
            if (resultCode == 1) {
                navigateToDashboard();
            } else if (resultCode == 0) {
                Common.showCustomDialog(mContext, getResources().getString(R.string.Information_Title),
                        getResources().getString(R.string.cannot_login_offline_mode));
            }
        }
    }

    /**
     * When extraction is required, the page loads later from the CopyFiles callback or the
     * assets-extracted broadcast; otherwise it loads now. Either way, ServerUpdateAvailable then
     * fetches versionupdate.txt from SERVER_PATH.
     */
    private void copyFiles() {
        if (checkResourceUpadeteRequired()) {
            copyFiles.extrackAssetToApplicationDirectory();
        } else {
            loadloginPage();
        }
        new ServerUpdateAvailable(mContext).execute(DefaultValues.SERVER_PATH + "versionupdate.txt");
    }

    /**
     * Returns server time minus device time in milliseconds as a string. For example, a server
     * time of 10:00:05 and a device time of 10:00:00 on the same day give "5000", and a device
     * that is ahead gives a negative value; a ParseException, such as from an empty string, gives
     * "0".
     */
    private String getTimeDifferenceFromCurrentTime(String serverDateTime) {

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date serverDate = dateFormat.parse(serverDateTime);
            Calendar CurrentDateTime = Calendar.getInstance();
            // Formatting and re-parsing the current time drops its milliseconds, so both dates
            // share one-second precision.
            Date currentDate = dateFormat.parse(dateFormat.format(CurrentDateTime.getTime()));

            Long timediff = serverDate.getTime() - currentDate.getTime();

            return timediff + "";

        } catch (ParseException e) {
            e.printStackTrace();

        }

        return "0";
    }

    /**
     * Returns true, after saving the installed versionCode, when FOLDER_PATH_INPUT is missing or
     * the saved code differs; it also returns true on any Throwable. It returns false only when
     * the folder exists and the codes match, and a never-saved code reads as 0.
     */
    private boolean checkResourceUpadeteRequired() {
        try {
            if (new File(SdCardFilePaths.FOLDER_PATH_INPUT).exists()) {
                int version = PreferenceUtils.getDefaultInstance(mContext).getInt("versionCode", 0);
                int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                if (code != version) {
                    PreferenceUtils.getDefaultInstance(mContext).putInt("versionCode", code);
                    return true;
                } else {
                    return false;
                }
            } else {
                int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                PreferenceUtils.getDefaultInstance(mContext).putInt("versionCode", code);
                return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            return true;
        }
    }

    /**
     * Registered only for action_sync_dismiss_progress_dialog, so the else branch only logs an
     * unexpected intent.
     */
    private BroadcastReceiver mDismissProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_dismiss_progress_dialog")) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } else {
                Log.e("mDismissProgressDialogReceiver", "inside else of Login class");
            }
        }
    };

    /**
     * Shows a dialog whose title and message come from the broadcast's extra_title and
     * extra_message.
     */
    private BroadcastReceiver mShowCustomDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_show_error_dialog")) {
                String title = Common.extractBroadcastStringExtra(intent, "extra_title");
                String message = Common.extractBroadcastStringExtra(intent, "extra_message");
                Common.showCustomDialog(Login.this, title, message);
            } else {
                Log.e("mShowCustomDialogReceiver", "inside else of Login class");
            }
        }
    };

    /**
     * Loads the login page once the asset zip has been extracted.
     */
    private BroadcastReceiver mAssetsZipExtractedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_assets_zip_extracted")) {
                loadloginPage();
            } else {
                Log.e("mAssetsZipExtractedReceiver", "inside else of Login class");
            }
        }
    };

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this app process.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mDismissProgressDialogReceiver,
                new IntentFilter("action_sync_dismiss_progress_dialog"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mShowCustomDialogReceiver,
                new IntentFilter("action_sync_show_error_dialog"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsZipExtractedReceiver,
                new IntentFilter("action_assets_zip_extracted"));
    }

    private void unRegisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissProgressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowCustomDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsZipExtractedReceiver);
    }

    /**
     * When pref_is_syncing is false, it resets pref_current_job_sync_id to -1, cancels any
     * scheduled sync and schedules it again; while a sync is marked running, the schedule is left
     * untouched.
     */
    private void autoSyncSchedule() {
        if (!PreferenceUtils.getDefaultInstance(mContext).getBoolean("pref_is_syncing", false)) {
            Log.d("inside login", "scheduling background syncing");
            PreferenceUtils.getDefaultInstance(Login.this).putInt("pref_current_job_sync_id", -1);
            Common.cancelBackgroundSyncing(mContext);
            Common.scheduleBackgroundSyncing(mContext);
        } else {
            Log.d("inside login", "not scheduling background syncing");
        }
    }

    /**
     * The user record is written before navigation; addUserEntry swallows its own errors, so
     * navigation proceeds even when saving fails.
     */
    private void sucessfullyLogin(JSONObject jsonObject) throws Throwable {
        addUserEntry(jsonObject);
        navigateToDashboard();
    }

    /**
     * Hands the server's answer to the page's showErrorMessage; loadUrl is posted to the WebView's
     * thread because this can be called off the UI thread.
     */
    private void verifyEmployeeNumberAgain(final String response) {
        try {
            final String argument = toJsArgument(response);
            wvLogin.post(new Runnable() {
                @Override
                public void run() {
                    reloadUrlInWebView("javascript: showErrorMessage(" + argument + ")");
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Turns a response into a JavaScript literal. Numbers and booleans are emitted bare, and
     * anything else is quoted with every non-ASCII-alphanumeric character escaped, so the text
     * cannot end the quoted string. For example, 2 gives 2, while the quoted JSON string "2" gives
     * '2'.
     */
    private static String toJsArgument(String response) {
        Object value;
        try {
            // Text that is not valid JSON is used unchanged as the string value.
            value = new JSONTokener(response).nextValue();
        } catch (JSONException e) {
            value = response;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The c < 128 check keeps non-ASCII letters, which isLetterOrDigit accepts, from being
            // emitted raw.
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append("'").toString();
    }

    private void reloadUrlInWebView(String urlToBeLoaded) {
        // The null check lets a call made before the view is bound do nothing instead of throwing.
        if (wvLogin != null) {
            wvLogin.loadUrl(urlToBeLoaded);
        }
    }

    /**
     * finish() only marks the activity as finishing, so the credential save and startActivity that
     * follow still run.
     */
    private void navigateToDashboard() {
        finish();
        // The plain entered user name and password are stored through SharedPreferenceHandler
        // before the dashboard starts.
        new SharedPreferenceHandler(mContext).setUserNamePassword(userName, userPassword);
        // if nothing went wrong then navigate to dashboard
        startActivity(new Intent(mContext, DashboardActivity.class));
    }

}
