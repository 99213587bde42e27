/*
 * Stand-in for the voice service that VideoCaptureService talks to, which can't be had here. It
 * serves https://app.example on this machine with OkHttp's MockWebServer: stubs/hosts points the
 * name here (-Djdk.net.hosts.file) and the certificate it makes is written to the trust store that
 * the test JVM uses (-Djavax.net.ssl.trustStore), both set in pom.xml. Sessions are real; speech
 * recognition and translation are plain stand-ins computed from the audio and the text sent.
 */
package standin;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.Character.UnicodeScript;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;

public final class VoiceService extends Dispatcher {
  private static HandshakeCertificates certificates;
  public final MockWebServer server = new MockWebServer();
  /** Live sessions: id to the token that opened it. */
  public final Map<String, String> sessions = new ConcurrentHashMap<>();

  public VoiceService() throws Exception {
    server.setDispatcher(this);
    server.useHttps(certificates().sslSocketFactory(), false);
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }

  /** One certificate for app.example per JVM, trusted through the JVM's trust store. */
  private static synchronized HandshakeCertificates certificates() throws Exception {
    if (certificates == null) {
      HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName("app.example").build();
      KeyStore trust = KeyStore.getInstance("PKCS12");
      trust.load(null, null);
      trust.setCertificateEntry("app.example", held.certificate());
      try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
        trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
      }
      certificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
    }
    return certificates;
  }

  public void close() throws Exception {
    server.shutdown();
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String auth = request.getHeader("Authorization");
    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    String path = request.getPath();
    try {
      if (path.equals("/api/realtime/asr-stream")) return new MockResponse().withWebSocketUpgrade(new Recognizer());
      if (path.equals("/api/voice/start")) {
        if (token.isEmpty()) return reply(401, new JSONObject().put("error", "请先登录。"));
        String id = UUID.randomUUID().toString();
        sessions.put(id, token);
        return reply(200, new JSONObject().put("sessionId", id));
      }
      String session = request.getHeader("X-Voice-Session");
      if (session == null || !token.equals(sessions.get(session))) {
        return reply(404, new JSONObject().put("error", "语音会话已结束，请重新开始。"));
      }
      switch (path) {
        case "/api/voice/heartbeat": return reply(200, new JSONObject());
        case "/api/voice/stop": sessions.remove(session); return reply(200, new JSONObject());
        case "/api/transcript-translate":
          JSONObject body = new JSONObject(request.getBody().readUtf8());
          return reply(200, new JSONObject().put("translation", translate(body.getString("text"),
            body.getString("sourceLanguage"), body.getString("targetLanguage"))));
        default: return reply(404, new JSONObject().put("error", "not found"));
      }
    } catch (Exception e) {
      return new MockResponse().setResponseCode(500);
    }
  }

  private static MockResponse reply(int code, JSONObject body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
  }

  /** "" when the text has no letter of the source language; else the text marked as translated. */
  static String translate(String text, String source, String target) {
    UnicodeScript script = source.equals("zh") ? UnicodeScript.HAN : UnicodeScript.LATIN;
    if (text.codePoints().noneMatch(c -> Character.isLetter(c) && UnicodeScript.of(c) == script)) return "";
    return (target.equals("zh") ? "【中文】" : "[Tiếng Việt] ") + text.trim();
  }

  /**
   * Recognition: each segment is described by its length and loudness in the recognition
   * language; a segment too quiet to make out (peak under -30 dBFS) is heard as "…".
   */
  static String recognize(byte[] pcm, String language) {
    double sum = 0;
    int peak = 0;
    for (int i = 0; i + 1 < pcm.length; i += 2) {
      int sample = (short) (pcm[i] & 0xff | pcm[i + 1] << 8);
      sum += (double) sample * sample;
      peak = Math.max(peak, Math.abs(sample));
    }
    if (peak < 1036) return "…";
    double seconds = pcm.length / 32000.0;
    long level = Math.round(20 * Math.log10(Math.sqrt(sum / (pcm.length / 2)) / 32768));
    switch (language) {
      case "zh": return String.format(Locale.ROOT, "一段%.1f秒的语音，音量%d分贝", seconds, level);
      case "en": return String.format(Locale.ROOT, "Speech of %.1f seconds at %d dB", seconds, level);
      default: return String.format(Locale.ROOT, "Đoạn nói %.1f giây, âm lượng %d dB", seconds, level);
    }
  }

  /** /api/realtime/asr-stream: authenticate, then PCM frames, partial text, and a final per commit. */
  private final class Recognizer extends WebSocketListener {
    private final Buffer audio = new Buffer();
    private String language;
    private long partialAt;
    private int items;

    @Override
    public void onMessage(WebSocket ws, String text) {
      try {
        JSONObject event = new JSONObject(text);
        String type = event.optString("type");
        if (type.equals("authenticate")) {
          String session = event.optString("sessionId");
          if (!event.optString("token").equals(sessions.get(session))) {
            ws.send(new JSONObject().put("type", "error").put("error", new JSONObject().put("message", "语音验证失败，请重新开始")).toString());
            ws.close(1008, "unauthenticated");
            return;
          }
          language = event.optString("recognitionLanguage", "vi");
          ws.send("{\"type\":\"ready\"}");
        } else if (type.equals("input_audio_buffer.commit") && language != null && audio.size() > 0) {
          String transcript = recognize(audio.readByteArray(), language);
          partialAt = 0;
          ws.send(new JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
            .put("item_id", "item-" + ++items).put("transcript", transcript).toString());
        }
      } catch (Exception e) {
        ws.close(1011, "bad message");
      }
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
      if (language == null) return;
      audio.write(bytes);
      // Partial text for each further half second of audio in the segment.
      if (audio.size() - partialAt >= 16000) {
        partialAt = audio.size();
        try {
          ws.send(new JSONObject().put("type", "transcript.partial")
            .put("text", recognize(audio.snapshot().toByteArray(), language)).toString());
        } catch (Exception ignored) { }
      }
    }
  }
}
