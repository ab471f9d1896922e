/*
 * Test/start stand-in for the WeChat app, which can't be on this machine: an IWXAPI that the tests and
 * the start put in GlobalVariable.g_wxAPI after the splash has created the real SDK's one. It answers
 * that WeChat is installed, keeps every request it is sent, and answers each like WeChat does: it
 * opens the app's wxapi.WXEntryActivity, whose handleIntent call gets the reply. A login request is
 * answered with an auth code of this stand-in's account, a share with success.
 */
package stubwechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.SendReqCallback;
import com.tencent.mm.opensdk.utils.ILog;

import java.util.ArrayList;
import java.util.List;

public class WeChatStandIn implements IWXAPI {
    public final List<BaseReq> sent = new ArrayList<>();
    private final Context context;
    private final String account;

    /** The stand-in signs in as the given WeChat account: the same account gives the same auth code. */
    public WeChatStandIn(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        sent.add(req);
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "wx-" + account;
            auth.state = ((SendAuth.Req) req).state;
            resp = auth;
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
        } else {
            return true;
        }
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.transaction = req.transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent.getExtras();
        int type = extras == null ? 0 : extras.getInt("_wxapi_command_type");
        if (type == ConstantsAPI.COMMAND_SENDAUTH) handler.onResp(new SendAuth.Resp(extras));
        else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) handler.onResp(new SendMessageToWX.Resp(extras));
        else return false;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() { return true; }

    @Override
    public boolean registerApp(String appId) { return true; }

    @Override
    public boolean registerApp(String appId, long flags) { return true; }

    @Override
    public void unregisterApp() { }

    @Override
    public int getWXAppSupportAPI() { return 0; }

    @Override
    public boolean openWXApp() { return true; }

    @Override
    public boolean sendReq(BaseReq req, SendReqCallback callback) { return sendReq(req); }

    @Override
    public boolean sendResp(BaseResp resp) { return true; }

    @Override
    public void detach() { }

    @Override
    public void setLogImpl(ILog log) { }
}
