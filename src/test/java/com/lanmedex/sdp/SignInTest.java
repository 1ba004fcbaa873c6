/*
 * Robolectric tests that drive both sign-in screens against the test server: the native
 * LoginActivity, by typing into its fields and clicking, and the WebView-based Login, by calling
 * its JavaScript bridge directly. Every check reads state the app leaves behind: which activity it
 * started, which dialog is showing, the stored preferences (user object, domain, server path),
 * files under the SD folder, and the server's own JSON store. Each screen must be started through
 * a helper that first waits for Login.html to be extracted. Dialogs are matched by their exact
 * dialog_info text, so tests reset ShadowDialog when an older dialog with the same text could
 * still be showing.
 */
package com.lanmedex.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.Activities.Login;
import com.lanmedex.sdp.Activities.LoginActivity;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.PreferenceUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

/** Sign-in jobs J1 to J7, each from the screen the app shows, against the replacement server. */
public class SignInTest extends AppTestBase {

    /* ---------- jobs ---------- */

    @Test
    public void j1StartExtractsPagesOnceAndShowsLoginScreen() throws Exception {
        // The labels are read only after startLogin has seen the pages extracted, so the screen
        // has finished starting.
        LoginActivity login = startLogin();
        assertEquals("User ID or email", text(login, R.id.tv_label_userIdOrEmail));
        assertEquals("Password", text(login, R.id.tv_label_password));
        assertEquals("Sign in", text(login, R.id.btn_login_sign_in));
        // The version label must match the installed package's versionName, whatever that is.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(login, R.id.tv_app_version));
        // The first start must finish its update check before the page is changed, or its
        // extraction could still overwrite the edit.
        waitForStartToSettle();

        File page = sdFile("input/Forms/Login.html");
        FileUtils.write(page, "changed", StandardCharsets.UTF_8);
        // The settle wait looks for this file to appear, so deleting it makes the second wait
        // depend on a fresh start rather than passing at once.
        sdFile("temp/versionupdate.txt").delete();
        launch();
        waitForStartToSettle();
        // The edited page survives a second launch, so extraction ran only on the first start.
        assertEquals("changed", FileUtils.readFileToString(page, StandardCharsets.UTF_8));
    }

    @Test
    public void j2UpdateCheckShowsInformationForUpdateType1() throws Exception {
        // The server's version file offers version 9.9 with update type 1, which the screen must
        // answer with the message1 dialog.
        writeVersionUpdate("9.9", "1");
        LoginActivity login = startLogin();
        assertNotNull(waitForDialog(login.getString(R.string.message1)));
    }

    @Test
    public void j3OnlineSignInOpensDashboardAndKeepsUser() throws Exception {
        // After an online sign-in the dashboard stays open and user 101 is stored, and logine.txt
        // is written while login.txt is not.
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        assertFalse(dashboard.isFinishing());
        assertEquals("101", storedUser().getString("UserID"));
        assertTrue(sdFile("logine.txt").exists());
        assertFalse(sdFile("login.txt").exists());
    }

    @Test
    public void j4EmployeeNumberCompletesSignIn() throws Exception {
        LoginActivity login = startLogin();
        typeAndSignIn(login, "jordan.lee", "Site#2024");
        // This user's sign-in stops at a dialog that asks for an employee number.
        Dialog dialog = waitForEmployeeNumberDialog();
        submitEmployeeNumber(dialog, "1002");
        assertDashboardOpened(login);
        assertEquals("1002", storedUser().getString("EmployeeNo"));
        // The accepted number is saved both in the local user object and in the server's
        // users.json.
        assertEquals("1002", serverUser("jordan.lee").getString("EmployeeNo"));
    }

