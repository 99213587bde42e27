/*
 * Receives WeChat SDK callbacks. Each intent, whether it arrives at creation or on reuse, goes to
 * a new SDK client with this activity as the event handler. Responses are forwarded to
 * WechatPlugin.deliver, and the activity finishes at once.
 */
package cn.zenbemex.yueshenghuo.local.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.zenbemex.yueshenghuo.local.R;
import cn.zenbemex.yueshenghuo.local.WechatPlugin;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest intent.
        setIntent(intent);
        handle(intent);
    }

    /**
     * Requests from WeChat are ignored; only responses take part in login.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatPlugin.deliver(resp);
    }

    private void handle(Intent intent) {
        try {
            WXAPIFactory.createWXAPI(
                this,
                getString(R.string.wechat_app_id),
                true
            ).handleIntent(intent, this);
        } catch (RuntimeException ignored) {
        }
        // This is reached even when handleIntent threw a RuntimeException, so the activity never
        // stays open.
        finish();
    }
}
