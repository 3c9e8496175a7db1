// Stand-in for WeChat's SDK and app (stubs/).
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
