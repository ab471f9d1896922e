/*
 * Shows the settings screen: links to the user agreement and the privacy page, plus logout and
 * account removal. The logout button's style depends on whether a user id is set. Logout clears
 * the stored profile keys, restarts the app's launch activity in a fresh task, and ends the
 * process. Account removal runs in steps: a warning dialog, then a code dialog whose callbacks
 * fetch a verification code and send the removal request. Each network reply goes to the handler,
 * which reopens the code dialog on code 1 and logs out on code 2.
 */
package com.minerix.a51paimaifang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built on first use and reused, so repeated taps show the same instance.
     */
    AlertDialog logOutDialog, destroyDialog;
    PopDestroyAccountDialog ptDialog;
    /**
     * Read once in onCreate from whether GlobalVariable.userid is empty. Both account actions
     * check it before doing anything.
     */
    boolean beLoged;
    Button btnLogOut;
    /**
     * Application context, used for toasts and the version lookup.
     */
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = getApplicationContext();
        findViewById(R.id.pc_ys).setOnClickListener(this);
        findViewById(R.id.pc_up).setOnClickListener(this);
        findViewById(R.id.destroy_account).setOnClickListener(this);
        btnLogOut = findViewById(R.id.login_out);
        btnLogOut.setOnClickListener(this);
        beLoged = !(Objects.equals(GlobalVariable.userid, ""));
        // With no user, the label reads "未登录" and is drawn in white.
        btnLogOut.setTextColor((beLoged) ? Color.BLACK : Color.WHITE);
        btnLogOut.setText((beLoged)?"退出":"未登录");
        ((TextView)findViewById(R.id.app_version)).setText("Version " + fzUtils.getAPPInfo(mContext, true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog is dismissed and nulled, so a reply that arrives later finds no dialog to
        // reopen.
        if(logOutDialog  != null) {logOutDialog.dismiss();logOutDialog = null;}
        if(destroyDialog != null) {destroyDialog.dismiss();destroyDialog = null;}
        if(ptDialog      != null) {ptDialog.dismiss();ptDialog = null;}
        // Queued messages are dropped here, but network replies that arrive later can still post
        // new ones.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.destroy_account:
                if(!beLoged){
                    Toast.makeText(mContext, "还未登录，操作无效!", Toast.LENGTH_LONG).show();
                    return;
                }
                if(destroyDialog == null)
                    destroyDialog = new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("注销账号，系统将删除所有信息。包括但不限于：\n1.房源预约、收藏记录\n2.我的消息\n3.关注的地区\n4.绑定的手机\n\n请谨慎选择！！！")
                            .setIcon(R.mipmap.logo_launcher_round)
                            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setNegativeButton("注销", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    destroyAccount();
                                }
                            }).create();
                destroyDialog.show();
                // Set after show(), because the dialog's buttons are built when it is first shown.
                destroyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.c888));
                break;
            case R.id.login_out:
                if(!beLoged){
                    Toast.makeText(mContext, "还未登录，操作无效.", Toast.LENGTH_LONG).show();
                    return;
                }
                if(logOutDialog == null)
                    logOutDialog = new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("退出登录将重启APP。确定退出吗？")
                            .setIcon(R.mipmap.logo_launcher_round)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logOut();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                logOutDialog.show();
                break;

            case R.id.pc_up:
                Intent up = new Intent(this, UserProtocolActivity.class);
                up.putExtra("docType", "up");
                startActivity(up);
                break;
            case R.id.pc_ys:
                Intent ys = new Intent(this, ThirdWebActivity.class);
                // The page address and the beweb flag are passed to the web screen as extras.
                ys.putExtra("url", "https://www.estate-portal.example/userysforapp.html");
                ys.putExtra("beweb", true);
                startActivity(ys);
                break;
        }
    }

    public void logOut(){
        SharedPreferences.Editor editor = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE).edit();
        // Blanks the five stored profile keys. The user id held in GlobalVariable is left to the
        // new process.
        editor.putString("unionid", "");
        editor.putString("header", "");
        editor.putString("nickname", "");
        editor.putString("phone", "");
        editor.putString("realname", "");
        // commit writes before returning, so the cleared values are stored before System.exit ends
        // the process.
        editor.commit();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TASK together with NEW_TASK removes this task's activities before the launch
        // activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        SettingActivity.this.finish();
        // Ends the process, so static state in GlobalVariable is rebuilt by the relaunched app
        // rather than kept.
        System.exit(0);
    }


    public void destroyAccount(){
        // Dismissed, not hidden: the button dismisses it anyway, and a hidden one stays invisible when shown again.
        destroyDialog.dismiss();
        String phone = "";
        // A missing user info object or phone key leaves the phone empty, because the exception is
        // swallowed.
        try{
            phone = GlobalVariable.g_userInfo.getString("phone");
        }catch (Exception e){}
        // Created once, with callbacks bound to getVCode and requestDestroyAccount. Later opens
        // reuse it with the phone read the first time.
        if(ptDialog == null)
            ptDialog = new PopDestroyAccountDialog(SettingActivity.this, phone, new PopDestroyAccountDialog.OnCloseListener() {
                @Override
                public void onGetVCode() {
                    getVCode();
                }

                @Override
                public void onRequestPermission(String vcode) {
                    requestDestroyAccount(vcode);
                }
            });
        ptDialog.show();
    }


    /**
     * Asks the server to send a removal code for the current user id. Success posts code 1, which
     * shows a toast and reopens the code dialog. A nonzero state posts code 9 with the state
     * appended, e.g. "…再试！3".
     */
    public void getVCode(){
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30 , TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "vcode/destroyVcode?oid=" + GlobalVariable.userid)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "获取验证码失败，请等候再试!";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = Message.obtain();
                msg.what = 9;
                try{
                    // A parse error, including a missing state, replaces the text with the
                    // format-error toast.
                    JSONObject json = new JSONObject(response.body().string());
                    int state = json.getInt("state");
                    if(state !=0) msg.obj = "获取验证码失败，请稍后再试！" + state;
                    else{
                        msg.what = 1;
                        msg.obj = "验证码已发送";
                    }
                }catch (Exception e){
                    msg.obj = "数据格式错误！！";
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends the entered code, URL-encoded, with the user id. State 0 posts code 2, which ends in
     * logOut. Otherwise the server's message followed by the state is shown as a toast.
     */
    public void requestDestroyAccount(String v_code){
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30 , TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "account/destroy?oid=" + GlobalVariable.userid + "&vcode=" + Uri.encode(v_code))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "获取验证码失败，请等候再试!";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = Message.obtain();
                msg.what = 9;
                try{
                    JSONObject json = new JSONObject(response.body().string());
                    int state = json.getInt("state");
                    // If "message" is missing, getString throws and the catch shows the format
                    // error instead.
                    if(state !=0) msg.obj = json.getString("message") + state;
                    else{
                        msg.what = 2;
                    }
                }catch (Exception e){
                    msg.obj = "数据格式错误！！";
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Built during construction on the main thread, so the replies posted by the OkHttp callbacks
     * run on the main looper.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 9:
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
                    // onDestroy has dropped the dialog when the reply comes after the screen closed.
                    if (ptDialog != null) ptDialog.show();
                    break;

                case 2:
                    Toast.makeText(mContext, "账号已注销", Toast.LENGTH_LONG).show();
                    logOut();
                    break;
            }
        }
    };
}
