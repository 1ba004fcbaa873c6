/*
 * Shows a time-sheet report page from the URL passed in the launching intent, with a local header
 * page above it, each in its own WebView. onCreate finds the views, shows the progress dialog held
 * by the web view client, then loads the header and the report in that order. Each page gets its
 * own JavaScriptInterface, exposed to page scripts as "AndroidFunction", whose callbacks show
 * dialogs, close the screen or jump to the dashboard. Closing through the back key or either
 * page's backButton callback sets Common.needBackgroundSyncing before finish().
 */
package com.lanmedex.sdp.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.WebViewClients.AppWebChormeClient;
import com.lanmedex.sdp.WebViewClients.AppWebViewClientOnlineUrlLoad;
import com.lanmedex.sdp.util.SdCardFilePaths;

public class TimeSheetOnlineReports extends AppCompatActivity {

    private WebView wvOnlineTimeSheetReport;
    private AppWebViewClientOnlineUrlLoad appWebViewClients;
    private AppWebChormeClient appWebChormeClient;
    private boolean doubleBackToExitPressedOnce = false;
    private WebView wvHeader;
    /**
     * Holds this activity so the anonymous callbacks below can pass it as the dialog and intent
     * context.
     */
    private AppCompatActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so from here on uncaught exceptions on any
        // thread, not only this screen's, go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        // Runs before setContentView, so whatever locale change updateLocale makes is in place
        // when the layout is inflated.
        LocaleHandler.getInstance(this).updateLocale();
        setContentView(R.layout.activity_online_url_load);
        mContext=this;
        appWebViewClients = new AppWebViewClientOnlineUrlLoad(mContext);
        initView();
        Intent intent = getIntent();
        // A missing "url" extra yields null, which is passed straight on to loadUrl.
        String onlineurl = intent.getStringExtra("url");
        // pDialog belongs to the client created above, so that construction has to come before
        // this line.
        appWebViewClients.pDialog.show();
        loadHeader();
        loadOnlineTimeSheetReport(onlineurl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the locale again each time the screen returns to the front;
        // onConfigurationChanged below does the same after a configuration change.
        LocaleHandler.getInstance(mContext).updateLocale();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHandler.getInstance(this).updateLocale();
    }
    private void initView() {
        wvOnlineTimeSheetReport = (WebView) findViewById(R.id.wv_dashboard_supervisor);
        wvHeader = (WebView) findViewById(R.id.wv_header);
    }

    /**
     * Configures the report WebView and gives its page a bridge whose message callbacks go to
     * Common.showCustomDialog and whose backButton closes the screen; the other bridge callbacks
     * here have empty bodies.
     */
    private void loadOnlineTimeSheetReport(String url) {

        WebSettings webSettings = wvOnlineTimeSheetReport.getSettings();
        wvOnlineTimeSheetReport.loadUrl(url);

        // JavaScript and DOM storage are on, scripts may open windows without a user gesture, and
        // pinch zoom works with the on-screen zoom buttons hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        //----------Setting Webview client
        wvOnlineTimeSheetReport.setWebViewClient(appWebViewClients);

        JavaScriptInterface jsi = new JavaScriptInterface(this);


        jsi.showMessage(new JavaScriptInterface.MessageDialog() {
            @Override
            public void showMessageDialog(final String msg) {
                Common.showCustomDialog(mContext, getString(R.string.alert), msg);
            }

            @Override
            public void showMessageDialog(String title, String message, String url) {

            }

            @Override
            public void showConfirmationMessage(String title, String message, String yesAction, String noAction) {

            }

            @Override
            public void showMessageDialog(String title, String msg) {
                Common.showCustomDialog(mContext, title, msg);
            }

        });


        jsi.onReportIntertface(new JavaScriptInterface.ReportInterface() {
            @Override
            public void exportReport(String type, String fileName) {

            }

            @Override
            public void showReport(String reportData) {

            }

            @Override
            public void closeReport() {

            }

            @Override
            public String getReportJson() {
                return "";
            }
        });

        jsi.setOnlineUrlInterface(new JavaScriptInterface.OnlineUrlInterface() {

            @Override
            public void loadOnlineUrl(String url) {

                Log.d("TimesheetOnlineReport", "loadSupervisorDasboard: ");

            }

            @Override
            public void loadUrlInBrowser(String url) {

            }
            @Override
            public void loadOnlineReports(String url) {
            }

            @Override
            public void backButton() {
                // Posting through the WebView queues finish() on the main thread instead of
                // running it on whatever thread delivered the callback.
                wvOnlineTimeSheetReport.post(new Runnable() {
                    @Override
                    public void run() {
                        Common.needBackgroundSyncing = true;
                        finish();
                    }
                });
            }
        });


        //web addJavascriptInterface
        wvOnlineTimeSheetReport.addJavascriptInterface(jsi, "AndroidFunction");

    }

    /**
     * Loads Header.html from the local forms folder, with file access enabled so that path can be
     * read. Its bridge shows messages, closes the screen on backButton, and on loadOnlineUrl opens
     * the dashboard in place of this screen, ignoring the url argument.
     */
    public void loadHeader() {
        WebSettings webSettings = wvHeader.getSettings();
        wvHeader.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS + "Header.html");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        JavaScriptInterface jsi = new JavaScriptInterface(this);


        jsi.showMessage(new JavaScriptInterface.MessageDialog() {
            @Override
            public void showMessageDialog(final String msg) {
                Common.showCustomDialog(mContext, getString(R.string.alert), msg);
            }

            @Override
            public void showMessageDialog(String title, String message, String url) {

            }

            @Override
            public void showConfirmationMessage(String title, String message, String yesAction, String noAction) {

            }

            @Override
            public void showMessageDialog(String title, String msg) {
                Common.showCustomDialog(mContext, title, msg);
            }

        });

        jsi.setOnlineUrlInterface(new JavaScriptInterface.OnlineUrlInterface() {
            @Override
            public void loadOnlineUrl(String url) {

                try {
                    // Clears the auto-update flag before the dashboard starts.
                    Common.isAutoUpdate=false;
                    Intent intent = new Intent(mContext, DashboardActivity.class);
                    startActivity(intent);
                    // From API 16, finishAffinity() closes this activity together with the ones
                    // beneath it in the task that share its affinity; on older versions only this
                    // screen is closed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            @Override
            public void loadUrlInBrowser(String url) {

            }
            @Override
            public void loadOnlineReports(String url) {
            }

            @Override
            public void backButton() {
                wvOnlineTimeSheetReport.post(new Runnable() {
                    @Override
                    public void run() {
                        Common.needBackgroundSyncing = true;
                        finish();
                    }
                });
            }
        });

        //web addJavascriptInterface
        wvHeader.addJavascriptInterface(jsi, "AndroidFunction");

    }


    @Override
    public void onBackPressed() {

        // Same steps as the backButton callbacks: the flag is set and finish() runs on the main
        // thread.
        wvOnlineTimeSheetReport.post(new Runnable() {
            @Override
            public void run() {
                Common.needBackgroundSyncing=true;
                finish();
            }
        });
    }

    /**
     * Returns "" when the report view is null. Above API 22 it gives the current URL; on 22 and
     * below, the URL first requested for the current page. Either call can give null before any
     * page has loaded.
     */
    public String getWebViewUrl() {


        String currentUrl="";

        if (wvOnlineTimeSheetReport!=null){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                currentUrl= wvOnlineTimeSheetReport.getUrl();
            } else {
                currentUrl= wvOnlineTimeSheetReport.getOriginalUrl();
            }
        }

        return currentUrl;

    }

}
