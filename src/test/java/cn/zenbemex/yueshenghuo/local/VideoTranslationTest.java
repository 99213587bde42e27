/*
 * Tests the AndroidVideo plugin and VideoCaptureService end to end: the page's start call, the
 * screen-capture consent, and the foreground service that records played audio in segments, talks
 * to VoiceService and shows captions in an overlay window. SystemAudio is ShadowAudioRecord's
 * source, so what a test plays is what the service records. State is read as JSON from
 * VideoCaptureService.status(), and await polls it while idling loopers, because the service's
 * work finishes off the test thread. After each test, tearDown destroys any built service, calls
 * the static requestStop(true) and closes VoiceService.
 */
package cn.zenbemex.yueshenghuo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.SystemAudio;
import standin.VoiceService;

@RunWith(RobolectricTestRunner.class)
public class VideoTranslationTest {
  /**
   * These are valid start options; startRejections shows an empty or 12001-character token, source
   * language fr, and an origin ending in a slash each being refused.
   */
  static final String START = "{\"token\":\"token-1\",\"sourceLanguage\":\"vi\",\"apiOrigin\":\"https://app.example\"}";
  private final SystemAudio audio = new SystemAudio();
  private VoiceService voice;
  private AppHost app;
  private Application application;
  private ServiceController<VideoCaptureService> service;

  @Before
  public void setUp() throws Exception {
    application = RuntimeEnvironment.getApplication();
    // Overlay, audio and notification grants are given up front so that start reaches the consent
    // dialog; startRejections later withdraws RECORD_AUDIO and the overlay grant.
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    // Reads from any AudioRecord, including the one built for playback capture, come from this
    // SystemAudio.
    ShadowAudioRecord.setSource(audio);
    voice = new VoiceService();
    app = new AppHost();
  }

  @After
  public void tearDown() throws Exception {
    if (service != null) service.destroy();
    VideoCaptureService.requestStop(true);
    voice.close();
  }

  /** 16 kHz mono 16-bit PCM: a 440 Hz tone of this peak, or silence with peak 0. */
  static byte[] sound(int millis, int peak) {
    // 16000 samples a second at 2 bytes each is 32 bytes per millisecond; for example, 800 ms is
    // 25600 bytes, or 12800 samples.
    byte[] pcm = new byte[millis * 32];
    for (int i = 0; i < pcm.length / 2; i++) {
      // A sine at 440 Hz scaled to peak, so peak 0 gives all-zero samples; the tests use peaks of
      // at most 16000, inside the 16-bit range.
      int sample = (int) (peak * Math.sin(2 * Math.PI * 440 * i / 16000.0));
      // Little-endian: the low byte comes first, then the high byte, and each cast keeps only 8
      // bits.
      pcm[2 * i] = (byte) sample;
      pcm[2 * i + 1] = (byte) (sample >> 8);
    }
    return pcm;
  }

  /** The user grants screen capture in the system's dialog. */
  private void consent(int result) throws Exception {
    ShadowActivity activity = shadowOf(app.activity);
    // The plugin started the system dialog for a result; this answers that request with the given
    // code, with an empty data intent only on RESULT_OK.
    Intent dialog = activity.getNextStartedActivityForResult().intent;
    activity.receiveResult(dialog, result, result == Activity.RESULT_OK ? new Intent() : null);
    app.idle();
  }

  /** The page starts translation and the user consents; returns the intent the plugin started the service with. */
  private Intent startIntent() throws Exception {
    String id = app.post("AndroidVideo", "start", START);
    app.idle();
    consent(Activity.RESULT_OK);
    // The start call resolves with started true only after consent; the plugin has then started
    // the capture service, whose intent is taken from the application's started-service queue.
    assertEquals("{\"started\":true}", app.reply(id).getJSONObject("data").toString());
    return shadowOf(application).getNextStartedService();
  }

