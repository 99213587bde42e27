/*
 * Hosts the web bridge, registers the three local plugins and turns on WebView debugging only for
 * debuggable builds. It draws content edge to edge and then gives the WebView's parent margins
 * equal to the system bars, cutouts and keyboard.
 */
package cn.zenbemex.yueshenghuo.local;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(AndroidSpeechPlugin.class);
    registerPlugin(AndroidVideoPlugin.class);
    registerPlugin(WechatPlugin.class);
    super.onCreate(savedInstanceState);
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    // The Android 15+ and Android 11+ branches do the same thing; below Android 11 the legacy
    // layout flags let content extend under the bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    } else {
      View decor = getWindow().getDecorView();
      decor.setSystemUiVisibility(
        decor.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      );
    }
    View root = (View) getBridge().getWebView().getParent();
    // Keep the web content clear of system bars, display cutouts and the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      params.leftMargin = system.left;
      params.topMargin = system.top;
      params.rightMargin = system.right;
      // The bottom takes the larger of bar and keyboard, e.g. a 48px navigation bar with an 800px
      // keyboard gives 800, so the input stays visible.
      params.bottomMargin = Math.max(system.bottom, ime.bottom);
      view.setLayoutParams(params);
      // Consuming the insets stops them reaching the WebView, so these margins are the only
      // adjustment made.
      return WindowInsetsCompat.CONSUMED;
    });
    // Forces a first inset pass so the margins apply before any later inset change.
    ViewCompat.requestApplyInsets(root);
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageCommitVisible(WebView view, String url) {
        // The debugging flag is set again on every page commit, under the same debuggable-build
        // condition.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
      }
    });
  }
}
