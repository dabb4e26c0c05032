package org.cocos2dx.javascript.wxapi;

import a.c.a.a.b.a_2;
import a.c.a.a.b.b_2;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    /**
     * Only the base Activity setup runs here; the launching intent is not read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResp(b_2 resp) {
    }

    public void onReq(a_2 baseReq) {
    }

}
