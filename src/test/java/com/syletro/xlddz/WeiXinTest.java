/*
 * Robolectric tests for the WeChat login, share and pay flows. Before each test, WeiXinMain's
 * singleton is cleared, a fresh MainActivity is started and recording callbacks are installed, so
 * each callback call is added to calls as "kind outcome text". WXAPIFactory's IWXAPI turns each
 * request into a started activity aimed at WeChat's package, with the request's public fields as
 * extras. installWeChat controls whether WeChat is present and which version it has. Answers come
 * back through WXEntryActivity, and payment also goes through a loopback unified-order server.
 */
package com.syletro.xlddz;

import static org.junit.Assert.*;
import static com.syletro.xlddz.WeiXin.WeiXinMain.getInstance;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.syletro.xlddz.WeiXin.WeiXinConfig;
import com.syletro.xlddz.WeiXin.WeiXinConfig.WeiXinType;
import com.syletro.xlddz.WeiXin.WeiXinMain;
import com.syletro.xlddz.WeiXin.WeiXinPayUtil;
import com.syletro.xlddz.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import wxpay.UnifiedOrderServer;

@RunWith(RobolectricTestRunner.class)
public class WeiXinTest {
    /**
     * These are the extras keys PayReq puts in the sent intent. Lowercasing each key and removing
     * "Value" gives the sign parameter names; for example, packageValue becomes package.
     */
    private static final String[] PAY_FIELDS = {"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign"};
    /**
     * The callbacks from record append to this list in call order, and tests compare the whole
     * list, so both order and count matter.
     */
    private final List<String> calls = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        // Clearing the singleton means the getInstance() call in onCreate cannot reuse the
        // instance built for an earlier test's activity.
        ReflectionHelpers.setStaticField(WeiXinMain.class, "instance", null);
        activity = Robolectric.setupActivity(MainActivity.class);
        // The callbacks are static, so each test reassigns them to point at its own calls list.
        WeiXinConfig.loginCallback = record("login");
        WeiXinConfig.shareCallback = record("share");
        WeiXinConfig.payCallback = record("pay");
    }

    private WeiXinConfig.WeiXinCallback record(String name) {
        return new WeiXinConfig.WeiXinCallback() {
            public void onSuccess(String result) { calls.add(name + " success " + result); }
            public void onFailed(String msg) { calls.add(name + " failed " + msg); }
            public void onCancel() { calls.add(name + " cancel"); }
        };
    }

    /**
     * Registers a WeChat package with the given version. The IWXAPI in use treats versionCode 1000
     * or higher as supported, so 999 counts as too old and 1000 is just enough.
     */
    private void installWeChat(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Takes the next intent the activity started, checks that it targets WeChat and returns its
     * extras. If nothing was started, the intent is null and the getPackage call throws
     * NullPointerException.
     */
    private Bundle sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent.getExtras();
    }

    @Test
    public void startSetsInstanceAndRegistersWithWeChat() {
        assertSame(activity, MainActivity.getInstance());
        assertNotNull(ReflectionHelpers.getStaticField(WeiXinMain.class, "instance"));
    }

    /**
     * NATIVE graphics mode lets real PNG data be encoded and decoded, which the image and
     * thumbnail checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loginAndSharesHandWeChatTheirRequests() throws Exception {
        installWeChat(2000);
        getInstance().WeiXinLogin();
        Bundle req = sent();
        assertEquals("snsapi_userinfo", req.getString("scope"));
        // This value records the kind of request sent last, and it later selects the callback for
        // WeChat's answer.
        assertEquals(WeiXinType.Login, WeiXinConfig.curWeiXinType);

        getInstance().WeiXinShareText(1, "hello");
        req = sent();
        assertEquals("hello", req.getString("text"));
        assertEquals(1, req.getInt("scene"));
        assertEquals(WeiXinType.Share, WeiXinConfig.curWeiXinType);

        File image = new File(activity.getCacheDir(), "shot.png");
        // An empty file exists but cannot be decoded, so the share is still sent, only without
        // thumbData.
        image.createNewFile();
        getInstance().WeiXinShareImage(0, image.getPath());
        assertNull(sent().getByteArray("thumbData"));
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        getInstance().WeiXinShareImage(0, image.getPath());
        req = sent();
        assertEquals(image.getPath(), req.getString("imagePath"));
        byte[] thumb = req.getByteArray("thumbData");
        // The thumbnail comes out 128 pixels wide, taken from the 640-pixel source image.
        assertEquals(128, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        getInstance().WeiXinShareUrl(0, "https://example.com/", "Title", "Message");
        req = sent();
        assertEquals("https://example.com/", req.getString("webpageUrl"));
        assertEquals("Title", req.getString("title"));
        assertEquals("Message", req.getString("description"));
        // A URL share also carries a thumbnail, even though no image path was given.
        assertNotNull(req.getByteArray("thumbData"));
    }

    /**
     * With no WeChat installed, login and the text share fail with the not-installed message. With
     * version 999, the URL share fails as too old. With version 1000, a missing image file fails
     * with its own message. No request reaches WeChat in any of these cases.
     */
    @Test
    public void loginAndShareFailWithoutWeChatOrTooOldOrNoImage() {
        String none = "对不起，您还没安装微信，请安装后重试！";
        getInstance().WeiXinLogin();
        getInstance().WeiXinShareText(0, "hello");
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        installWeChat(999);
        getInstance().WeiXinShareUrl(0, "https://example.com/", "Title", "Message");
        installWeChat(1000);
        getInstance().WeiXinShareImage(0, "/no/such.png");
        assertEquals("您分享的图片不存在，请检查后重试!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("login failed " + none, "share failed " + none, "share failed 对不起，您的微信版本过低，请升级后重试！",
                "share failed 您分享的图片不存在，请检查后重试!"), calls);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payFromOrderJson() {
        installWeChat(2000);
        // Keys and values may be unquoted. Each value is the name of the PayReq field it should
        // end up in, so the loop below checks the mapping one key at a time.
        getInstance().WeiXinPay("{appid:appId, partnerid:partnerId, prepayid:prepayId, noncestr:nonceStr, timestamp:timeStamp, package:packageValue, sign:sign}");
        Bundle req = sent();
        for (String field : PAY_FIELDS) {
            assertEquals(field, req.getString(field));
        }

        // A retcode answer fails with retmsg as the message, and text that is not JSON fails with
        // the parse-error toast.
        getInstance().WeiXinPay("{retcode:-1, retmsg:'no order'}");
        getInstance().WeiXinPay("not json");
        assertEquals("支付订单解析失败 !", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("pay failed no order", "pay failed 支付订单解析失败 !"), calls);
    }

    /**
     * Pays 0.01 yuan through a loopback server that signs with serverKey, on a port the system
     * picks because 0 is passed. It then pumps the main looper in 10 ms steps, up to 500 times
     * (about five seconds), until something is logged under WxPay, and returns that first message,
     * which the callers treat as the server's answer. The server is stopped even if the wait
     * throws.
     */
    private String payThroughServer(String serverKey) throws Exception {
        UnifiedOrderServer server = new UnifiedOrderServer(0, serverKey);
        try {
            ShadowLog.clear();
            WeiXinConfig.UNIFIED_ORDER_URL = server.url();
            getInstance().WeiXinPay("a product", "0.01", "an attach");
            for (int i = 0; i < 500 && ShadowLog.getLogsForTag("WxPay").isEmpty(); i++) {
                Thread.sleep(10);
                // Idling the main looper runs the queued onPostExecute, which must happen on the
                // main thread.
                shadowOf(Looper.getMainLooper()).idle();
            }
            return ShadowLog.getLogsForTag("WxPay").get(0).msg;
        } finally {
            server.stop();
        }
    }

    @Test
    public void payForProductHandsWeChatSignedPayReqOnlyForAcceptedOrder() throws Exception {
        installWeChat(2000);
        // The server uses the app's own key, so the sign matches, the order is accepted and a
        // PayReq is sent.
        String answer = payThroughServer(WeiXinConfig.API_KEY);
        Bundle req = sent();
        assertTrue(answer.contains("<prepay_id>" + req.getString("prepayId") + "</prepay_id>"));
        assertEquals(WeiXinConfig.MCH_ID, req.getString("partnerId"));
        assertEquals("Sign=WXPay", req.getString("packageValue"));
        TreeMap<Object, Object> params = new TreeMap<>();
        for (String field : PAY_FIELDS) {
            params.put(field.replace("Value", "").toLowerCase(), req.getString(field));
        }
        // The sign handed to WeChat must equal a new createSign over those seven fields using the
        // app key.
        assertEquals(WeiXinPayUtil.createSign("UTF-8", params), req.getString("sign"));

        // refused orders hand WeChat nothing
        assertTrue(payThroughServer("another key").contains("FAIL"));
        assertEquals("支付发起失败，请稍后再试......", ShadowToast.getTextOfLatestToast());
        getInstance().onHttpback("<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>FAIL</result_code></xml>");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signAndPriceFollowWeChatPay() {
        TreeMap<Object, Object> params = new TreeMap<>();
        params.put("appid", "wxd930ea5d5a258f4f");
        params.put("body", "test");
        params.put("device_info", "1000");
        params.put("mch_id", "10000100");
        params.put("nonce_str", "ibuaiVcKdpRxkhJA");
        params.put("attach", "");
        WeiXinConfig.API_KEY = "19f6360dc5bba244e3e737c414b53ef6";
        assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", WeiXinPayUtil.createSign("UTF-8", params));
        // 0.01 yuan is 1 fen, and 12.5 yuan is 1250 fen with no decimal part, because setScale(0)
        // removes it.
        assertEquals("1", WeiXinPayUtil.convertPrice("0.01"));
        assertEquals("1250", WeiXinPayUtil.convertPrice("12.5"));
    }

    // WeChat answers through WXEntryActivity; curWeiXinType picks the callback
    private void answer(WeiXinType type, Intent response) {
        // This is set first because the entry activity routes the answer by this value.
        WeiXinConfig.curWeiXinType = type;
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, response).setup().get().isFinishing());
    }

    /**
     * errCode 0 gives success, with the auth code for login and a fixed share_ok for share; -2
     * gives cancel; any other code fails with errStr as the message.
     */
    @Test
    public void weChatAnswersReachLoginOrShareCallback() {
        answer(WeiXinType.Login, new Intent().putExtra("errCode", 0).putExtra("code", "auth-code"));
        answer(WeiXinType.Share, new Intent().putExtra("errCode", 0));
        answer(WeiXinType.Login, new Intent().putExtra("errCode", -2));
        answer(WeiXinType.Share, new Intent().putExtra("errCode", -2));
        answer(WeiXinType.Login, new Intent().putExtra("errCode", -4).putExtra("errStr", "denied"));
        answer(WeiXinType.Share, new Intent().putExtra("errCode", -1).putExtra("errStr", "broken"));
        assertEquals(List.of("login success auth-code", "share success share_ok", "login cancel", "share cancel",
                "login failed denied", "share failed broken"), calls);
    }
}
