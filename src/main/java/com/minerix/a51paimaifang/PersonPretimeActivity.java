/*
 * Lists entries tied to the user's bound phone number and loads more rows each time the list is
 * scrolled to its end. loadPretimeList sends the number of rows already held as an offset. Its
 * callback parses the returned JSON on OkHttp's background thread and passes the new rows, or an
 * error text, to the handler. The handler appends the rows to ptList and refreshes the adapter on
 * the main thread. Each row is flagged when its fzID equals the fzid passed in the launching
 * intent, and tapping a row opens Detail123Activity for that row's fzID.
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonPretimeActivity extends AppCompatActivity
                        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    ListView lv_ptList;
    person_pretime_Adapter ptAdapter = null;
    /**
     * Backs the adapter by reference and only grows by appending, so click positions index
     * straight into it.
     */
    List<person_pretime_item> ptList = new ArrayList<>();

    String targetFZID; //与该FZID相同的条目需标记

    RelativeLayout rlCtrl;

    Toast loading;

    /**
     * Sent as the total parameter, so each request asks for rows after those already shown; it
     * grows by the size of every page received.
     */
    int totalcnts = 0; //已加载的条数
    boolean beLoading = false; //请求中，不再重复请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_pretime);

        // One toast is reused for every request: it is shown as a request starts and cancelled in
        // either callback.
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG) ;
        loading.setGravity(Gravity.CENTER, 0, 0);

        lv_ptList = findViewById(R.id.pretime_list);
        lv_ptList.setOnItemClickListener(this);
        lv_ptList.setOnScrollListener(this);

        rlCtrl = findViewById(R.id.rl_nodata);

        Bundle bundle = getIntent().getExtras();
        // The "fzid" extra is kept so that each row built later can be compared against it.
        targetFZID = bundle.getString("fzid");

        loadPretimeList();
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

    public void loadPretimeList() {
        try {
            // If the user info has no phone key, getString throws and the outer catch only logs
            // it, so nothing loads and no toast is shown.
            String phone = GlobalVariable.g_userInfo.getString("phone");
            // An empty phone shows the bind-phone toast and sends no request.
            if (phone.equals(""))   {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "该功能需要先绑定手机号！";

                handler.sendMessage(msg);

                return;
            }
            // The offset asked for is only asked for once, until its page is in.
            if (beLoading) return;

            beLoading = true;
            loading.show();
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();

            // Example: with 15 rows already shown, the URL carries total=15 along with the phone
            // and terminal values.
            String urlStr = GlobalVariable.fzBaseApi + "pretime/uptlist?phone=" + phone + "&total=" + totalcnts + "&fzterminal=" + GlobalVariable.fzterminal;
            Request request = new Request.Builder().url(urlStr).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    loading.cancel();
                    beLoading = false;
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    loading.cancel();

                    try {
                        Message msg = Message.obtain();

                        // A body that is not JSON, or a row missing a key, throws into the catch,
                        // which sends the failure toast and still reaches the beLoading reset.
                        JSONObject jsonObj = new JSONObject(response.body().string());
                        int state = jsonObj.getInt("state");
                        if (state != 0) {
                            msg.what = 9;
                            msg.obj = "数据加载失败，请稍后再试！";
                        }   else {
                            JSONArray jsonArr = jsonObj.getJSONArray("data");

                            int len = jsonArr.length();
                            // The rows go to ptList on the main thread, in the handler.
                            List<person_pretime_item> rows = new ArrayList<>();
                            for (int i = 0; i < len; i ++) {
                                JSONObject item = jsonArr.getJSONObject(i);

                                String fzID = item.getString("fzID");
                                String bedone = "";
                                // bedone 1 reads as handled and 0 as in progress; any other value
                                // leaves the status text empty.
                                int done = item.getInt("bedone");
                                if (done == 1)  bedone = "已处理.";
                                else if (done == 0) bedone = "处理中...";

                                person_pretime_item bdItem = new person_pretime_item(fzID,
                                                                                        item.getString("thumb"),
                                                                                        item.getString("house"),
                                                                                        item.getString("time"),
                                                                                        bedone,
                                                                                        targetFZID.equals(fzID));
                                rows.add(bdItem);
                            }
                            // An empty page adds 0, so a later scroll to the end asks again at the
                            // same offset.
                            totalcnts += len;

                            msg.what = 1;
                            msg.obj = rows;
                        }

                        handler.sendMessage(msg);
                    }   catch (Exception e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(9, "数据加载失败，请稍后再试！"));
                    }
                    // Reset after the message is queued, whether parsing worked or not, so the
                    // next scroll can ask again.
                    beLoading = false;
                }
            });
        }   catch (Exception e)    {
            e.printStackTrace();
        }
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    ptList.addAll((List<person_pretime_item>) msg.obj);
                    // If the first page brings no rows, ptList stays empty and the no-data block
                    // is shown instead of the list.
                    if (ptList.size() == 0) rlCtrl.setVisibility(View.VISIBLE);
                    else    lv_ptList.setVisibility(View.VISIBLE);

                    // The adapter is built once over ptList itself; later pages only need
                    // notifyDataSetChanged.
                    if (ptAdapter == null)  {
                        ptAdapter = new person_pretime_Adapter(PersonPretimeActivity.this, R.layout.person_pretime_item, ptList);
                        lv_ptList.setAdapter(ptAdapter);
                    }

                    ptAdapter.notifyDataSetChanged();
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(getApplicationContext(), Detail123Activity.class);

        // buildingType is always sent as "0" from this screen, whatever the row.
        intent.putExtra("fzID", ptList.get(position).getFzID());
        intent.putExtra("buildingType", "0");

        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Only a scroll that stops with the last row on screen asks for more; with 20 rows,
            // last visible position 19 equals getCount() - 1.
            if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                loadPretimeList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }
}
