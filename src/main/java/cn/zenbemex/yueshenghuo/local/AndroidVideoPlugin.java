/*
 * Starts and stops a foreground capture service for video translation after a chain of checks and
 * user grants. start validates the OS level, overlay permission, token, language and origin, keeps
 * the token in a field and strips it from the call, then asks for audio permission (plus
 * notifications on Android 13+), then for screen-capture consent. projectionResult hands the
 * consent result, token and settings to VideoCaptureService. The synchronized steps share pending
 * and pendingToken, and clear resets them on every exit. stop blanks the token so that a flow
 * still waiting on a dialog aborts.
 */
package cn.zenbemex.yueshenghuo.local;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "AndroidVideo",
  permissions = {
    @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "audio"),
    @Permission(strings = { "android.permission.POST_NOTIFICATIONS" }, alias = "notifications")
  }
)
public class AndroidVideoPlugin extends Plugin {
  // Holds the login token from start until projectionResult; empty means no flow is running or
  // that stop or destroy cancelled it, which the later steps check.
  private String pendingToken = "";
  // True from the moment start accepts a request until clear, so that a second start is refused
  // while dialogs are open.
  private boolean pending = false;

  @PluginMethod
  public void overlayPermission(PluginCall call) {
    try {
      Intent intent = new Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + getContext().getPackageName())
      );
      // Resolving means only that the settings screen opened, not that the permission was granted;
      // status reports the actual state.
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception exception) {
      call.reject("无法打开悬浮窗权限，请到系统设置中允许越生活显示在其他应用上层。");
    }
  }

  @PluginMethod
  public synchronized void start(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("系统采音需要 Android 10 或更高版本。");
      return;
    }
    if (pending || VideoCaptureService.isActive()) {
      call.reject("已有视频翻译正在准备或进行，请先停止。");
      return;
    }
    if (!Settings.canDrawOverlays(getContext())) {
      call.reject("请先允许悬浮字幕显示在其他应用上层。");
      return;
    }
    String token = call.getString("token", "");
    String sourceLanguage = call.getString("sourceLanguage", "vi");
    if (token.isEmpty() || token.length() > 12000) {
      call.reject("请先登录后使用视频翻译。");
      return;
    }
    if (!sourceLanguage.equals("vi") && !sourceLanguage.equals("en") && !sourceLanguage.equals("zh")) {
      call.reject("请选择支持的视频语言。");
      return;
    }
    String apiOrigin = call.getString("apiOrigin", "https://app.example");
    // The origin must match one of two fixed values exactly, with no normalisation, so even an
    // added trailing slash is rejected.
    if (!apiOrigin.equals("https://app.example") && !apiOrigin.equals("https://203.0.113.10")) {
      call.reject("服务地址无效。");
      return;
    }
    pending = true;
    pendingToken = token;
    // After this the token lives only in pendingToken, while sourceLanguage and apiOrigin stay in
    // the call data for projectionResult to read.
    call.getData().remove("token");
    // Notification permission is required only from Android 13, where POST_NOTIFICATIONS is a
    // runtime permission.
    if (getPermissionState("audio") == PermissionState.GRANTED
      && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || getPermissionState("notifications") == PermissionState.GRANTED)) {
      requestProjection(call);
      return;
    }
    String[] aliases = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? new String[] { "audio", "notifications" }
      : new String[] { "audio" };
    requestPermissionForAliases(aliases, call, "audioResult");
  }

  @PermissionCallback
  private synchronized void audioResult(PluginCall call) {
    // Only audio is checked here, so a refused notification permission still lets the flow
    // continue.
    if (getPermissionState("audio") != PermissionState.GRANTED) {
      clear();
      call.reject("系统音频权限未授权，未开始采音。");
      return;
    }
    requestProjection(call);
  }

  private void requestProjection(PluginCall call) {
    try {
      // stop may have blanked the token while the permission dialog was open; this catches that
      // case before consent is asked.
      if (pendingToken.isEmpty()) {
        clear();
        call.reject("已取消本次采音准备，请重新开始。");
        return;
      }
      MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      // On Android 14+ the config limits the capture consent to the default display.
      Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        : manager.createScreenCaptureIntent();
      startActivityForResult(call, intent, "projectionResult");
    } catch (Exception exception) {
      clear();
      call.reject("无法打开系统采音授权，请重新尝试。");
    }
  }

  @ActivityCallback
  private synchronized void projectionResult(PluginCall call, ActivityResult result) {
    // A null call means the saved call was lost, so there is nobody to answer; the state is only
    // reset.
    if (call == null) {
      clear();
      return;
    }
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      clear();
      call.reject("已取消系统采音授权，未开始翻译。");
      return;
    }
    // Catches a stop or destroy during the consent dialog, which empties the token.
    if (pendingToken.isEmpty()) {
      clear();
      call.reject("页面已重启，请重新点击开始并授权。");
      return;
    }
    try {
      Intent intent = new Intent(getContext(), VideoCaptureService.class)
        .setAction(VideoCaptureService.START)
        .putExtra("projectionCode", result.getResultCode())
        .putExtra("projectionData", result.getData())
        .putExtra("token", pendingToken)
        .putExtra("sourceLanguage", call.getString("sourceLanguage", "vi"))
        .putExtra("apiOrigin", call.getString("apiOrigin", "https://app.example"));
      // The generation from preparing travels with the intent, and the catch below calls
      // failedToStart if the service cannot be launched.
      long generation = VideoCaptureService.preparing();
      intent.putExtra("generation", generation);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(intent);
      } else {
        getContext().startService(intent);
      }
      // The token now travels only in the service intent; after this reset, repeat starts are
      // blocked by VideoCaptureService.isActive instead of pending.
      clear();
      call.resolve(new JSObject().put("started", true));
    } catch (Exception exception) {
      clear();
      VideoCaptureService.failedToStart();
      call.reject("系统未能启动视频翻译，请保持 App 在前台后重试。");
    }
  }

  private void clear() {
    pendingToken = "";
    pending = false;
  }

  @Override
  public synchronized void handleOnDestroy() {
    clear();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject data;
    try {
      // If the service status cannot be read, an empty object is used so the three local fields
      // are still returned.
      data = new JSObject(VideoCaptureService.status());
    } catch (Exception exception) {
      data = new JSObject();
    }
    data.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    data.put("overlayAllowed", Settings.canDrawOverlays(getContext()));
    data.put("audioAllowed", getPermissionState("audio") == PermissionState.GRANTED);
    call.resolve(data);
  }

  @PluginMethod
  public synchronized void stop(PluginCall call) {
    // Only the token is cleared here; a flow waiting on a dialog then sees it empty, rejects and
    // calls clear itself.
    pendingToken = "";
    // A missing "clear" option defaults to false.
    VideoCaptureService.requestStop(Boolean.TRUE.equals(call.getBoolean("clear", false)));
    getContext().stopService(new Intent(getContext(), VideoCaptureService.class));
    call.resolve();
  }
}
