package com.reactnativecommunity.webview;

import okhttp3.OkHttpClient;

/** Holds the HTTP client that WebViewUtils fetches WebView requests with. */
public class RNCWebViewManager {
  public static final OkHttpClient httpClient = new OkHttpClient();
}
