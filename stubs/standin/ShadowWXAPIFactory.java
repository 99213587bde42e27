/*
 * Stand-in for the WeChat app, which is not rebuilt here: with this shadow the WeChat SDK finds
 * WeChat installed, accepts a request (kept as lastRequest), and reads the reply that WeChat sends
 * to WXEntryActivity, a SendAuth.Resp whose code, state and error code the caller of reply sets.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WXAPIFactory.class)
public class ShadowWXAPIFactory {
  public static BaseReq lastRequest;

  @Implementation
  protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "registerApp": case "isWXAppInstalled": return true;
          case "sendReq": lastRequest = (BaseReq) args[0]; return true;
          case "handleIntent":
            ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp(((Intent) args[0]).getExtras()));
            return true;
          default: throw new UnsupportedOperationException(method.getName());
        }
      });
  }

  /** The intent WeChat sends back to the app's WXEntryActivity after a SendAuth request. */
  public static Intent reply(Context context, int errCode, String code, String state) {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = errCode;
    resp.code = code;
    resp.state = state;
    Bundle extras = new Bundle();
    resp.toBundle(extras);
    return new Intent().setClassName(context, "cn.zenbemex.yueshenghuo.local.wxapi.WXEntryActivity").putExtras(extras);
  }
}