    @Test
    public void j5OfflineSignInUsesStoredUser() {
        // An online sign-in comes first so that a user is stored for the offline attempt.
        signIn("alex.smith", "Field#2024");
        goOffline();
        LoginActivity login = startLogin();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is captured during the offline sign-in so it can be searched for the
        // password.
        System.setOut(new PrintStream(printed, true));
        try {
            typeAndSignIn(login, "alex.smith", "Field#2024");
            assertDashboardOpened(login);
        } finally {
            // Restored in finally so a failed assertion does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
        // the stored password is checked, but neither printed nor logged
        assertFalse(printed.toString().contains("Field#2024"));
        // ShadowLog holds every Log call made in the test, and none of them may contain the
        // password.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> String.valueOf(item.msg).contains("Field#2024")));
    }

    @Test
    public void j6LanguageRelabelsAndDomainIsSent() throws Exception {
        LoginActivity login = startLogin();
        // Tapping French relabels the open screen straight away.
        login.findViewById(R.id.tv_french).performClick();
        assertEquals("Identifiant ou e-mail", text(login, R.id.tv_label_userIdOrEmail));
        assertEquals("Se connecter", text(login, R.id.btn_login_sign_in));
        LoginActivity again = startLogin();
        // A newly started screen is still in French, so the language choice outlives the activity.
        assertEquals("Mot de passe", text(again, R.id.tv_label_password));
        again.findViewById(R.id.tv_english).performClick();
        assertEquals("User ID or email", text(again, R.id.tv_label_userIdOrEmail));
        assertEquals("en", LocaleHandler.getInstance(app).getCurrentLocale());

        // Before KMC is tapped, this user's credentials are rejected and no screen is started.
        typeAndSignIn(again, "sam.taylor", "Depot#2024");
        assertNotNull(waitForDialog("Invalid user name or password."));
        assertNull(shadowOf(again).getNextStartedActivity());

        again.findViewById(R.id.tv_kmc).performClick();
        // Tapping KMC stores the domain preference, and the same credentials then open the
        // dashboard as user 103.
        assertEquals("KMC", PreferenceUtils.getDefaultInstance(app).getString("userDomain", ""));
        typeAndSignIn(again, "sam.taylor", "Depot#2024");
        assertDashboardOpened(again);
        assertEquals("103", storedUser().getString("UserID"));

        // the bundled settings hide the domain row: KAL is sent whatever was tapped
        FileUtils.write(sdFile("input/Scripts/Settings.txt"), "[{\"isShowKmcKal\":\"false\"}]", StandardCharsets.UTF_8);
        // Without the reset, the earlier rejection dialog could satisfy the next wait by itself.
        ShadowDialog.reset();
        LoginActivity hidden = startLogin();
        assertEquals(View.GONE, hidden.findViewById(R.id.kmc_kal_layout).getVisibility());
        typeAndSignIn(hidden, "sam.taylor", "Depot#2024");
        // The stored domain is still KMC, yet the user is rejected because the hidden row means
        // KAL is sent.
        assertNotNull(waitForDialog("Invalid user name or password."));
    }

    @Test
    public void j7WebSignInThroughBridge() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The web Login activity must be one of the package's launcher entries.
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(found -> found.activityInfo.name.equals(Login.class.getName())));

        // the server comes from the page's saved settings
        Login first = startWebLogin();
        // If the root URL is R, the wrong path is R followed by "2".
        String wrong = server.rootUrl() + "2";
        bridge(first).setServerPath(wrong);
        bridge(first).showSettingMessageDialog("Server address saved: " + wrong);
        Dialog saved = waitForDialog("Server address saved: " + wrong);
        assertNotNull(saved);
        WebView page1 = first.findViewById(R.id.wvLogin);
        // The page is blanked so that the reload caused by tapping OK can be told apart from the
        // first load.
        page1.loadUrl("about:blank");
        saved.findViewById(R.id.dialog_ok).performClick();
        // Tapping OK closes the dialog and reloads Login.html.
        assertTrue(waitFor(() -> shadowOf(page1).getLastLoadedUrl().endsWith("Forms/Login.html") && !saved.isShowing()));
        // The static folder is set back to the right root, so the next check proves the login URL
        // is rebuilt from the saved setting.
        DefaultValues.SERVER_FOLDER = server.rootUrl();
        startWebLogin();
        // With the saved path R2, the login URL becomes R2/api/SDPAPI/Login?.
        assertEquals(wrong + "/api/SDPAPI/Login?", DefaultValues.URL_LOGIN);

