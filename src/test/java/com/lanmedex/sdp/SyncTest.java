/*
 * Drives the dashboard's JavaScript bridge and the sync services under Robolectric against the
 * replacement server, then checks the server's store files and the device files the sync leaves
 * behind. Most tests sign in, take the SyncService intent the app started from the shadow
 * application and run it on the service's worker looper, editing the server store directly between
 * steps and reading the dialogs the app shows. A WebView shadow keeps the page URL across
 * javascript: calls and logs loaded URLs, and a local proxy gate can hold one endpoint's requests
 * so a test can act while a request is in flight.
 */
package com.lanmedex.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.Activities.LoginActivity;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.services.ClearFromRecentService;
import com.lanmedex.sdp.services.SyncJobService;
import com.lanmedex.sdp.services.SyncService;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The dashboard and the sync jobs (J8 to J13), each started as the app starts it, against the replacement server. */
@Config(shadows = SyncTest.DeviceWebView.class)
public class SyncTest extends AppTestBase {

    /**
     * Started service intents that nextService took from the shadow while looking for a different
     * service. They are kept here so a later lookup for their own service still finds them, in
     * start order.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    /** The background sync flag is a static, which would carry one test's value into the next. */
    @Before
    public void backgroundSyncOn() {
        Common.needBackgroundSyncing = true;
    }

    /**
     * A WebView that, like a device's, keeps its page URL when a javascript: URL runs in the page
     * (Robolectric's own takes every loaded URL as the page URL), and remembers every URL it was given.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * Null until a URL that is not javascript: has been loaded, so getUrl and getOriginalUrl
         * return null before any page.
         */
        private String pageUrl;
        /**
         * Every URL in load order, javascript: ones included; tests clear it or search it for the
         * setDates call.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            loaded.add(url);
            // A javascript: URL only runs inside the current page, so it must not replace the page
            // URL that the assertions compare.
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
            }
            super.loadUrl(url, additionalHttpHeaders);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return pageUrl;
        }

        @Implementation
        @Override
        protected String getOriginalUrl() {
            return pageUrl;
        }
    }

    /** One state of the sync progress dialog, read from the dialog itself. */
    static class Step {
        /**
         * count is the dialog's step counter text, such as 01/13; icon is the drawable resource
         * the step picture was made from, or 0 when it is not a bitmap drawable.
         */
        final String count;
        final String message;
        final int icon;

        Step(String count, String message, int icon) {
            this.count = count;
            this.message = message;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // Used in the failure message of assertStep, which lists every recorded step.
            return count + " " + icon + " " + message;
        }
    }

