/*
 * Exposes WeChat sign-in to the web layer as a Capacitor plugin. login() hands a SendAuth request
 * to the WeChat SDK and keeps the PluginCall in pending until an answer arrives. The SDK response
 * reaches the static deliver() through the instance stored by load() and is posted to the main
 * handler, where finish() resolves the call with code and state or rejects it. finish() clears
 * pending first, so each call settles at most once. A login still pending two seconds after the
 * app resumes is rejected as abandoned.
 */
package cn.zenbemex.yueshenghuo.local;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin {
    private static final long ABANDON_DELAY_MS = 2000;
    /**
     * This is the last instance to run load(); deliver() drops every response while it is still
     * null.
     */
    private static WechatPlugin active;

    private final Handler main = new Handler(Looper.getMainLooper());
    // Rejects the pending login when the app resumes without a WeChat response.
    private final Runnable abandon = () -> onAbandon();
    private IWXAPI api;
    private PluginCall pending;

    /**
     * The response is posted to the main handler, so finishAuth runs on the same thread as
     * beginLogin and the abandon timer.
     */
    public static void deliver(BaseResp resp) {
        WechatPlugin plugin = active;
        if (plugin == null) return;
        // Only SendAuth responses are handled.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) return;
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        plugin.main.post(() -> plugin.finishAuth(auth));
    }

    @Override
    public void load() {
        active = this;
    }

    @PluginMethod
    public void isInstalled(final PluginCall call) {
        IWXAPI api = api();
        JSObject result = new JSObject();
        // This is false both when no app id is configured and when WeChat is missing, and the
        // caller cannot tell these apart.
        result.put("installed", api != null && api.isWXAppInstalled());
        call.resolve(result);
    }

    @PluginMethod
    public void login(final PluginCall call) {
        main.post(() -> beginLogin(call));
    }

    /**
     * Returns null while the app id resource is empty. Otherwise it creates and registers the SDK
     * client on first use and reuses it afterwards.
     */
    private IWXAPI api() {
        String appId = getContext().getString(R.string.wechat_app_id);
        if (appId.isEmpty()) {
            return null;
        }
        if (api == null) {
            api = WXAPIFactory.createWXAPI(getContext(), appId, true);
            api.registerApp(appId);
        }
        return api;
    }

    private void beginLogin(PluginCall call) {
        IWXAPI api = api();
        String state = call.getString("state", "");
        // A call without a non-empty state is rejected too; the state comes back from the response
        // alongside the code.
        if (api == null || state.isEmpty()) {
            call.reject("\u5fae\u4fe1\u767b\u5f55\u6682\u4e0d\u53ef\u7528\u3002");
            return;
        }
        // Only one login runs at a time; a second call is rejected and the first stays pending.
        if (pending != null) {
            call.reject("\u5fae\u4fe1\u767b\u5f55\u6b63\u5728\u8fdb\u884c\u4e2d\u3002");
            return;
        }
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        // pending is set before sendReq, so a failed send can settle this same call through
        // finish().
        pending = call;
        if (!api.sendReq(request)) {
            finish(null, null, "\u65e0\u6cd5\u6253\u5f00\u5fae\u4fe1\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002");
        }
    }

    @Override
    public void handleOnResume() {
        // Each resume cancels an earlier timer and, while a login is pending, restarts the window
        // that deliver() has to settle it.
        main.removeCallbacks(abandon);
        if (pending != null) {
            main.postDelayed(abandon, ABANDON_DELAY_MS);
        }
    }

    @Override
    public void handleOnPause() {
        // Pausing, for example while WeChat is in front, stops the timer so the login is not
        // rejected early.
        main.removeCallbacks(abandon);
    }

    /**
     * Static entry used by DeferredRunnable's default opcode; it rejects any pending login with
     * the same message as a user cancel.
     */
    public static void abandonLogin(WechatPlugin plugin) {
        plugin.onAbandon();
    }

    private void onAbandon() {
        finish(null, null, "\u5df2\u53d6\u6d88\u5fae\u4fe1\u767b\u5f55\u3002");
    }

    private void finishAuth(SendAuth.Resp auth) {
        if (auth.errCode == BaseResp.ErrCode.ERR_OK) {
            finish(auth.code, auth.state, null);
        } else if (auth.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            finish(null, null, "\u5df2\u53d6\u6d88\u5fae\u4fe1\u767b\u5f55\u3002");
        } else {
            finish(null, null, "\u5fae\u4fe1\u6388\u6743\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        }
    }

    private void finish(String code, String state, String error) {
        // pending is cleared before settling, so a late response or a firing timer finds null and
        // does nothing.
        main.removeCallbacks(abandon);
        PluginCall call = pending;
        pending = null;
        if (call == null) return;
        if (error != null) {
            call.reject(error);
            return;
        }
        JSObject result = new JSObject();
        result.put("code", code);
        result.put("state", state);
        call.resolve(result);
    }
}