  /** Android starts the service from that intent; translation runs once the service is ready. */
  private void start() throws Exception {
    // The started intent is not run by itself, so the service is built from it, created and given
    // start id 1; the phase turns to capturing once it is running.
    service = Robolectric.buildService(VideoCaptureService.class, startIntent()).create().startCommand(0, 1);
    await(() -> status().optString("phase").equals("capturing"));
  }

  /** Plays a segment of speech and the pause after it, and waits until its caption is settled. */
  private JSONObject segment(int peak) throws Exception {
    // Captions are newest first, and the count before playing tells when a new caption has
    // appeared.
    int before = status().optJSONArray("captions").length();
    // 800 ms of tone and then 900 ms of silence, so the pause ends the segment.
    audio.play(sound(800, peak));
    audio.play(sound(900, 0));
    // Waits until the count grows and the newest caption has left the translating state.
    await(() -> status().optJSONArray("captions").length() > before
      && !status().optJSONArray("captions").optJSONObject(0).optString("state").equals("translating"));
    return status().optJSONArray("captions").optJSONObject(0);
  }

  private static JSONObject status() {
    try {
      // The checked exception becomes an AssertionError so that status() can be used inside the
      // BooleanSupplier lambdas passed to await.
      return new JSONObject(VideoCaptureService.status());
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }

  private void await(BooleanSupplier condition) throws Exception {
    // Gives up after 20 s by System.currentTimeMillis, failing with the last status. Each pass
    // runs queued loopers and then sleeps 20 ms so other threads can move on.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; status " + VideoCaptureService.status());
      app.idle();
      Thread.sleep(20);
    }
  }

