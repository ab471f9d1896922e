package com.minerix.a51paimaifang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minerix.a51paimaifang.GlobalVariable;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's replies; the SDK finds it by this exact package and class name. A successful
 * login stores its code in GlobalVariable.g_wxLoginCode, which PersonActivity polls; share and
 * mini-program replies only close the activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a process restart the shared api is gone, so it is created again here.
        if (GlobalVariable.g_wxAPI == null) {
            // The true argument makes the SDK check WeChat's signature.
            GlobalVariable.g_wxAPI = WXAPIFactory.createWXAPI(this, GlobalVariable.gAPPID, true);
        }
        GlobalVariable.g_wxAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent below would still return the intent that first started the
        // activity.
        setIntent(intent);
        if (GlobalVariable.g_wxAPI == null) {
            GlobalVariable.g_wxAPI = WXAPIFactory.createWXAPI(this, GlobalVariable.gAPPID, true);
        }
        GlobalVariable.g_wxAPI.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a granted login sets the code: any non-empty value starts the server login, so a
        // cancel or a denial leaves it empty.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            GlobalVariable.g_wxLoginCode = ((SendAuth.Resp) resp).code;
        }
        // Finishing in every case returns the user to the screen that started the WeChat call.
        finish();
    }
}
