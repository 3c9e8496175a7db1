/*
 * Wraps the WeChat OpenSDK for login, sharing text, images and links, and payment, as one lazily
 * created instance bound to MainActivity's context, whose constructor registers the app id. Each
 * entry point checks that WeChat is installed (sharing also checks API support) and stores the
 * operation kind in WeiXinConfig.curWeiXinType before sending its request. Failures are shown as
 * toasts and, where set, passed to the matching callback in WeiXinConfig. Payment takes one of two
 * paths: a ready order JSON is turned straight into a PayReq, or WeiXinGetPrepayId is started, and
 * onHttpback turns an XML prepay reply into a signed PayReq.
 */
package com.syletro.xlddz.WeiXin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.syletro.xlddz.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信管理类
 */
public class WeiXinMain {

    /**
     * Taken from MainActivity.getInstance() when the object is built; all toasts use it.
     */
    private Context mContext = null;
    //IWXAPI是第三方app和微信通信的openapi接口
    private IWXAPI api = null;

    private static WeiXinMain instance;

    /**
     * Builds the object on the first call and returns that same object afterwards, so through this
     * path the app is registered with WeChat only once.
     */
    public static WeiXinMain getInstance(){
        if(instance == null){
            instance = new WeiXinMain();
        }
        return instance;
    }

    /**
     * MainActivity.getInstance() must already return a live activity, because both the context and
     * the SDK handle come from it.
     */
    public WeiXinMain(){
        mContext = MainActivity.getInstance();
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(mContext, WeiXinConfig.AppId, true);
        //将该app注册到微信
        api.registerApp(WeiXinConfig.AppId);
    }


