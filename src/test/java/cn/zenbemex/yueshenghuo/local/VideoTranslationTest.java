package cn.zenbemex.yueshenghuo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.SystemAudio;
import standin.VoiceService;

@RunWith(RobolectricTestRunner.class)
public class VideoTranslationTest {
  static final String START = "{\"token\":\"token-1\",\"sourceLanguage\":\"vi\",\"apiOrigin\":\"https://app.example\"}";
  private final SystemAudio audio = new SystemAudio();
  private VoiceService voice;
  private AppHost app;
  private Application application;

  @Before
  public void setUp() throws Exception {
    application = RuntimeEnvironment.getApplication();
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    ShadowAudioRecord.setSource(audio);
    voice = new VoiceService();
    app = new AppHost();
  }

  @After
  public void tearDown() throws Exception {
    VideoCaptureService.requestStop(true);
    voice.close();
  }

  /** 16 kHz mono 16-bit PCM: a 440 Hz tone of this peak, or silence with peak 0. */
  static byte[] sound(int millis, int peak) {
    byte[] pcm = new byte[millis * 32];
    for (int i = 0; i < pcm.length / 2; i++) {
      int sample = (int) (peak * Math.sin(2 * Math.PI * 440 * i / 16000.0));
      pcm[2 * i] = (byte) sample;
      pcm[2 * i + 1] = (byte) (sample >> 8);
    }
    return pcm;
  }

  /** The user grants screen capture in the system's dialog. */
  private void consent(int result) throws Exception {
    ShadowActivity activity = shadowOf(app.activity);
    Intent dialog = activity.getNextStartedActivityForResult().intent;
    activity.receiveResult(dialog, result, result == Activity.RESULT_OK ? new Intent() : null);
    app.idle();
  }

  /** The page starts translation; Android then starts the service from the intent the plugin sent. */
  private ServiceController<VideoCaptureService> start() throws Exception {
    String id = app.post("AndroidVideo", "start", START);
    app.idle();
    consent(Activity.RESULT_OK);
    assertEquals("{\"started\":true}", app.reply(id).getJSONObject("data").toString());
    Intent intent = shadowOf(application).getNextStartedService();
    return Robolectric.buildService(VideoCaptureService.class, intent).create().startCommand(0, 1);
  }

  private static JSONObject status() throws Exception {
    return new JSONObject(VideoCaptureService.status());
  }

  private void await(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; status " + VideoCaptureService.status());
      app.idle();
      Thread.sleep(20);
    }
  }

  private boolean phase(String phase) {
    try {
      return status().getString("phase").equals(phase);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static List<String> texts(View view, List<String> into) {
    if (view instanceof TextView) into.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }
    return into;
  }

  /** The caption overlay that the service shows over other apps, or null. */
  private static LinearLayout overlay(ServiceController<VideoCaptureService> service) {
    WindowManager window = (WindowManager) service.get().getSystemService(Application.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window)).getViews()) {
      if (view instanceof LinearLayout) return (LinearLayout) view;
    }
    return null;
  }

  @Test
  public void liveTranslationShowsCaptionsThenStops() throws Exception {
    ServiceController<VideoCaptureService> service = start();
    await(() -> phase("capturing"));
    audio.play(sound(1200, 8000));
    audio.play(sound(900, 0));
    audio.play(sound(800, 16000));
    audio.play(sound(900, 0));
    await(() -> {
      try {
        JSONArray captions = status().getJSONArray("captions");
        return captions.length() == 2 && captions.getJSONObject(0).getString("state").equals("done")
          && captions.getJSONObject(1).getString("state").equals("done");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    JSONObject status = app.call("AndroidVideo", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("active"));
    JSONArray captions = status.getJSONArray("captions");
    // Newest first; each segment runs until 0.7 s into the pause after it.
    assertEquals("Đoạn nói 1.7 giây, âm lượng -13 dB", captions.getJSONObject(0).getString("source"));
    assertEquals("【中文】Đoạn nói 1.7 giây, âm lượng -13 dB", captions.getJSONObject(0).getString("translation"));
    assertTrue(captions.getJSONObject(1).getString("source").startsWith("Đoạn nói 1.9 giây"));
    List<String> shown = texts(overlay(service), new ArrayList<>());
    assertTrue(shown.toString(), shown.contains("【中文】Đoạn nói 1.7 giây, âm lượng -13 dB"));

    assertTrue(app.call("AndroidVideo", "stop", "{\"clear\":false}").getBoolean("success"));
    service.destroy();
    app.idle();
    await(() -> voice.sessions.isEmpty());
    status = status();
    assertEquals("stopped", status.getString("phase"));
    assertEquals(2, status.getJSONArray("captions").length());
    assertNull(overlay(service));
  }
}
