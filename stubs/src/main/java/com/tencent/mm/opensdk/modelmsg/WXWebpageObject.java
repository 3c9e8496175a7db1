// Stand-in for WeChat's SDK and app (stubs/).
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