    // 手机 微信登陆授权
    public void WeiXinLogin(){

        // When WeChat is not installed, the failure goes to the toast and to loginCallback, and no
        // request is sent.
        if(!api.isWXAppInstalled()){
            Toast.makeText(mContext,"对不起，您还没安装微信，请安装后重试！",Toast.LENGTH_LONG).show();
            if(WeiXinConfig.loginCallback != null){
                WeiXinConfig.loginCallback.onFailed("对不起，您还没安装微信，请安装后重试！");
            }
            return;
        }

        // Set before sendReq, so code that reads curWeiXinType while the request is in flight sees
        // Login.
        WeiXinConfig.curWeiXinType = WeiXinConfig.WeiXinType.Login;

        //给微信发送请求，让微信授权登陆，并且返回授权结果
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info authorization; the state string is sent along with the
        // request.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    //分享文本、图片、链接
    //type -- 0表示分享给朋友，1表示分享到朋友圈
    //text -- 分享的文本
    public void WeiXinShareText(int type,String text){

        //检查分享环境
        if(!CheckShareEnvironment()){
            return;
        }

        //初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        //用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The request id is the millisecond clock written as a decimal string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only 0 selects a chat session; 1 and every other value select Timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        //调用api接口发送数据到微信
        api.sendReq(req);
    }

    //imagePath --- 本地路径
    public void WeiXinShareImage(int type,String imagePath){

        if(!CheckShareEnvironment()){
            return;
        }

        // A missing file is reported by toast and shareCallback before any message is built, so no
        // request is sent.
        File file = new File(imagePath);
        if(!file.exists()){
            Toast.makeText(mContext,"您分享的图片不存在，请检查后重试!",Toast.LENGTH_LONG).show();
            if(WeiXinConfig.shareCallback != null){
                WeiXinConfig.shareCallback.onFailed("您分享的图片不存在，请检查后重试!");
            }
            return;
        }

        //初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imagePath);

        //用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置消息的缩略图
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        // If the file cannot be decoded, the image is still shared, just with no thumbnail.
        if(bmp != null){
            // The thumbnail is always 128x72, whatever the source shape: a 1080x1080 image is
            // stretched to 128x72. The full bitmap is recycled because the image object only holds
            // the path.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 128, 72, true);
            bmp.recycle();
            msg.thumbData = WeiXinUtil.bmpToByteArray(thumbBmp, true);
        }
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        //调用api接口发送数据到微信
        api.sendReq(req);
    }

    // url -- 分享的链接
    // title -- 分享的链接的标题
    // message -- 分享的消息描述
    public void WeiXinShareUrl(int type,String url,String title,String message){
        if(!CheckShareEnvironment()){
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = message;

        // The thumbnail comes from the assets icon.png; if getBitmap3 returns null, the link is
        // shared with no thumbnail.
        Bitmap thumb = getBitmap3("icon.png");
        if(thumb != null){
            msg.thumbData = WeiXinUtil.bmpToByteArray(thumb, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * 从本地assets文件夹里进行获取，如果不存在或读取失败就会返回空
     *
     * @param fileName assets中的文件名
     * @return Bitmap
     */
    public static Bitmap getBitmap3(String fileName) {
        // Stays null if opening or decoding fails; Throwable is caught, so errors such as
        // OutOfMemoryError also end in null rather than a crash.
        Bitmap bitmap = null;
        try {
            InputStream is = MainActivity.getInstance().getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // 根据订单JSON发起微信支付请求
    public void WeiXinPay(String payOrder){
        // This path reports a missing WeChat only by toast; payCallback is not called.
        if(!api.isWXAppInstalled()){
            Toast.makeText(mContext,"对不起，您还没安装微信，请安装后重试！",Toast.LENGTH_LONG).show();
            return;
        }

        // Set before parsing, so it stays Pay even when the order is rejected.
        WeiXinConfig.curWeiXinType = WeiXinConfig.WeiXinType.Pay;

        // 调用获取订单的接口是否返回正常
        JSONObject json;
        try {
            json = new JSONObject(payOrder);
            // A retcode key marks an error reply, and its retmsg goes to payCallback. If retmsg is
            // missing, getString throws and the catch below reports a parse failure instead.
            if(json != null && !json.has("retcode") ){
                PayReq req = new PayReq();
                // Every field is required: any missing key throws JSONException, so no partial
                // PayReq is ever sent.
                req.appId			= json.getString("appid");
                req.partnerId		= json.getString("partnerid");
                req.prepayId		= json.getString("prepayid");
                req.nonceStr		= json.getString("noncestr");
                req.timeStamp		= json.getString("timestamp");
                req.packageValue    = json.getString("package");
                req.sign			= json.getString("sign");
                req.extData			= "app data"; // optional
                api.sendReq(req);
            }else{
                if(WeiXinConfig.payCallback != null){
                    WeiXinConfig.payCallback.onFailed(json.getString("retmsg"));
                }
            }
        } catch (JSONException ee) {
            Toast.makeText(mContext, "支付订单解析失败 !", Toast.LENGTH_LONG).show();
            if(WeiXinConfig.payCallback != null){
                WeiXinConfig.payCallback.onFailed("支付订单解析失败 !");
            }
            ee.printStackTrace();
        }
    }
    // 先获取预支付ID，再发起微信支付请求
    public void WeiXinPay(String body,String price,String attach){
        try {
            // The price goes through WeiXinPayUtil.convertPrice first. Any exception from the
            // conversion or from starting the task is logged and passed to payCallback as
            // e.toString().
            new WeiXinGetPrepayId(body, WeiXinPayUtil.convertPrice(price), attach, mContext).execute();
        } catch (Exception e) {
            Log.d("Test", "异常："+e.toString());
            if(WeiXinConfig.payCallback != null){
                WeiXinConfig.payCallback.onFailed(e.toString());
            }
        }
    }
    // 检查分享环境，环境可用时返回true
    private boolean CheckShareEnvironment(){

        // Each check that fails shows a toast, notifies shareCallback and returns false, so the
        // caller sends nothing.
        if(!api.isWXAppInstalled()){
            Toast.makeText(mContext,"对不起，您还没安装微信，请安装后重试！",Toast.LENGTH_LONG).show();
            if(WeiXinConfig.shareCallback != null){
                WeiXinConfig.shareCallback.onFailed("对不起，您还没安装微信，请安装后重试！");
            }
            return false;
        }

        if(!api.isWXAppSupportAPI()){
            Toast.makeText(mContext,"对不起，您的微信版本过低，请升级后重试！",Toast.LENGTH_LONG).show();
            if(WeiXinConfig.shareCallback != null){
                WeiXinConfig.shareCallback.onFailed("对不起，您的微信版本过低，请升级后重试！");
            }
            return false;
        }

        // Only reached when both checks pass, so a failed check leaves the earlier curWeiXinType
        // unchanged.
        WeiXinConfig.curWeiXinType = WeiXinConfig.WeiXinType.Share;
        return true;
    }

    /**
     * The reply must have a return_msg ending in "OK" and a result_code of "SUCCESS". For example,
     * return_msg "OK" with result_code "FAIL" shows a toast and sends nothing.
     */
    public void onHttpback(String back)
    {
        Log.e("WxPay", "onHttpback-->" + back);
        Map<String, String> map = WeiXinPayUtil.praseXmlStr(back);
        String returnMsg = map == null ? null : map.get("return_msg");
        // A null map gives a null returnMsg, which stops the check before map.get is reached. This
        // failure is shown only as a toast, with no payCallback.
        if(returnMsg == null || !returnMsg.endsWith("OK") || !"SUCCESS".equals(map.get("result_code")))
        {
            Toast.makeText(mContext, "支付发起失败，请稍后再试......", Toast.LENGTH_SHORT).show();
            return;
        }
        if(null != map && map.size() > 0)
        {
            //回调成功，给提示支持下一步
            if(!api.isWXAppInstalled())
            {
                Toast.makeText(mContext, "对不起您还没有安装微信，请安装后再来", Toast.LENGTH_LONG).show();
                if(WeiXinConfig.payCallback != null){
                    WeiXinConfig.payCallback.onFailed("对不起您还没有安装微信，请安装后再来");
                }
                return;
            }
            if(!api.isWXAppSupportAPI())
            {
                Toast.makeText(mContext, "对不起您的微信版本过低，请升级后再来", Toast.LENGTH_LONG).show();
                if(WeiXinConfig.payCallback != null){
                    WeiXinConfig.payCallback.onFailed("对不起您的微信版本过低，请升级后再来");
                }
                return;
            }

            //生成支付参数
            SortedMap<Object, Object> parameters = new TreeMap<Object, Object>();
            parameters.put("appid", WeiXinConfig.AppId);
            parameters.put("partnerid", WeiXinConfig.MCH_ID);
            parameters.put("prepayid", map.get("prepay_id"));
            parameters.put("package", "Sign=WXPay");
            parameters.put("noncestr", WeiXinPayUtil.createNonceStr(32));
            parameters.put("timestamp", WeiXinPayUtil.getTimestemp());

            //生成签名
            String sign = WeiXinPayUtil.createSign("UTF-8",parameters);
            parameters.put("sign", sign);
            //请求Wx发起支付请求
            PayReq msg = new PayReq();
            // The PayReq must carry exactly the values that were signed, which is why noncestr and
            // timestamp are read back from the map rather than made again. Fresh values would not
            // match the sign.
            msg.appId 		 = WeiXinConfig.AppId;
            msg.partnerId    = WeiXinConfig.MCH_ID;
            msg.prepayId 	 = map.get("prepay_id");
            msg.packageValue = "Sign=WXPay";
            msg.nonceStr 	 = (String) parameters.get("noncestr");
            msg.timeStamp	 = (String) parameters.get("timestamp");
            msg.sign         = sign;
            api.sendReq(msg);
        }
    }
}
