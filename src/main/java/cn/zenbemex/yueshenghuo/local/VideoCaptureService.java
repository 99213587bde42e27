/*
 * Runs a foreground Android service that records other apps' media audio through a
 * MediaProjection, streams it as 16 kHz mono 16-bit PCM over a WebSocket for speech recognition,
 * and sends each final transcript to an HTTP translation endpoint. The source and translated lines
 * are shown in a draggable overlay window. onStartCommand validates the intent and builds the
 * projection, recorder, overlay and network watch, then hands off to connect on a background
 * executor. A "ready" message starts captureLoop, and completed transcripts pass through
 * finalTranscript and requestTranslation back to the main thread. A static generation counter,
 * active flag and lastStatus JSON are shared with callers, and every shutdown path goes through
 * finish, which runs once.
 */
package cn.zenbemex.yueshenghuo.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class VideoCaptureService extends Service{
  public static final String START="cn.zenbemex.video.START", STOP="cn.zenbemex.video.STOP";
  private static final String CHANNEL="video-subtitles", ORIGIN="https://app.example";
  private static final int NOTIFICATION=7213;
  /**
   * Static state shared with callers: preparing and requestStop bump generation, and an instance
   * only acts on, or writes active and lastStatus for, the generation value it was started with.
   */
  private static volatile boolean active;
  private static final AtomicLong generation=new AtomicLong();
  private static volatile String lastStatus="{\"active\":false,\"phase\":\"idle\",\"message\":\"准备开始视频翻译\",\"captions\":[]}";
  private final Handler main=new Handler(Looper.getMainLooper());
  /**
   * One-way stop flag, set only by finish's compareAndSet; every thread and callback checks it
   * before doing more work.
   */
  private final AtomicBoolean ended=new AtomicBoolean(false);
  private final OkHttpClient http;
  /**
   * In-flight HTTP calls registered by post, so finish can cancel them.
   */
  private final Set<Call> calls=ConcurrentHashMap.newKeySet();
  /**
   * Newest caption first, at most four; only touched on the main thread by addCaption and publish.
   */
  private final ArrayDeque<JSONObject> captions=new ArrayDeque<>();
  /**
   * Recent transcript item ids in insertion order, capped at 100 by dropping the oldest, so a
   * repeated completion event is shown only once.
   */
  private final LinkedHashSet<String> seen=new LinkedHashSet<>();
  /**
   * Number of translations queued or running; finalTranscript stops the service when it would
   * exceed four.
   */
  private final AtomicInteger translating=new AtomicInteger();
  /**
   * Single-thread executors keep blocking HTTP off the main thread, and translations run one at a
   * time in arrival order.
   */
  private final ExecutorService setup=Executors.newSingleThreadExecutor(),translations=Executors.newSingleThreadExecutor();
  private final ScheduledExecutorService scheduler=Executors.newSingleThreadScheduledExecutor();
  private String apiOrigin=ORIGIN;
  /**
   * Volatile because socket, executor and capture threads write these strings while the main
   * thread reads them in publish.
   */
  private volatile String token="",sessionId="",source="vi",target="zh",phase="preparing",message="正在连接语音服务…",partial="";
  private boolean collapsed;private float fontSize=18;
  /**
   * startedAt stays zero until a START has been accepted, so a nonzero value marks a running
   * instance; lastAudibleAt drives the silence checks.
   */
  private volatile WebSocket socket;private volatile long capturedBytes,audibleFrames,startedAt,lastAudibleAt,lastPartialAt;
  private long myGeneration;
  private MediaProjection projection;private AudioRecord recorder;private Thread captureThread;
  private WindowManager window;private LinearLayout overlay,rows;private TextView stateView;private WindowManager.LayoutParams position;
  private ConnectivityManager connectivity;private ConnectivityManager.NetworkCallback networkCallback;

  public VideoCaptureService(){
    // callTimeout bounds a whole HTTP call at 40 s, on top of the separate connect and read
    // limits.
    OkHttpClient.Builder builder=new OkHttpClient.Builder();builder.connectTimeout(15,TimeUnit.SECONDS);builder.readTimeout(35,TimeUnit.SECONDS);builder.callTimeout(40,TimeUnit.SECONDS);http=builder.build();
  }
  /**
   * Notification channels exist only on Android 8.0 and later, so the channel is created only
   * there.
   */
  @Override public void onCreate(){super.onCreate();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"视频字幕",NotificationManager.IMPORTANCE_LOW));}
  @Override public IBinder onBind(Intent i){return null;}
  @Override public void onTaskRemoved(Intent rootIntent){finish("App已关闭，视频翻译已停止",false);super.onTaskRemoved(rootIntent);}
  @Override public void onDestroy(){finish("已停止视频翻译",false);super.onDestroy();}

  @Override public int onStartCommand(Intent intent,int flags,int startId){
    // A null intent, as on a system restart, is treated the same as an explicit STOP.
    if(intent==null||STOP.equals(intent.getAction())){finish("已停止视频翻译",false);return START_NOT_STICKY;}
    // Any other action, or a START after startedAt has been set, stops the service without
    // starting capture.
    if(!START.equals(intent.getAction())||startedAt!=0){stopSelf();return START_NOT_STICKY;}
    try{
      myGeneration=intent.getLongExtra("generation",-1);
      // A missing extra gives -1, which never matches because the counter starts at zero and only
      // increases; a START from an outdated preparing call is dropped the same way.
      if(myGeneration!=generation.get()){stopSelf();return START_NOT_STICKY;}
      // Playback capture needs Android 10; this check also covers the three-argument
      // startForeground below.
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)throw new IOException("需要 Android 10 或更高版本。");
      apiOrigin=intent.getStringExtra("apiOrigin");if(apiOrigin==null)apiOrigin=ORIGIN;
      // Only the two listed origins are accepted; any other value fails the start with an error
      // message.
      if(!apiOrigin.equals(ORIGIN)&&!apiOrigin.equals("https://203.0.113.10"))throw new IOException("服务地址无效。");
      // The token is removed from the intent after reading; target is "vi" when source is "zh" and
      // "zh" otherwise, so source "vi" gives target "zh".
      token=intent.getStringExtra("token");intent.removeExtra("token");source=intent.getStringExtra("sourceLanguage");target="zh".equals(source)?"vi":"zh";
      if(token==null||token.isEmpty())throw new IOException("请先登录。");
      if(!Settings.canDrawOverlays(this))throw new IOException("悬浮窗权限已关闭，请重新授权。");
      // The service must already be in the foreground with the media-projection type before
      // getMediaProjection is called.
      startForeground(NOTIFICATION,notification("准备视频翻译"),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      MediaProjectionManager pm=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
      Intent data=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?intent.getParcelableExtra("projectionData",Intent.class):intent.getParcelableExtra("projectionData");
      if(data==null)throw new IOException("系统采音授权已失效，请重新开始。");
      projection=pm.getMediaProjection(intent.getIntExtra("projectionCode",0),data);
      intent.removeExtra("projectionData");
      // The callback runs on the main handler; when the system ends screen sharing, the service
      // stops.
      projection.registerCallback(new MediaProjection.Callback(){@Override public void onStop(){VideoCaptureService.this.finish("系统已停止共享，视频翻译已结束",false);}},main);
      // Captures media, game and unknown usages from other apps and excludes this app's own uid,
      // so its own playback is not fed back into recognition.
      AudioPlaybackCaptureConfiguration config=new AudioPlaybackCaptureConfiguration.Builder(projection).addMatchingUsage(AudioAttributes.USAGE_MEDIA)
          .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
          .excludeUid(android.os.Process.myUid()).build();
      int min=AudioRecord.getMinBufferSize(16000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
      if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)
        throw new IOException("音频权限已撤销，请重新授权。");
      // 32000 bytes is one second of 16 kHz 16-bit mono (16000 × 2); the larger of that and twice
      // the platform minimum is used.
      recorder=new AudioRecord.Builder().setAudioFormat(new AudioFormat.Builder().setSampleRate(16000)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setBufferSizeInBytes(Math.max(32000,min*2)).setAudioPlaybackCaptureConfig(config).build();
      if(recorder.getState()!=AudioRecord.STATE_INITIALIZED)throw new IOException("设备无法建立系统采音通道。");
      // Seeding lastAudibleAt with startedAt starts the silence timers now; the overlay is created
      // before publish so the first status is drawn.
      startedAt=SystemClock.elapsedRealtime();lastAudibleAt=startedAt;active=true;createOverlay();publish();
      connectivity=getSystemService(ConnectivityManager.class);
      networkCallback=new ConnectivityManager.NetworkCallback(){
        // Losing the default network ends the session with an error, because the stream cannot
        // resume on a new network.
        @Override public void onLost(Network network){if(!ended.get())VideoCaptureService.this.finish("网络连接已断开或切换，已停止采音，请重新开始",true);}
      };
      connectivity.registerDefaultNetworkCallback(networkCallback);
      // connect makes blocking HTTP calls, so it runs on the setup executor and not on the main
      // thread.
      setup.execute(this::connect);
      // Heartbeat every 8 s and state checks every 5 s share the single scheduler thread, so they
      // never overlap.
      scheduler.scheduleAtFixedRate(this::heartbeat,8,8,TimeUnit.SECONDS);
      scheduler.scheduleAtFixedRate(this::checkRunningState,5,5,TimeUnit.SECONDS);
      return START_NOT_STICKY;
    }catch(Exception e){
      // IOExceptions here carry user-facing text; any other failure gets a generic retry message.
      finish(e instanceof IOException?e.getMessage():"系统采音启动失败，请重新授权并重试",true);
      return START_NOT_STICKY;
    }
  }

  private void connect(){
    try{
      // The session must exist first; post then sends sessionId as the X-Voice-Session header on
      // later requests.
      JSONObject start=post("/api/voice/start",new JSONObject());sessionId=start.getString("sessionId");
      // If a stop happened during the start request, the new session is closed right away so it
      // does not stay open on the server.
      if(ended.get()){releaseSession();return;}
      // The socket URL swaps the https scheme for wss; the Origin header is always ORIGIN, even
      // when apiOrigin is the other allowed value.
      Request.Builder req=new Request.Builder();req.url(apiOrigin.replace("https://","wss://")+"/api/realtime/asr-stream");req.header("Origin",ORIGIN);
      socket=http.newWebSocket(req.build(),new WebSocketListener(){
        @Override public void onOpen(WebSocket ws,Response response){
          try{
            if(ended.get()){ws.close(1000,"Stopped");return;}
            // The first frame authenticates with the token and session and asks the server to
            // detect speech endpoints itself.
            String auth=new JSONObject().put("type","authenticate").put("token",token)
              .put("sessionId",sessionId).put("recognitionLanguage",source)
              .put("filterLanguage",false).put("autoEndpoint",true).toString();
            ws.send(auth);
          }catch(Exception e){VideoCaptureService.this.finish("语音验证失败，请重新开始",true);}
        }
        @Override public void onMessage(WebSocket ws,String text){
          if(ended.get())return;
          try{
            JSONObject o=new JSONObject(text),err;String type=o.optString("type");
            // "ready" posts startCapture to the main thread; audio is not recorded before the
            // server confirms authentication.
            if(type.equals("ready")){main.post(VideoCaptureService.this::startCapture);}
            else if(type.equals("error")){err=o.optJSONObject("error");VideoCaptureService.this.finish(err==null?"语音连接已结束":err.optString("message","语音连接已结束"),true);}
            else if(type.equals("transcript.partial")){
              // Partial text is capped at 4000 characters and only redraws the overlay after 250
              // ms have passed since the last redraw.
              partial=o.optString("text","");
              if(partial.length()>4000)partial=partial.substring(0,4000);
              // Throttle overlay refreshes for partial transcripts.
              if(SystemClock.elapsedRealtime()-lastPartialAt>250){lastPartialAt=SystemClock.elapsedRealtime();main.post(VideoCaptureService.this::publish);}
            }
            else if(type.equals("conversation.item.input_audio_transcription.completed")){
              // A missing item_id becomes an empty string, which finalTranscript still uses as a
              // dedupe key.
              finalTranscript(o.optString("item_id"),o.optString("transcript",""));
            }
          }catch(Exception e){VideoCaptureService.this.finish("语音响应异常，已停止采音",true);}
        }
        // Failure and close end the service unless finish already ran, since finish itself cancels
        // the socket.
        @Override public void onFailure(WebSocket ws,Throwable error,Response response){if(!ended.get())VideoCaptureService.this.finish("语音网络连接中断，已停止采音，请重新开始",true);}
        @Override public void onClosed(WebSocket ws,int code,String reason){if(!ended.get())VideoCaptureService.this.finish("语音连接已关闭，请重新开始",true);}
      });
      // Watchdog: phase only leaves "preparing" in startCapture, so if no "ready" arrives within
      // 25 s the service stops with a timeout message.
      scheduler.schedule(()->{if(phase.equals("preparing")&&!ended.get())finish("语音连接超时，请检查网络后重试",true);},25,TimeUnit.SECONDS);
    }catch(Exception e){finish(e instanceof IOException?e.getMessage():"语音服务准备失败，请重试",true);}
  }

  private void heartbeat(){
    // Skipped until connect has stored a session id, and again after releaseSession clears it.
    if(ended.get()||sessionId.isEmpty())return;
    try{post("/api/voice/heartbeat",new JSONObject());}
    catch(Exception e){if(!ended.get())finish(e instanceof IOException?e.getMessage():"语音会话已结束，请重新开始",true);}
  }

  /**
   * Runs every 5 s and enforces the overlay permission, the silence limits and the 30-minute run
   * limit.
   */
  private void checkRunningState(){
    if(ended.get())return;
    if(!Settings.canDrawOverlays(this)){finish("悬浮窗权限已撤销，已停止采音",true);return;}
    // Example: 30 s of silence while capturing only shows a hint, and 95 s ends the service as a
    // normal stop rather than an error.
    long quiet=SystemClock.elapsedRealtime()-lastAudibleAt;
    if(quiet>90_000){finish("90秒未收到系统声音，已自动停止。请确认视频 App 允许采音。",false);return;}
    if(quiet>20_000&&phase.equals("capturing")){
      message="未收到系统声音：请播放视频；该 App 也可能禁止采音。";
      main.post(this::publish);
    }
    // 30 × 60_000 ms is 30 minutes since startedAt, after which a fresh projection grant is
    // required.
    if(SystemClock.elapsedRealtime()-startedAt>30*60_000)finish("本次已运行30分钟，请重新授权开始",false);
  }

  void startCapture(){
    // Guards against a second "ready" message starting another capture thread.
    if(ended.get()||phase.equals("capturing"))return;
    try{
      // A recorder that fails to enter the recording state is reported as a start failure.
      recorder.startRecording();if(recorder.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING)throw new IOException();
      lastAudibleAt=SystemClock.elapsedRealtime();
      phase="capturing";message="已开始：切到视频 App 播放，原文和译文会显示在此处";publish();
      getSystemService(NotificationManager.class).notify(NOTIFICATION,notification("正在捕获允许共享的媒体声音 · 点击停止采音"));
      // read blocks, so capture runs on its own thread rather than the main thread.
      captureThread=new Thread(this::captureLoop,"YueLife-SystemAudio");captureThread.start();
    }catch(Exception e){finish("系统采音无法启动，请检查权限后重新授权",true);}
  }

  private void captureLoop(){
    // 640 bytes is 320 samples, or 20 ms at 16 kHz mono 16-bit; loudFrameStart actually holds the
    // time of the most recent loud frame.
    byte[] buffer=new byte[640];long bytes=0,loud=0;long loudFrameStart=SystemClock.elapsedRealtime();
    boolean speech=false;
    try{
      while(!ended.get()){
        int read=recorder.read(buffer,0,buffer.length,AudioRecord.READ_BLOCKING);
        // A negative read is an AudioRecord error code and ends capture; a zero read just retries.
        if(ended.get())break;if(read<0)throw new IOException();if(read==0)continue;
        // Each sample is little-endian: the masked low byte is ORed with the high byte, and the
        // short cast restores the sign before taking the absolute peak.
        capturedBytes+=read;int peak=0;for(int i=0;i+1<read;i+=2)peak=Math.max(peak,Math.abs((short)(buffer[i]&0xff|(buffer[i+1]<<8))));
        long frameMs=SystemClock.elapsedRealtime();
        // A peak above 40 counts as audible, which refreshes the silence timer and marks that this
        // chunk contains speech.
        if(peak>40){audibleFrames++;lastAudibleAt=frameMs;speech=true;loud+=read;loudFrameStart=frameMs;}
        bytes+=read;WebSocket current=socket;
        if(current==null)throw new IOException();
        // 128000 queued bytes is about four seconds of audio; a backlog that large, or a refused
        // send, ends capture instead of falling further behind.
        if(current.queueSize()>128000||!current.send(ByteString.of(buffer,0,read)))throw new IOException();
        // Commit the buffered audio after a pause in speech or when it grows too large.
        if(bytes>=3200&&speech&&(frameMs-loudFrameStart>700&&loud>3200||bytes>256000)){
          current.send("{\"type\":\"input_audio_buffer.commit\"}");
          bytes=loud=0;speech=false;
        }
      }
    }catch(Exception e){if(!ended.get())finish("系统采音或网络已中断，已停止，请重新开始",true);}
  }

  /**
   * Synchronized because completion events arrive on the socket thread while seen is also shared
   * state.
   */
  private synchronized void finalTranscript(String id,String text){
    // Transcripts that arrive before any audible frame, or that are blank, are ignored.
    if(text.trim().isEmpty()||ended.get()||audibleFrames==0)return;
    if(text.length()>4000){
      finish("本段语音过长，已停止，请分段播放",true);
      return;
    }
    if(seen.contains(id))return;seen.add(id);if(seen.size()>100)seen.remove(seen.iterator().next());
    // Clearing partial hides the live line; a fifth pending translation undoes its increment and
    // stops the service.
    partial="";if(translating.incrementAndGet()>4){translating.decrementAndGet();finish("翻译积压，已停止采音，请检查网络后重新开始",true);return;}
    JSONObject caption=new JSONObject();
    try{caption.put("id",id).put("source",text).put("translation","").put("state","translating");}catch(Exception ignored){}
    // The same JSONObject is later changed by applyTranslation, so the row first shows
    // "translating" and then the result.
    main.post(()->addCaption(caption));
    // Once finish has shut the executor down, the task is rejected and the counter is undone here
    // instead of in requestTranslation.
    try{translations.execute(()->requestTranslation(text,caption));}catch(RejectedExecutionException e){translating.decrementAndGet();}
  }

  private void requestTranslation(String text,JSONObject caption){
    try{
      if(ended.get())return;
      JSONObject body=new JSONObject().put("text",text).put("mode","simultaneous")
        .put("sourceLanguage",source).put("targetLanguage",target)
        .put("hints",new JSONObject().put("originalAuthor","third_party"));
      // Blocking call on the translations thread; its result is applied on the main thread only if
      // the service is still running.
      JSONObject result=post("/api/transcript-translate",body);
      if(!ended.get()){String t=result.optString("translation","");main.post(()->applyTranslation(caption,t));}
    }catch(Exception e){if(!ended.get())finish(e instanceof IOException?e.getMessage():"翻译失败，请重试",true);}
    finally{translating.decrementAndGet();}
  }

  /**
   * Builds the overlay: a title bar with drag handle and buttons, a status line, and a
   * fixed-height scrolling list of captions.
   */
  private void createOverlay(){
    window=(WindowManager)getSystemService(WINDOW_SERVICE);
    overlay=new LinearLayout(this);overlay.setOrientation(LinearLayout.VERTICAL);
    overlay.setPadding(dp(10),dp(4),dp(10),dp(8));
    GradientDrawable bg=new GradientDrawable();bg.setColor(0xff172432);bg.setCornerRadius(dp(12));
    bg.setStroke(dp(1),0x667d99ba);overlay.setBackground(bg);
    LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);
    TextView title=new TextView(this);title.setText("越生活 · 拖动字幕");title.setTextColor(0xffffffff);title.setTextSize(13);
    bar.addView(title,new LinearLayout.LayoutParams(0,dp(40),1));
    // Font size moves in steps of 2 and stays between 14 and 26.
    bar.addView(button("A−",()->{fontSize=Math.max(14,fontSize-2);publish();}));
    bar.addView(button("A+",()->{fontSize=Math.min(26,fontSize+2);publish();}));
    bar.addView(button("收起/展开",()->{collapsed=!collapsed;publish();}));
    bar.addView(button("停止",()->finish("已停止视频翻译",false)));
    overlay.addView(bar);
    stateView=new TextView(this);stateView.setTextColor(0xffc2d3e7);stateView.setTextSize(11);
    stateView.setPadding(0,dp(2),0,dp(5));overlay.addView(stateView);
    ScrollView scroll=new ScrollView(this);rows=new LinearLayout(this);rows.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(rows);overlay.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(190)));
    // Width is the screen width minus 20 dp, capped at 440 dp.
    int maxWidth=Math.min(getResources().getDisplayMetrics().widthPixels-dp(20),dp(440));
    // NOT_FOCUSABLE keeps key input with the app below, and NOT_TOUCH_MODAL lets touches outside
    // the overlay reach it.
    position=new WindowManager.LayoutParams(maxWidth,WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT);
    position.gravity=Gravity.TOP|Gravity.LEFT;position.x=dp(10);position.y=dp(80);
    title.setOnTouchListener(new View.OnTouchListener(){
      float x,y;int sx,sy;
      @Override public boolean onTouch(View v,MotionEvent e){
        // Records the raw touch point and window origin at press time, so each move is measured
        // from the start of the drag.
        if(e.getAction()==MotionEvent.ACTION_DOWN){x=e.getRawX();y=e.getRawY();sx=position.x;sy=position.y;return true;}
        if(e.getAction()==MotionEvent.ACTION_MOVE){
          int screenW=getResources().getDisplayMetrics().widthPixels;
          int screenH=getResources().getDisplayMetrics().heightPixels;
          int newX=sx+(int)(e.getRawX()-x);
          int newY=sy+(int)(e.getRawY()-y);
          // Clamp so the window never moves out of the visible screen.
          position.x=Math.max(0,Math.min(screenW-overlay.getWidth(),newX));
          // Vertical position keeps a 24 dp margin at the top and bottom of the screen.
          position.y=Math.max(dp(24),Math.min(screenH-overlay.getHeight()-dp(24),newY));
          window.updateViewLayout(overlay,position);
          return true;
        }
        // Publishing on release stores the new windowX and windowY in lastStatus.
        if(e.getAction()==MotionEvent.ACTION_UP)publish();
        return true;
      }
    });
    window.addView(overlay,position);
  }

  private Button button(String text,Runnable action){
    Button b=new Button(this);b.setText(text);b.setTextColor(0xffffffff);b.setTextSize(12);
    b.setAllCaps(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(38));
    b.setPadding(dp(8),0,dp(8),0);b.setBackgroundColor(Color.TRANSPARENT);b.setOnClickListener(v->action.run());return b;
  }

  private void addCaption(JSONObject caption){
    // New captions go to the front and the oldest are dropped past four.
    if(ended.get())return;captions.addFirst(caption);while(captions.size()>4)captions.removeLast();
    message="正在生成译文…";publish();
  }

  private void applyTranslation(JSONObject caption,String translation){
    if(ended.get())return;
    // An empty translation marks the caption "filtered", which publish shows as a language
    // mismatch.
    try{caption.put("translation",translation).put("state",translation.isEmpty()?"filtered":"done");}catch(Exception ignored){}
    message=translation.isEmpty()?"本段未识别为所选语言，已跳过":"正在采音 · 可拖动标题移动字幕";publish();
  }

  /**
   * Uses the current token and session and registers the call so finish can cancel it.
   */
  private JSONObject post(String path,JSONObject body)throws IOException{
    return request(path,body,token,sessionId,true);
  }

  /**
   * Shared HTTP path; releaseSession passes register false and its own copies of token and
   * session, because it runs after finish cleared those.
   */
  private JSONObject request(String path,JSONObject body,String authToken,String voiceSession,boolean register)throws IOException{
    Request.Builder req=new Request.Builder();req.url(apiOrigin+path);req.header("Authorization","Bearer "+authToken);
    // RequestBody.create appends a UTF-8 charset when the media type declares none.
    req.post(RequestBody.create(body.toString(),MediaType.get("application/json; charset=utf-8")));
    // The start request has no session yet, so the header is left off until sessionId is set.
    if(!voiceSession.isEmpty())req.header("X-Voice-Session",voiceSession);
    Call call=http.newCall(req.build());if(register)calls.add(call);
    try(Response r=call.execute()){
      // A null body is read as an empty object; a body that is not JSON becomes a user-facing
      // IOException.
      JSONObject payload;try{ResponseBody responseBody=r.body();payload=new JSONObject(responseBody==null?"{}":responseBody.string());}
      catch(JSONException e){throw new IOException("服务返回异常，请稍后重试。");}
      // A non-2xx reply uses the server's "error" text if present, or else a message with the
      // status code, such as 503.
      if(r.code()<200||r.code()>=300)throw new IOException(payload.optString("error","联网失败（"+r.code()+"），请重新开始。"));
      return payload;
    }finally{calls.remove(call);}
  }

  /**
   * Single teardown path for all stops and errors; the compareAndSet makes any later calls return
   * at once.
   */
  private void finish(String reason,boolean error){
    if(!ended.compareAndSet(false,true))return;
    // active is only cleared if no newer start has bumped the generation, so a replacement run is
    // not marked inactive.
    if(myGeneration==generation.get())active=false;
    phase=error?"error":"stopped";message=reason==null?"视频翻译已结束":reason;partial="";
    for(Call c:calls)c.cancel();
    WebSocket current=socket;socket=null;if(current!=null)current.cancel();
    // shutdownNow stops the scheduled checks and drops queued translations, whose counts are then
    // not undone.
    scheduler.shutdownNow();translations.shutdownNow();
    // Unregistering the callback, stopping the recorder and projection, and removing the view
    // happen on the main thread.
    main.post(()->{
      try{if(connectivity!=null&&networkCallback!=null)connectivity.unregisterNetworkCallback(networkCallback);}catch(Exception ignored){}
      try{if(recorder!=null)recorder.stop();}catch(Exception ignored){}
      try{if(projection!=null)projection.stop();}catch(Exception ignored){}
      try{if(window!=null&&overlay!=null)window.removeView(overlay);}catch(Exception ignored){}
      // overlay is cleared before publish so the final status only updates lastStatus and does not
      // touch removed views.
      overlay=null;publish();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();});
    // Blocking cleanup runs on its own thread: it waits up to 1.5 s for the capture loop to leave
    // read before releasing the recorder, then closes the server session.
    new Thread(()->{
      try{Thread t=captureThread;if(t!=null)t.join(1500);}catch(InterruptedException ignored){}
      try{if(recorder!=null)recorder.release();}catch(Exception ignored){}
      releaseSession();setup.shutdownNow();
      // Close idle pooled connections.
      // Only connections with no calls attached are closed. Busy ones are left alone.
      http.connectionPool().evictAll();
    },"YueLife-VideoCleanup").start();
  }

  private void releaseSession(){
    // sessionId is cleared first so heartbeats stop, and the token is cleared after the stop
    // request that still needs it.
    String t=token;String id=sessionId;sessionId="";
    if(!t.isEmpty()&&!id.isEmpty()){try{request("/api/voice/stop",new JSONObject(),t,id,false);}catch(Exception ignored){}}
    token="";
  }

  private void publish(){
    // Re-posts itself when called off the main thread, because it touches views and the
    // main-thread-only captions deque.
    if(Looper.myLooper()!=Looper.getMainLooper()){main.post(this::publish);return;}
    JSONArray array=new JSONArray();for(JSONObject caption:captions)array.put(caption);
    JSONObject status=new JSONObject();
    try{status.put("active",!ended.get()).put("phase",phase).put("message",message)
      .put("sourceLanguage",source).put("targetLanguage",target).put("partial",partial)
      .put("capturedBytes",capturedBytes).put("audibleFrames",audibleFrames)
      .put("elapsedSeconds",startedAt==0?0:(SystemClock.elapsedRealtime()-startedAt)/1000)
      .put("captions",array)
      .put("fontSize",fontSize).put("collapsed",collapsed)
      .put("windowX",position==null?0:position.x).put("windowY",position==null?0:position.y);}catch(Exception ignored){}
    // Only the current generation may overwrite lastStatus, so an old instance cannot replace a
    // newer run's status.
    if(myGeneration==generation.get()){
      lastStatus=status.toString();
    }
    if(overlay!=null){
      stateView.setText(message);rows.removeAllViews();
      // The rows sit inside the ScrollView, so collapsing hides the whole scrolling area and
      // leaves the title bar and status line visible.
      View panel=rows.getParent() instanceof View ? (View)rows.getParent() : rows;
      panel.setVisibility(collapsed?View.GONE:View.VISIBLE);
      if(!partial.isEmpty()){
        TextView live=new TextView(this);
        live.setText(partial);live.setTextColor(0xffd5dde7);live.setTextSize(fontSize-2);live.setMaxLines(3);
        rows.addView(live);
      }
      for(JSONObject caption:captions){
        TextView source=new TextView(this);source.setText(caption.optString("source"));
        source.setTextColor(0xffcbd6e5);source.setTextSize(fontSize-2);source.setPadding(0,dp(7),0,dp(3));rows.addView(source);
        TextView translation=new TextView(this);String text=caption.optString("translation");
        // Shows a mismatch note for filtered captions and a "translating" placeholder while the
        // translation is still empty.
        if(text.isEmpty())text=caption.optString("state").equals("filtered")?"（未匹配视频语言）":"翻译中…";
        translation.setText(text);translation.setTextColor(0xffffffff);translation.setTypeface(null,android.graphics.Typeface.BOLD);
        translation.setTextSize(fontSize);rows.addView(translation);
      }
      if(captions.isEmpty()&&partial.isEmpty()){
        TextView empty=new TextView(this);empty.setText("播放视频后，原文与译文逐行显示");empty.setTextColor(0xffffffff);
        empty.setTextSize(fontSize);rows.addView(empty);
      }
    }
  }

  /**
   * Tapping the notification reopens MainActivity; its stop action sends STOP to this service, and
   * the distinct request codes keep the two PendingIntents apart.
   */
  private Notification notification(String text){
    PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,VideoCaptureService.class).setAction(STOP),
      PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder=new NotificationCompat.Builder(this,CHANNEL);
    builder.setSmallIcon(android.R.drawable.ic_btn_speak_now);
    builder.setContentTitle("越生活 · 视频字幕");
    builder.setContentText(text);
    builder.setContentIntent(open);
    builder.setOngoing(true);
    builder.addAction(0,"停止",stop);
    return builder.build();
  }

  /**
   * Converts dp to pixels with the display density, rounded to the nearest pixel.
   */
  private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

  /**
   * Bumps the generation, marks it active and sets a preparing status; the returned value must be
   * sent as the "generation" extra or START is ignored.
   */
  public static long preparing(){
    long value=generation.incrementAndGet();active=true;
    lastStatus="{\"active\":true,\"phase\":\"preparing\",\"message\":\"正在连接语音服务…\",\"captions\":[]}";
    return value;
  }
  public static boolean isActive(){return active;}
  /**
   * Bumping the generation makes any START carrying an older value be dropped and stops older
   * instances from writing active or lastStatus; the stored status is rewritten as stopped, and
   * captions are cleared only when requested.
   */
  public static void requestStop(boolean resetStatus){
    generation.incrementAndGet();active=false;
    try{
      JSONObject status=new JSONObject(lastStatus);status.put("active",false).put("phase","stopped")
        .put("message","已停止视频翻译").put("partial","");if(resetStatus)status.put("captions",new JSONArray());lastStatus=status.toString();
    }catch(Exception ignored){}
  }
  /**
   * Marks the status as a start failure without changing the generation.
   */
  public static void failedToStart(){
    active=false;lastStatus="{\"active\":false,\"phase\":\"error\",\"message\":\"启动失败，请重试\",\"captions\":[]}";
  }
  /**
   * Returns the last stored status JSON, as written by publish or by the static methods above.
   */
  public static String status(){return lastStatus;}
}
