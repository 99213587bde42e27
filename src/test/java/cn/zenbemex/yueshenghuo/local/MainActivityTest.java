/*
 * Starts MainActivity through AppHost, checks that the three plugins are registered and that a
 * bridge call succeeds, then feeds window insets to the WebView's parent to check it is kept clear
 * of the system bars and the keyboard.
 */
package cn.zenbemex.yueshenghuo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersPluginsAndFitsWebViewToBarsAndKeyboard() throws Exception {
    AppHost app = new AppHost();
    // Printed so that the README's start command shows what started.
    System.out.println("started " + app.activity.getClass().getSimpleName() + ": plugins "
      + app.activity.getBridge().getPlugin("AndroidSpeech").getId() + ", "
      + app.activity.getBridge().getPlugin("AndroidVideo").getId() + ", "
      + app.activity.getBridge().getPlugin("Wechat").getId()
      + "; loaded " + shadowOf(app.webView).getLastLoadedUrl());
    // A successful voices call shows the bridge reaches the plugin.
    JSONObject reply = app.call("AndroidSpeech", "voices", "{}");
    assertTrue(reply.getBoolean("success"));

    // The insets go to the WebView's parent, and its layout margins take them.
    View root = (View) app.webView.getParent();
    // The system bars are 5, 60, 7 and 48 and the keyboard bottom is 800; the bottom margin comes
    // out 800, not 48 + 800 = 848, so the two bottoms are not added.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 60, 7, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
      .build();
    ViewCompat.dispatchApplyWindowInsets(root, insets);
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
    assertEquals(5, margins.leftMargin);
    assertEquals(60, margins.topMargin);
    assertEquals(7, margins.rightMargin);
    assertEquals(800, margins.bottomMargin);
  }
}
