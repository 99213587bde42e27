/*
 * Tests the Wechat plugin's isInstalled and login through AppHost. Without the shadow, the SDK
 * finds no WeChat and login rejects at once. With ShadowWXAPIFactory configured, login sends a
 * SendAuth request and stays pending until wechatReplies creates WXEntryActivity with a built
 * reply intent, which resolves or rejects the pending call. The last test also drives pause,
 * resume and the shadow clock to check the timer that gives up on a login left without a reply.
 */
package cn.zenbemex.yueshenghuo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.zenbemex.yueshenghuo.local.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowWXAPIFactory;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginTest {
  private AppHost app;

  @Before
  public void setUp() {
    app = new AppHost();
  }

  private String login(String state) throws Exception {
    String id = app.post("Wechat", "login", "{\"state\":\"" + state + "\"}");
    app.idle();
    return id;
  }

  /** WeChat answers: its reply reaches the app through WXEntryActivity. */
  private void wechatReplies(int errCode, String code, String state) throws Exception {
    // Creating the activity is enough: the shadow's handleIntent reads the extras as a
    // SendAuth.Resp and passes it to the activity's handler.
    Robolectric.buildActivity(WXEntryActivity.class, ShadowWXAPIFactory.reply(app.activity, errCode, code, state)).create();
    app.idle();
  }

  @Test
  public void withoutWechatNothingIsInstalledAndLoginCannotOpenIt() throws Exception {
    assertFalse(app.call("Wechat", "isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
    assertEquals("无法打开微信，请稍后再试。", AppHost.error(app.reply(login("s1"))));
  }

  @Test
  @Config(shadows = ShadowWXAPIFactory.class)
  public void loginResolvesWithWechatsReply() throws Exception {
    assertTrue(app.call("Wechat", "isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
    String id = login("s1");
    // Login does not resolve on sending; the request carries scope snsapi_userinfo and the page's
    // state.
    assertNull(app.reply(id));
    SendAuth.Req request = (SendAuth.Req) ShadowWXAPIFactory.lastRequest;
    assertEquals("snsapi_userinfo", request.scope);
    assertEquals("s1", request.state);

    wechatReplies(BaseResp.ErrCode.ERR_OK, "code-1", "s1");
    // A success resolves with WeChat's code and the returned state.
    assertEquals("{\"code\":\"code-1\",\"state\":\"s1\"}", app.reply(id).getJSONObject("data").toString());
  }

  @Test
  @Config(shadows = ShadowWXAPIFactory.class)
  public void loginRejections() throws Exception {
    // An empty state is refused outright.
    assertEquals("微信登录暂不可用。", AppHost.error(app.reply(login(""))));

    String first = login("s1");
    // While s1 is pending, a second login is refused; s1 is then ended by WeChat's cancel reply.
    assertEquals("微信登录正在进行中。", AppHost.error(app.reply(login("s2"))));
    wechatReplies(BaseResp.ErrCode.ERR_USER_CANCEL, null, "s1");
    assertEquals("已取消微信登录。", AppHost.error(app.reply(first)));

    String denied = login("s3");
    wechatReplies(BaseResp.ErrCode.ERR_AUTH_DENIED, null, "s3");
    assertEquals("微信授权失败，请重新登录。", AppHost.error(app.reply(denied)));

    // Back from WeChat with no reply: a pause cancels the 2 s timer, the next resume restarts it.
    String abandoned = login("s4");
    // The timer starts at 0 and is cancelled by the pause at 1500 ms, so 3000 ms more settles
    // nothing. The next resume starts it again: there is no reply at 1900 ms, and at 2100 ms the
    // login is cancelled.
    app.controller.pause().resume();
    app.advance(1500);
    app.controller.pause();
    app.advance(3000);
    assertNull(app.reply(abandoned));
    app.controller.resume();
    app.advance(1900);
    assertNull(app.reply(abandoned));
    app.advance(200);
    assertEquals("已取消微信登录。", AppHost.error(app.reply(abandoned)));
  }
}
