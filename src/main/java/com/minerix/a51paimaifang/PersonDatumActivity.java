/*
 * Lets a logged-in user edit a real name and bind a phone number, showing the verification-code
 * row whenever the typed phone differs from the one stored in GlobalVariable.g_userInfo.
 * Requesting a code sends a GET to the vcode endpoint and starts a one-second Timer that counts
 * the button text down from 60 on the UI thread. remainSeconds also acts as the guard: a new
 * request is refused until the countdown has returned it to 60. Submitting posts name, phone and
 * code, and the OkHttp callbacks, which run on background threads, report back only by sending
 * Messages to handler. Handler codes 4, 5 and 9 mean success, a failed submit that restores the
 * button, and a plain toast.
 */
package com.minerix.a51paimaifang;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import org.json.JSONObject;

public class PersonDatumActivity extends AppCompatActivity implements View.OnClickListener {
    EditText et_uname;
    EditText et_uphone;
    LinearLayout ll_vcode;
    TextView tv_btn_submit;
    TextView tv_btn_get_vcode;
    private Runnable runnable = null;
    Timer thistimer = null;
    private TimerTask t_task = null;
    /**
     * Seconds left in the countdown. getVCode only proceeds while this equals 60, the value it
     * holds before the first tick and again after a finished countdown resets it.
     */
    int remainSeconds = 60;
    /**
     * Cleared while a submit request is in flight, so repeated taps send nothing. Both callbacks
     * set it again, and a success message in the handler clears it for good.
     */
    boolean canSubmit = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_datum);

        et_uname = findViewById(R.id.datum_name);
        et_uphone = findViewById(R.id.datum_phone);
        tv_btn_submit = findViewById(R.id.datum_submit);
        tv_btn_submit.setOnClickListener(this);
        ll_vcode = findViewById(R.id.datum_ll_vcode);
        tv_btn_get_vcode = findViewById(R.id.datum_btn_vcode);
        tv_btn_get_vcode.setOnClickListener(this);
        String tips = "提示：\n1.绑定手机后可以用手机号登录\n2.可以预约看样时间\n3.可以查看每日筛选的捡漏房源";
        TextView tv_phone_tips = findViewById(R.id.phone_tips);
        tv_phone_tips.setText(tips);
        // Any exception while reading g_userInfo, such as a missing key, is swallowed, leaving the
        // fields as the layout set them.
        try {
            et_uname.setText(GlobalVariable.g_userInfo.getString("realname"));
            String uphone = GlobalVariable.g_userInfo.getString("phone");
            // An empty stored phone means none is bound yet, so the code row is shown at once.
            if (uphone.equals("")) {
                ll_vcode.setVisibility(View.VISIBLE);
            } else {
                et_uphone.setText(uphone);
            }
        } catch (Exception e) {}
        // Re-evaluated after every edit: the code row shows while the typed phone differs from the
        // stored one and hides when they match again. For example, retyping the bound number
        // exactly hides it.
        et_uphone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String smPhone = et_uphone.getText().toString();
                    String uphone = GlobalVariable.g_userInfo.getString("phone");
                    if (!Objects.equals(smPhone, uphone)) {
                        ll_vcode.setVisibility(View.VISIBLE);
                    } else {
                        ll_vcode.setVisibility(View.GONE);
                    }
                } catch (Exception e){}
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so results that arrive after destruction do not touch views.
        // closeTimer then stops further ticks.
        handler.removeCallbacksAndMessages(null);
        closeTimer();
    }

    /**
     * A non-null thistimer means a countdown is already running, so a second call returns without
     * scheduling another.
     */
    public void startVCodeTimer(){
        if (thistimer != null) return;
        tv_btn_get_vcode.setTextColor(getApplicationContext().getResources().getColor(R.color.c888));
        // The task runs on the Timer's own thread, so each tick posts a Runnable to the UI thread.
        // The button text and remainSeconds are changed only there.
        t_task = new TimerTask() {
            @Override
            public void run() {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A tick already posted can still run after closeTimer; this check keeps
                        // it from changing the text then.
                        if (thistimer == null){
                            return;
                        }
                        // Shows the value before decrementing it. The first tick, at delay 0,
                        // shows 60s, and the tick that shows 1s brings the count to 0, which
                        // restores the button.
                        tv_btn_get_vcode.setText("还剩"+remainSeconds+"s");
                        remainSeconds -= 1;
                        if (remainSeconds == 0){
                            tv_btn_get_vcode.setTextColor(getApplicationContext().getResources().getColor(R.color.hi_flag_blue));
                            tv_btn_get_vcode.setText("获取验证码");
                            closeTimer();
                            // Reset after closing so that getVCode accepts the next request.
                            remainSeconds = 60;
                        }
                    }
                };
                runOnUiThread(runnable);
            }
        };
        thistimer = new Timer();
        // A delay of 0 and a period of 1000 ms give the first tick immediately and one per second
        // after that.
        thistimer.schedule(t_task,0,1000);
    }

    /**
     * Does nothing when no timer is running. Otherwise it cancels the task and the timer and
     * clears thistimer, which lets startVCodeTimer create a new one.
     */
    public void closeTimer() {
        if (thistimer != null){
            t_task.cancel();
            thistimer.cancel();
            thistimer = null;
        }
    }

    public void getVCode() {
        // Ignores taps while a countdown is running, since remainSeconds is below 60 then.
        if (remainSeconds != 60) return;
        // 调用接口发验证码
        String fduPhone = et_uphone.getText().toString();
        // Only the length is checked, so any 11-character input passes. Any other length shows a
        // toast through code 9 and sends nothing.
        if (fduPhone.length() != 11) {
            Message message = Message.obtain();
            message.what = 9;
            message.obj = "请输入有效的手机号！";
            handler.sendMessage(message);
            return;
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        String apiUrl = GlobalVariable.fzBaseApi + "vcode/vcode?phone=" + fduPhone;
        Request request = new Request.Builder()
                .url(apiUrl)
                .build();
        // The response body is ignored and closed; only a network failure is reported to the user.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = 9;
                message.obj = "err: " + e.toString();
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {response.close();}
        });
        // The countdown starts as soon as the request is queued, not when it succeeds, so a failed
        // request still blocks retries until the countdown ends.
        startVCodeTimer();
    }
    @Override

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this activity as their listener, and the view id picks the action.
        switch (v.getId()){
            case R.id.datum_submit:
                submitUserDatum();
                break;
            case R.id.datum_btn_vcode:
                getVCode();
                break;
        }
    }

    public void submitUserDatum(){
        String fduName = et_uname.getText().toString();
        String fduPhone = et_uphone.getText().toString();
        // The code field is read even when its row is hidden; in that case the value sent is
        // whatever the field holds, possibly empty.
        EditText et_vcode_value = findViewById(R.id.datum_vcode_value);
        String fduVcode = et_vcode_value.getText().toString();
        // A single code-9 Message carries the outcome of each early exit. The not-logged-in and
        // exception branches fall through to the final send.
        Message message = Message.obtain();
        message.what = 9;
        try {
            // An empty userid means the user is not logged in.
            if (!GlobalVariable.userid.equals("")) {
                String savedName = GlobalVariable.g_userInfo.getString("realname");
                String savedPhone = GlobalVariable.g_userInfo.getString("phone");
                // The request is skipped only when both name and phone equal the stored values.
                // Changing either one goes on to validation.
                if (fduName.equals(savedName) && fduPhone.equals(savedPhone)) {
                    message.obj = "手机号没有更改，无需重复提交！";
                    handler.sendMessage(message);
                    return;
                }
                if (fduName.length() < 2) {
                    message.obj = "姓名字数太少！";
                    handler.sendMessage(message);
                    return;
                }
                if (fduPhone.length() != 11) {
                    message.obj = "手机号无效！";
                    handler.sendMessage(message);
                    return;
                }
                // Checked after validation, so invalid input still shows a toast while a request
                // is pending.
                if (!canSubmit) return;
                // Switches the button to the background that a code-5 message later switches back
                // from.
                tv_btn_submit.setBackgroundResource(R.drawable.shape_focur_btnsubmit0);
                canSubmit = false;
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                FormBody formBody = new FormBody.Builder()
                        .add("oid",GlobalVariable.userid)
                        .add("phone",fduPhone)
                        .add("name", fduName)
                        .add("vcode", fduVcode)
                        .build();
                String apiUrl = GlobalVariable.fzBaseApi + "user/setphone";
                Request request = new Request.Builder()
                        .url(apiUrl)
                        .post(formBody)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        canSubmit = true;
                        Message message = Message.obtain();
                        message.what = 5;
                        message.obj = "数据提交失败，请等候再试!";
                        handler.sendMessage(message);
                        return;
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Runs on OkHttp's thread. canSubmit is reset before the reply is parsed,
                        // so a malformed reply still allows a retry.
                        canSubmit = true;
                        Message message = Message.obtain();
                        message.what = 5;
                        try {
                            JSONObject rObject = new JSONObject(response.body().string());
                            int stateCode = rObject.getInt("state");
                            // State 0 is success, and code 4 carries the bevip integer to the
                            // handler. Other states use code 5: the server's message is shown only
                            // for -12, and a fixed text otherwise.
                            if (stateCode == 0){
                                message.what = 4;
                                message.obj = rObject.getInt("bevip");
                            } else {
                                String errMsg = rObject.getString("message");
                                switch (stateCode){
                                    case -12: message.obj = errMsg;break;
                                    default:
                                        message.obj = "数据提交失败！";
                                }
                            }
                        } catch (Exception e) {
                            message.obj = "数据格式错误！！";
                        }
                        handler.sendMessage(message);
                    }
                });
                // the callback reports the result; no toast here
                return;
            } else {
                message.obj = "您还未登录，请先去登录！";
            }
        } catch (Exception e) {
            message.obj = "err: " + e.toString();
        }
        // Reached only in the not-logged-in case or after an exception while reading g_userInfo.
        handler.sendMessage(message);
    }

    /**
     * Built with the no-argument Handler constructor, so it delivers on the Looper of the thread
     * that creates the activity, the main thread. This is why the callbacks post here instead of
     * touching views directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    try {
                        String u_name = et_uname.getText().toString();
                        String u_phone = et_uphone.getText().toString();
                        // Stores the field values as they read now, not as they were sent. The
                        // cast below unboxes the Integer that onResponse put into obj.
                        GlobalVariable.g_userInfo.put("phone", u_phone);
                        GlobalVariable.g_userInfo.put("realname", u_name);
                        GlobalVariable.g_userInfo.put("bevip", (int) (Integer) msg.obj);
                        closeTimer();
                    } catch (Exception e){}
                    // Set after the try, so the button stays disabled even if updating g_userInfo
                    // failed.
                    canSubmit = false;
                    tv_btn_submit.setBackgroundResource(R.drawable.shape_focur_btnsubmit0);
                    tv_btn_submit.setText("手机绑定成功！");
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    tv_btn_submit.setBackgroundResource(R.drawable.shape_focur_btnsubmit1);
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };


}
