/*
 * Shows a list of title-and-content documents fetched from the server, picking which document set
 * to load from the integer "docType" extra in the launching Intent. Each load method sends an
 * asynchronous OkHttp GET and parses a JSON reply into tcList on OkHttp's callback thread. It then
 * posts a Message to the handler, which does every UI step on the main thread: binding or
 * refreshing the adapter, opening an item's detail screen, or showing a toast. The what codes the
 * handler acts on are 1 (data loaded), 2 (item tapped, obj is the row position) and 9 (error, obj
 * is the toast text).
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself as the ListView's item-click listener, so row taps reach
 * onItemClick and then go through the handler rather than starting screens directly.
 */
public class OnlineQAActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * Stays null until the first successful load, when the handler creates it and attaches it to
     * lv_goodqa.
     */
    private title_content_Adapter tcAdapter=null;
    /**
     * The same list instance is handed to the adapter, so rows appended by the network callbacks
     * appear once notifyDataSetChanged runs on the main thread.
     */
    private ArrayList<title_content_item> tcList=new ArrayList<title_content_item>();
    private ListView lv_goodqa;
    private int docType;    //docType文档类型1普通知识库  2使用说明  3免责声明 4隐私协议

    /**
     * Every message arrives on the main thread, so this is the one place that may touch views or
     * start activities for results produced on background threads.
     */
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:     //常见问题加载完毕
                    // Creating the adapter lazily means an activity whose load fails never gets an
                    // adapter, and its list stays empty.
                    if(tcAdapter==null){
                        tcAdapter=new title_content_Adapter(OnlineQAActivity.this,R.layout.title_content_item,tcList);
                        lv_goodqa.setAdapter(tcAdapter);
                    }
                    tcAdapter.notifyDataSetChanged();
                    break;
                case 2:     //常见问题ListItem点击，查看详情
                    // onItemClick stores the position as a boxed Integer, and the cast unboxes it
                    // back to the adapter index into tcList.
                    int pos = (int) msg.obj;

                    title_content_item item = tcList.get(pos);
                    Intent intent=new Intent(getApplicationContext(), TitleContentItemActivity.class);
                    intent.putExtra("title",item.getTitle());
                    intent.putExtra("content",item.getTxt());
                    // The detail screen gets a one-based sequence number, so tapping the third row
                    // (position 2) passes sn = 3.
                    intent.putExtra("sn",pos+1);
                    startActivity(intent);
                    break;
                case 9:
                    // obj carries the text chosen by the sender, either a network-failure message
                    // or a load-failure message.
                    Toast.makeText(getApplicationContext(),(String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_qa);

        Bundle bundle = getIntent().getExtras();
        // The value chooses the endpoint: 1 fm/knowledges, 2 fm/help, 3 fm/mzsm, 4 fm/ysprotocol.
        // Any other value starts no request, and the screen stays empty.
        docType = bundle.getInt("docType");

        lv_goodqa=findViewById(R.id.history_gqa);
        lv_goodqa.setOnItemClickListener(this);

        switch (docType){
            case 1:
                loadNormalKnowledge();
                break;
            case 2:
                loadShiYongShuoMing();
                break;
            case 3:
                loadMianZeShenMing();
                break;
            case 4:
                loadYSProtocol();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every queued message and callback, so a result already posted while the activity
        // was closing does not refresh views or start an activity afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The four load methods differ only in the URL path and, for this one, the array key "klist"
     * instead of "doclist". A change to parsing or error handling must be made in all four.
     */
    public void loadNormalKnowledge(){
        // 1. 初始化创建okhttp的client
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS) //设置读取超时时间
                .build();

        // 2、构造一个请求对象
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "fm/knowledges")
                .build();

        // 3、使用client的newCall发起请求
        // 4. 异步： call.enqueue(); 可以传入回调参数
        Call call = client.newCall(request);
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread. That is why
        // results go back through handler messages and not through direct view calls.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when the request itself fails, such as an unreachable host or the
                // 30-second read timeout, before any reply body exists.
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "网络延迟！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Message msg = Message.obtain();
                    // OkHttp also delivers HTTP error statuses to onResponse, so the body is
                    // parsed whatever the status code. A body that is not JSON throws here and
                    // lands in the catch.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // The server reports success with state 0. Any other value, such as 1,
                    // produces the load-failure toast and leaves tcList untouched. A missing
                    // "state" key throws and ends up at the same toast through the catch.
                    if(jsonObject.getInt("state")!=0){   //数据加载失败
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    }
                    else{
                        // Each array element must hold string fields "title" and "content". An
                        // empty array adds nothing but still sends what=1, so the adapter is bound
                        // to an empty list.
                        JSONArray array = jsonObject.getJSONArray("klist");
                        int count = array.length();
                        title_content_item item;
                        for(int i=0; i<count; i++){
                            JSONObject obj = array.getJSONObject(i);
                            item=new title_content_item(obj.getString("title"),obj.getString("content"));
                            tcList.add(item);
                        }
                        msg.what = 1;
                    }
                    // Sent only when parsing succeeds. If the JSON is malformed or a field is
                    // missing, the catch below toasts the failure instead. Entries added before
                    // the failure stay in tcList but are not shown until a later what=1 message.
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // obtainMessage binds the message to this handler, so sendToTarget delivers a
                    // what=9 toast just as the explicit Message path does.
                    handler.obtainMessage(9, "数据加载失败，请稍后再试！").sendToTarget();
                }
            }
        });
    }

    /**
     * Loads the help document from fm/help. Its reply lists entries under "doclist" and is parsed
     * exactly like the knowledge list.
     */
    public void loadShiYongShuoMing(){
        // 1. 初始化创建okhttp的client
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS) //设置读取超时时间
                .build();

        // 2、构造一个请求对象
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "fm/help")
                .build();

        // 3、使用client的newCall发起请求
        // 4. 异步： call.enqueue(); 可以传入回调参数
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "网络延迟！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Message msg = Message.obtain();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if(jsonObject.getInt("state")!=0){   //数据加载失败
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    }
                    else{
                        // Entries are appended to tcList in server order, so row position N maps
                        // to element N of this array.
                        JSONArray array = jsonObject.getJSONArray("doclist");
                        int count = array.length();
                        title_content_item item;
                        for(int i=0; i<count; i++){
                            JSONObject obj = array.getJSONObject(i);
                            item=new title_content_item(obj.getString("title"),obj.getString("content"));
                            tcList.add(item);
                        }
                        msg.what = 1;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(9, "数据加载失败，请稍后再试！").sendToTarget();
                }
            }
        });
    }

    /**
     * Loads the disclaimer document from fm/mzsm, using the same request, the same "doclist"
     * parsing and the same error messages as the help loader.
     */
    public void loadMianZeShenMing(){
        // 1. 初始化创建okhttp的client
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS) //设置读取超时时间
                .build();

        // 2、构造一个请求对象
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "fm/mzsm")
                .build();

        // 3、使用client的newCall发起请求
        // 4. 异步： call.enqueue(); 可以传入回调参数
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "网络延迟！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Message msg = Message.obtain();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if(jsonObject.getInt("state")!=0){   //数据加载失败
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    }
                    else{
                        JSONArray array = jsonObject.getJSONArray("doclist");
                        int count = array.length();
                        title_content_item item;
                        for(int i=0; i<count; i++){
                            JSONObject obj = array.getJSONObject(i);
                            item=new title_content_item(obj.getString("title"),obj.getString("content"));
                            tcList.add(item);
                        }
                        msg.what = 1;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(9, "数据加载失败，请稍后再试！").sendToTarget();
                }
            }
        });
    }

    /**
     * Loads the privacy document from fm/ysprotocol. Only the path differs from the other
     * "doclist" loaders.
     */
    public void loadYSProtocol(){
        // 1. 初始化创建okhttp的client
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS) //设置读取超时时间
                .build();

        // 2、构造一个请求对象
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "fm/ysprotocol")
                .build();

        // 3、使用client的newCall发起请求
        // 4. 异步： call.enqueue(); 可以传入回调参数
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "网络延迟！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Message msg = Message.obtain();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if(jsonObject.getInt("state")!=0){   //数据加载失败
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    }
                    else{
                        JSONArray array = jsonObject.getJSONArray("doclist");
                        int count = array.length();
                        title_content_item item;
                        for(int i=0; i<count; i++){
                            JSONObject obj = array.getJSONObject(i);
                            item=new title_content_item(obj.getString("title"),obj.getString("content"));
                            tcList.add(item);
                        }
                        msg.what = 1;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(9, "数据加载失败，请稍后再试！").sendToTarget();
                }
            }
        });
    }

    /**
     * Runs on the main thread but still hands off to the handler, which reads the tapped row from
     * tcList by this position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message msg = Message.obtain();
        msg.what = 2;
        // position is autoboxed into an Integer because Message.obj holds an Object.
        msg.obj = position;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        Message msg = Message.obtain();
        msg.what = 3;
        handler.sendMessage(msg);
    }
}
