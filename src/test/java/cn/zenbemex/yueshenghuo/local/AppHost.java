package cn.zenbemex.yueshenghuo.local;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the real MainActivity under Robolectric and calls its plugins the way the page does: a
 * message posted to the bridge's message handler, the reply read back from the WebView.
 */
final class AppHost {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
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

  /** The last message the bridge sent to the page, if it answers the call with this id. */
  JSONObject reply(String id) throws Exception {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
    JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    return id.equals(message.optString("callbackId")) ? message : null;
  }

  /** Runs what the plugin thread and the main thread have queued, until both are quiet. */
  static void idle() {
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper.getThread().isAlive()) shadowOf(looper).idle();
      }
    }
  }
}
