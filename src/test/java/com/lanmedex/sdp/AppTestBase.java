/*
 * Base class for Robolectric tests of the whole app. Before each test it wipes and recreates the
 * storage root, starts a new stub server and writes that server's root URL into Settings.txt. It
 * also grants storage and camera permissions and resets the app's static state. After each test it
 * stops the server. Subclasses reach the app through launch or signIn and then poll with waitFor,
 * because the app's background work reports back through the main looper.
 */
package com.lanmedex.sdp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.Activities.LoginActivity;
import com.lanmedex.sdp.SdpAsyncTask.DownloadCases;
import com.lanmedex.sdp.SdpAsyncTask.DownloadJobsAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadTimeSheetAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadZipFiles;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.stubserver.StubServer;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Shared set-up of the app's tests: a fresh device folder, the replacement server, and a wait loop. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Created anew in each set-up. A test may replace it mid-run, and the tear-down stops
     * whichever instance the field holds at that point.
     */
    protected StubServer server;
    protected Application app;

    @Before
    public void startServerAndDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File sd = new File(SdCardFilePaths.SD_CARD_PATH);
        // deleteQuietly ignores a missing folder, so the first test of a run starts the same way
        // as later ones.
        FileUtils.deleteQuietly(sd);
        sd.mkdirs();
        server = StubServer.start();
        // The file is a JSON array holding one string, the stub server's root URL. It is written
        // before any activity is launched.
        FileUtils.write(new File(sd, "Settings.txt"), "[\"" + server.rootUrl() + "\"]", StandardCharsets.UTF_8);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // the app keeps these in statics, which live on between tests of one run
        PreferenceUtils.mPreferenceUtil = null;
        // Assigned before setAllSettings runs, so anything that call derives from SERVER_FOLDER
        // uses this test's server.
        DefaultValues.SERVER_FOLDER = server.rootUrl();
        DefaultValues.setAllSettings();
        Common.isAutoUpdate = true;
        Common.BackButtonAllow = true;
        // The cancel flags of the four download tasks are cleared, so a cancel left over from an
        // earlier test cannot stop this test's downloads.
        DownloadZipFiles.isDownloadingCanceled = false;
        DownloadJobsAsyncTask.isDownloadingCanceled = false;
        DownloadTimeSheetAsyncTask.isDownloadingCanceled = false;
        DownloadCases.isDownloadingCanceled = false;
    }

    @After
    public void stopServer() {
        // Stops the server the field points to now, which may be a replacement started during the
        // test.
        server.stop();
    }

    /** Starts the launcher activity as the system does. */
    protected ActivityController<LoginActivity> launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the intent a home screen sends when the app
        // icon is tapped.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LoginActivity.class);
        // setup takes the activity through create, start, resume and visible. idle then runs the
        // work it posted to the main looper.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Signs in on the launcher's login screen as a user does and opens the screen it starts. */
    protected DashboardActivity signIn(String userName, String password) {
        LoginActivity login = launch().get();
        // The credentials are typed only after Login.html exists under input/Forms, because that
        // file appears some time after launch.
        waitFor(() -> sdFile("input/Forms/Login.html").exists());
        ((EditText) login.findViewById(R.id.et_login_username)).setText(userName);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_sign_in).performClick();
        // peek leaves the intent queued so getNextStartedActivity can take it below. A null there
        // means the wait timed out with no new screen.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("sign-in opened no screen");
        }
        // The dashboard is built from the intent the login screen started, so it receives that
        // intent's extras.
        return Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's threads and Volley post back to it). */
    protected static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Polls every 20 ms and idles the main looper before each check, so callbacks posted from
        // worker threads get to run. After the deadline it idles and checks once more, so a
        // condition that became true during the last sleep still passes. An interrupt restores the
        // flag and returns false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    protected static boolean waitFor(BooleanSupplier condition) {
        // The default timeout is 20 seconds.
        return waitFor(condition, 20000);
    }

    protected static File sdFile(String relativePath) {
        // relativePath is appended to SD_CARD_PATH as it stands, with no separator added; for
        // example, sdFile("temp/a.jpg") is SD_CARD_PATH followed by temp/a.jpg.
        return new File(SdCardFilePaths.SD_CARD_PATH + relativePath);
    }
}
