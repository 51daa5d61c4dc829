/*
 * Drives HelpScoutModule, the WebView helpers and WalletAPI's getChannel under Robolectric. The
 * first test plants a mocked JavaScript instance in the shared JsBridge context, so module events
 * reach a mocked emitter. The second serves pages from a local server that echoes the User-Agent
 * header. The third writes a hand-built APK and points the app's sourceDir at it.
 */
package org.elverex.imtoken.helpscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.helpscout.beacon.Beacon;
import com.helpscout.beacon.ui.BeaconActivity;
import com.reactnativecommunity.webview.WebViewUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.elverex.imtoken.newarchitecture.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpScoutWebViewChannelTest {
  @Test
  public void helpScoutKeepsWhatItIsGivenAndTellsOpenAndClose() {
    HelpScoutModule helpScout = (HelpScoutModule) JsBridge.modules().get("HelpScoutModule");
    CatalystInstance javaScript = mock(CatalystInstance.class);
    RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    when(javaScript.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
    // Module events go out through the catalyst instance's RCTDeviceEventEmitter, so setting the
    // mock in the context's private field lets verify see them.
    ReflectionHelpers.setField(JsBridge.context, "mCatalystInstance", javaScript);
    // A null docsEnabled leaves the override off, and a later true turns it on.
    helpScout.init("beacon-1", JavaOnlyMap.of("docsEnabled", null));
    assertEquals("beacon-1", Beacon.getBeaconId());
    assertFalse(Beacon.getOverrideDocsEnabled());
    helpScout.init("beacon-1", JavaOnlyMap.of("docsEnabled", true));
    assertTrue(Beacon.getOverrideDocsEnabled());
    // The attribute assertion shows that email and name fill their own fields and only
    // string-valued extra keys become attributes: age 3 and count 1.0 are dropped, while plan and
    // tier are kept.
    helpScout.identify(JavaOnlyMap.of("email", "ann@example.com", "name", "Ann", "plan", "pro", "age", 3));
    helpScout.addAttribute(JavaOnlyMap.of("tier", "gold", "count", 1.0));
    assertEquals("Ann", Beacon.getName());
    assertEquals("ann@example.com", Beacon.getEmail());
    assertEquals("{plan=pro, tier=gold}", Beacon.getAttributes().toString());

    helpScout.open();
    assertEquals(BeaconActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    // Creating the activity emits "open" and destroying it emits "close", each with a null
    // payload.
    ActivityController<BeaconActivity> beacon = Robolectric.buildActivity(BeaconActivity.class).create();
    verify(emitter).emit("open", null);
    beacon.destroy();
    verify(emitter).emit("close", null);
  }

  @Test
  public void webViewEventAndRequests() throws Exception {
    WebView webView = new WebView(RuntimeEnvironment.getApplication());
    webView.setId(7);
    // The view id 7 comes back as the double target 7.0.
    ReadableMap event = WebViewUtils.createWebViewEvent(webView, "https://example.com/", true);
    assertEquals(7.0, event.getDouble("target"), 0);
    assertEquals("https://example.com/", event.getString("url"));
    assertFalse(event.getBoolean("loading"));
    assertFalse(event.getBoolean("canGoBack"));

    // Port 0 lets the system pick a free port, and the handler answers every path with the
    // request's own User-Agent, so the body shows which agent was sent.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] agent = exchange.getRequestHeaders().getFirst("User-Agent").getBytes();
      exchange.sendResponseHeaders(200, agent.length);
      exchange.getResponseBody().write(agent);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    // The proxy returns the page Uri from whatever method is called, so getUrl yields the server
    // address.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    assertEquals("agent/1", WebViewUtils.getResponseFromWebViewRequest(request, "agent/1").body().string());
    webView.getSettings().setUserAgentString("webview-agent");
    assertEquals("webview-agent", WebViewUtils.getResponseFromWebViewRequestByWebViewAgent(webView, request).body().string());
    server.stop(0);
    // Once the server is stopped, the connection fails and the helper returns null instead of
    // throwing.
    assertNull(WebViewUtils.getResponseFromWebViewRequest(request, "agent/1"));
  }

  @Test
  public void getChannelReadsTheApkSigningBlock() throws Exception {
    byte[] value = "{\"channel\":\"store-a\"}".getBytes();
    // An 8-byte size, one pair (8-byte length, 4-byte id, value), the size again, then the 16-byte
    // magic; the size counts everything after the first field: 8 + 4 + 21 + 8 + 16 = 57 for the
    // 21-byte JSON.
    long blockSize = 8 + 4 + value.length + 8 + 16;
    // That makes 8 + 57 + 22 = 87 bytes: the leading size, the rest of the block, then the 22-byte
    // ZIP end-of-central-directory record, all little-endian as ZIP requires.
    ByteBuffer apk = ByteBuffer.allocate((int) (8 + blockSize + 22)).order(ByteOrder.LITTLE_ENDIAN);
    apk.putLong(blockSize).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(blockSize).put("APK Sig Block 42".getBytes());
    // The position is 65, right after the magic, and the record's 4-byte offset field at its byte
    // 16 holds it, so the signing block ends just before the central directory.
    int centralDirectory = apk.position();
    apk.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirectory).putShort((short) 0);
    File file = File.createTempFile("app", ".apk");
    Files.write(file.toPath(), apk.array());
    RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
    assertEquals("store-a", JsBridge.call(JsBridge.modules().get("WalletAPI"), "getChannel", null));

    // Twenty-two zero bytes hold neither a record nor a block, and getChannel resolves null.
    Files.write(file.toPath(), new byte[22]);
    assertNull(JsBridge.call(JsBridge.modules().get("WalletAPI"), "getChannel", null));
  }
}
