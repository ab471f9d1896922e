/*
 * Shows the auction consultation text for one city and links to the financing screen. onCreate
 * reads the city id, shows a loading toast and starts an asynchronous OkHttp request. The OkHttp
 * callback thread writes the parsed pieces into fields and posts a message to the main-thread
 * handler, which copies them into the views. Any network, state or parsing failure becomes a
 * what-9 message that shows an error toast.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DetailZixunActivity extends AppCompatActivity {
    /**
     * Read from the "cityid" extra; it is used both in the request URL and in the extra passed on
     * to JinRongActivity.
     */
    int cityId = 0;
    /**
     * before, ssp and after are written on the OkHttp thread before message 1 is sent, and read
     * only by the handler when it handles that message.
     */
    String before = "";
    String ssp = "";
    String after = "";
    ImageView ivzixun_logo = null;
    private Toast loading = null;
    TextView tv_jrfa;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_zixun);

        cityId = getIntent().getExtras().getInt("cityid");

        // The toast is built once so the network callbacks can cancel the same instance when the
        // request ends.
        loading = Toast.makeText(this,"加载中...",Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER,0,0);
        // The request starts before tv_jrfa is looked up. This is harmless because the handler
        // runs on the main looper only after onCreate returns.
        loadAuctionConsult();

        tv_jrfa = findViewById(R.id.zx_jrfa);
        tv_jrfa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), JinRongActivity.class);
                intent.putExtra("cityid",cityId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages still queued so a late response does not touch the views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and its
     * handleMessage runs on the UI thread.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the content had fewer than two pieces, before and after keep their previous
                // values, which are empty on first load, but the link is still shown with the
                // split text.
                case 1:
                    ((TextView)findViewById(R.id.zx_before)).setText(before);
                    ((TextView)findViewById(R.id.zx_after)).setText(after);
                    tv_jrfa.setVisibility(View.VISIBLE);
                    tv_jrfa.setText(ssp);
                    break;
                case 9: // 错误
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public void loadAuctionConsult() {
        this.loading.show();

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Example: cityId 21 gives fzBaseApi + "detail/getauctionconsult?cityid=21".
        String strApi = GlobalVariable.fzBaseApi+"detail/getauctionconsult?cityid="+cityId;
        Request Rs = new Request.Builder().url(strApi).build();
        client.newCall(Rs).enqueue(new okhttp3.Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                loading.cancel();
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "因网络原因数据加载失败！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                try {
                    Message msg = Message.obtain();
                    JSONObject objs = new JSONObject(response.body().string());
                    // A non-zero state is treated as a server-side failure, and the data object is
                    // not read.
                    if (objs.getInt("state") != 0) {
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    } else {
                        JSONObject data = objs.getJSONObject("data");
                        ssp = data.getString("split");
                        String content = data.getString("content");
                        // The split marker is quoted, so String.split matches it literally; only
                        // the first two pieces are kept.
                        String[] strTemp = content.split(Pattern.quote(ssp));
                        // A content string with no marker gives one piece, so neither field is
                        // overwritten.
                        if (strTemp.length >= 2) {
                            before = strTemp[0];
                            after = strTemp[1];
                        }
                        msg.what = 1;
                    }
                    handler.sendMessage(msg);
                }catch (Exception ex){
                    ex.printStackTrace();
                    handler.obtainMessage(9, "数据加载失败，请稍后再试！").sendToTarget();
                }
            }
        });
    }
}
