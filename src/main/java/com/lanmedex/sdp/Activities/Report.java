/*
 * Shows a report page from the local inputs folder in a web view and lets its scripts export the
 * report as a PDF, toggle a spinner, show dialogs and close the screen. The page to load comes
 * from the static url, which must be set before this activity starts. onCreate chooses the link
 * and loadReport sets up the view and a JavaScriptInterface named "AndroidFunction". Later the
 * page can read the JSON part of url back through getReportJson. An exported PDF is written into a
 * Report folder, but only after isInsideFolder confirms that the requested name stays inside it,
 * and it is then offered to a PDF viewer.
 */
package com.lanmedex.sdp.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.WebViewClients.AppWebChormeClient;
import com.lanmedex.sdp.WebViewClients.AppWebViewClientDashboard;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.ImageToPDF;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Report extends AppCompatActivity {


  private AppCompatActivity mContext;
  private WebView wvReport;
  /**
   * onCreate reads it to pick the page, and getReportJson reads it again later, so it has to hold
   * the full link, query included, for as long as the report is open.
   */
  public static String url = "";
  private AppWebChormeClient appWebChormeClient;
  private AppWebViewClientDashboard appWebViewClients;
  /**
   * The spinner is shared by the show and hide callbacks, and both touch it only inside runnables
   * posted to wvReport.
   */
  ProgressDialog pDialog;
  ArrayList<Bitmap> bmpArray = new ArrayList<Bitmap>();
  ArrayList<String> scrNames = new ArrayList<String>();
  ImageToPDF img = new ImageToPDF("Report","Report.pdf");
  private String exportPdfName;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Setup handler for uncaught exceptions.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    LocaleHandler.getInstance(this).updateLocale();
    setContentView(R.layout.activity_report);
    mContext = Report.this;
    appWebViewClients = new AppWebViewClientDashboard(mContext);

    initView();

    // The web view client's own dialog is shown before the page loads.
    appWebViewClients.pDialog.show();

    // Known JSON reports are loaded without their query string
    String param = url.split("=")[0].toLowerCase();
    // For example, "TakeFive.html?json={...}" gives the param "takefive.html?json". That matches
    // this group, so only "TakeFive.html" is loaded, and the page gets its JSON through
    // getReportJson.
    if(param.contains("warrantyreport")&&param.contains("json")){
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("conditionreport")&&param.contains("json")){
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("takefive")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("jsea")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("finalinspection")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("rentaldelivery")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("rentalreceiving")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("timesheet")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else if(param.contains("dozertrack")&&param.contains("json")) {
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url.split("\\?")[0]);
    }else{
      // Any other link is loaded unchanged, including its query string.
      loadReport(SdCardFilePaths.URL_PATH_INPUTS+url);
    }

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
    wvReport = (WebView) findViewById(R.id.wv_report);
  }

  public void loadReport(String link){
    WebSettings settings = wvReport.getSettings();
    wvReport.loadUrl(link);
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(WebSettings.PluginState.ON);
    settings.setAllowFileAccess(true);
    settings.setDomStorageEnabled(true);

    //Set zoom
    settings.setBuiltInZoomControls(true);


    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT){
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // setAllowFileAccessFromFileURLs only exists from API 16, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      settings.setAllowFileAccessFromFileURLs(true);

    }
    // If the overview and wide viewport settings fail, only a log line is written and setup goes
    // on.
    try {
      settings.setLoadWithOverviewMode(true);
      settings.setUseWideViewPort(true);

    } catch (Throwable e) {
      Log.i("Exception:", e.getMessage());

    }
    wvReport.setWebViewClient(appWebViewClients);
    JavaScriptInterface jsi = new JavaScriptInterface(this);
    jsi.showMessage(new JavaScriptInterface.MessageDialog() {

      @Override
      public void showMessageDialog(String title, String message, String url) {

      }

      @Override
      public void showMessageDialog(final String message) {
        try {
          final Dialog dialog = new Dialog(mContext);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.alertdialog);
          // The dialog cannot be cancelled, so only the OK button closes it.
          dialog.setCancelable(false);
          TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
          tvTitle.setText(getString(R.string.alert));

          TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_info);
          tvMessage.setText(message);

          Button btnOk = (Button) dialog.findViewById(R.id.dialog_ok);
          btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });
          dialog.show();
        } catch (Throwable e) {
          // If the custom dialog cannot be built or shown, the message still reaches the user as a
          // short toast.
          Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

      }

      @Override
      public void showMessageDialog(final String title, final String message) {
        try {
          final Dialog dialog = new Dialog(mContext);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.alertdialog);
          dialog.setCancelable(false);
          TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
          tvTitle.setText(title);

          TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_info);
          tvMessage.setText(message);

          Button btnOk = (Button) dialog.findViewById(R.id.dialog_ok);
          btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });
          dialog.show();
        } catch (Throwable e) {
          Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

      }

      @Override
      public void showConfirmationMessage(String title, String message, String yesAction, String noAction) {
      }
    });

    jsi.onProgressBar(new JavaScriptInterface.LoadingProgressBar() {
      @Override
      public void showLoadingProgressBar() {
        wvReport.post(new Runnable() {
          @Override
          public void run() {
            // A dialog that is already showing is reused. Otherwise a new one is made, which
            // avoids stacking a second spinner over the first.
            if (pDialog == null || !pDialog.isShowing()) {
              pDialog =  new ProgressDialog(mContext);
            }
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            String process_msg = getResources().getString(R.string.please_wait);
            pDialog.setMessage(process_msg);

            if (pDialog != null && !pDialog.isShowing()) {
              pDialog.show();
            }
          }
        });

      }

      @Override
      public void hideLoadingProgressBar() {
        wvReport.post(new Runnable() {
          @Override
          public void run() {
            // Hiding does nothing when no spinner exists or it is already gone.
            if (pDialog != null && pDialog.isShowing()) {
              pDialog.dismiss();
            }
          }
        });

      }
    });

    jsi.onReportIntertface(new JavaScriptInterface.ReportInterface() {
      @Override
      public void exportReport(final String fileName, final  String  pdfBase64) {
        wvReport.post(new Runnable() {
          @Override
          public void run() {
            // Both paths are built from the same base, so the containment check below compares
            // like with like.
            File reportFolder = new File(SdCardFilePaths.SD_CARD_PATH+"Report/");
            File reportFile = new File(SdCardFilePaths.SD_CARD_PATH+"Report/" + fileName+".pdf");
            // A name such as "../other" resolves outside the Report folder, so nothing is written
            // or opened.
            if (!isInsideFolder(reportFolder, reportFile)) {
              return;
            }
            try {

              FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH+"Report/");
              Thread.sleep(10);

              // The page sends the PDF bytes as Base64 text. Default decoding accepts line breaks
              // within it.
              byte[] decodedPdf = Base64.decode(pdfBase64, Base64.DEFAULT);

              // Passing false replaces any earlier file of the same name instead of appending to
              // it.
              FileOutputStream outputStream = new FileOutputStream(reportFile,false);
              outputStream.write(decodedPdf);
              outputStream.flush();
              outputStream.close();
            }catch (Throwable throwable){
              throwable.printStackTrace();

            }
            try {

              Intent target = new Intent(Intent.ACTION_VIEW);
              // FileProvider.getUriForFile needs the authority to match a provider declared for
              // the app, and the file must lie in a path that provider exposes.
              target.setDataAndType(FileProvider.getUriForFile(mContext, "com.lanmedex.sdp.fileprovider", reportFile), "application/pdf");
              // The read grant lets the chosen viewer open the content URI. With no history, the
              // viewer leaves the back stack once it is left.
              target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
              Intent intent = Intent.createChooser(target, getString(R.string.open_file));
              startActivity(intent);

            }catch (Throwable throwable){
              // A failure here, such as no app being able to open a PDF, is reported in a dialog
              // rather than crashing.
              Common.showCustomDialog(mContext,getResources().getString(R.string.export_str),getResources().getString(R.string.no_pdf_client));
            }
          }
        });
      }

      @Override
      public void closeReport() {
        // Closing the report just finishes the activity and returns to whatever screen started it.
        finish();

      }

      @Override
      public void showReport(String jsonString) {

      }

      @Override
      public String getReportJson() {
        String json = "";
        try{
          // For "TakeFive.html?json={a}" this returns "{a}". When "json=" is missing there is no
          // second part, the index throws, and "" is returned.
          json = url.split("json=")[1];
        }catch (Throwable e){

        }

        return json;
      }
    });
    wvReport.addJavascriptInterface(jsi,"AndroidFunction");
  }

  /**
   * Compares canonical paths, which resolves ".." and symbolic links, so the result depends on
   * where the file really lands. An IOException counts as outside.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      // The trailing separator stops a sibling folder from passing: ".../Report2/x.pdf" does not
      // start with ".../Report/".
      String folderPath = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(folderPath);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

}
