/*
 * Runs the personal page: avatar, nickname, unread-message badge and rows that open sub-pages,
 * most of which need a login. Login sends a WeChat SDK auth request, then a Timer ticks every
 * second on the UI thread, animating the button text and polling GlobalVariable.g_wxLoginCode
 * until it is non-empty. fzLogin then posts that code to the server, stores the returned profile
 * in shared preferences and GlobalVariable, and reports to handler with code 2 (success) or 3
 * (failure); code 9 only shows a notice. Sharing sends a webpage message through the same SDK and,
 * if sendReq returns true, logs it with a GET whose reply is ignored.
 */
package com.minerix.a51paimaifang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.IOException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * beHasLogin tracks whether GlobalVariable.userid is non-empty and decides the login button
     * and header; canLogin lets only one fzLogin request run at a time and goes back to true in
     * both network callbacks.
     */
    boolean beHasLogin, canLogin=true;
    LinearLayout btnLLSetting, ll_share_block, ll_btn_tohy, ll_btn_topyq;
    ImageView iv_head_img;
    TextView tv_user_nickname,tv_msg_cnts, tv_btn_share_cancel;
    Button btnLogin;
    RelativeLayout rl_my_pretime,rl_my_favorite, rl_my_treasure, rl_my_focur, rl_my_msg,rl_my_datum,rl_share_app;
    /**
     * The three dl_ fields drive login polling; dl_thistimer being null means polling has stopped,
     * and the runnable checks it so a tick already queued on the UI thread does nothing after
     * closeTimer.
     */
    Runnable dl_runnable=null;
    Timer dl_thistimer=null;
    TimerTask dl_t_task = null;
    /**
     * One dialog is shared by every notice on this page; callers set its message and then show it.
     */
    AlertDialog alertDlg=null;
    /**
     * A Handler made without a Looper binds to the thread that builds the activity, the main
     * thread, so the OkHttp callbacks send results here instead of touching views from their own
     * thread.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 3://未成功..
                    closeTimer();
                    // Case 3 deliberately falls into case 9, so a failed login also shows the text
                    // carried in msg.obj. The login button is given back for another try.
                    btnLogin.setText("微信登录");
                    btnLogin.setVisibility(View.VISIBLE);
                    // fall through
                case 9://提示
                    alertDlg.setMessage((String) msg.obj);alertDlg.show();
                    return;
                case 2://登录成功

                    beHasLogin=true;
                    closeTimer();
                    btnLogin.setVisibility(View.GONE);
                    setUserHeader();
                    setMsgCnts();
                    // Sets every flag in GlobalVariable.beRefreshPage to true, whatever the
                    // array's length.
                    for(int i=0;i<GlobalVariable.beRefreshPage.length;i++){
                        GlobalVariable.beRefreshPage[i]=true;
                    }
                    showPersonDatumPage();
                    return;
            }
            // Any code other than 2, 3 or 9 throws from handleMessage, so a new message code needs
            // its own case above.
            throw new IllegalStateException("Unexpected value: " + msg.what);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        // closeTimer sets this field to null, and wxLogin makes a new Timer when it finds it null.
        dl_thistimer=new Timer();//启动计时器
        // An empty userid means nobody is logged in.
        beHasLogin=!GlobalVariable.userid.equals("");
        btnLLSetting=findViewById(R.id.btn_setting);
        iv_head_img=findViewById(R.id.psn_user_headimg);
        tv_user_nickname=findViewById(R.id.psn_user_nickname);
        tv_msg_cnts=findViewById(R.id.psn_msg_cnts);
        btnLogin=findViewById(R.id.login_in);
        btnLogin.setVisibility(beHasLogin?View.GONE:View.VISIBLE);
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        // Built once and reused; the OK button's empty listener leaves the default behaviour of
        // closing the dialog.
        alertDlg=builder.setTitle("提示")
                .setMessage("消息提示")
                .setIcon(R.mipmap.logo_launcher_round)
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){}
                }).create();
        setUserHeader();
        bindClickEvent();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Visibility and badge are recomputed from the current globals each time the page comes
        // back to the front.
        btnLogin.setVisibility(beHasLogin?View.GONE:View.VISIBLE);
        setMsgCnts();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        closeTimer();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    public void setMsgCnts(){
        // Zero or a negative count hides the badge rather than showing a number.
        if(GlobalVariable.g_msgCounts>0){
            tv_msg_cnts.setText(""+GlobalVariable.g_msgCounts);
            tv_msg_cnts.setVisibility(View.VISIBLE);
        }else{
            tv_msg_cnts.setVisibility(View.GONE);
        }
    }
    public void setUserHeader(){
        try {
            if(beHasLogin){
                // getString throws when a key is missing, so a missing header also skips the
                // nickname line; the catch only prints the trace and leaves the old views.
                Glide.with(this).load(GlobalVariable.g_userInfo.getString("header")).into(iv_head_img);
                tv_user_nickname.setText(GlobalVariable.g_userInfo.getString("nickname"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void bindClickEvent(){
        rl_my_pretime= findViewById(R.id.psn_my_pretime);
        rl_my_favorite= findViewById(R.id.psn_my_favorite);
        rl_my_treasure= findViewById(R.id.psn_my_treasure);
        rl_my_focur= findViewById(R.id.psn_my_focur);
        rl_my_msg= findViewById(R.id.psn_my_msg);
        rl_my_datum= findViewById(R.id.psn_my_datum);
        rl_share_app= findViewById(R.id.psn_share_app);
        rl_my_pretime.setOnClickListener(this);
        rl_my_favorite.setOnClickListener(this);
        rl_my_treasure.setOnClickListener(this);
        rl_my_focur.setOnClickListener(this);
        rl_my_msg.setOnClickListener(this);
        rl_my_datum.setOnClickListener(this);
        rl_share_app.setOnClickListener(this);
        btnLLSetting.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        //分享
        ll_share_block=findViewById(R.id.ll_share_blcok);
        ll_btn_tohy= findViewById(R.id.ll_btn_tophy);ll_btn_tohy.setOnClickListener(this);
        ll_btn_topyq=findViewById(R.id.ll_btn_topyq);ll_btn_topyq.setOnClickListener(this);
        tv_btn_share_cancel=findViewById(R.id.btn_share_cancel);tv_btn_share_cancel.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        final boolean needCheckLogin,goLink;
        final Class toLink;
        int viewID=view.getId();
        // Any click outside the three share-panel controls hides the panel first, so tapping
        // settings while it is open closes it before the page opens.
        if((viewID!=R.id.ll_btn_tophy)&&(viewID!=R.id.ll_btn_topyq)&&(viewID!=R.id.btn_share_cancel)){
            hideShareBlock();
        }
        // Every case that breaks assigns all three finals; cases that return handle themselves and
        // never reach the login check.
        switch (view.getId()){
            case R.id.login_in:
                wxLogin();;
                return;
            case R.id.btn_setting:
                toLink=SettingActivity.class;
                goLink=true;
                needCheckLogin=false;
                break;
            case R.id.psn_my_pretime:
                toLink=PersonPretimeActivity.class;
                goLink=true;
                needCheckLogin=true;
                break;
            case R.id.psn_my_favorite:
                toLink=PersonFavoriteActivity.class;
                goLink=true;
                needCheckLogin=true;
                break;
            case R.id.psn_my_treasure:
                toLink=PersonTreasureActivity.class;
                goLink=true;
                needCheckLogin=true;
                break;
            case R.id.psn_my_focur:
                toLink=PersonFocurActivity.class;
                goLink=true;
                needCheckLogin=true;
                break;
            case R.id.psn_my_msg:
                toLink=PersonMsgActivity.class;
                goLink=true;
                needCheckLogin=true;
                break;
            case R.id.psn_my_datum:
                toLink=PersonDatumActivity.class;
                goLink=true;
                needCheckLogin=true;
                break;
            case R.id.psn_share_app:
                ll_share_block.setVisibility(View.VISIBLE);
                return;
            //分享相关
            case R.id.ll_btn_tophy:
                shareAppToFriend(0);
                return;
            case R.id.ll_btn_topyq:
                shareAppToFriend(1);
                return;
            case R.id.btn_share_cancel:
                hideShareBlock();
                return;
            // Unknown ids leave goLink false, so nothing opens even though toLink is set.
            default:
                toLink=PersonMsgActivity.class;
                goLink=false;
                needCheckLogin=false;
                break;
        }
        // Reads GlobalVariable.userid directly rather than beHasLogin; settings is the only page
        // with needCheckLogin false.
        if(Objects.equals(GlobalVariable.userid, "") && needCheckLogin){
            alertDlg.setMessage("您还未登录，请先登录！");alertDlg.show();
            return;
        }
        if(!goLink){return;}
        Intent intent=new Intent(PersonActivity.this,toLink);
        // The pretime page is always given an empty fzid extra from here.
        if(toLink==PersonPretimeActivity.class){
            intent.putExtra("fzid", "");
        }
        startActivity(intent);
    }

    public void wxLogin(){
        // Without an SDK instance or an installed client no auth request is sent and no polling
        // starts.
        if(GlobalVariable.g_wxAPI==null){//非法错误，工作异常
            alertDlg.setMessage("微信登录异常，请稍后再试！\n或先打开微信并登录，然后再打开51拍卖房并执行微信授权登录。");alertDlg.show();
            return;
        }
        if(!GlobalVariable.g_wxAPI.isWXAppInstalled()) {
            alertDlg.setMessage("您还没有安装微信,或微信版本老旧，请先安装(升级)微信！");alertDlg.show();return;
        }
        SendAuth.Req req=new SendAuth.Req();
        // snsapi_userinfo asks for user profile access; the state string is sent unchanged with
        // the request.
        req.scope="snsapi_userinfo";
        req.state="fzBSQ2019";
        GlobalVariable.g_wxAPI.sendReq(req);

        // A one-element array lets the anonymous runnable change the counter, since captured
        // locals must be effectively final.
        final int [] si={0};
        dl_t_task = new TimerTask(){
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so each tick builds a runnable
                // and hands it to runOnUiThread before touching the button.
                dl_runnable = new Runnable(){
                    @Override
                    public void run() {
                        if(dl_thistimer==null){
                            return;
                        }
                        si[0]++;
                        String nwsstr="登录中";
                        // Tick 1 gives si 1 and the suffix ".. ", tick 2 gives "...", tick 3 gives
                        // ".  ", then the cycle repeats.
                        switch(si[0]%3){
                            case 1:nwsstr+=".. ";break;
                            case 2:nwsstr+="...";break;
                            case 0:nwsstr+=".  ";break;
                        }
                        btnLogin.setText(nwsstr);

                        // fzLogin reads g_wxLoginCode while it builds the form body, before the
                        // clearing line below runs, so the code is sent first and later ticks no
                        // longer see it.
                        if(!GlobalVariable.g_wxLoginCode.equals("")){//code下来了
                            fzLogin();
                            GlobalVariable.g_wxLoginCode="";
                        }
                    }
                };
                runOnUiThread(dl_runnable);
            }
        };

        // A cancelled Timer cannot schedule again, so after closeTimer a new one is needed.
        if(dl_thistimer==null){
            dl_thistimer=new Timer();
        }
        // First tick after one second, then every second, until closeTimer runs from handler case
        // 2 or 3 or from onDestroy.
        dl_thistimer.schedule(dl_t_task, 1000, 1000);
    }
    /**
     * Runs from both handler outcomes and from onDestroy; when the timer is already null the check
     * below makes it do nothing.
     */
    public void closeTimer(){
        if(dl_thistimer!=null){//关闭登录推迟。
            // Cancels the task, if wxLogin made one, as well as the timer, so a later wxLogin starts
            // from a fresh Timer and task.
            if(dl_t_task!=null) dl_t_task.cancel();
            dl_thistimer.cancel();
            dl_thistimer=null;
        }
    }

    public void fzLogin(){
        // canLogin stays false until a callback arrives, so more ticks or taps during the request
        // return here.
        if(!canLogin){return;}
        canLogin=false;
        Log.i("TTT", "fzLogin");
        // A new client is built per call, waiting up to 30 seconds for a reply.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        FormBody postBody = new FormBody.Builder()
                .add("code", GlobalVariable.g_wxLoginCode)
                .add("fzterminal", GlobalVariable.fzterminal)
                .build();
        Request post_request= new Request.Builder().url(GlobalVariable.fzBaseApi+"account/mobilewxregister").post(postBody).build();

        // enqueue runs the callbacks on an OkHttp background thread, hence the handler messages
        // instead of direct view changes.
        client.newCall(post_request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                canLogin=true;
                // Code 3 stops polling, puts back the login button and then shows this text.
                Message msg=Message.obtain();msg.what=3;msg.obj="网络延迟，请稍后再试！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                canLogin=true;
                // The message starts as a failure and changes to 2 only at the end of the success
                // branch, so any exception while parsing leaves a failure with the data-error
                // text.
                Message msg=Message.obtain();msg.what=3;
                try{
                    JSONObject res_jObj = new JSONObject(response.body().string());
                    int state=res_jObj.getInt("state");
                    // Only state 0 counts as success; any other value gives the network-delay
                    // text.
                    if(state!=0){
                        msg.obj="网络延迟，请稍后再试！";
                    }else{
                        JSONObject resData=res_jObj.getJSONObject("data");
                        SharedPreferences.Editor edt=getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE).edit();
                        String token=resData.getString("token");
                        String phone=resData.getString("phone");
                        String realname=resData.getString("realname");
                        String header=resData.getString("header");
                        String nickname=resData.getString("nickname");
                        edt.putString("unionid",token);
                        edt.putString("header",header);//头像
                        edt.putString("nickname", nickname);
                        edt.putString("phone", phone);
                        edt.putString("realname", realname);
                        // The in-memory profile gets the same values so setUserHeader and
                        // showPersonDatumPage can read them at once.
                        GlobalVariable.g_userInfo.put("header", header);
                        GlobalVariable.g_userInfo.put("nickname", nickname);
                        GlobalVariable.g_userInfo.put("phone", phone);
                        GlobalVariable.g_userInfo.put("realname", realname);
                        GlobalVariable.g_userInfo.put("bevip", resData.getInt("bevip"));//是否会员
                        GlobalVariable.g_msgCounts=resData.getInt("msgCounts");//消息数量
                        //关注列表...
                        GlobalVariable.focurCityList.clear();
                        JSONArray jsonItems = resData.getJSONArray("focuslist");
                        for(int i=0;i<jsonItems.length();i++) {
                            JSONObject jsonItem=jsonItems.getJSONObject(i);
                            int cityId = jsonItem.getInt("cityId");
                            // The fourth argument is cityId with its last two digits dropped by
                            // integer division, e.g. 4401 gives 44.
                            GlobalVariable.focurCityList.add(new focur_existed_item(jsonItem.getString("provinceName") , jsonItem.getString("cityName") , jsonItem.getString("countyName") , cityId/100 , cityId, jsonItem.getInt("countyId") ));
                        }
                        // The login is kept only once every field has been read.
                        edt.commit();
                        // userid is set only after the commit, and other checks such as onClick
                        // read it to decide that a user is logged in.
                        GlobalVariable.userid=token;
                        msg.what=2;//success.
                    }
                } catch (Exception e) {
                    msg.obj="数据错误，请稍后再试！";
                }
                // Sent for every outcome, so the handler always ends polling.
                handler.sendMessage(msg);
            }
        });
    }
    public void showPersonDatumPage() {
        try {
            // When both phone and realname are non-empty no prompt is shown; a missing key throws
            // and the empty catch also ends without a prompt.
            if ((!GlobalVariable.g_userInfo.getString("phone").equals("")) && (!GlobalVariable.g_userInfo.getString("realname").equals(""))) {return;}
            AlertDialog.Builder tsBul=new AlertDialog.Builder(this);
            AlertDialog beDlg=tsBul.setTitle("提示")
                    .setMessage("登录成功！\n现在去完善基本资料...")
                    .setIcon(R.mipmap.logo_launcher_round)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the profile page only when the user presses OK.
                            Intent intent=new Intent(PersonActivity.this, PersonDatumActivity.class);
                            startActivity(intent);
                        }
                    }).create();
            beDlg.show();
        }catch(Exception e){

        }
    }
    //分享方法.
    public void hideShareBlock(){
        // Called both on cancel and after every share attempt, so the panel never stays open after
        // sending.
        ll_share_block.setVisibility(View.GONE);
    }
    private String buildTransaction(final String type) {
        // Appends the current millisecond count to the type, e.g. "webpage" plus the count; a null
        // type gives the count alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    //上报分享记录，统计用..
    public void recordShareAppInfo(String goTarget){
        // Shares by logged-out users are not recorded.
        if(Objects.equals(GlobalVariable.userid, "")){return;}
        // fzid stays empty here, so the report always sends an empty fzid.
        String fzid="",curPhone="";
        try{
            // A missing phone key leaves curPhone empty instead of stopping the report.
            curPhone=GlobalVariable.g_userInfo.getString("phone");
        }catch(Exception e){

        }
        try {
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
            // Parameters are joined into the query by plain concatenation; the phone is passed
            // through fzUtils.enCodePhone first.
            String reqUrl=GlobalVariable.fzBaseApi+"stats/rshare?oid=" + GlobalVariable.userid + "&page=androidShareApp&fzid=" + fzid +"&cityid=0&bt=0&type=btn&target="+goTarget+"&ep="+fzUtils.enCodePhone(curPhone)+"&pfrom=4&tsShare="+System.currentTimeMillis();
            // Both callbacks are empty, so neither a failed request nor the server's reply changes
            // anything.
            client.newCall(new Request.Builder().url(reqUrl).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {}
                @Override
                public void onResponse(Call call, Response response) throws IOException {}
            });
        }catch(Exception e){

        }
    }
    public void shareAppToFriend(int isToPYQ){//0：分享给微信好友  1：分享到微信朋友圈
        // Anything but 1 picks the friend title and round thumbnail, while req.scene below takes
        // isToPYQ as given; this page only passes 0 or 1.
        int toPYQ = (isToPYQ == 1) ? 1 : 0;

        String url = "https://sj.qq.com/myapp/detail.htm?apkName=com.minerix.a51paimaifang";
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title =(toPYQ!=0)?"51拍卖房——法拍房信息大全每日更新":"51拍卖房";
        msg.description = "提供全国各地的拍卖房、法拍房、法院拍卖房信息，包含价格、折扣、面积、税费、房型图、拍卖时间、注意事项等";
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), (toPYQ!=0)?R.mipmap.logo_launcher:R.mipmap.logo_launcher_round);
        msg.thumbData = fzUtils.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isToPYQ;//0:分享给微信好友  1：分享到微信朋友圈
        req.userOpenId = "";
        // accepted is only the value sendReq returns; it says nothing of whether the user finished
        // the share.
        Boolean accepted = GlobalVariable.g_wxAPI.sendReq(req);
        hideShareBlock();
        if(accepted){
            recordShareAppInfo((toPYQ!=0)?"PYQ":"Friend");
        }else{
            Message failMsg=Message.obtain();
            // Code 9 only shows the dialog, unlike 3, which also stops polling and resets the
            // login button.
            failMsg.what=9;
            failMsg.obj="分享失败！";
            handler.sendMessage(failMsg);
        }
    }

}
