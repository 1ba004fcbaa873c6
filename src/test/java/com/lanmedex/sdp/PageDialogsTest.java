/*
 * Robolectric tests that sign in, open the dashboard and call its JavaScript bridge object
 * directly, as page script would. They then check what the app does in reply: the dialogs it
 * shows, the javascript: URLs it loads back into the web view, the activities it starts and the
 * values it returns. The stub server answers network calls, and some tests stop it or remove the
 * network to reach the failure paths. Callbacks are detected by reading the web view's last loaded
 * URL, which is why clearCalls resets that URL between steps.
 */
package com.lanmedex.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.Activities.Login;
import com.lanmedex.sdp.Activities.OnlineUrlLoadActivity;
import com.lanmedex.sdp.Activities.TimeSheetOnlineReports;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.services.SyncService;
import com.lanmedex.sdp.stubserver.StubServer;
import com.lanmedex.sdp.util.SdCardFilePaths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * From the dashboard page: dialogs and progress (J17), the server check and look-up (J18), online pages (J20),
 * settings and helpers (J21); and crash reports of a screen (J22).
 */
public class PageDialogsTest extends AppTestBase {

    /**
     * Set by openDashboard, which each test calls first; JUnit creates a new instance of this
     * class for every test.
     */
    private DashboardActivity dashboard;
    private WebView page;
    private JavaScriptInterface bridge;

    private void openDashboard() {
        dashboard = signIn("alex.smith", "Field#2024");
        page = dashboard.findViewById(R.id.wv_dashboard);
        // The bridge is the object registered under the name AndroidFunction, so the test calls
        // exactly the methods that page script calls.
        bridge = bridgeOf(page);
    }

    private static JavaScriptInterface bridgeOf(WebView webView) {
        // Returns null until the activity has added the interface, which is why the web sign-in
        // screen's bridge is fetched inside waitFor.
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
    }

    private String lastUrl() {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** Forgets the page's last callback, so the next one can be waited for. */
    private void clearCalls() {
        // Loading about:blank overwrites the last loaded URL, so a later awaitCall cannot match a
        // callback to the same function left over from the previous step.
        page.loadUrl("about:blank");
    }

    /** Waits for the page to be called back with `javascript: f('...');` and returns the argument, unescaped. */
    private String awaitCall(String function) {
        // Worked example: for javascript: serverNotAvailable('It\'s down'); the prefix is cut off,
        // the final three characters are dropped and each backslash-escaped character becomes
        // itself, which gives It's down.
        String prefix = "javascript: " + function + "('";
        // The last URL is passed as the failure message, so a timeout shows what the page was
        // actually given.
        assertTrue(lastUrl(), waitFor(() -> lastUrl() != null && lastUrl().startsWith(prefix)));
        assertTrue(lastUrl(), lastUrl().endsWith("');"));
        return lastUrl().substring(prefix.length(), lastUrl().length() - 3).replaceAll("\\\\(.)", "$1");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Stops the server as if it went down; the app keeps its address (the new one is for the shared tear-down). */
    private void serverGoesDown() throws Exception {
        // From here on, requests to the address written during set-up no longer reach this test's
        // server.
        server.stop();
        server = StubServer.start();
    }

    @Test
    public void pageDialogsShowTheirTextAndRunTheChosenAction() {
        openDashboard();
        // showAlert always uses the title Alert, and its OK button closes the dialog.
        bridge.showAlert("The form was saved.");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Alert", text(alert, R.id.dialog_title));
        assertEquals("The form was saved.", text(alert, R.id.dialog_info));
        alert.findViewById(R.id.dialog_ok).performClick();
        assertFalse(alert.isShowing());

        // showDialog takes its title from the first argument instead.
        bridge.showDialog("Serial number", "Enter the serial number first.");
        Dialog titled = ShadowDialog.getLatestDialog();
        assertEquals("Serial number", text(titled, R.id.dialog_title));
        assertEquals("Enter the serial number first.", text(titled, R.id.dialog_info));

        // The second and third arguments are the URLs loaded into the page for OK and for Cancel.
        // idle lets the click's load reach the web view before lastUrl is read.
        bridge.showConfirmationMessage("Delete this photo?", "javascript: deletePhoto(3);", "javascript: keepPhoto(3);");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this photo?", text(confirm, R.id.dialog_info));
        confirm.findViewById(R.id.dialog_ok).performClick();
        idle();
        assertEquals("javascript: deletePhoto(3);", lastUrl());
        assertFalse(confirm.isShowing());
        // A new dialog is opened because OK dismissed the first one.
        bridge.showConfirmationMessage("Delete this photo?", "javascript: deletePhoto(3);", "javascript: keepPhoto(3);");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        idle();
        assertEquals("javascript: keepPhoto(3);", lastUrl());

        // OK loads the named file from the Android forms folder into the page; for example,
        // MyJobs.html becomes FOLDER_PATH_ANDROIDFORMS followed by MyJobs.html.
        bridge.showChangesSaveDialog("MyJobs.html");
        Dialog unsaved = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Unsaved_Changes), text(unsaved, R.id.dialog_title));
        unsaved.findViewById(R.id.dialog_ok).performClick();
        idle();
        assertEquals(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "MyJobs.html", lastUrl());

        // The test idles after both show and hide, so the dialog state is read only after any work
        // the bridge posted to the main thread has run.
        bridge.showProgressBar();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        bridge.hideProgressBar();
        idle();
        assertFalse(progress.isShowing());

        // the web sign-in screen shows its settings message
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        WebView loginPage = login.findViewById(R.id.wvLogin);
        // waitFor allows for the interface being registered only after setup returns.
        assertTrue(waitFor(() -> bridgeOf(loginPage) != null));
        bridgeOf(loginPage).showSettingMessageDialog("Server address saved: " + server.rootUrl());
        assertEquals("Server address saved: " + server.rootUrl(), text(ShadowDialog.getLatestDialog(), R.id.dialog_info));
    }

