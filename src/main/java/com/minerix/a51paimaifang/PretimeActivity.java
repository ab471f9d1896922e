/*
 * Runs a screen for booking a property viewing, with the listing's id, name, community, type and
 * city taken from intent extras. onResume fills name and phone from the global user profile; the
 * submit button validates them against login state and that profile, then posts the booking with
 * OkHttp. Every outcome arrives as a Handler message on the main thread: what 9 shows its text as
 * a toast, and what 1 locks the form and writes the listing id and favourite state to the global
 * cache. The canpretime flag keeps a second submit from starting while one is checked or in
 * flight.
 */
package com.minerix.a51paimaifang;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PretimeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Listing data from the launching intent; fzid and the two ints are also sent with the
     * booking.
     */
    private String fzid, buildingName, community;
    private EditText et_uname, et_uphone;
    private TextView tv_btn_submit, tv_title;
    private boolean canpretime = true;
    private int cityid;
    private int btype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pretime);

        // The intent must carry extras; community must be a non-null string, since the title code
        // calls equals on it.
        Bundle bundle = this.getIntent().getExtras();
        fzid = bundle.getString("fzid");
        buildingName = bundle.getString("name");
        community = bundle.getString("community");
        btype = bundle.getInt("btype");
        cityid = bundle.getInt("cityid");

        tv_btn_submit = this.findViewById(R.id.pt_submit);
        tv_btn_submit.setOnClickListener(this);
        tv_title = this.findViewById(R.id.pt_title);
        et_uname = this.findViewById(R.id.pt_uname);
        et_uphone = this.findViewById(R.id.pt_uphone);

        // With community "A" and name "B" the title is "[A]B"; an empty community gives just "B".
        String title = community;
        if (!title.equals("")) title = "[" + title + "]";
        title += buildingName;
        tv_title.setText(title);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();

        Log.i("onStart","onStart: ");
        try {
            // Refills the fields on each resume, replacing any edits; if "realname" is missing,
            // getString throws and the phone field is left unset.
            et_uname.setText(GlobalVariable.g_userInfo.getString("realname"));
            et_uphone.setText(GlobalVariable.g_userInfo.getString("phone"));
        } catch (Exception ex) {
            Log.e("onStart","onStart: " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending result messages so no toast or view update runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        // Only the submit view registers this listener, so any click here is a submit.
        submitpretime();
    }

    public void submitpretime() {
        // canpretime blocks double submits; every early return and both network callbacks set it
        // back to true, and a successful booking sets it to false for good.
        if (!canpretime) return;
        canpretime = false;

        String uname = et_uname.getText().toString();
        String uphone = et_uphone.getText().toString();
        // What 9 means a toast with the text in obj; this message carries each validation error
        // below.
        Message message = Message.obtain();
        message.what = 9;
        // A name of one character, or an empty field, is rejected before any network work.
        if (uname.length() < 2) {
            message.obj = "称呼的字数太少！";
            handler.sendMessage(message);
            canpretime = true;
            return;
        }

        boolean isNumber = false;
        // An entry counts as a number when it has exactly 11 characters and contains neither '*'
        // nor '.'; only those three checks are made.
        if (uphone.length() == 11 && uphone.indexOf("*") == -1 && uphone.indexOf(".") == -1) isNumber = true;

        if (isNumber) {
            // An empty global user id means nobody is logged in, handled by the else branch below.
            if (!GlobalVariable.userid.equals("")) {
                String savedPhone;
                try {
                    // A profile without the entry counts as empty: no phone bound, or a name
                    // that does not match.
                    savedPhone = GlobalVariable.g_userInfo.optString("phone");
                    if (savedPhone.equals("")) {
                        message.obj = "您还未绑定手机，请先至[个人中心]绑定手机。";
                        handler.sendMessage(message);
                        canpretime = true;
                        return;
                    }
                    // The entered phone and name must both match the profile exactly, so edits
                    // must be saved in the profile first.
                    if (!savedPhone.equals(uphone) || !(GlobalVariable.g_userInfo.optString("realname").equals(uname))) {
                        message.obj = "您欲通过新的姓名或手机号提交预约申请，请先至[个人中心->基本资料]提交新的资料。";
                        handler.sendMessage(message);
                        canpretime = true;
                        return;
                    }
                } catch (Exception e) {
                    canpretime = true;
                    return;
                }
                // Shows a progress toast before the request is queued.
                message.obj = "提交中...";
                handler.sendMessage(message);

                OkHttpClient httpClient = new OkHttpClient.Builder()
                        //定义超时时间
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("oid", GlobalVariable.userid)
                        .add("phone", uphone)
                        .add("name", uname)
                        .add("fzid", fzid)
                        .add("btype", btype + "")
                        .add("cityid", cityid + "")
                        .build();

                Request.Builder builder = new Request.Builder();
                builder.url(GlobalVariable.fzBaseApi + "pretime/uppt");
                Request request = builder.post(requestBody).build();

                Call call = httpClient.newCall(request);

                // OkHttp runs these callbacks off the main thread, so the results go through the
                // Handler instead of touching views here.
                call.enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Re-enables submit so the user can retry after a network error.
                        canpretime = true;
                        Message message = Message.obtain();
                        message.what = 9;
                        message.obj = "看样预约申请提交失败，请等候再试!";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reset before parsing; after a success, the Handler's case 1 sets it back
                        // to false.
                        canpretime = true;
                        String resStr = response.body().string();

                        Message message = Message.obtain();
                        message.what = 9;

                        JSONObject json;
                        try {
                            json = new JSONObject(resStr);
                            // State 0 is success; any other value is reported as a failed booking.
                            if (json.getInt("state") != 0) {
                                message.obj = "看样预约申请提交失败！";
                            } else {
                                // What 1 carries the integer "hasfavorite" from the response to
                                // the Handler.
                                message.what = 1;
                                message.obj = json.getInt("hasfavorite");
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks "state" or "hasfavorite", ends
                            // here with a format error toast.
                            message.obj = "数据格式错误！！";
                        }

                        handler.sendMessage(message);
                    }
                });
            } else {
                Message message2 = Message.obtain();
                message2.what = 9;
                message2.obj = "您还未登录，无法预约看样！";
                handler.sendMessage(message2);
                canpretime = true;
            }
        } else {
            message.obj = "请输入有效的手机号！";
            handler.sendMessage(message);
            canpretime = true;
        }
    }

    //处理提交结果的Handler
    public Handler handler = new Handler() {
        // Created with no Looper on the thread that builds the activity, so messages are handled
        // on the main thread, where views may be changed.
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void handleMessage(@NonNull Message msg) {  //处理子线程传来的语句
            switch (msg.what) {
                case 1:
                    // On success the fields are locked, the button style changes and canpretime
                    // goes back to false, so another tap sends no second booking.
                    canpretime = false;
                    // Changes the button's background to mark the booking as done.
                    tv_btn_submit.setBackgroundResource(R.drawable.shape_focur_btnsubmit0);
                    et_uname.setEnabled(false);
                    et_uphone.setEnabled(false);

                    try { //写入缓存，修改各页面[看样预约]的状态
                        GlobalVariable.g_CacheVar.put("fzid", fzid);
                        // The boxed Integer from the response callback is cast back to int here; a
                        // put error is only printed.
                        GlobalVariable.g_CacheVar.put("hasfavorite", (int)msg.obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getApplicationContext(), "提交成功！",  Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    // Shows whatever text the sender put in obj.
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
}
