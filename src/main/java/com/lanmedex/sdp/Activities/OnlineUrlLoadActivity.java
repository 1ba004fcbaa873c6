/*
 * Shows one web address in a full-screen web view, with a locally stored header page in a second
 * web view above it, and sends the user back to DashboardActivity when the page asks or when there
 * is no history left. onCreate reads the "url" extra, binds both views in initView, then
 * loadHeader and loadOnlineUrl set up each view and attach a JavaScriptInterface under the name
 * "AndroidFunction". Callbacks from either page post their work to wvOnlineUrl, and every route
 * back to the dashboard first clears Common.isAutoUpdate and then finishes this activity. The
 * locale is reapplied on create, resume and configuration change.
 */
package com.lanmedex.sdp.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.JavaScript.OnlineUrl;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.WebViewClients.AppWebChormeClient;
import com.lanmedex.sdp.WebViewClients.AppWebViewClientOnlineUrlLoad;
import com.lanmedex.sdp.util.SdCardFilePaths;

public class OnlineUrlLoadActivity extends AppCompatActivity {

  /**
   * Holds this activity, so the anonymous callbacks below can use it as the Context for dialogs
   * and intents.
   */
  private AppCompatActivity mContext;
  private WebView wvOnlineUrl,wvHeader;
  private AppWebChormeClient appWebChormeClient;
  private AppWebViewClientOnlineUrlLoad appWebViewClients;
  private boolean doubleBackToExitPressedOnce = false;
  /**
   * Decides in onBackPressed whether the current page counts as an online URL. It is created in
   * initView and created again there if it is null.
   */
  private OnlineUrl onlineUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Setup handler for uncaught exceptions.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    // The locale is applied before setContentView, so it is in place when the layout is inflated.
    LocaleHandler.getInstance(this).updateLocale();
    setContentView(R.layout.activity_online_url_load);
    mContext = OnlineUrlLoadActivity.this;
    appWebViewClients = new AppWebViewClientOnlineUrlLoad(mContext);
    initView();
    // The address to show comes only from the "url" extra set by whoever started this activity.
    String onlineUrl = getIntent().getStringExtra("url");
    // The web view client's progress dialog is shown before either page starts loading.
    appWebViewClients.pDialog.show();
    // The header is set up before the main page, but both loads run independently.
    loadHeader();
    loadOnlineUrl(onlineUrl);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LocaleHandler.getInstance(this).updateLocale();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LocaleHandler.getInstance(this).updateLocale();
  }

  private void initView(){
    wvOnlineUrl = findViewById(R.id.wv_dashboard_supervisor);
    wvHeader = findViewById(R.id.wv_header);
    onlineUrl = new OnlineUrl();
  }

  /**
   *    Loads the given online url in web view
   * @param url -
   */
  private void loadOnlineUrl(String url) {
    WebSettings settings = wvOnlineUrl.getSettings();
    wvOnlineUrl.loadUrl(url);
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(WebSettings.PluginState.ON);
    // File access is enabled for the main view as it is for the header.
    settings.setAllowFileAccess(true);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    //Set zoom
    settings.setAllowFileAccess(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    wvOnlineUrl.setWebViewClient(appWebViewClients);
    JavaScriptInterface jsi = new JavaScriptInterface(this);
    // Single-argument messages get the fixed title "Alert". The titled version passes its own
    // title to the same Common dialog.
    jsi.showMessage(new JavaScriptInterface.MessageDialog() {
      @Override
      public void showMessageDialog(String message) {
        Common.showCustomDialog(mContext,"Alert",message);
      }

      @Override
      public void showMessageDialog(String title, String message, String url) {

      }

      @Override
      public void showMessageDialog(String title, String message) {
        Common.showCustomDialog(mContext,title,message);
      }

      @Override
      public void showConfirmationMessage(String title, String message, String yesAction, String noAction) {
      }
    });
    jsi.onReportIntertface(new JavaScriptInterface.ReportInterface() {
      @Override
      public void exportReport(String fileName, String pdfBase64) {

      }

      @Override
      public void closeReport() {



      }

      @Override
      public void showReport(String jsonString) {

      }

      @Override
      public String getReportJson() {
        return "";
      }
    });

    // Both page requests handled here, loading a URL and going back, end the same way: the
    // dashboard is started and this activity is finished.
    jsi.setOnlineUrlInterface(new JavaScriptInterface.OnlineUrlInterface() {
      @Override
      public void loadOnlineUrl(String url) {
        // Posting to the view runs the activity switch on the main thread instead of the thread
        // that delivered the script call.
        wvOnlineUrl.post(new Runnable() {
          @Override
          public void run() {
            try {
              Common.isAutoUpdate = false;
              Intent intent = new Intent(mContext, DashboardActivity.class);
              startActivity(intent);
              finish();
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        });

      }

      @Override
      public void loadOnlineReports(String strUrl) {

      }

      @Override
      public void loadUrlInBrowser(String url) {

      }

      @Override
      public void backButton() {
        wvOnlineUrl.post(new Runnable() {
          @Override
          public void run() {
            Common.isAutoUpdate = false;
            Intent intent = new Intent(mContext, DashboardActivity.class);
            startActivity(intent);
            finish();
          }
        });


      }
    });
    // The same name is used for the header view, so scripts in either page call the same methods.
    wvOnlineUrl.addJavascriptInterface(jsi,"AndroidFunction");
  }

  public void loadHeader(){
    WebSettings settings = wvHeader.getSettings();
    // The header is loaded as a local HTML file from the forms folder, not from the network.
    wvHeader.loadUrl(SdCardFilePaths.FOLDER_PATH_ANDROIDFORMS+"Header.html");
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(WebSettings.PluginState.ON);
    settings.setAllowFileAccess(true);
    settings.setDomStorageEnabled(true);

    JavaScriptInterface jsi = new JavaScriptInterface(this);
    jsi.showMessage(new JavaScriptInterface.MessageDialog() {
      @Override
      public void showMessageDialog(String message) {
        Common.showCustomDialog(mContext,"Alert",message);
      }

      @Override
      public void showMessageDialog(String title, String message, String url) {

      }

      @Override
      public void showMessageDialog(String title, String message) {
        Common.showCustomDialog(mContext,title,message);
      }

      @Override
      public void showConfirmationMessage(String title, String message, String yesAction, String noAction) {
      }
    });

    // Even callbacks from the header page post through wvOnlineUrl and close this whole activity.
    jsi.setOnlineUrlInterface(new JavaScriptInterface.OnlineUrlInterface() {
      @Override
      public void loadOnlineUrl(String url) {
        wvOnlineUrl.post(new Runnable() {
          @Override
          public void run() {
            try {
              Common.isAutoUpdate = false;
              Intent intent = new Intent(mContext, DashboardActivity.class);
              startActivity(intent);
              finish();
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        });

      }

      @Override
      public void loadOnlineReports(String strUrl) {

      }

      @Override
      public void loadUrlInBrowser(String url) {

      }

      @Override
      public void backButton() {
        wvOnlineUrl.post(new Runnable() {
          @Override
          public void run() {
            Common.isAutoUpdate = false;
            Intent intent = new Intent(mContext, DashboardActivity.class);
            startActivity(intent);
            finish();
          }
        });


      }
    });

    wvHeader.addJavascriptInterface(jsi,"AndroidFunction");
  }
  @Override
  public void onBackPressed() {
    // Posted to the view, so reading its URL and its history happens on the main thread.
    wvOnlineUrl.post(new Runnable() {
      @Override
      public void run() {
        String webViewLatestUrl = getWebViewUrl();
        if(onlineUrl==null){
          onlineUrl = new OnlineUrl();
        }
        // For example, after following one link inside a page the view can go back, so it does. On
        // the first page, or when isOnlineUrl accepts the current URL, the user returns to the
        // dashboard instead.
        if(wvOnlineUrl.canGoBack()&&!onlineUrl.isOnlineUrl(webViewLatestUrl)){
          wvOnlineUrl.goBack();
        }else{
          Common.isAutoUpdate = false;
          Intent intent = new Intent(mContext, DashboardActivity.class);
          startActivity(intent);
          finish();
        }

      }
    });

  }

  /**
   * Returns "" when the view is not bound yet.
   */
  public String getWebViewUrl() {
    String stringUrl = "";
    if(wvOnlineUrl!=null) {
      // On API levels above 22 the current URL is used, and on older levels the original URL of
      // the current entry.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
        stringUrl = wvOnlineUrl.getUrl();
      } else {
        stringUrl = wvOnlineUrl.getOriginalUrl();
      }
    }
    return stringUrl;
  }
}