    /** J8: the dashboard page after an online sign-in, its back key and the log-out. */
    @Test
    public void dashboardAfterSignIn() {
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        WebView page = webView(dashboard);
        String forms = SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS;
        // After an online sign-in the dashboard loads Dashboard_Sup.html from the forms folder and
        // registers the bridge under the name AndroidFunction.
        assertEquals(forms + "Dashboard_Sup.html", page.getUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("AndroidFunction") instanceof JavaScriptInterface);
        // The sign-in also starts a SyncService of type ALL; taking its intent here keeps it from
        // being picked up by a later lookup.
        Intent sync = nextStartedSync();
        assertEquals(SyncType.ALL, sync.getSerializableExtra("extra_sync_resources"));

        // back from My Jobs and from My Time returns to the dashboard page
        for (String from : new String[]{"MyJobs.html", "MyTimeSheet.html"}) {
            page.loadUrl(forms + from);
            // Loading the other page sets pageUrl in the shadow, so the back key finds a page
            // other than the dashboard and goes back to it instead of leaving.
            dashboard.onBackPressed();
            assertEquals(forms + "Dashboard_Sup.html", page.getUrl());
        }
        // two backs on the dashboard page leave the app, with a hint between
        dashboard.onBackPressed();
        // The first back only shows the exit hint toast and leaves the activity running; the
        // second one finishes it.
        assertEquals(app.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(dashboard.isFinishing());
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());

        // log out from a dashboard opened again
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup().get();
        bridge(again).logout();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** J9: the page's Sync button runs the full sync: resources, timesheets down and up, jobs down and up. */
    @Test
    public void fullSyncFromThePage() throws Exception {
        // Moves the seed timesheets into the last few days first, so the sync keeps them rather
        // than moving them away as old.
        recentTimesheets();
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        // Runs the sync that the sign-in started, so the device holds the seed jobs and forms
        // before the page edits them.
        runSync();

        // the page saves two changed forms; meanwhile the server publishes new resources and
        // someone changes the Take 5 form on the server
        JavaScriptInterface bridge = bridge(dashboard);
        // The save is finished in the background and leaves Updated empty in myjobs.txt, so the
        // test waits until pending lists the form before making the next change.
        JSONObject cr = new JSONObject(bridge.getJsonString1("5001", "CR"));
        cr.put("Comments", "Hydraulic hose replaced");
        bridge.saveJsonString(cr.toString(), "CR", "5001");
        waitFor(() -> pending("101").size() == 1);
        JSONObject tf = new JSONObject(bridge.getJsonString1("5002", "TF"));
        tf.put("Task", "Changed on the device");
        bridge.saveJsonString(tf.toString(), "TF", "5002");
        waitFor(() -> pending("101").size() == 2);
        JSONObject timesheet = new JSONObject(bridge.getTimeSheetJsonString1("7001"));
        bridge.saveTimeSheetJson(timesheet.put("PartsCreditComments", "Seal kit returned").put("Updated", "yes").toString(), "100234", "7001");
        waitFor(() -> text("101/myTime.txt").contains("Seal kit returned"));
        // Advancing the resource dates and adding a Maps.zip entry just before the closing
        // brackets of the first list makes the sync see newer resources. It downloads them and
        // copies the server's date.txt to input/date.txt, as checked below.
        write("date.txt", read("date.txt").replace("2024-03-01T00:00:00", "2024-04-01T00:00:00")
                .replace("}]}]", "},{\"path\":\"/Maps.zip\",\"date\":\"2024-04-01T00:00:00\"}]}]"));
        write("resources/Maps/sites.txt", "Riverside Quarry");
        // Giving job 5002 a newer modified date on the server, in both the list and its form,
        // makes the device's change to it lose to the server's version.
        edit("jobs.json", "JobID", "5002", "ModifiedDate", "2024-04-02T10:00:00");
        write("jobs/5002/form.json", read("jobs/5002/form.json").replace("2024-03-06T07:20:00", "2024-04-02T10:00:00"));

        // Registered before the Sync button is pressed, so the receiver sees each progress
        // broadcast of this run.
        List<Step> steps = recordSteps(dashboard);
        // The button only starts the service; runSync then runs it to the end on its worker
        // looper.
        bridge.syncDataButton();
        runSync();

        // the device holds the user's jobs with their files, the timesheets with the signatures and the server's dates
        JSONArray jobs = new JSONArray(sdText("101/myjobs.txt"));
        assertEquals(2, jobs.length());
        // Device paths are user ID, job number, form short name and job ID; the single comment
        // picture comes from the server's images.
        assertTrue(sdFile("101/100234/CR/5001/5001.txt").exists());
        assertEquals(1, sdFile("101/100234/CR/5001/images/comments").list().length);
        assertTrue(sdFile("101/100235/TF/5002/5002.txt").exists());
        JSONArray times = new JSONArray(sdText("101/myTime.txt"));
        assertEquals(2, times.length());
        assertTrue(sdFile("101/IndividualTimeSheets/100234/7001/Signature/TS_CustomerSign.png").exists());
        assertTrue(sdFile("101/IndividualTimeSheets/100234/7001/Signature/TS_TechnicianSign.png").exists());
        assertTrue(sdFile("101/IndividualTimeSheets/100235/7002/7002.txt").exists());
        assertEquals(read("date.txt"), sdText("input/date.txt"));
        assertEquals("Riverside Quarry", sdText("input/Maps/sites.txt"));
        // the changed condition report went up and is marked synced; the Take 5 took the server's version
        assertEquals("Hydraulic hose replaced", new JSONObject(read("jobs/5001/form.json")).getString("Comments"));
        // Updated of no marks a form as synced; pending lists only entries whose Updated is empty.
        assertEquals("no", job(jobs, "5001").getString("Updated"));
        assertEquals("no", job(jobs, "5002").getString("Updated"));
        assertFalse(sdText("101/100235/TF/5002/5002.txt").contains("Changed on the device"));
        // so did the changed timesheet
        JSONObject serverTimesheet = new JSONArray(read("timesheets.json")).getJSONObject(0);
        assertEquals("7001", serverTimesheet.getString("ID"));
        assertEquals("Seal kit returned", serverTimesheet.getString("PartsCreditComments"));
        assertEquals("no", timesheet(times, "7001").getString("Updated"));

        // the user saw each step, the page's dates were refreshed and the result is shown
        assertStep(steps, "01/13", R.drawable.step1, R.string.checking_for_data_updates_Please_wait);
        assertStep(steps, "03/13", R.drawable.step3, R.string.updating_application_Please_wait);
        assertStep(steps, "06/13", R.drawable.step6, R.string.downloading_timesheet);
        assertStep(steps, "11/13", R.drawable.step6, R.string.downloading_job);
        assertStep(steps, "13/13", R.drawable.step8, R.string.uploading_job);
        // The page's setDates function is called through a javascript: URL, which only the
        // DeviceWebView log still holds.
        assertTrue(loaded(dashboard).contains("javascript: setDates();"));
        // Read with a default of true, so a missing key fails the check as a flag left set would.
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
        String result = dialogText();
        assertTrue(result, result.startsWith(app.getString(R.string.Information_Title)));
        // The result names the Take 5 whose device change lost to the server, as short name and
        // job number.
        assertTrue(result, result.contains("TF-100235 " + app.getString(R.string.modified_in_offline_from_server)));
    }

    /** J10: the page's Upload button sends a new form; the server gives it an ID, the device takes it and the dialog closes. */
    @Test
    public void uploadFromThePage() throws Exception {
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();
        JavaScriptInterface bridge = bridge(dashboard);
        // A copy of the condition report under a made-up JobID and a PM form ID, so the server
        // treats it as new and assigns its own JobID.
        JSONObject pm = new JSONObject(bridge.getJsonString1("5001", "CR"));
        pm.put("JobID", "1717200000").put("FormId", "PM-100234").put("ShortName", "PM").put("Comments", "250 hour service");
        bridge.saveJsonString(pm.toString(), "PM", "1717200000");
        waitFor(() -> pending("101").contains("1717200000"));
        // Cleared so the later setDates check only sees URLs loaded by the upload.
        loaded(dashboard).clear();

        bridge.syncUploadedData();
        runSync();

        // Searched by FormId because the server chooses the new JobID.
        JSONObject serverJob = null;
        JSONArray serverJobs = new JSONArray(read("jobs.json"));
        for (int i = 0; i < serverJobs.length(); i++) {
            if (serverJobs.getJSONObject(i).getString("FormId").equals("PM-100234")) {
                serverJob = serverJobs.getJSONObject(i);
            }
        }
        assertNotNull("the server has no PM-100234", serverJob);
        String id = serverJob.getString("JobID");
        assertEquals("250 hour service", new JSONObject(read("jobs/" + id + "/form.json")).getString("Comments"));
        JSONObject local = job(new JSONArray(sdText("101/myjobs.txt")), id);
        assertEquals("no", local.getString("Updated"));
        // The device renamed the form to the server's JobID and removed the folder of the
        // temporary one.
        assertEquals(id, new JSONObject(sdText("101/100234/PM/" + id + "/" + id + ".txt")).getString("JobID"));
        assertFalse(sdFile("101/100234/PM/1717200000").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(loaded(dashboard).contains("javascript: setDates();"));
    }

    /** J11: the page's Download button brings a job that is new on the server and sets the download date. */
    @Test
    public void downloadFromThePage() throws Exception {
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();
        newServerJob("5003", "PM-100236");
        // two track shoe and two bushing pictures, each pair under one comment
        write("jobs/5003/form.json", new JSONObject(read("jobs/5003/form.json")).put("CR_Comments", new JSONArray()
                .put(new JSONObject().put("CommentsID", "401").put("QuestionID", "TrackShoeImages"))
                .put(new JSONObject().put("CommentsID", "402").put("QuestionID", "BushingImages"))).toString());
        JSONArray images = new JSONArray();
        // Each of the four pictures is a copy of the seed condition report's comment picture;
        // images.json ties the ts ones to comment 401 and the bu ones to 402.
        Files.createDirectories(server.store().resolve("jobs/5003/images"));
        for (String name : new String[] {"ts1", "ts2", "bu1", "bu2"}) {
            Files.copy(server.store().resolve("jobs/5001/images/cr_comment_301.png"), server.store().resolve("jobs/5003/images/" + name + ".png"));
            images.put(new JSONObject().put("Path", name + ".png").put("CommentsID", name.startsWith("ts") ? "401" : "402"));
        }
        write("jobs/5003/images.json", images.toString());
        JavaScriptInterface bridge = bridge(dashboard);
        // Empty before any job download; it must be filled once syncDownloadData has run.
        assertEquals("", bridge.getDownloadDate());

        bridge.syncDownloadData();
        runSync();

        assertEquals("100236", job(new JSONArray(sdText("101/myjobs.txt")), "5003").getString("JobNo"));
        assertTrue(sdFile("101/100236/PM/5003/5003.txt").exists());
        // All four pictures land in one comments folder, whichever comment they belong to.
        assertEquals(4, sdFile("101/100236/PM/5003/images/comments").list().length);
        assertFalse(bridge.getDownloadDate().isEmpty());
        assertTrue(loaded(dashboard).contains("javascript: setDates();"));
        // Every dialog shown so far must be closed, not just the latest one.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** J12: the page asks for the timesheet cases of the user's branches. */
    @Test
    public void timesheetCasesFromThePage() throws Exception {
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();
        JavaScriptInterface bridge = bridge(dashboard);

        // The branch ID comes from the bridge, so the request carries the signed-in user's
        // branches.
        bridge.syncDownloadCase(bridge.getLoggedInUserBranchID());
        runSync();
        // The cases file is written when the server's answer arrives, which can be after the
        // service has run, so the test waits for it.
        waitFor(() -> sdFile("101/AddTimeSheet.txt").exists());

        JSONArray cases = new JSONArray(sdText("101/AddTimeSheet.txt"));
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < cases.length(); i++) {
            numbers.add(cases.getJSONObject(i).getString("CaseNumber"));
        }
        assertEquals(Arrays.asList("100234", "100235"), numbers);
        assertTrue(dialogText().contains(app.getString(R.string.cases_downloaded_successfully)));

        // the service ends before the server answers; the sync stays marked running until the
        // answer is in, and the download adds no request queue of its own
        long dispatchers = volleyDispatchers();
        sdFile("101/AddTimeSheet.txt").delete();
        // The gate forwards to the server but holds the request until the test opens it, so the
        // flag can be read while the answer is still pending.
        try (Gate gate = new Gate(server.rootUrl())) {
            // Only the cases endpoint is sent through the gate; the other endpoints still reach
            // the server directly.
            DefaultValues.URL_DOWNLOAD_CASES = gate.url() + "/api/SDPAPI/AddTimeSheetJobs";
            bridge.syncDownloadCase(bridge.getLoggedInUserBranchID());
            runSync();
            // waiting turns true as soon as the request reaches the gate, after runSync has
            // already destroyed the service.
            assertTrue(waitFor(() -> gate.waiting));
            assertTrue(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", false));
            // Opening the latch lets the held request through; the server's answer then writes
            // AddTimeSheet.txt and clears the flag.
            gate.open.countDown();
            assertTrue(waitFor(() -> sdFile("101/AddTimeSheet.txt").exists()));
        }
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
        assertEquals(dispatchers, volleyDispatchers());
    }

    /** J13: the background job syncs every stored user; removing the task resets the flag and schedules again. */
    @Test
    public void backgroundSync() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        edit("users.json", "UserID", "102", "EmployeeNo", "1002");
        signIn("alex.smith", "Field#2024");
        runSync();
        signIn("jordan.lee", "Site#2024");
        runSync();
        // After two sign-ins only one job is pending, so a second sign-in does not add a second
        // schedule.
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(SyncJobService.class.getName(), job.getService().getClassName());
        newServerJob("5003", "PM-100236");

        // The job service is created but not bound; onStartJob gets parameters built by
        // jobParameters from the pending JobInfo.
        SyncJobService jobService = Robolectric.buildService(SyncJobService.class).create().get();
        // true means the work goes on after onStartJob returns, here in the sync services it
        // starts.
        assertTrue(jobService.onStartJob(jobParameters(job)));
        Intent first = nextStartedSync();
        // One sync per stored user: the first for all types, the second leaving the resources out.
        Intent second = nextStartedSync();
        assertEquals(SyncType.ALL, first.getSerializableExtra("extra_sync_resources"));
        assertEquals(SyncType.ALL_EXCEPT_RESOURCES, second.getSerializableExtra("extra_sync_resources"));
        // Both intents run in one service instance, in the order the system would queue them.
        runSync(first, second);

        // job throws when the JobID is missing, so these two lines assert that both users got the
        // new job.
        job(new JSONArray(sdText("101/myjobs.txt")), "5003");
        job(new JSONArray(sdText("102/myjobs.txt")), "5003");
        // The job is reported finished once both syncs have run.
        assertTrue(shadowOf(jobService).getIsJobFinished());

        // the task is removed while a sync is marked running
        PreferenceUtils.getDefaultInstance(app).putBoolean("pref_is_syncing", true);
        // The clear-from-recent service was started earlier; nextService finds its intent whether
        // it was set aside by a sync lookup or is still queued in the shadow.
        Intent clear = nextService(ClearFromRecentService.class);
        ClearFromRecentService service = Robolectric.buildService(ClearFromRecentService.class, clear).create().startCommand(0, 1).get();
        service.onTaskRemoved(new Intent(app, LoginActivity.class));
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
        pending = scheduler.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(SyncJobService.class.getName(), pending.get(0).getService().getClassName());
        // A higher ID than the first job's shows that a new job was scheduled rather than the old
        // one left in place.
        assertTrue(pending.get(0).getId() > job.getId());
    }

    /** Cancel in the progress dialog stops the download. */
    @Test
    public void cancelStopsTheSync() throws Exception {
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();
        newServerJob("5003", "PM-100236");
        try (Gate gate = new Gate(server.rootUrl())) {
            // Only the timesheet download goes through the gate, so the sync halts at that request
            // with the progress dialog and its Cancel button on screen.
            DefaultValues.URL_MYTIME = gate.url() + "/api/SDPAPI/UserTimesheets?";
            bridge(dashboard).syncDataButton();
            // Started but not finished, so the test can press Cancel while the request is held.
            ServiceController<SyncService> sync = startSync(nextStartedSync());
            // Polls until the request is held and an enabled Cancel button is showing;
            // cancelButton returns null while no dialog shows.
            waitFor(() -> gate.waiting && cancelButton() != null && cancelButton().isEnabled());
            cancelButton().performClick();
            // The cancel message shows while the request is still held; the gate opens only
            // afterwards, so the service has an answer to finish on.
            assertTrue(progressMessage().startsWith(app.getString(R.string.cancel_in_progress)));
            gate.open.countDown();
            finishSync(sync);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
        // The new server job never reached the device, so the download steps after the cancel did
        // not run.
        assertFalse(sdText("101/myjobs.txt").contains("5003"));
    }

    /** What the server answers to an upload: -1 newer on the server, -7 finalised, -8 duplicate, 0 refused. */
    @Test
    public void uploadAnswers() throws Exception {
        recentTimesheets();
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();
        JavaScriptInterface bridge = bridge(dashboard);
        // cr keeps the device's original comments; it is used again below as the body of a
        // duplicate form under a new JobID.
        JSONObject cr = new JSONObject(bridge.getJsonString1("5001", "CR"));
        bridge.saveJsonString(new JSONObject(cr.toString()).put("Comments", "Changed on the device").toString(), "CR", "5001");
        waitFor(() -> pending("101").contains("5001"));
        JSONObject tf = new JSONObject(bridge.getJsonString1("5002", "TF"));
        bridge.saveJsonString(tf.put("Task", "Changed on the device").toString(), "TF", "5002");
        waitFor(() -> pending("101").contains("5002"));
        bridge.saveJsonString(cr.put("JobID", "1717200000").toString(), "CR", "1717200000");
        waitFor(() -> pending("101").contains("1717200000"));
        // meanwhile on the server the condition report is changed and the Take 5 finalised
        edit("jobs.json", "JobID", "5001", "ModifiedDate", "2024-04-02T10:00:00");
        edit("jobs.json", "JobID", "5002", "Status", new JSONObject().put("StatusID", "7").put("StatusName", "Finalised"));

        bridge.syncUploadedData();
        runSync();

        JSONArray jobs = new JSONArray(sdText("101/myjobs.txt"));
        // -1: kept as it is, to be sent again
        assertEquals("", job(jobs, "5001").getString("Updated"));
        assertTrue(sdText("101/100234/CR/5001/5001.txt").contains("Changed on the device"));
        assertFalse(read("jobs/5001/form.json").contains("Changed on the device"));
        // -7: finalised, and as the job number has no other form the job goes to the recycle bin
        assertFalse(sdText("101/myjobs.txt").contains("5002"));
        assertFalse(sdFile("101/100235").exists());
        // recycled matches bin entries named after the job number or JobID followed by an
        // underscore.
        assertTrue(recycled("100235"));
        // -8: the duplicate form goes to the recycle bin
        assertFalse(sdText("101/myjobs.txt").contains("1717200000"));
        assertFalse(sdFile("101/100234/CR/1717200000").exists());
        assertTrue(recycled("1717200000"));
        // Only the two seed jobs remain on the server, so the duplicate was not added.
        assertEquals(2, new JSONArray(read("jobs.json")).length());

        // 0: the job was given to another technician; the full sync reports the form it could not
        // upload, and the timesheet the server changed while the device changed it too
        edit("jobs.json", "JobID", "5001", "ServiceTechnicianID", "104");
        JSONObject timesheet = new JSONObject(bridge.getTimeSheetJsonString1("7001"));
        bridge.saveTimeSheetJson(timesheet.put("PartsCreditComments", "Seal kit returned").put("Updated", "yes").toString(), "100234", "7001");
        waitFor(() -> text("101/myTime.txt").contains("Seal kit returned"));
        // A server modified date of now, later than the device's edit, makes the timesheet a
        // conflict that the result dialog reports.
        edit("timesheets.json", "ID", "7001", "ModifiedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        bridge.syncDataButton();
        runSync();
        // The refused form keeps Updated empty, so it is still pending after the full sync.
        assertEquals("", job(new JSONArray(sdText("101/myjobs.txt")), "5001").getString("Updated"));
        String result = dialogText();
        assertTrue(result, result.startsWith(app.getString(R.string.error)));
        assertTrue(result, result.contains(app.getString(R.string.error_in_uploading) + " CR-100234"));
        assertTrue(result, result.contains("TS-100234 " + app.getString(R.string.modified_in_offline_from_server)));
    }

    /** No network, the server down, and the server answering with an error. */
    @Test
    public void syncErrors() throws Exception {
        recentTimesheets();
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();
        JavaScriptInterface bridge = bridge(dashboard);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // no network: nothing starts and the user is told
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without an active network the button shows an alert and starts no SyncService; the saved
        // network info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bridge.syncDataButton();
        // Runs the main looper so the alert is shown before its text is read.
        idle();
        assertEquals(app.getString(R.string.Alert) + "\n" + app.getString(R.string.unable_to_conect_server), dialogText());
        assertNull(nextService(SyncService.class));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // the upload fails: a new timesheet with no time logs yet stays, to be sent again
        JSONObject timesheet = new JSONObject(bridge.getTimeSheetJsonString1("7001"));
        timesheet.put("ID", "1717300000").put("TimeLogs", new JSONArray()).put("Updated", "yes");
        bridge.saveTimeSheetJson(timesheet.toString(), "100234", "1717300000");
        waitFor(() -> text("101/myTime.txt").contains("1717300000"));
        // The upload URL points at a path the server does not serve, and is put back after the run
        // so later steps upload normally.
        String upload = DefaultValues.URL_SUBMIT_UPLOADZIP;
        DefaultValues.URL_SUBMIT_UPLOADZIP = server.rootUrl() + "/api/SDPAPI/Missing";
        bridge.syncDataButton();
        runSync();
        DefaultValues.URL_SUBMIT_UPLOADZIP = upload;
        assertTrue(text("101/myTime.txt").contains("1717300000"));
        assertTrue(sdFile("101/IndividualTimeSheets/100234/1717300000/1717300000.txt").exists());

        // the server answers with an error
        edit("users.json", "UserID", "101", "UserID", "1101");
        bridge.syncDownloadData();
        runSync();
        assertEquals(app.getString(R.string.error) + "\nUnknown user 101.", dialogText());
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));

        // the server is down: the full sync stops at its first step and closes its dialog,
        // the job download says the connection failed
        server.stop();
        bridge.syncDataButton();
        runSync();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
        bridge.syncDownloadData();
        runSync();
        assertEquals(app.getString(R.string.error) + "\n" + app.getString(R.string.network_connection_failed), dialogText());
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
    }

    /* ---------- helpers ---------- */

    /** The next SyncService intent the app started. */
    private Intent nextStartedSync() {
        Intent intent = nextService(SyncService.class);
        assertNotNull("no sync was started", intent);
        return intent;
    }

    /** The next intent the app started for the given service; intents of other services wait their turn. */
    private Intent nextService(Class<?> service) {
        // Intents set aside by earlier calls are searched first, so start order holds across
        // services.
        for (int i = 0; i < otherServices.size(); i++) {
            if (service.getName().equals(otherServices.get(i).getComponent().getClassName())) {
                return otherServices.remove(i);
            }
        }
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents of other services are
        // saved rather than lost.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            otherServices.add(intent);
        }
        // Null when neither list holds one; syncErrors relies on this to show that no sync
        // started.
        return null;
    }

    /** Runs the next SyncService the app started as the system does: on the service's worker, then destroys it. */
    private void runSync() {
        finishSync(startSync(nextStartedSync()));
    }

    /** Runs the given intents in one SyncService, queued as the system queues them. */
    private void runSync(Intent... intents) {
        finishSync(startSync(intents));
    }

    private ServiceController<SyncService> startSync(Intent... intents) {
        // The service is created from the first intent and each intent is delivered with a start
        // ID counting from 1, as repeated starts of a running service would be.
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.get().onStartCommand(intents[i], 0, i + 1);
        }
        return controller;
    }

