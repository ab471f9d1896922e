/*
 * Fetches a city's loan scheme text from the server and shows it in a text view. onCreate reads
 * the city id from the launching intent, prepares a centered loading toast and starts an
 * asynchronous OkHttp request. The callback runs off the main thread, so it stores the result in
 * the shared content field and posts a message to the handler, which updates the view or shows an
 * error toast on the main thread. onDestroy clears queued messages so no update arrives after the
 * activity is gone.
 */
package com.minerix.a51paimaifang;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class JinRongActivity extends AppCompatActivity {
    int cityId=0;
    String content="";
    private Toast loading = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jin_rong);
        Bundle b = getIntent().getExtras();
        // A missing cityid key yields 0, which is then sent as the query value.
        cityId=b.getInt("cityid");
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER,0,0);
        this.loadLoanScheme();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Built without an explicit Looper, so it binds to the thread constructing the activity, the
     * main thread, and handleMessage runs there; what 9 carries the toast text in obj, while what
     * 1 carries nothing and reads content instead.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 9://Toast
                    Toast.makeText(getApplicationContext(),(String)msg.obj,Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    TextView jrfa= findViewById(R.id.zx_jrfa);
                    jrfa.setText(content);
                    break;
            }
        }
    };
    public void loadLoanScheme(){
        loading.show();
        OkHttpClient client = new OkHttpClient.Builder()
                //读取超时
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // cityId is an int, so appending it to the query string needs no escaping.
        String url=GlobalVariable.fzBaseApi+"detail/getloanscheme?cityid="+cityId;
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call=client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The loading toast is cancelled on both outcomes before any message is posted.
                loading.cancel();
                Message message=Message.obtain();
                message.what=9;
                message.obj="因网络原因数据加载失败！";
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                try {
                    Message message=Message.obtain();
                    JSONObject obj = new JSONObject(response.body().string());
                    if(obj.getInt("state")!=0){
                        message.what=9;
                        message.obj="数据加载失败，请稍后再试！";
                    }else{
                        // content must be written before sendMessage below so the handler reads
                        // the new value; a non-zero state leaves the previous text in place.
                        content=obj.getString("data");
                        message.what=1;
                    }
                    handler.sendMessage(message);
                }catch (Exception ex){
                    ex.printStackTrace();
                    handler.obtainMessage(9, "数据加载失败，请稍后再试！").sendToTarget();
                }
            }
        });
    }
}