  private static List<String> texts(View view, List<String> into) {
    // Collects the text of every TextView under the view, depth first, so a caption can be found
    // without knowing the layout.
    if (view instanceof TextView) into.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }
    return into;
  }

  /** The caption overlay that the service shows over other apps, or null. */
  private static LinearLayout overlay(ServiceController<VideoCaptureService> service) {
    // The overlay is a view the service added to its WindowManager, and the first LinearLayout is
    // taken; null means it has been removed.
    WindowManager window = (WindowManager) service.get().getSystemService(Application.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window)).getViews()) {
      if (view instanceof LinearLayout) return (LinearLayout) view;
    }
    return null;
  }

  @Test
  public void liveTranslationShowsCaptionsThenStops() throws Exception {
    start();
    segment(8000);
    segment(16000);
    JSONObject status = app.call("AndroidVideo", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("active"));
    assertTrue(status.getBoolean("supported") && status.getBoolean("overlayAllowed") && status.getBoolean("audioAllowed"));
    JSONArray captions = status.getJSONArray("captions");
    // Newest first; each segment runs until 0.7 s into the pause after it.
    assertEquals("Đoạn nói 1.7 giây, âm lượng -13 dB", captions.getJSONObject(0).getString("source"));
    assertEquals("【中文】Đoạn nói 1.7 giây, âm lượng -13 dB", captions.getJSONObject(0).getString("translation"));
    // The first segment reports 1.5 s, 0.8 s of tone plus 0.7 s of pause; the second reports 1.7
    // s, which matches 0.2 s of pause left from the first, plus 0.8 + 0.7.
    assertTrue(captions.getJSONObject(1).getString("source").startsWith("Đoạn nói 1.5 giây"));
    // The overlay shows the newest translation as text.
    List<String> shown = texts(overlay(service), new ArrayList<>());
    assertTrue(shown.toString(), shown.contains("【中文】Đoạn nói 1.7 giây, âm lượng -13 dB"));

    // Stop with clear false ends capture but keeps both captions.
    assertTrue(app.call("AndroidVideo", "stop", "{\"clear\":false}").getBoolean("success"));
    service.destroy();
    app.idle();
    // Waits until VoiceService holds no session; the last request it received is then the stop
    // path.
    await(() -> voice.sessions.isEmpty());
    status = status();
    assertEquals("stopped", status.getString("phase"));
    assertEquals(2, status.getJSONArray("captions").length());
    assertNull(overlay(service));
    assertEquals("/api/voice/stop", lastRequestPath());
    // A later stop with clear true empties the kept captions even though capture has already
    // ended.
    app.call("AndroidVideo", "stop", "{\"clear\":true}");
    assertEquals(0, status().getJSONArray("captions").length());
  }

  private String lastRequestPath() throws Exception {
    String path = null;
    // Takes every recorded request in turn and keeps the last path, or null if there were none;
    // the count is read once at the start.
    for (int i = voice.server.getRequestCount(); i > 0; i--) path = voice.server.takeRequest().getPath();
    return path;
  }

  @Test
  public void overlayPermissionOpensTheSettingsScreen() throws Exception {
    assertTrue(app.call("AndroidVideo", "overlayPermission", "{}").getBoolean("success"));
    Intent opened = shadowOf(app.activity).getNextStartedActivity();
    // The settings screen is opened for this app's package through a package: URI.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    assertEquals("package:cn.zenbemex.yueshenghuo.local", opened.getDataString());
  }

  @Test
  public void startRejections() throws Exception {
    // An empty token and a 12001-character token get the same sign-in message.
    assertEquals("请先登录后使用视频翻译。", AppHost.error(app.call("AndroidVideo", "start", "{\"token\":\"\"}")));
    assertEquals("请先登录后使用视频翻译。", AppHost.error(app.call("AndroidVideo", "start", "{\"token\":\"" + "t".repeat(12001) + "\"}")));
    assertEquals("请选择支持的视频语言。", AppHost.error(app.call("AndroidVideo", "start", "{\"token\":\"t\",\"sourceLanguage\":\"fr\"}")));
    assertEquals("服务地址无效。", AppHost.error(app.call("AndroidVideo", "start", "{\"token\":\"t\",\"apiOrigin\":\"https://app.example/\"}")));

    // While the consent dialog is open a second start is refused; cancelling it ends the flow.
    String first = app.post("AndroidVideo", "start", START);
    app.idle();
    assertEquals("已有视频翻译正在准备或进行，请先停止。", AppHost.error(app.call("AndroidVideo", "start", START)));
    consent(Activity.RESULT_CANCELED);
    assertEquals("已取消系统采音授权，未开始翻译。", AppHost.error(app.reply(first)));

    // A stop while the dialog is open aborts the flow once the user consents.
    String stopped = app.post("AndroidVideo", "start", START);
    app.idle();
    // Stop while consent is pending, so the later RESULT_OK does not start anything and the
    // pending start is rejected.
    app.call("AndroidVideo", "stop", "{}");
    consent(Activity.RESULT_OK);
    assertEquals("页面已重启，请重新点击开始并授权。", AppHost.error(app.reply(stopped)));

    // Audio refused in the permission dialog.
    shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
    String refused = app.post("AndroidVideo", "start", START);
    app.idle();
    // Results are given in request order, the first denied and the second granted; with audio
    // denied, the start is rejected.
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
    app.idle();
    assertEquals("系统音频权限未授权，未开始采音。", AppHost.error(app.reply(refused)));

    // Without the overlay grant, start fails at once with no dialog.
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals("请先允许悬浮字幕显示在其他应用上层。", AppHost.error(app.call("AndroidVideo", "start", START)));
  }

  @Test
  public void overlayControlsChangeSizeCollapseMoveAndStop() throws Exception {
    start();
    // From the clicks below, the bar's children are: 0 title, 1 smaller, 2 larger, 3 collapse
    // toggle, 4 stop.
    LinearLayout bar = (LinearLayout) overlay(service).getChildAt(0);
    bar.getChildAt(1).performClick();
    assertEquals(16, status().getInt("fontSize"));
    // Eight presses either way overshoot, so 26 and 14 are the upper and lower bounds of the font
    // size.
    for (int i = 0; i < 8; i++) bar.getChildAt(2).performClick();
    assertEquals(26, status().getInt("fontSize"));
    for (int i = 0; i < 8; i++) bar.getChildAt(1).performClick();
    assertEquals(14, status().getInt("fontSize"));

    bar.getChildAt(3).performClick();
    assertTrue(status().getBoolean("collapsed"));
    // Collapsing hides the overlay's third child, and a second press shows it again.
    assertEquals(View.GONE, overlay(service).getChildAt(2).getVisibility());
    bar.getChildAt(3).performClick();
    assertEquals(View.VISIBLE, overlay(service).getChildAt(2).getVisibility());

    // Dragged by the title far up and right: it stays on screen, 24 dp below the top.
    View title = bar.getChildAt(0);
    // Moving from (50, 100) to (2050, -900) asks for a place past the right and top edges; windowX
    // is clamped so the overlay's right edge meets the screen's, and windowY stops at 24.
    title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
    title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2050, -900, 0));
    title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2050, -900, 0));
    int width = application.getResources().getDisplayMetrics().widthPixels;
    assertEquals(width - overlay(service).getWidth(), status().getInt("windowX"));
    assertEquals(24, status().getInt("windowY"));

    // The stop button ends capture and removes the overlay.
    bar.getChildAt(4).performClick();
    app.idle();
    assertEquals("stopped", status().getString("phase"));
    assertNull(overlay(service));
  }

  @Test
  public void notificationOpensTheAppAndItsStopActionEndsTheService() throws Exception {
    start();
    // The foreground notification is ongoing, opens MainActivity, and has a stop action. That
    // action's intent, sent back to the running service as start command 2, stops translation with
    // its own message.
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(MainActivity.class.getName(),
      shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("停止", notification.actions[0].title.toString());
    Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    service.withIntent(stop).startCommand(0, 2);
    app.idle();
    assertEquals("stopped", status().getString("phase"));
    assertEquals("已停止视频翻译", status().getString("message"));
  }

  @Test
  public void filteredSegmentThenALostSessionEndsWithTheServicesMessage() throws Exception {
    start();
    // Too quiet to make out: recognised as "…", which the translation filters.
    JSONObject quiet = segment(600);
    // A 600-peak segment is kept as a caption in state filtered, and the overlay shows the
    // placeholder text for it.
    assertEquals("filtered", quiet.getString("state"));
    assertTrue(texts(overlay(service), new ArrayList<>()).contains("（未匹配视频语言）"));

    // The service forgets the session: the next translation (or heartbeat) is refused.
    voice.sessions.clear();
    audio.play(sound(800, 8000));
    audio.play(sound(900, 0));
    await(() -> status().optString("phase").equals("error"));
    assertEquals("语音会话已结束，请重新开始。", status().getString("message"));
  }

  @Test
  public void silenceWarnsAfter20SecondsAndStopsAfter90() throws Exception {
    start();
    // The shadow clock is moved rather than waited on: after 21 s of silence a warning appears,
    // and after 91 s in all, capture stops with the 90-second message.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
    await(() -> status().optString("message").startsWith("未收到系统声音"));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(70));
    await(() -> status().optString("phase").equals("stopped"));
    assertEquals("90秒未收到系统声音，已自动停止。请确认视频 App 允许采音。", status().getString("message"));
  }

  @Test
  public void aStartStoppedBeforeTheServiceRunsIsDropped() throws Exception {
    // Consent is given and the service intent obtained, then stop is called before the service
    // exists. Starting the service from that intent afterwards posts no foreground notification,
    // stops it by itself and sends nothing to VoiceService.
    Intent intent = startIntent();
    app.call("AndroidVideo", "stop", "{}");
    service = Robolectric.buildService(VideoCaptureService.class, intent).create().startCommand(0, 1);
    assertNull(shadowOf(service.get()).getLastForegroundNotification());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals("stopped", status().getString("phase"));
    assertEquals(0, voice.server.getRequestCount());
  }
}
