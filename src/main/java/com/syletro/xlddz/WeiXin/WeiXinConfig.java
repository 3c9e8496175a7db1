/*
 * Holds the app-wide WeChat settings and shared state: merchant identifiers, signing key, endpoint
 * URLs, which kind of request is in progress, and one callback per kind. Every field is a mutable
 * static, so callers and tests can replace any of them at run time.
 */
package com.syletro.xlddz.WeiXin;

/**
 * 微信配置，ID和密钥为占位
 */
public class WeiXinConfig {

    public static String AppId = "wx0000000000000000";
    //商户号
    public static String MCH_ID = "1000000000";
    //API密钥
    public static String API_KEY = "00000000000000000000000000000000";
    //统一下单接口地址
    public static String UNIFIED_ORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    //支付结果通知地址
    public static String NOTIFY_URL = "https://example.com/wxpay/notify";

    public enum WeiXinType {Login, Share, Pay}

    /**
     * Null until a request sets it; WeChat's answer is routed to the callback that matches this
     * value.
     */
    public static WeiXinType curWeiXinType = null;

    public static WeiXinCallback loginCallback = null;
    public static WeiXinCallback shareCallback = null;
    public static WeiXinCallback payCallback = null;

    public interface WeiXinCallback {
        void onSuccess(String result);
        void onFailed(String msg);
        void onCancel();
    }
}