    @Test
    public void serverCheckAndLookUpAnswerThePage() throws Exception {
        openDashboard();
        // While the stub server responds, checkNetwork answers by loading serverAvailable() into
        // the page.
        bridge.checkNetwork();
        assertTrue(waitFor(() -> "javascript: serverAvailable();".equals(lastUrl())));

        // a known case: the server's data of it
        bridge.getDataFromService("100234", "", "");
        // awaitCall returns the JSON text passed to populateDownloadedData. It is parsed here to
        // check fields the stub server holds for case 100234.
        JSONObject data = new JSONObject(awaitCall("populateDownloadedData"));
        assertEquals("Riverside Quarry", data.getString("CustomerName"));
        assertEquals("EX200-0457", data.getString("SerialNo"));
        // a case number changed on a job list asks the job list service
        clearCalls();
        bridge.getDataFromService("100234", "100200", "", "", "CR");
        assertEquals("EX200", new JSONObject(awaitCall("populateDownloadedData")).getString("Model"));
        // an unknown case: the server's message
        clearCalls();
        bridge.getDataFromService("555", "", "");
        // The server's message reaches the page unchanged, through the serverNotAvailable callback
        // rather than populateDownloadedData.
        assertEquals("No job data was found for case number 555.", awaitCall("serverNotAvailable"));
    }

