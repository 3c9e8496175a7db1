/*
 * Places a WeChat Pay unified order to obtain a prepay id. The constructor fills in and signs the
 * order fields on the caller's thread. doInBackground turns those fields into XML, POSTs it to
 * WeiXinConfig.UNIFIED_ORDER_URL and returns the raw answer body, or null on any exception.
 * onPostExecute then passes that string, null included, to WeiXinMain.onHttpback on the main
 * thread. The URL is read when the task runs, not when it is constructed.
 */
package com.syletro.xlddz.WeiXin;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 统一下单，获取预支付ID
 */
public class WeiXinGetPrepayId extends AsyncTask<Void, Void, String> {

    /**
     * A TreeMap keeps the keys in ascending order, and createSign relies on that order to build
     * its signature string.
     */
    private final SortedMap<Object, Object> parameters = new TreeMap<Object, Object>();

    // price -- 单位为分
    public WeiXinGetPrepayId(String body, String price, String attach, Context context){
        parameters.put("appid", WeiXinConfig.AppId);
        parameters.put("mch_id", WeiXinConfig.MCH_ID);
        parameters.put("nonce_str", WeiXinPayUtil.createNonceStr(32));
        parameters.put("body", body);
        parameters.put("attach", attach);
        // A new random 32-character order number is made for every task, so each construction
        // places a separate order.
        parameters.put("out_trade_no", WeiXinPayUtil.createNonceStr(32));
        parameters.put("total_fee", price);
        parameters.put("spbill_create_ip", "127.0.0.1");
        parameters.put("notify_url", WeiXinConfig.NOTIFY_URL);
        parameters.put("trade_type", "APP");
        // This must be the last put, because the sign covers every field added before it;
        // createSign skips the sign key itself.
        parameters.put("sign", WeiXinPayUtil.createSign("UTF-8", parameters));
    }

    @Override
    protected String doInBackground(Void... params){
        StringBuilder xml = new StringBuilder("<xml>");
        for(Map.Entry<Object, Object> entry : parameters.entrySet()){
            xml.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
                    .append("]]></").append(entry.getKey()).append(">");
        }
        xml.append("</xml>");
        try {
            // setDoOutput(true) makes HttpURLConnection send a POST; the body is written before
            // the answer is read.
            HttpURLConnection conn = (HttpURLConnection) new URL(WeiXinConfig.UNIFIED_ORDER_URL).openConnection();
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(xml.toString().getBytes("UTF-8"));
            }
            try (Scanner answer = new Scanner(conn.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token.
                return answer.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result){
        WeiXinMain.getInstance().onHttpback(result);
    }
}
