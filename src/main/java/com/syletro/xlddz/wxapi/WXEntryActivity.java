/*
 * Receives the results WeChat sends back after a login or share request and forwards them to the
 * callback chosen by the shared WeiXinConfig state. onCreate builds and registers the API object
 * and passes it the launching intent, and onNewIntent does the same when the activity is reused.
 * The SDK then calls onResp, which picks the callback from curWeiXinType and the outcome from
 * errCode, then closes the activity.
 */
package com.syletro.xlddz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syletro.xlddz.WeiXin.WeiXinConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set in onCreate; onNewIntent depends on it already being created.
     */
    private IWXAPI api = null;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        api = WXAPIFactory.createWXAPI(this, WeiXinConfig.AppId, false);
        api.registerApp(WeiXinConfig.AppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one that first launched the
        // activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        //简单设置一个退出动作，以确保微信完成分享或是登录任务后，自动回到游戏中
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // If curWeiXinType is neither Login nor Share, no callback fires, but the activity
                // still finishes.
                if (WeiXinConfig.curWeiXinType == WeiXinConfig.WeiXinType.Login) {
                    String res = "";
                    // A SendAuth.Resp carries the authorization code; any other response type
                    // passes its hash code as a string instead.
                    if (resp instanceof SendAuth.Resp) {
                        res = ((SendAuth.Resp) resp).code;
                    } else {
                        res = resp.hashCode() + "";
                    }

                    // A null callback is skipped silently.
                    if (WeiXinConfig.loginCallback != null) {
                        WeiXinConfig.loginCallback.onSuccess(res);
                    }
                } else if (WeiXinConfig.curWeiXinType == WeiXinConfig.WeiXinType.Share) {
                    if (WeiXinConfig.shareCallback != null) {
                        WeiXinConfig.shareCallback.onSuccess("share_ok");
                    }
                }

                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (WeiXinConfig.curWeiXinType == WeiXinConfig.WeiXinType.Login) {
                    if (WeiXinConfig.loginCallback != null) {
                        WeiXinConfig.loginCallback.onCancel();
                    }
                } else if (WeiXinConfig.curWeiXinType == WeiXinConfig.WeiXinType.Share) {
                    if (WeiXinConfig.shareCallback != null) {
                        WeiXinConfig.shareCallback.onCancel();
                    }
                }

                break;
            // Every error code other than success or user cancel reports errStr through onFailed.
            default:
                if (WeiXinConfig.curWeiXinType == WeiXinConfig.WeiXinType.Login) {
                    if (WeiXinConfig.loginCallback != null) {
                        WeiXinConfig.loginCallback.onFailed(resp.errStr);
                    }
                } else if (WeiXinConfig.curWeiXinType == WeiXinConfig.WeiXinType.Share) {
                    if (WeiXinConfig.shareCallback != null) {
                        WeiXinConfig.shareCallback.onFailed(resp.errStr);
                    }
                }

                break;
        }
        // Runs after every outcome.
        finish();
    }
}
