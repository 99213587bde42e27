/*
 * Drives the AndroidSpeech plugin through AppHost, which posts bridge messages to a real
 * MainActivity, against Robolectric's shadow TextToSpeech. Each test starts with three installed
 * voices: Vietnamese offline, Vietnamese network and US English offline. Tests fire the engine's
 * init callback by hand with engineReady, so both the not-ready path and the ready path can be
 * checked. Replies are read back by callback id, and listener events arrive as later replies under
 * the addListener call's id.
 */
package cn.zenbemex.yueshenghuo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AndroidSpeechPluginTest {
  private AppHost app;
  private TextToSpeech tts;

  @Before
  public void setUp() {
    // The voices are registered on the shadow before the activity starts, and the plugin creates
    // its TextToSpeech during that start, so that instance is the last one, taken just after.
    ShadowTextToSpeech.addVoice(voice("vi-vn-x-offline", new Locale("vi", "VN"), false));
    ShadowTextToSpeech.addVoice(voice("vi-vn-x-network", new Locale("vi", "VN"), true));
    ShadowTextToSpeech.addVoice(voice("en-us-x-offline", Locale.US, false));
    app = new AppHost();
    tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
  }

  /**
   * Quality, latency and features are the same for every voice, so only the name, locale and
   * network flag set them apart.
   */
  private static Voice voice(String name, Locale locale, boolean network) {
    return new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, network, Collections.emptySet());
  }

  /** The engine reports its init result, as the device's engine does once bound. */
  private void engineReady() {
    // Calls the listener the plugin gave the TextToSpeech; until this runs, the plugin answers
    // ready false.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
  }

  private JSONObject speak(String options) throws Exception {
    return app.call("AndroidSpeech", "speak", options);
  }

  @Test
  public void voicesListsOfflineVietnameseOnceReady() throws Exception {
    // Before init the plugin answers ready false with an empty list, even though voices are
    // installed.
    JSONObject before = app.call("AndroidSpeech", "voices", "{}").getJSONObject("data");
    assertFalse(before.getBoolean("ready"));
    assertEquals(0, before.getJSONArray("voices").length());

    engineReady();
    JSONObject after = app.call("AndroidSpeech", "voices", "{}").getJSONObject("data");
    assertTrue(after.getBoolean("ready"));
    // Of the three voices, only the one that is Vietnamese and not network-bound is listed, as its
    // name plus the language tag vi-VN.
    assertEquals("[{\"name\":\"vi-vn-x-offline\",\"lang\":\"vi-VN\"}]", after.getJSONArray("voices").toString());
  }

  @Test
  public void speakUsesTheNamedVoiceAndReportsFinished() throws Exception {
    engineReady();
    // The posted listener call's id stays open, and each later finished event is a new reply under
    // that id; reply returns the newest one.
    String listener = app.post("AndroidSpeech", "addListener", "{\"eventName\":\"finished\"}");
    app.idle();
    assertTrue(speak("{\"text\":\"Xin chào\",\"voice\":\"vi-vn-x-offline\",\"id\":\"u1\",\"rate\":1.2}").getBoolean("success"));
    assertEquals("Xin chào", shadowOf(tts).getLastSpokenText());
    assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
    assertEquals("vi-vn-x-offline", shadowOf(tts).getCurrentVoice().getName());

    // The engine ends the utterance: the page gets "finished" for the caller's id.
    app.idle();
    assertEquals("{\"id\":\"u1\",\"error\":false}", app.reply(listener).getJSONObject("data").toString());
    // An error for an id that was never spoken is still passed on with error true, so event ids
    // are not checked against what was spoken.
    shadowOf(tts).getUtteranceProgressListener().onError("u2");
    app.idle();
    assertEquals("{\"id\":\"u2\",\"error\":true}", app.reply(listener).getJSONObject("data").toString());
  }

  @Test
  public void speakRejections() throws Exception {
    String ok = "{\"text\":\"Xin chào\",\"voice\":\"vi-vn-x-offline\"}";
    // Sent before engineReady, so the not-ready rejection comes first even with valid text and
    // voice.
    assertEquals("语音引擎尚未就绪", AppHost.error(speak(ok)));
    engineReady();
    // One character past 4000 is refused as too long.
    assertEquals("词句过长", AppHost.error(speak("{\"text\":\"" + "a".repeat(4001) + "\",\"voice\":\"vi-vn-x-offline\"}")));
    // Empty text is not an error: the call succeeds.
    assertTrue(speak("{\"text\":\"\",\"voice\":\"vi-vn-x-offline\"}").getBoolean("success"));
    // The same no-offline-Vietnamese-voice rejection covers three cases: no voice named, a network
    // voice, and an offline voice of another language.
    assertEquals("没有已安装的离线越南语音色", AppHost.error(speak("{\"text\":\"Xin chào\"}")));
    assertEquals("没有已安装的离线越南语音色", AppHost.error(speak("{\"text\":\"Xin chào\",\"voice\":\"vi-vn-x-network\"}")));
    assertEquals("没有已安装的离线越南语音色", AppHost.error(speak("{\"text\":\"Hello\",\"voice\":\"en-us-x-offline\"}")));
    // An engine that has gone away answers ERROR.
    tts.shutdown();
    assertEquals("朗读失败", AppHost.error(speak(ok)));
  }

  @Test
  public void stopPauseAndDestroyStopTheEngine() throws Exception {
    engineReady();
    speak("{\"text\":\"Xin chào\",\"voice\":\"vi-vn-x-offline\"}");
    assertTrue(app.call("AndroidSpeech", "stop", "{}").getBoolean("success"));
    assertTrue(shadowOf(tts).isStopped());

    speak("{\"text\":\"Xin chào\",\"voice\":\"vi-vn-x-offline\"}");
    // Pausing the activity also stops speech, and destroying it shuts the engine down.
    app.controller.pause();
    assertTrue(shadowOf(tts).isStopped());
    app.controller.stop().destroy();
    assertTrue(shadowOf(tts).isShutdown());
  }
}
