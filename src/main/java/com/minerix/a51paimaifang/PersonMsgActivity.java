/*
 * Shows the signed-in user's messages as a list that grows one page at a time as the user scrolls
 * to the bottom. loadMsgList asks the server for page pageIndex + 1 over OkHttp. Its callback runs
 * on a background thread, parses the JSON rows and passes them to the handler as a message with
 * what 1, or passes an error text with what 9. The handler appends the rows on the main thread and
 * sets up the adapter the first time. Stopping a scroll with the last row visible calls
 * loadMsgList again, and tapping a row opens a detail or profile screen chosen by the row's fzID.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.NotNull;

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

public class PersonMsgActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    ListView  lv_msg_list;
    person_msg_Adapter msgAdapter = null;
    /**
     * Backs the adapter by reference and only grows by appending, so a position from onItemClick
     * indexes straight into it.
     */
    ArrayList<person_msg_item> msgList = new ArrayList<>();

    RelativeLayout rlCtrl;

    /**
     * Count of full pages already taken, starting at zero; requests send pageIndex + 1, so the
     * first call asks for page 1.
     */
    int pageIndex = 0;
    /**
     * Starts at 20 so that the first call passes the under-20 check below.
     */
    int lastPageCnts = 20;
    boolean beLoading = false;

    /**
     * One toast is reused for every request: it is shown as a request starts and cancelled in
     * either callback.
     */
    Toast loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_msg);

        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG) ;
        loading.setGravity(Gravity.CENTER, 0, 0);

        lv_msg_list = findViewById(R.id.msg_list);
        lv_msg_list.setOnItemClickListener(this);
        lv_msg_list.setOnScrollListener(this);

        rlCtrl = findViewById(R.id.rl_nodata);

        loadMsgList();

        // The unread count is cleared as soon as the screen opens, before the first page has
        // arrived.
        GlobalVariable.g_msgCounts = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void loadMsgList() {
        // With no user id, only the not-logged-in toast is shown and no request goes out.
        if (GlobalVariable.userid.equals(""))   {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "您还未登录，无法使用相应功能！";

            handler.sendMessage(msg);

            return;
        }
        // Once a page comes back with fewer than 20 rows, no more paging requests go out for the
        // life of this activity; a full page of exactly 20 keeps paging open.
        // beLoading stays true until the page asked for is in, so a page is asked for only once.
        if (lastPageCnts < 20 || beLoading)  return;

        beLoading = true;
        loading.show();
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        // Example: with pageIndex 2 the URL asks for pi=3, with the user id as oid.
        String urlStr = GlobalVariable.fzBaseApi + "user/msglist?pi=" + (pageIndex + 1) + "&oid=" + GlobalVariable.userid;
        Request request = new Request.Builder().url(urlStr).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                loading.cancel();
                beLoading = false;

                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "因网络原因数据加载失败！";

                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                loading.cancel();

                try {
                    Message msg = Message.obtain();

                    // A body that is not JSON, or a row missing a key, throws into the catch
                    // below, which still sends a toast and reaches the beLoading reset.
                    JSONObject jsonObj = new JSONObject(response.body().string());

                    int state = jsonObj.getInt("state");
                    if (state == 0)     {
                        JSONArray jsonArr = jsonObj.getJSONArray("data");

                        int len = jsonArr.length();
                        // The rows go to msgList on the main thread, in the handler.
                        ArrayList<person_msg_item> rows = new ArrayList<>();
                        for (int i = 0; i < len; i++)   {
                            JSONObject item = jsonArr.getJSONObject(i);

                            // A row counts as read only when its readed field is exactly 1.
                            rows.add(new person_msg_item(item.getString("fzID"),
                                                                item.getString("msg"),
                                                                item.getString("msgid"),
                                                                item.getInt("readed") == 1));
                        }
                        lastPageCnts = len; //最后一文返回的数据量
                        // The cursor must advance here with a full page, or the next scroll would
                        // ask for the same 20 rows again.
                        if (lastPageCnts == 20) pageIndex ++; //批处理完毕后，让游标指向下一文

                        msg.what = 1;
                        msg.obj = rows;
                    }   else {
                        // Any non-zero state shows the generic failure toast and keeps the page
                        // counters as they were.
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    }

                    handler.sendMessage(msg);
                }   catch (Exception e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(9, "数据加载失败，请稍后再试！"));
                }
                beLoading = false;
            }
        });
    }

    /**
     * msg.what 1 appends the page of rows in msg.obj to msgList and refreshes the list; 9 shows
     * msg.obj as a short toast. msgList and the adapter are only changed here, on the main thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    msgList.addAll((ArrayList<person_msg_item>) msg.obj);
                    // An empty first page leaves msgList empty, so the no-data block is shown
                    // instead of the list.
                    if (msgList.size() == 0)    rlCtrl.setVisibility(View.VISIBLE);
                    else    lv_msg_list.setVisibility(View.VISIBLE);

                    // The adapter is built once over msgList itself; later pages only need
                    // notifyDataSetChanged.
                    if (msgAdapter == null) {
                        msgAdapter = new person_msg_Adapter(PersonMsgActivity.this, R.layout.person_msg_item, msgList);

                        lv_msg_list.setAdapter(msgAdapter);
                    }

                    msgAdapter.notifyDataSetChanged();
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        person_msg_item msgItem = msgList.get(position);
        String msgFZID = msgItem.getFzID();
        // Rows whose fzID has three characters or fewer open nothing; "-100" has four, so it
        // passes this check and opens the profile screen below.
        if (msgFZID.length() <= 3)  return;

        Intent intent;
        if (msgFZID.equals("-100"))     { //进入完善资料的页面，不需要该条消息的房源内容！
            intent = new Intent(getApplicationContext(), PersonDatumActivity.class);
        }   else    {
            intent = new Intent(getApplicationContext(), Detail123Activity.class);
            intent.putExtra("fzID", msgFZID);
            intent.putExtra("buildingType", "0");
        }

        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Only a scroll that stops with the last row on screen asks for more; with 20 rows,
            // last visible position 19 equals getCount() - 1 and calls loadMsgList.
            if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                loadMsgList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }
}
