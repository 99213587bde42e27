/*
 * Exposes the device's text-to-speech engine to the web layer so that text is spoken only with an
 * installed offline Vietnamese voice that the caller picks by name. The engine is built on the UI
 * thread in load, and its init callback sets the ready flag that speak and voices check. Each
 * utterance that ends or fails fires a "finished" event that carries the caller's id. Pausing
 * stops speech, and destroying the plugin stops and shuts down the engine.
 */
package cn.zenbemex.yueshenghuo.local;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 越生活本地插件：使用设备自带越南语语音，不使用云端语音。
@CapacitorPlugin(name = "AndroidSpeech")
public class AndroidSpeechPlugin extends Plugin {
  /**
   * Created asynchronously on the UI thread, so it can still be null just after load; stop and the
   * lifecycle handlers null-check it, while speak and voices rely on ready instead.
   */
  private TextToSpeech tts;
  /**
   * Volatile because the engine's init callback writes it and plugin calls read it on other
   * threads; it stays false if init does not report SUCCESS.
   */
  private volatile boolean ready = false;

  @Override
  public void load() {
    getActivity().runOnUiThread(() -> {
      tts = new TextToSpeech(getContext(), status -> ready = status == TextToSpeech.SUCCESS);
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) { }
        @Override
        public void onDone(String utteranceId) { emit(utteranceId, false); }
        @Override
        public void onError(String utteranceId) { emit(utteranceId, true); }
      });
    });
  }

  /**
   * The id is whatever the caller passed to speak, possibly empty, so JS must supply distinct ids
   * to match events to requests.
   */
  private void emit(String id, boolean error) {
    JSObject data = new JSObject();
    data.put("id", id);
    data.put("error", error);
    notifyListeners("finished", data);
  }

  @PluginMethod
  public void speak(PluginCall call) {
    if (!ready) {
      call.reject("语音引擎尚未就绪");
      return;
    }
    String text = call.getString("text", "");
    String voiceName = call.getString("voice", "");
    String id = call.getString("id", "");
    // Empty text passes this check; only input over 4000 characters is refused.
    if (text.length() > 4000) {
      call.reject("词句过长");
      return;
    }
    // There is no fallback to a default voice: an empty or unknown name, an online-only voice or a
    // non-Vietnamese voice all end in rejection.
    Voice selected = null;
    if (tts.getVoices() != null) {
      for (Voice voice : tts.getVoices()) {
        if (voice.getName().equals(voiceName)
            && voice.getLocale().getLanguage().equals("vi")
            && !voice.isNetworkConnectionRequired()) {
          selected = voice;
          break;
        }
      }
    }
    if (selected == null) {
      call.reject("没有已安装的离线越南语音色");
      return;
    }
    tts.setVoice(selected);
    tts.setSpeechRate(call.getFloat("rate", 0.9f));
    // QUEUE_FLUSH drops whatever is playing or queued, so each speak interrupts the last; resolve
    // means only that the utterance was queued, and its end arrives via the "finished" event.
    int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    if (result == TextToSpeech.ERROR) {
      call.reject("朗读失败");
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void voices(PluginCall call) {
    JSArray result = new JSArray();
    // Before init finishes this returns an empty list with ready false instead of rejecting, so
    // the page can poll.
    if (ready && tts.getVoices() != null) {
      for (Voice voice : tts.getVoices()) {
        if (!voice.isNetworkConnectionRequired() && "vi".equals(voice.getLocale().getLanguage())) {
          JSObject data = new JSObject();
          data.put("name", voice.getName());
          data.put("lang", voice.getLocale().toLanguageTag());
          result.put(data);
        }
      }
    }
    JSObject response = new JSObject();
    response.put("voices", result);
    response.put("ready", ready);
    call.resolve(response);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (tts != null) tts.stop();
    call.resolve();
  }

  @Override
  public void handleOnPause() {
    if (tts != null) tts.stop();
  }

  @Override
  public void handleOnDestroy() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
  }
}
