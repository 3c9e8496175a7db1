// Stand-in for WeChat's SDK and app (stubs/).
package com.tencent.mm.opensdk.modelbase;

public class BaseReq {
    public String transaction;
}
