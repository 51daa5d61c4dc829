/*
 * Builds React Native event maps describing a WebView's navigation state, and fetches a request's
 * URL synchronously through the shared RNCWebViewManager OkHttp client, returning null on I/O
 * failure.
 */
package com.reactnativecommunity.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.IOException
import okhttp3.Request
import okhttp3.Response

object WebViewUtils {
  @JvmStatic
  @JvmOverloads
  fun createWebViewEvent(
    webView: WebView,
    url: String,
    lastLoadFailed: Boolean = false,
  ): WritableMap =
    Arguments.createMap().apply {
      putDouble("target", webView.id.toDouble())
      putString("url", url)
      // Loading is true only while the last load hasn't failed and progress isn't 100; a failed
      // load at 60 percent reports false.
      putBoolean("loading", !lastLoadFailed && webView.progress != 100)
      putString("title", webView.title)
      putBoolean("canGoBack", webView.canGoBack())
      putBoolean("canGoForward", webView.canGoForward())
    }

  @JvmStatic
  fun getResponseFromWebViewRequest(
    request: WebResourceRequest,
    agent: String,
  ): Response? =
    try {
      val okRequest =
        Request
          .Builder()
          .url(request.url.toString())
          .header("User-Agent", agent)
          .build()
      // execute blocks the calling thread; the caller receives the open Response and must close
      // it.
      RNCWebViewManager.httpClient.newCall(okRequest).execute()
    } catch (e: IOException) {
      null
    }

  @JvmStatic
  fun getResponseFromWebViewRequestByWebViewAgent(
    webView: WebView,
    request: WebResourceRequest,
  ): Response? {
    val agent = webView.settings.userAgentString
    return getResponseFromWebViewRequest(request, agent)
  }
}
