/*
 * Helpers for WeChat Pay requests: a yuan-to-fen price converter, random nonces, a Unix timestamp
 * in seconds, the MD5 request signature and a flat parser for the XML answers. WeiXinGetPrepayId
 * uses createNonceStr and createSign to build an order, and praseXmlStr turns the server's reply
 * into a map of field names to values.
 */
package com.syletro.xlddz.WeiXin;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * 微信支付工具
 */
public class WeiXinPayUtil {

    private static final SecureRandom random = new SecureRandom();

    // 元转换成分
    public static String convertPrice(String price){
        // Moves the decimal point two places and rounds half up to a whole number of fen: "12.5"
        // gives 1250, and "0.015" gives 1.5, which rounds to 2. A string that is not a number
        // throws NumberFormatException.
        return new BigDecimal(price).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    public static String createNonceStr(int length){
        StringBuilder sb = new StringBuilder();
        while(sb.length() < length){
            // Each character is one of 36 digits or lowercase letters, because Character.forDigit
            // returns lowercase letters.
            sb.append(Character.forDigit(random.nextInt(36), 36));
        }
        return sb.toString();
    }

    public static String getTimestemp(){
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    // 微信支付签名
    public static String createSign(String charset, SortedMap<Object, Object> parameters){
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<Object, Object> entry : parameters.entrySet()){
            Object k = entry.getKey();
            Object v = entry.getValue();
            // Null or empty values and any sign or key entry are skipped. The rest are joined as
            // k=v& in the map's sorted order, and key=API_KEY is added at the end. For example,
            // {a=1, b=2} signs "a=1&b=2&key=" followed by API_KEY.
            if(v != null && !"".equals(v) && !"sign".equals(k) && !"key".equals(k)){
                sb.append(k).append("=").append(v).append("&");
            }
        }
        sb.append("key=").append(WeiXinConfig.API_KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(Charset.forName(charset)));
            // Formats the 128-bit digest as 32 uppercase hex digits, padded with leading zeros so
            // a leading zero byte is not dropped.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // 解析微信返回的xml
    public static Map<String, String> praseXmlStr(String xml){
        if(xml == null){
            return null;
        }
        try {
            Map<String, String> map = new HashMap<String, String>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()){
                // Only elements at depth 2, the direct children of the root, are kept, each mapped
                // to its text. A repeated tag overwrites the earlier value. Malformed XML, or a
                // child that contains nested elements, makes parsing throw, and the method then
                // returns null.
                if(event == XmlPullParser.START_TAG && parser.getDepth() == 2){
                    map.put(parser.getName(), parser.nextText());
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
