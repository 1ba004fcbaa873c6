package com.lanmedex.sdp.WebViewClients;

import android.webkit.WebChromeClient;

/**
 * The activities only hold a field of this type; it adds nothing to WebChromeClient.
 */
public class AppWebChormeClient extends WebChromeClient {
}
