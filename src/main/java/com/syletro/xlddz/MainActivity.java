/*
 * Keeps the created activity in a static field for app-wide lookup, then calls
 * WeiXinMain.getInstance() so the WeChat helper exists as soon as onCreate runs.
 */
package com.syletro.xlddz;

import android.app.Activity;
import android.os.Bundle;

import com.syletro.xlddz.WeiXin.WeiXinMain;

public class MainActivity extends Activity {

    private static MainActivity instance;

    public static MainActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        WeiXinMain.getInstance();
    }
}
