/*
 * Encodes a bitmap as PNG bytes at full quality, and can recycle the bitmap afterwards, after
 * which the caller must not use it.
 */
package com.syletro.xlddz.WeiXin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WeiXinUtil {

    // 图片转成字节数组
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if(needRecycle){
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
