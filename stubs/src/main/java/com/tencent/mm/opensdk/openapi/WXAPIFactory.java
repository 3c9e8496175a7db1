// Stand-in for WeChat's SDK and app (stubs/).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final int MIN_SUPPORTED_VERSION = 1000;

    /**
     * appId and checkSignature are ignored here; in the SDK, checkSignature makes it verify the
     * installed WeChat's signature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return isWXAppInstalled();
            }

            public boolean isWXAppInstalled() {
                return weChat() != null;
            }

            public boolean isWXAppSupportAPI() {
                PackageInfo info = weChat();
                // Support is judged here by a versionCode of at least 1000, while the SDK asks
                // WeChat for its supported API level instead.
                return info != null && info.versionCode >= MIN_SUPPORTED_VERSION;
            }

            private PackageInfo weChat() {
                try {
                    return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            public boolean sendReq(BaseReq req) {
                Bundle extras = new Bundle();
                putFields(extras, req);
                context.startActivity(new Intent().setPackage(WECHAT_PACKAGE).putExtras(extras)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // This always returns true without checking req, while the SDK's sendReq returns
                // false for a request that fails checkArgs.
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent.getExtras();
                if (extras == null || !extras.containsKey("errCode")) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                if (extras.containsKey("code")) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = extras.getString("code");
                    resp = auth;
                }
                resp.errCode = extras.getInt("errCode");
                resp.errStr = extras.getString("errStr");
                handler.onResp(resp);
                return true;
            }
        };
    }

    private static void putFields(Bundle extras, Object object) {
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(object);
                if (value instanceof String) {
                    extras.putString(field.getName(), (String) value);
                } else if (value instanceof Integer) {
                    extras.putInt(field.getName(), (Integer) value);
                } else if (value instanceof byte[]) {
                    extras.putByteArray(field.getName(), (byte[]) value);
                } else if (value != null) {
                    putFields(extras, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