    @Test
    public void serverDownOrNoNetworkIsToldToThePage() throws Exception {
        openDashboard();
        serverGoesDown();
        bridge.checkNetwork();
        // A failed connection gives the network_connection_failed text for both the server check
        // and the case look-up.
        assertEquals(app.getString(R.string.network_connection_failed), awaitCall("serverNotAvailable"));
        clearCalls();
        bridge.getDataFromService("100234", "", "");
        assertEquals(app.getString(R.string.network_connection_failed), awaitCall("serverNotAvailable"));

        // The URL has the same shape the page builds for an online page. With the server down, the
        // app shows failed_to_connect instead of starting the online screen.
        bridge.loadSupervisorDasboard(bridge.getWebUrl() + "TimeSheetSup?offlineJSON=" + bridge.getParameterOnlinePages());
        // Another dialog may be the latest one while the test waits, so the condition first checks
        // that it has a dialog_info view before reading its text.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info) != null
                && app.getString(R.string.failed_to_connect).equals(text(ShadowDialog.getLatestDialog(), R.id.dialog_info))));
        // No screen was started, so the user stays on the dashboard.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the page gets unable_to_conect_server instead of the
        // connection-failure text, so the two cases can be told apart.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clearCalls();
        bridge.checkNetwork();
        assertEquals(app.getString(R.string.unable_to_conect_server), awaitCall("serverNotAvailable"));
    }

    @Test
    public void onlinePagesOpenWithTheirHeaderAndHandOnDownloads() throws Exception {
        openDashboard();
        // JSON describing the signed-in user. Online pages receive it as their offlineJSON query
        // value.
        String offlineJson = bridge.getParameterOnlinePages();
        String url = bridge.getWebUrl() + "TimeSheetSup?offlineJSON=" + offlineJson;
        bridge.loadSupervisorDasboard(url);
        assertTrue(waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null));
        Intent online = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OnlineUrlLoadActivity.class.getName(), online.getComponent().getClassName());
        // getWebUrl is the server root plus a slash. The only change the app makes to the URL is
        // therefore URL-encoding the offlineJSON value; for example, braces and quotes become %7B
        // and %22.
        String expected = server.rootUrl() + "/TimeSheetSup?offlineJSON=" + URLEncoder.encode(offlineJson, "UTF-8");
        assertEquals(expected, online.getStringExtra("url"));
        // The dashboard finishes once the online screen is opened.
        assertTrue(dashboard.isFinishing());

        OnlineUrlLoadActivity onlineScreen = Robolectric.buildActivity(OnlineUrlLoadActivity.class, online).setup().get();
        WebView onlinePage = onlineScreen.findViewById(R.id.wv_dashboard_supervisor);
        WebView header = onlineScreen.findViewById(R.id.wv_header);
        // The online screen loads the passed URL as it is into its main web view. It loads the
        // local Header.html into a second web view, which has a bridge of its own.
        assertEquals(expected, shadowOf(onlinePage).getLastLoadedUrl());
        assertEquals(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Header.html", shadowOf(header).getLastLoadedUrl());
        assertNotNull(bridgeOf(header));

        // a PDF link on the online page goes to the download manager, into Downloads
        String pdf = server.rootUrl() + "/Reports/Export?file=TS_7001.pdf";
        // Calls the client's URL hook directly, as the web view would when a link is followed,
        // without loading anything.
        shadowOf(onlinePage).getWebViewClient().shouldOverrideUrlLoading(onlinePage, pdf);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is made. It targets the PDF URL and saves to the public
        // Downloads folder, under the name given in the file query value.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(pdf), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/TS_7001.pdf"));
        assertEquals("Exporting File...", ShadowToast.getTextOfLatestToast());

        // a spreadsheet link is saved under Downloads_Exports and offered to a viewer through the app's provider
        // (the device's storage follows the folders that the app keeps in statics made in the first test)
        ShadowEnvironment.setExternalStorageDirectory(new File(SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY).getParentFile().toPath());
        // A data: URL carries the spreadsheet inline. After percent-decoding, %09 is a tab and %0A
        // a newline, so the saved file ends with Job, tab, Hours, newline, 7001, tab, 8.
        shadowOf(onlinePage).getWebViewClient().shouldOverrideUrlLoading(onlinePage, "data:application/vnd.ms-excel,Job%09Hours%0A7001%098");
        assertTrue(waitFor(() -> shadowOf(onlineScreen).peekNextStartedActivity() != null));
        // The activity started is a chooser, and the view intent is inside it as EXTRA_INTENT.
        Intent sheet = shadowOf(onlineScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", sheet.getType());
        assertEquals("com.lanmedex.sdp.fileprovider", sheet.getData().getAuthority());
        assertTrue((sheet.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the provider actually serves the saved
        // file, and that the URI is not just well formed.
        try (InputStream in = app.getContentResolver().openInputStream(sheet.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).endsWith("Job\tHours\n7001\t8"));
        }

        // back from the header to the dashboard, then the online reports and a page in the browser
        bridgeOf(header).backButtonNative();
        idle();
        Intent back = shadowOf(onlineScreen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(onlineScreen.isFinishing());
        // A new dashboard is built from that intent, and its bridge replaces the old one for the
        // rest of the test.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, back).setup().get();
        bridge = bridgeOf(dashboard.findViewById(R.id.wv_dashboard));
        // Online reports go to TimeSheetOnlineReports, with the same URL-encoding of offlineJSON
        // as the supervisor page.
        bridge.loadOnlineReports(bridge.getWebUrl() + "Reports/TimeSheet?offlineJSON=" + offlineJson);
        assertTrue(waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null));
        Intent reports = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TimeSheetOnlineReports.class.getName(), reports.getComponent().getClassName());
        assertEquals(server.rootUrl() + "/Reports/TimeSheet?offlineJSON=" + URLEncoder.encode(offlineJson, "UTF-8"),
                reports.getStringExtra("url"));
        bridge.loadUrlInBrowser("https://www.example.com/help");
        idle();
        Intent browser = shadowOf(dashboard).getNextStartedActivity();
        // Opening in the browser is a plain ACTION_VIEW with the URL as its data.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/help"), browser.getData());
    }

    @Test
    public void settingsAndValuesForThePages() throws Exception {
        openDashboard();
        // getServerPath returns the root set during set-up, and getWebUrl is that root with a
        // trailing slash added.
        assertEquals(server.rootUrl(), bridge.getServerPath());
        assertEquals(server.rootUrl() + "/", bridge.getWebUrl());
        bridge.setServerPath("http://127.0.0.1:1/other");
        assertEquals("http://127.0.0.1:1/other", bridge.getServerPath());
        // getWebUrl follows setServerPath at once, trailing slash included.
        assertEquals("http://127.0.0.1:1/other/", bridge.getWebUrl());

        assertEquals("en", bridge.getCurrentLocale());
        bridge.setCurrentLocale("fr");
        assertEquals("fr", bridge.getCurrentLocale());
        // Switching the locale also switches the app's resources, so sign_in now reads in French.
        // The test switches back so that later steps see English text.
        assertEquals("Se connecter", dashboard.getString(R.string.sign_in));
        bridge.setCurrentLocale("en");

        // The page passes the strings true and false, and the bridge sets the static flags in
        // Common from them.
        bridge.setAutoSync("false");
        assertFalse(Common.needBackgroundSyncing);
        bridge.setAutoSync("true");
        assertTrue(Common.needBackgroundSyncing);
        bridge.setBackButtonAllow("false");
        assertFalse(Common.BackButtonAllow);
        bridge.setBackButtonAllow("true");
        assertTrue(Common.BackButtonAllow);

        assertEquals("1.0", bridge.getApplicationVersion());
        assertEquals("Alex Smith", bridge.getCurrentLoginUser());
        // getCurrentUserVarValue reads one named field of the signed-in user's data, here
        // EmployeeNo.
        assertEquals("1001", bridge.getCurrentUserVarValue("EmployeeNo"));
        // the dates of the last syncs: none yet, then an upload-only sync from the page, run as the system runs it
        assertEquals("", bridge.getSyncDate());
        assertEquals("", bridge.getUploadDate());
        // Clearing first makes getNextStartedService return the service this call starts, not one
        // started earlier during sign-in.
        shadowOf(app).clearStartedServices();
        bridge.syncUploadedData();
        Intent sync = shadowOf(app).getNextStartedService();
        SyncService service = Robolectric.buildIntentService(SyncService.class, sync).create().get();
        // Robolectric does not run started services by itself, so the service is built and
        // onStartCommand is called by hand. The test then polls until the upload date appears.
        service.onStartCommand(sync, 0, 1);
        assertTrue(waitFor(() -> !bridge.getUploadDate().isEmpty()));
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The dates are compared by a dd/MM/yyyy prefix, so the time of day that follows does not
        // matter.
        assertTrue(bridge.getUploadDate(), bridge.getUploadDate().startsWith(today));
        assertTrue(bridge.getSyncDate(), bridge.getSyncDate().startsWith(today));
        // An upload-only sync sets the upload and sync dates but leaves the download date empty.
        assertEquals("", bridge.getDownloadDate());
        // The offlineJSON object carries the signed-in user's user name, user ID, role and full
        // name.
        JSONObject online = new JSONObject(bridge.getParameterOnlinePages());
        assertEquals("alex.smith", online.getString("username"));
        assertEquals("101", online.getString("userID"));
        assertEquals("Technician", online.getString("role"));
        assertEquals("Alex Smith", online.getString("fullname"));
    }

    @Test
    public void datesInTheThreeFormatsAndTheServerTime() throws Exception {
        openDashboard();
        // standard date and time from the server format, and any format to any other
        assertEquals("05/03/2024", bridge.convertDateToStandardFormat("2024-03-05T14:07:09"));
        assertEquals("14:07", bridge.getTimeInStandardFormat("2024-03-05T14:07:09"));
        assertEquals("2024-03-05T14:07:00",
                bridge.convertDateToProvidedFormat("05/03/2024 14:07", "dd/MM/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
        // Unparseable input comes back unchanged from convertDateToStandardFormat.
        // convertDateToProvidedFormat instead returns an empty string when the input does not
        // match the given pattern.
        assertEquals("not a date", bridge.convertDateToStandardFormat("not a date"));
        assertEquals("", bridge.convertDateToProvidedFormat("05/03/2024", "yyyy-MM-dd", "dd/MM/yyyy"));

        // compareDate returns 2 when the first date is earlier, 1 when it is later, 0 when they
        // are equal, and an empty string when the second date cannot be parsed.
        assertEquals("2", bridge.compareDate("05/03/2024", "06/03/2024", "dd/MM/yyyy"));
        assertEquals("1", bridge.compareDate("06/03/2024", "05/03/2024", "dd/MM/yyyy"));
        assertEquals("0", bridge.compareDate("05/03/2024", "05/03/2024", "dd/MM/yyyy"));
        assertEquals("", bridge.compareDate("05/03/2024", "later", "dd/MM/yyyy"));

        // the server's time: the device's time moved by the difference found at sign-in
        long difference = Long.parseLong(Common.getUserJsonObject(app).getString("timeDifference"));
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long before = System.currentTimeMillis();
        // The date form of getCurrentDate is the device clock shifted by that difference, within
        // two seconds of slack. The ms form returns the device's milliseconds with no shift.
        Date serverNow = server.parse(bridge.getCurrentDate("date"));
        assertTrue(Math.abs(serverNow.getTime() - (before + difference)) < 2000);
        assertTrue(Math.abs(Long.parseLong(bridge.getCurrentDate("ms")) - System.currentTimeMillis()) < 2000);
        // removeServerTimeDifference subtracts the difference and keeps the same format; for
        // example, with a difference of 3600000 ms a server time of 15:00 becomes 14:00.
        assertEquals(server.format(new Date(server.parse("2024-03-05T14:07:09").getTime() - difference)),
                bridge.removeServerTimeDifference("2024-03-05T14:07:09"));
    }

    @Test
    public void crashOnAScreenIsReportedToTheServer() throws Exception {
        // The default handler is global to the JVM. It is saved here and restored in finally, so
        // the app's handler cannot catch failures in later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            openDashboard();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Opening the dashboard has installed the app's ExceptionHandler as the default
            // handler.
            assertTrue(handler instanceof ExceptionHandler);
            // An exception thrown on a plain thread is not caught by anyone, so it goes to that
            // default handler.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("page worker failed");
            });
            worker.start();
            // The handler runs on the dying thread, so join also waits for the report to be sent,
            // up to 15 seconds.
            worker.join(15000);
            // The stub server keeps the report it received in its store folder. The report must
            // name the exception and carry UserID 101 as a JSON field.
            Path log = server.store().resolve("exceptions.log");
            assertTrue(Files.exists(log));
            String logged = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            assertTrue(logged, logged.contains("IllegalStateException: page worker failed"));
            assertTrue(logged, logged.contains("\"UserID\":\"101\""));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
