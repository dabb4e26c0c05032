/*
 * Android activity whose creation only runs the base Activity setup, while onResp and onReq
 * receive WeChat SDK response and request objects and return without acting on them.
 */
package org.cocos2dx.javascript.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResp(BaseResp resp) {
    }

    public void onReq(BaseReq baseReq) {
    }

}