        Login login = startWebLogin();
        JavaScriptInterface bridge = bridge(login);
        bridge.setServerPath(server.rootUrl());
        // setServerPath stores the path under the settings preference.
        assertEquals(server.rootUrl(), PreferenceUtils.getDefaultInstance(app).getString("settings", ""));
        bridge.onLoginVerify("jordan.lee", "Site#2024");
        WebView page = login.findViewById(R.id.wvLogin);
        // The bridge answers the page by loading a script URL, so the last loaded URL shows which
        // page function was called.
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("showEmployeeNumberModal()")));
        bridge.VerifyEmployeeNumber("9999");
        // An unknown number makes the page show error code 2.
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("showErrorMessage('2')")));
        bridge.VerifyEmployeeNumber("1004");
        assertDashboardOpened(login);
        assertEquals("1004", storedUser().getString("EmployeeNo"));

        // On a fresh web screen, alex.smith has no employee-number step and goes straight to the
        // dashboard.
        Login second = startWebLogin();
        bridge(second).onLoginVerify("alex.smith", "Field#2024");
        assertDashboardOpened(second);
        assertEquals("101", storedUser().getString("UserID"));
    }

    /* ---------- branches the jobs rest on ---------- */

    @Test
    public void signInRejectsWrongPasswordAndEmptyFields() {
        LoginActivity login = startLogin();
        waitForStartToSettle();
        Dialog before = ShadowDialog.getLatestDialog();
        typeAndSignIn(login, "", "Field#2024");
        // An empty user name shows the user-name error.
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_login_usernameError).getVisibility());
        typeAndSignIn(login, "alex.smith", "");
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_login_passwordError).getVisibility());
        // An empty password shows its own error and hides the user-name error left by the first
        // attempt.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.tv_login_usernameError).getVisibility());
        // Comparing by identity shows that neither empty-field case opened a dialog.
        assertTrue(before == ShadowDialog.getLatestDialog());

        typeAndSignIn(login, "alex.smith", "Wrong#2024");
        assertNotNull(waitForDialog("Invalid user name or password."));
        // A wrong password shows the rejection dialog and starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void employeeNumberAnswers() throws Exception {
        LoginActivity login = startLogin();
        typeAndSignIn(login, "jordan.lee", "Site#2024");
        Dialog dialog = waitForEmployeeNumberDialog();
        TextView error = dialog.findViewById(R.id.tv_employee_numberError);

        submitEmployeeNumber(dialog, "");
        assertEquals(View.VISIBLE, error.getVisibility());
        // The empty answer is reported without waiting, so it is caught before any request is
        // made.
        assertEquals(login.getString(R.string.employee_number_is_required), error.getText().toString());

        submitEmployeeNumber(dialog, "1001");
        // Number 1001 already belongs to someone, and the server's answer arrives asynchronously,
        // hence the wait.
        assertTrue(waitFor(() -> login.getString(R.string.employee_number_already_exists).equals(error.getText().toString())));

        submitEmployeeNumber(dialog, "9999");
        assertTrue(waitFor(() -> login.getString(R.string.employee_does_not_exist).equals(error.getText().toString())));
        submitEmployeeNumber(dialog, "");
        // After a server answer, an empty field brings the required message back.
        assertEquals(login.getString(R.string.employee_number_is_required), error.getText().toString());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The server's record is still empty, so none of the refused numbers was saved.
        assertEquals("", serverUser("jordan.lee").getString("EmployeeNo"));
    }

    @Test
    public void offlineSignInWithoutAndWithStoredUsers() {
        // The active network is kept so it can be restored later in the test.
        NetworkInfo online = goOffline();
        LoginActivity login = startLogin();
        typeAndSignIn(login, "alex.smith", "Field#2024");
        // With no user stored yet, an offline sign-in is refused.
        assertNotNull(waitForDialog(login.getString(R.string.cannot_login_offline_mode)));
        assertNull(shadowOf(login).getNextStartedActivity());

        // With the network restored, an online sign-in stores the user before going offline again.
        connectivity().setActiveNetworkInfo(online);
        typeAndSignIn(login, "alex.smith", "Field#2024");
        assertDashboardOpened(login);
        goOffline();
        ShadowDialog.reset();
        LoginActivity offline = startLogin();
        typeAndSignIn(offline, "alex.smith", "Wrong#2024");
        assertNotNull(waitForDialog(login.getString(R.string.cannot_login_offline_mode)));
        assertNull(shadowOf(offline).getNextStartedActivity());
        // A refused offline attempt does not create login.txt.
        assertFalse(sdFile("login.txt").exists());

        // the stored password is matched as typed, letter case too, on both sign-in screens
        ShadowDialog.reset();
        typeAndSignIn(offline, "alex.smith", "field#2024");
        assertNotNull(waitForDialog(login.getString(R.string.cannot_login_offline_mode)));
        assertNull(shadowOf(offline).getNextStartedActivity());
        ShadowDialog.reset();
        Login web = startWebLogin();
        bridge(web).onLoginVerify("alex.smith", "FIELD#2024");
        assertNotNull(waitForDialog(login.getString(R.string.cannot_login_offline_mode)));
        // The web screen's bridge applies the same case-sensitive match.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void updateTypes() throws Exception {
        writeVersionUpdate("9.9", "2");
        LoginActivity login = startLogin();
        // Update type 2 brings up the message2 dialog.
        Dialog dialog = waitForDialog(login.getString(R.string.message2));
        assertNotNull(dialog);
        // The exit status is held in an array so the anonymous manager can write to it.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission but intercepts System.exit, recording the status
        // and throwing so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.dialog_ok).performClick();
        } finally {
            // The previous manager is restored even if the click throws.
            System.setSecurityManager(previous);
        }
        assertTrue(login.isFinishing());
        // Tapping OK on a type 2 update finishes the screen and exits with status 0.
        assertEquals(0, exitStatus[0]);

        String own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // When the server offers the app's own version, neither update dialog may appear.
        writeVersionUpdate(own, "2");
        sdFile("temp/versionupdate.txt").delete();
        ShadowDialog.reset();
        startLogin();
        waitForStartToSettle();
        // The older activity is used here only to resolve the message strings.
        assertNull(findDialog(login.getString(R.string.message2)));
        assertNull(findDialog(login.getString(R.string.message1)));
    }

    @Test
    public void updateCheckEndsWhenItsFolderCannotBeMade() throws Exception {
        // the temp folder's place leads into a file, so the folder cannot be made
        File blocker = sdFile("blocker");
        FileUtils.write(blocker, "", StandardCharsets.UTF_8);
        // Temp becomes a link to a path beneath a regular file, so the temp folder can never be
        // created.
        Files.createSymbolicLink(sdFile("temp").toPath(), new File(blocker, "temp").toPath());
        startLogin();
        // Start-up still has to end with no dialog showing.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }

    /* ---------- helpers ---------- */

    private LoginActivity startLogin() {
        // The screen is returned only after Login.html exists, so tests always act on a started
        // screen.
        LoginActivity login = launch().get();
        assertTrue(waitFor(() -> sdFile("input/Forms/Login.html").exists()));
        return login;
    }

    private Login startWebLogin() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Login.class);
        Login login = Robolectric.buildActivity(Login.class, launcher).setup().get();
        WebView page = login.findViewById(R.id.wvLogin);
        // String.valueOf covers the null last URL that the WebView reports before its first load.
        assertTrue(waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("Forms/Login.html")));
        assertTrue(sdFile("input/Forms/Login.html").exists());
        return login;
    }

    private static JavaScriptInterface bridge(Login login) {
        WebView page = login.findViewById(R.id.wvLogin);
        // This is the object the page registered as AndroidFunction; tests call its methods as
        // page script would.
        return (JavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction");
    }

    /** The start is settled when the update check has read the server's file and no dialog waits. */
    private void waitForStartToSettle() {
        // versionupdate.txt appears once the update check has fetched the server's file.
        assertTrue(waitFor(() -> sdFile("temp/versionupdate.txt").exists()
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }

    private void typeAndSignIn(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.et_login_username)).setText(userName);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_sign_in).performClick();
        // Idling runs the main-looper work queued by the click, so its effects are visible on
        // return.
        idle();
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Takes the network away and returns what it was. */
    private NetworkInfo goOffline() {
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        connectivity().setActiveNetworkInfo(null);
        return online;
    }

    /** The screen that the sign-in opened is the dashboard, and it stays open with the signed-in user. */
    private void assertDashboardOpened(Activity from) {
        // The peek waits without consuming; the next call takes the intent off the queue.
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // The dashboard built from that intent must not finish itself during setup.
        assertFalse(Robolectric.buildActivity(DashboardActivity.class, next).setup().get().isFinishing());
    }

    private Dialog waitForDialog(String message) {
        // The wait's result is ignored, so callers get null when the dialog never shows and assert
        // on that.
        waitFor(() -> findDialog(message) != null);
        return findDialog(message);
    }

    private static Dialog findDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView info = dialog.findViewById(R.id.dialog_info);
            // Only a showing dialog with a dialog_info view whose text matches exactly counts, and
            // the first one in shown order wins.
            if (dialog.isShowing() && info != null && message.equals(info.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    private Dialog waitForEmployeeNumberDialog() {
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.findViewById(R.id.et_employee_number) != null)));
        // The wait above asserted that a match exists, so findFirst always finds one here.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.et_employee_number) != null).findFirst().get();
    }

    private void submitEmployeeNumber(Dialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.et_employee_number)).setText(number);
        dialog.findViewById(R.id.btn_employee_number_submit).performClick();
        idle();
    }

    /**
     * For example, ("9.9", "1") writes [{"version":"9.9","updatetype":"1"}] into the server's
     * store.
     */
    private void writeVersionUpdate(String version, String type) throws Exception {
        FileUtils.write(server.store().resolve("versionupdate.txt").toFile(),
                "[{\"version\":\"" + version + "\",\"updatetype\":\"" + type + "\"}]", StandardCharsets.UTF_8);
    }

    private JSONObject storedUser() throws Exception {
        // If no user is stored, the default "{}" gives an empty object, and getString on it then
        // throws.
        return new JSONObject(PreferenceUtils.getDefaultInstance(app).getString("pref_user_object", "{}"));
    }

    private JSONObject serverUser(String adLogin) throws Exception {
        // The server's users are searched in order by ADLogin, and a missing login fails the test.
        JSONArray users = new JSONArray(FileUtils.readFileToString(server.store().resolve("users.json").toFile(), StandardCharsets.UTF_8));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("ADLogin").equals(adLogin)) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + adLogin);
    }

    /**
     * The view with this id is assumed to be a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