    private void finishSync(ServiceController<SyncService> controller) {
        // The worker looper is read from the service's mServiceLooper field; idling it lets every
        // queued start complete before the service is destroyed.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        controller.destroy();
        // Idles the main looper so broadcasts and dialogs from the finished service take effect
        // before the test reads them.
        idle();
    }

    /** Records the progress dialog as each sync broadcast leaves it. */
    private List<Step> recordSteps(DashboardActivity dashboard) {
        List<Step> steps = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Skips broadcasts that arrive while no dialog with a step counter is showing,
                // such as an information dialog.
                if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.count_textview) == null) {
                    return;
                }
                ImageView icon = dialog.findViewById(R.id.top_clock_imageview);
                steps.add(new Step(((TextView) dialog.findViewById(R.id.count_textview)).getText().toString(),
                        ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString(),
                        icon.getDrawable() instanceof BitmapDrawable ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"action_sync_show_info_dialog", "action_sync_show_progress_dialog",
                "action_sync_update_progress_dialog", "action_sync_update_dialog_message"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(dashboard).registerReceiver(recorder, filter);
        return steps;
    }

    private void assertStep(List<Step> steps, String count, int icon, int message) {
        for (Step step : steps) {
            // Matches the message by prefix, since the shown message may carry more text after the
            // resource string.
            if (step.count.equals(count) && step.icon == icon && step.message.startsWith(app.getString(message))) {
                return;
            }
        }
        throw new AssertionError("no step " + count + " " + app.getString(message) + " in " + steps);
    }

    /** Volley's network threads now running; each request queue starts its own. */
    private static long volleyDispatchers() {
        // Filters threads by class name; comparing counts before and after an action shows whether
        // it created a new queue.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    private static TextView cancelButton() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.cancel_button) : null;
    }

    private static String progressMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_textview)).getText().toString();
    }

    private static boolean recycled(String name) {
        // list returns null while the bin folder does not exist, which counts as not recycled.
        String[] bin = sdFile("Recycle_Bin").list();
        if (bin != null) {
            for (String entry : bin) {
                if (entry.startsWith(name + "_")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The parameters the system hands a JobService for a scheduled job. */
    private static JobParameters jobParameters(JobInfo job) {
        // Calls the hidden JobParameters constructor by reflection, filling only the job ID and
        // its two extras bundles; every other argument is null, zero or false.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /** A job that is new on the server, for the user 101 and supervisor 102, made from the seed's first one. */
    private void newServerJob(String jobId, String formId) throws Exception {
        // JobNo is the part after the first dash and ShortName the first two letters, so PM-100236
        // gives 100236 and PM.
        String jobNo = formId.substring(formId.indexOf('-') + 1);
        JSONArray jobs = new JSONArray(read("jobs.json"));
        // Copies the first seed job through its JSON text so the seed entry itself is not changed.
        JSONObject job = new JSONObject(jobs.getJSONObject(0).toString());
        job.put("JobID", jobId).put("JobNo", jobNo).put("FormId", formId).put("ShortName", formId.substring(0, 2))
                .put("ModifiedDate", "2024-04-03T08:00:00");
        jobs.put(job);
        write("jobs.json", jobs.toString());
        // The new form file is job 5001's form with the new IDs and a newer date.
        JSONObject form = new JSONObject(read("jobs/5001/form.json"));
        form.put("JobID", jobId).put("JobNo", jobNo).put("FormId", formId).put("ModifiedDate", "2024-04-03T08:00:00");
        write("jobs/" + jobId + "/form.json", form.toString());
    }

    /** Holds requests until the test lets them through, then answers with what the server answers. */
    static class Gate implements AutoCloseable {
        /**
         * Counted down once, by the test or by close, which lets every held request through.
         */
        final CountDownLatch open = new CountDownLatch(1);
        /**
         * volatile because a server thread sets it and the test thread reads it.
         */
        volatile boolean waiting;
        private final HttpServer http;
        private final String origin;
        private final String root;

        Gate(String serverRoot) throws IOException {
            origin = serverRoot.substring(0, serverRoot.indexOf('/', "http://".length()));
            root = serverRoot.substring(origin.length());
            // Port 0 lets the system choose a free port, which url reads back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            http.createContext("/", exchange -> {
                waiting = true;
                try {
                    // Waits at most 30 seconds, then forwards the request even if the latch was
                    // never opened.
                    open.await(30, TimeUnit.SECONDS);
                    // The request path seen by the gate already starts with root, so only the
                    // origin is put in front.
                    HttpURLConnection connection = (HttpURLConnection) new URL(origin + exchange.getRequestURI()).openConnection();
                    byte[] request = IOUtils.toByteArray(exchange.getRequestBody());
                    // A body is forwarded only when there is one, with the same content type, so
                    // requests without a body are sent without one.
                    if (request.length > 0) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(request);
                        }
                    }
                    byte[] body;
                    try (InputStream in = connection.getInputStream()) {
                        body = IOUtils.toByteArray(in);
                    }
                    exchange.sendResponseHeaders(connection.getResponseCode(), body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            });
            // A cached pool lets several requests wait at the latch at once instead of queueing
            // behind one thread.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        /** The server root as seen through the gate. */
        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + root;
        }

        @Override
        public void close() {
            // Opening the latch first frees any handler still waiting, so held handlers do not sit
            // out their 30 seconds.
            open.countDown();
            http.stop(0);
        }
    }

    private static JavaScriptInterface bridge(DashboardActivity dashboard) {
        return (JavaScriptInterface) shadowOf(webView(dashboard)).getJavascriptInterface("AndroidFunction");
    }

    private static WebView webView(DashboardActivity dashboard) {
        return dashboard.findViewById(R.id.wv_dashboard);
    }

    private static List<String> loaded(DashboardActivity dashboard) {
        // Shadow.extract gives the DeviceWebView registered in the Config, which holds the loaded
        // list.
        return ((DeviceWebView) Shadow.extract(webView(dashboard))).loaded;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("the dialog is closed", dialog.isShowing());
        TextView title = dialog.findViewById(R.id.dialog_title);
        TextView info = dialog.findViewById(R.id.dialog_info);
        // Title and info are joined by a newline; either part is left out when the dialog has no
        // such view.
        return (title == null ? "" : title.getText() + "\n") + (info == null ? "" : info.getText());
    }

    private static JSONObject timesheet(JSONArray timesheets, String id) throws Exception {
        for (int i = 0; i < timesheets.length(); i++) {
            if (timesheets.getJSONObject(i).getString("ID").equals(id)) {
                return timesheets.getJSONObject(i);
            }
        }
        throw new AssertionError("no timesheet " + id + " in " + timesheets);
    }

    private static JSONObject job(JSONArray jobs, String jobId) throws Exception {
        for (int i = 0; i < jobs.length(); i++) {
            if (jobs.getJSONObject(i).getString("JobID").equals(jobId)) {
                return jobs.getJSONObject(i);
            }
        }
        throw new AssertionError("no job " + jobId + " in " + jobs);
    }

    /** JobIDs of the forms myjobs.txt marks as changed and not yet uploaded. */
    private static List<String> pending(String userId) {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray jobs = new JSONArray(text(userId + "/myjobs.txt"));
            for (int i = 0; i < jobs.length(); i++) {
                // optString gives an empty string for a missing Updated as well, so such entries
                // count as pending too.
                if (jobs.getJSONObject(i).optString("Updated").isEmpty()) {
                    ids.add(jobs.getJSONObject(i).getString("JobID"));
                }
            }
        } catch (JSONException e) {
            // not written yet
        }
        return ids;
    }

    /** The seed timesheets are from 2024; the app moves synced ones older than 18 days away, so bring them to this week. */
    private void recentTimesheets() throws Exception {
        // The two seed days become three days and two days ago; 86400000 is one day in
        // milliseconds.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        write("timesheets.json", read("timesheets.json")
                .replace("2024-03-04", day.format(new Date(now - 3 * 86400000L)))
                .replace("2024-03-06", day.format(new Date(now - 2 * 86400000L))));
    }

    /** Sets key to value in the entries of a store list whose matchKey is matchValue. */
    private void edit(String storeFile, String matchKey, String matchValue, String key, Object value) throws Exception {
        JSONArray list = new JSONArray(read(storeFile));
        for (int i = 0; i < list.length(); i++) {
            // optString returns empty for entries without matchKey, so only exact string matches
            // change, and every match is changed, not just the first.
            if (list.getJSONObject(i).optString(matchKey).equals(matchValue)) {
                list.getJSONObject(i).put(key, value);
            }
        }
        write(storeFile, list.toString());
    }

    private String read(String storeFile) throws Exception {
        return new String(Files.readAllBytes(server.store().resolve(storeFile)), StandardCharsets.UTF_8);
    }

    private void write(String storeFile, String text) throws Exception {
        Path file = server.store().resolve(storeFile);
        // Creates the parent folders so files for new jobs can be written.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A device file's text, or "" while it is not there. */
    private static String text(String path) {
        try {
            // Any read failure, a missing file included, gives empty text, which suits polling.
            return new String(Files.readAllBytes(sdFile(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String sdText(String path) throws Exception {
        File file = sdFile(path);
        // Unlike text, fails the test with the path when the file is missing.
        assertTrue(path + " is missing", file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
