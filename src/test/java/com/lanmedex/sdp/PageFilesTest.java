/*
 * Robolectric tests, run with native graphics so bitmaps are really encoded and decoded, that
 * drive the dashboard's bridge for images, files, folders, Downloads and reports. Other apps are
 * played by the test: installApp registers activities that resolve camera or viewer intents,
 * SharedFiles serves picked files as content URIs, and receiveResult feeds their answers back.
 * Outcomes are checked on disk, under the user's output folder, Pictures, Downloads and the Report
 * folder. They are also checked in the javascript: callbacks loaded into the page and in the
 * intents the app starts.
 */
package com.lanmedex.sdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.Activities.Report;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.util.SdCardFilePaths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Images and files from the dashboard page (J16): camera, gallery, file manager, saved images, folders, Downloads;
 * and reports (J19): shown, exported as PDF and closed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageFilesTest extends AppTestBase {

    private DashboardActivity dashboard;
    private WebView page;
    private JavaScriptInterface bridge;

    /** The app keeps its folders in statics made in the first test; the device's storage follows them. */
    @Before
    public void storageWhereTheAppKeepsItsFolders() {
        ShadowEnvironment.setExternalStorageDirectory(new File(SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY).getParentFile().toPath());
    }

    private void openDashboard() {
        dashboard = signIn("alex.smith", "Field#2024");
        page = dashboard.findViewById(R.id.wv_dashboard);
        bridge = bridgeOf(page);
    }

    /** The signed-in user's output folder (user 101). */
    private static File output(String relativePath) {
        // The output folder path and relativePath are joined with no separator added; for example,
        // output("J100") is that folder's path followed by J100.
        return new File(SdCardFilePaths.getFolderPathOutput("101") + relativePath);
    }

    private static Bitmap picture(int width, int height, int color) {
        // eraseColor fills the whole bitmap with one color, so checking a single pixel shows which
        // picture arrived.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 90 only affects JPEG. PNG ignores it and stays lossless, which is why the tests
        // compare exact colors for PNG and only ranges for JPEG.
        bitmap.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private static Bitmap decodeBase64(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image, so a null result marks bad
        // data.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** JavaScript string argument of the last `javascript: f('...');` the app loaded, unescaped. */
    private String lastCallArgument(String function) {
        // Unlike a polling wait, this reads the last URL only once, so callers idle first. For
        // example, javascript: setDocumentPathtoHtml('/a/b.pdf'); gives /a/b.pdf.
        String url = shadowOf(page).getLastLoadedUrl();
        String prefix = "javascript: " + function + "('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("');"));
        return url.substring(prefix.length(), url.length() - 3).replaceAll("\\\\(.)", "$1");
    }

    /** Puts an app that answers the action on the device, as a phone has its camera and viewers. */
    private void installApp(String packageName, String action, String mimeType) throws Exception {
        // The activity class name is made up from the package name; only the intent filter decides
        // whether an intent resolves to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent to startActivity only match filters that list CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a MIME type set, the filter only matches intents of that type, for example
        // application/pdf for the viewer.
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The provider through which a gallery or file manager app shares the file the user picked. */
    public static class SharedFiles extends ContentProvider {
        static final String AUTHORITY = "com.example.files.provider";

        static Uri share(String name, byte[] content) throws Exception {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/" + name);
            FileUtils.writeByteArrayToFile(file, content);
            Robolectric.setupContentProvider(SharedFiles.class, AUTHORITY);
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
        }

        private static File file(Uri uri) {
            // Only the last path segment is used, so every URI maps to cache/shared/ followed by
            // that segment.
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/" + uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with the display name and size, the two OpenableColumns a receiving app
            // reads to name and size a picked file.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor over the cached file; any mode the caller asks for is
            // ignored.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported, so the app gets none from getType.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void cameraPictureGoesToThePageAndIsKeptInPictures() throws Exception {
        openDashboard();
        // A matching activity is registered so that the capture intent resolves on the simulated
        // device.
        installApp("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        bridge.takeImage("Site7");
        // takeImage starts the capture for a result. The output URI it passes is one of the app's
        // own file-provider URIs, and the photo must be written there.
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lanmedex.sdp.fileprovider", output.getAuthority());

        // the camera app writes its photo into the uri it was given and answers OK
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(encode(picture(40, 30, Color.RED), Bitmap.CompressFormat.JPEG));
        }
        // RESULT_OK comes with no data intent, because the photo already sits at EXTRA_OUTPUT.
        shadowOf(dashboard).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        // The page is told only the source, camera. It fetches the picture itself through
        // getImageBase64Value.
        assertEquals("javascript: setImage('camera');", shadowOf(page).getLastLoadedUrl());
        Bitmap seen = decodeBase64(bridge.getImageBase64Value());
        assertEquals(40, seen.getWidth());
        assertEquals(30, seen.getHeight());
        // JPEG is lossy, so red is checked as a range rather than an exact value.
        assertTrue(Color.red(seen.getPixel(20, 15)) > 200 && Color.green(seen.getPixel(20, 15)) < 60);
        // the full picture is moved to the named folder under Pictures
        Collection<File> kept = FileUtils.listFiles(
                new File(SdCardFilePaths.DEFAULT_ANDROID_PICTURES_DIRECTORY), null, true);
        assertEquals(1, kept.size());
        File picture = kept.iterator().next();
        // The name passed to takeImage becomes the subfolder, and the file keeps the name from the
        // output URI.
        assertEquals("Site7", picture.getParentFile().getName());
        assertEquals(output.getLastPathSegment(), picture.getName());
        assertEquals(30, BitmapFactory.decodeFile(picture.getPath()).getHeight());

        // where Pictures cannot take it, the picture stays in the app's own folder
        FileUtils.write(new File(SdCardFilePaths.DEFAULT_ANDROID_PICTURES_DIRECTORY, "Komserv/Site8"), "", StandardCharsets.UTF_8);
        bridge.takeImage("Site8");
        Intent again = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        Uri second = again.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(second)) {
            out.write(encode(picture(40, 30, Color.BLUE), Bitmap.CompressFormat.JPEG));
        }
        shadowOf(dashboard).receiveResult(again, Activity.RESULT_OK, null);
        idle();
        // The fallback is the app's own Pictures folder, under the same file name.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), second.getLastPathSegment()).isFile());
    }

    @Test
    public void galleryAndFileManagerAnswersReachThePage() throws Exception {
        openDashboard();
        // the gallery answers with its own content uri of the picked picture
        bridge.uploadImageFromGallery();
        Intent gallery = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = SharedFiles.share("IMG_0042.jpg", encode(picture(64, 48, Color.BLUE), Bitmap.CompressFormat.JPEG));
        shadowOf(dashboard).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The callback is the same setImage, now with the source gallery.
        assertEquals("javascript: setImage('gallery');", shadowOf(page).getLastLoadedUrl());
        assertEquals(64, decodeBase64(bridge.getImageBase64Value()).getWidth());

        // the file manager answers with a document uri
        bridge.openFileManager();
        Intent chooser = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        Uri document = SharedFiles.share("Pump-manual.pdf", "%PDF-1.4 pump".getBytes(StandardCharsets.UTF_8));
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        // The page gets a local file path. The app has copied the document out of the provider,
        // keeping its display name and its bytes.
        File chosen = new File(lastCallArgument("setDocumentPathtoHtml"));
        assertEquals("Pump-manual.pdf", chosen.getName());
        assertEquals("%PDF-1.4 pump", FileUtils.readFileToString(chosen, StandardCharsets.UTF_8));
    }

    @Test
    public void imagesSavedByThePageAreReadBackAndLibraryImagesListed() throws Exception {
        openDashboard();
        // a page canvas hands over a data url
        String drawn = "data:image/png;base64," + Base64.encodeToString(
                encode(picture(20, 10, Color.GREEN), Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
        // Takes a folder relative to the user's output folder and a file name without extension;
        // the app adds .png.
        bridge.saveImageToDevise(drawn, "J100/CR/55/images", "photo1");
        assertTrue(output("J100/CR/55/images/photo1.png").isFile());
        Bitmap read = decodeBase64(bridge.readImageFromDevice("J100/CR/55/images/photo1.png"));
        assertEquals(20, read.getWidth());
        // PNG is lossless, so the exact color survives the round trip.
        assertEquals(Color.GREEN, read.getPixel(5, 5));

        // Time sheet images go under IndividualTimeSheets, in a folder named by the second
        // argument.
        bridge.saveTimeSheetImageToDevice(drawn, "C-900", "TS_TechnicianSign");
        assertTrue(output("IndividualTimeSheets/C-900/TS_TechnicianSign.png").isFile());
        assertEquals(10, decodeBase64(bridge.readImageFromDevice(
                "IndividualTimeSheets/C-900/TS_TechnicianSign.png")).getHeight());
        // A missing file reads back as an empty string, with no error.
        assertEquals("", bridge.readImageFromDevice("J100/CR/55/images/none.png"));

        // the bundled equipment images of a type
        JSONArray excavators = new JSONArray(bridge.getLibraryImages("Excavator"));
        // The bundled library holds two images for Excavator and none for Dozer; none yields the
        // empty JSON array.
        assertEquals(2, excavators.length());
        for (int i = 0; i < excavators.length(); i++) {
            assertNotNull(decodeBase64(excavators.getString(i)));
        }
        assertEquals("[]", bridge.getLibraryImages("Dozer"));
    }

    @Test
    public void foldersAndFilesFromThePage() throws Exception {
        openDashboard();
        // Paths from the page are relative to the user's output folder. isFileExist answers with
        // the strings 1 and 0.
        bridge.createDirectories("J100/CR/55/images");
        assertTrue(output("J100/CR/55/images").isDirectory());
        assertEquals("1", bridge.isFileExist("J100/CR/55/images"));

        File source = new File(SdCardFilePaths.SD_CARD_PATH, "temp/site.jpg");
        FileUtils.writeByteArrayToFile(source, encode(picture(8, 8, Color.RED), Bitmap.CompressFormat.JPEG));
        // copyFile takes an absolute source path and a destination relative to the output folder,
        // and the bytes must match exactly.
        bridge.copyFile(source.getPath(), "J100/CR/55/images/site.jpg");
        assertArrayEquals(FileUtils.readFileToByteArray(source), FileUtils.readFileToByteArray(output("J100/CR/55/images/site.jpg")));
        // getListFiles puts a comma after each name, so a single file gives site.jpg followed by a
        // trailing comma.
        assertEquals("site.jpg,", bridge.getListFiles("J100/CR/55/images"));
        // a folder the page has not made yet lists nothing and is made
        assertEquals("", bridge.getListFiles("J100/CR/56/images"));
        assertTrue(output("J100/CR/56/images").isDirectory());

        // renameDirectory takes an absolute parent path plus the old and new child names, and the
        // folder's contents move with it.
        bridge.renameDirectory(output("J100/CR").getPath(), "55", "77");
        assertEquals("1", bridge.isFileExist("J100/CR/77/images/site.jpg"));
        assertEquals("0", bridge.isFileExist("J100/CR/55"));

        // deleteDirectory removes the whole tree given by a relative path.
        bridge.deleteDirectory("J100");
        assertEquals("0", bridge.isFileExist("J100"));
    }

    @Test
    public void documentsAreCopiedToDownloadsAndOpenedFromThere() throws Exception {
        openDashboard();
        installApp("com.example.pdfviewer", Intent.ACTION_VIEW, "application/pdf");
        File doc = output("J100/CR/55/doc/Pump-Manual.pdf");
        FileUtils.writeStringToFile(doc, "%PDF-1.4 manual", StandardCharsets.UTF_8);
        File downloads = new File(SdCardFilePaths.DEFAULT_ANDROID_DOWNLOADS_DIRECTORY);

        bridge.copyFileToDownloadsDir(doc.getPath());
        // The copy is awaited by polling. The name in Downloads is lower-cased, so Pump-Manual.pdf
        // becomes pump-manual.pdf.
        assertTrue(waitFor(() -> new File(downloads, "pump-manual.pdf").isFile()));
        // The snackbar is found by its text anywhere under the decor view.
        TextView snackbar = findText(dashboard.getWindow().getDecorView(), "Downloaded Successfully.");
        assertNotNull("no snackbar", snackbar);

        // opening the same document copies it again under a free name and offers it to a viewer
        bridge.openDocFileInAndroid(doc.getPath());
        // The name is already taken, so the second copy gets the prefix (1)_, and the first file
        // is left unchanged.
        assertTrue(waitFor(() -> new File(downloads, "(1)_pump-manual.pdf").isFile()));
        assertEquals("%PDF-1.4 manual", FileUtils.readFileToString(new File(downloads, "pump-manual.pdf"), StandardCharsets.UTF_8));
        View viewAction = findText(dashboard.getWindow().getDecorView(), "View");
        assertNotNull(viewAction);
        // The snackbar's View action starts ACTION_VIEW with a read grant on a provider URI that
        // serves the copied bytes.
        viewAction.performClick();
        idle();
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4 manual", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /** Opens a report from the dashboard page as the page does and returns the Report screen it starts. */
    private Report openReport(String url) {
        openDashboard();
        // showReport starts Report right away, so the intent can be read without waiting. The
        // activity is then built from it so that its extras apply.
        bridge.showReport(url);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Report.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Report.class, next).setup().get();
    }

    private static JavaScriptInterface bridgeOf(WebView webView) {
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
    }

    @Test
    public void reportIsShownExportedAsPdfForAViewerAndClosed() throws Exception {
        Report report = openReport("Forms/MyTimeSheet.html");
        WebView reportPage = report.findViewById(R.id.wv_report);
        String shown = shadowOf(reportPage).getLastLoadedUrl();
        // A relative report path is resolved against URL_PATH_INPUTS, and the file behind that URL
        // exists.
        assertEquals(SdCardFilePaths.URL_PATH_INPUTS + "Forms/MyTimeSheet.html", shown);
        assertTrue(new File(Uri.parse(shown).getPath()).isFile());

        // the system's chooser and a PDF viewer are on the device
        shadowOf(app).checkActivities(true);
        installApp("android.chooser", Intent.ACTION_CHOOSER, null);
        installApp("com.example.pdfviewer", Intent.ACTION_VIEW, "application/pdf");
        byte[] pdf = "%PDF-1.4 timesheet report".getBytes(StandardCharsets.UTF_8);
        // exportReport takes a name without extension and the PDF as Base64. The file is written
        // to Report/ under SD_CARD_PATH, with .pdf added.
        bridgeOf(reportPage).exportReport("Timesheet 7001", Base64.encodeToString(pdf, Base64.DEFAULT));
        idle();
        File written = new File(SdCardFilePaths.SD_CARD_PATH, "Report/Timesheet 7001.pdf");
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(written));
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // a viewer in another app reads it through the app's provider, with the permission granted
        assertEquals("com.lanmedex.sdp.fileprovider", view.getData().getAuthority());
        // The read grant is checked on the outer chooser intent, the one the app actually starts.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, IOUtils.toByteArray(in));
        }

        // the page asks for the loading indicator twice, then hides it once
        List<Dialog> showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
        bridgeOf(reportPage).showProgressBar();
        bridgeOf(reportPage).showProgressBar();
        idle();
        bridgeOf(reportPage).hideProgressBar();
        idle();
        assertEquals(showing, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList()));

        // closeReport finishes the Report screen.
        bridgeOf(reportPage).closeReport();
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportNameOutsideItsFolderWritesNothingAndNoViewerIsSaid() throws Exception {
        Report report = openReport("Forms/MyTimeSheet.html");
        JavaScriptInterface reportBridge = bridgeOf(report.findViewById(R.id.wv_report));
        shadowOf(app).checkActivities(true);
        String pdf = Base64.encodeToString("%PDF-1.4".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        // A name containing ../ would resolve outside the Report folder. The app writes nothing
        // for it and starts no activity.
        reportBridge.exportReport("../../escaped", pdf);
        idle();
        assertFalse(new File(SdCardFilePaths.SD_CARD_PATH, "Report/../../escaped.pdf").exists());
        assertNull(shadowOf(report).getNextStartedActivity());

        // no app on the device opens a PDF
        reportBridge.exportReport("Job 55", pdf);
        idle();
        assertTrue(new File(SdCardFilePaths.SD_CARD_PATH, "Report/Job 55.pdf").isFile());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info);
        assertEquals(app.getString(R.string.no_pdf_client), message.getText().toString());
    }

    /** The last TextView (or button) in the view tree that shows the text. */
    private static TextView findText(View view, String text) {
        TextView found = null;
        // contentEquals compares with the view's CharSequence, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The walk is depth-first, and each later match replaces an earlier one, so the
                // last matching view in tree order wins. The method returns null when nothing
                // matches.
                TextView child = findText(((ViewGroup) view).getChildAt(i), text);
                if (child != null) {
                    found = child;
                }
            }
        }
        return found;
    }
}
