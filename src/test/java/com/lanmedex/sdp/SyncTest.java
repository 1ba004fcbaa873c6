package com.lanmedex.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.services.SyncService;
import com.lanmedex.sdp.util.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The dashboard and the sync jobs (J8 to J13), each started as the app starts it, against the replacement server. */
@Config(shadows = SyncTest.DeviceWebView.class)
public class SyncTest extends AppTestBase {

    /**
     * A WebView that, like a device's, keeps its page URL when a javascript: URL runs in the page
     * (Robolectric's own takes every loaded URL as the page URL), and remembers every URL it was given.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        private String pageUrl;
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            loaded.add(url);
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
            return count + " " + icon + " " + message;
        }
    }

    /** J9: the page's Sync button runs the full sync: resources, timesheets down and up, jobs down and up. */
    @Test
    public void fullSyncFromThePage() throws Exception {
        recentTimesheets();
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runSync();

        // the page saves two changed forms; meanwhile the server publishes new resources and
        // someone changes the Take 5 form on the server
        JavaScriptInterface bridge = bridge(dashboard);
        JSONObject cr = new JSONObject(bridge.getJsonString1("5001", "CR"));
        cr.put("Comments", "Hydraulic hose replaced");
        bridge.saveJsonString(cr.toString(), "CR", "5001");
        waitFor(() -> pending("101").size() == 1);
        JSONObject tf = new JSONObject(bridge.getJsonString1("5002", "TF"));
        tf.put("Task", "Changed on the device");
        bridge.saveJsonString(tf.toString(), "TF", "5002");
        waitFor(() -> pending("101").size() == 2);
        write("date.txt", read("date.txt").replace("2024-03-01T00:00:00", "2024-04-01T00:00:00"));
        write("jobs.json", read("jobs.json").replace("2024-03-06T07:20:00", "2024-04-02T10:00:00"));
        write("jobs/5002/form.json", read("jobs/5002/form.json").replace("2024-03-06T07:20:00", "2024-04-02T10:00:00"));

        List<Step> steps = recordSteps(dashboard);
        bridge.syncDataButton();
        runSync();

        // the device holds the user's jobs with their files, the timesheets with the signatures and the server's dates
        JSONArray jobs = new JSONArray(sdText("101/myjobs.txt"));
        assertEquals(2, jobs.length());
        assertTrue(sdFile("101/100234/CR/5001/5001.txt").exists());
        assertEquals(1, sdFile("101/100234/CR/5001/images/comments").list().length);
        assertTrue(sdFile("101/100235/TF/5002/5002.txt").exists());
        JSONArray times = new JSONArray(sdText("101/myTime.txt"));
        assertEquals(2, times.length());
        assertTrue(sdFile("101/IndividualTimeSheets/100234/7001/Signature/TS_CustomerSign.png").exists());
        assertTrue(sdFile("101/IndividualTimeSheets/100234/7001/Signature/TS_TechnicianSign.png").exists());
        assertTrue(sdFile("101/IndividualTimeSheets/100235/7002/7002.txt").exists());
        assertEquals(read("date.txt"), sdText("input/date.txt"));
        // the changed condition report went up and is marked synced; the Take 5 took the server's version
        assertEquals("Hydraulic hose replaced", new JSONObject(read("jobs/5001/form.json")).getString("Comments"));
        assertEquals("no", job(jobs, "5001").getString("Updated"));
        assertEquals("no", job(jobs, "5002").getString("Updated"));
        assertFalse(sdText("101/100235/TF/5002/5002.txt").contains("Changed on the device"));

        // the user saw each step, the page's dates were refreshed and the result is shown
        assertStep(steps, "01/13", R.drawable.step1, R.string.checking_for_data_updates_Please_wait);
        assertStep(steps, "03/13", R.drawable.step3, R.string.updating_application_Please_wait);
        assertStep(steps, "06/13", R.drawable.step6, R.string.downloading_timesheet);
        assertStep(steps, "11/13", R.drawable.step6, R.string.downloading_job);
        assertStep(steps, "13/13", R.drawable.step8, R.string.uploading_job);
        assertTrue(loaded(dashboard).contains("javascript: setDates();"));
        assertFalse(PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", true));
        String result = dialogText();
        assertTrue(result, result.startsWith(app.getString(R.string.Information_Title)));
        assertTrue(result, result.contains("TF-100235 " + app.getString(R.string.modified_in_offline_from_server)));
    }

    /* ---------- helpers ---------- */

    /** Runs the SyncService the app started, on the service's own worker, as the system does. */
    private void runSync() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no sync was started", intent);
        } while (!SyncService.class.getName().equals(intent.getComponent().getClassName()));
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        controller.destroy();
        idle();
    }

    /** Records the progress dialog as each sync broadcast leaves it. */
    private List<Step> recordSteps(DashboardActivity dashboard) {
        List<Step> steps = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.count_textview) == null) {
                    return;
                }
                ImageView icon = dialog.findViewById(R.id.top_clock_imageview);
                steps.add(new Step(((TextView) dialog.findViewById(R.id.count_textview)).getText().toString(),
                        ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString(),
                        icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId()));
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
            if (step.count.equals(count) && step.icon == icon && step.message.startsWith(app.getString(message))) {
                return;
            }
        }
        throw new AssertionError("no step " + count + " " + app.getString(message) + " in " + steps);
    }

    private static JavaScriptInterface bridge(DashboardActivity dashboard) {
        return (JavaScriptInterface) shadowOf(webView(dashboard)).getJavascriptInterface("AndroidFunction");
    }

    private static WebView webView(DashboardActivity dashboard) {
        return dashboard.findViewById(R.id.wv_dashboard);
    }

    private static List<String> loaded(DashboardActivity dashboard) {
        return ((DeviceWebView) org.robolectric.shadow.api.Shadow.extract(webView(dashboard))).loaded;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("the dialog is closed", dialog.isShowing());
        TextView title = dialog.findViewById(R.id.dialog_title);
        TextView info = dialog.findViewById(R.id.dialog_info);
        return (title == null ? "" : title.getText() + "\n") + (info == null ? "" : info.getText());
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
            JSONArray jobs = new JSONArray(sdText(userId + "/myjobs.txt"));
            for (int i = 0; i < jobs.length(); i++) {
                if (jobs.getJSONObject(i).optString("Updated").isEmpty()) {
                    ids.add(jobs.getJSONObject(i).getString("JobID"));
                }
            }
        } catch (Exception e) {
            // not written yet
        }
        return ids;
    }

    /** The seed timesheets are from 2024; the app moves synced ones older than 18 days away, so bring them to this week. */
    private void recentTimesheets() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        write("timesheets.json", read("timesheets.json")
                .replace("2024-03-04", day.format(new Date(now - 3 * 86400000L)))
                .replace("2024-03-06", day.format(new Date(now - 2 * 86400000L))));
    }

    private String read(String storeFile) throws Exception {
        return new String(Files.readAllBytes(server.store().resolve(storeFile)), StandardCharsets.UTF_8);
    }

    private void write(String storeFile, String text) throws Exception {
        Path file = server.store().resolve(storeFile);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sdText(String path) throws Exception {
        File file = sdFile(path);
        assertTrue(path + " is missing", file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
