package cn.zenbemex.yueshenghuo.local;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the real MainActivity under Robolectric and calls its plugins the way the page does: a
 * message posted to the bridge's message handler, the reply read back from the WebView.
 */
final class AppHost {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  private final List<JSONObject> sent = new ArrayList<>();
  private String last;
  private int calls;

  AppHost() {
    // Capacitor checks the WebView provider's version, which Robolectric leaves unset.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a call and returns its reply: {success, data} or {success: false, error: {message}}. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    String id = post(plugin, method, options);
    idle();
    return reply(id);
  }

  String post(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++calls);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** The latest message the bridge sent to the page for the call with this id, or null. */
  JSONObject reply(String id) throws Exception {
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (id.equals(sent.get(i).optString("callbackId"))) return sent.get(i);
    }
    return null;
  }

  /** The message of a rejected call's reply. */
  static String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  /** Moves the device's clock on and runs what falls due. */
  void advance(long millis) throws Exception {
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    idle();
  }

  /**
   * Runs what the other threads and the main thread have queued, until all are quiet, keeping each
   * message that the bridge sends to the page on the way.
   */
  void idle() throws Exception {
    Looper main = Looper.getMainLooper();
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != main && looper.getThread().isAlive()) shadowOf(looper).idle();
      }
      while (!shadowOf(main).isIdle()) {
        shadowOf(main).runOneTask();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != last && script != null && script.startsWith("window.Capacitor.fromNative(")) {
          sent.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
        }
        last = script;
      }
    }
  }
}
