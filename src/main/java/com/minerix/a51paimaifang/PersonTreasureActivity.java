/*
 * Shows a list of houses, grouped under day headings, to users whose bevip value is at least 2.
 * loadTrsList first checks the stored user info. It then requests the list for the user id, the
 * cities in GlobalVariable.focurCityList and the day before today. On OkHttp's background thread,
 * each returned house is sorted into yesterday, today or other by the date that the response's day
 * object gives for its fzID. trsDataList is rebuilt as title rows, each followed by its houses,
 * and a message with what 1 tells the handler on the main thread to show either the list or the
 * no-data block. Tapping a house opens its detail screen; tapping a title row does nothing.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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

public class PersonTreasureActivity extends AppCompatActivity
                            implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout ll_nodata;
    private TextView tv_btn_pinfo;

    private ListView lv_trsList;

    private Toast loading;

    /**
     * Indexed by getTreasueTitle: 0 is yesterday, 1 is today and 2 is tomorrow; the list puts
     * index 2 above the houses dated neither yesterday nor today.
     */
    private String[] groupTitle = new String[]{"昨 天", "今 天", "明天"};

    private house_list_Adapter trsAdapter = null;
    /**
     * Holds title rows and house rows together, in display order; the adapter reads it by
     * reference.
     */
    private List<house_list_item> trsDataList = new ArrayList<house_list_item>();

    private fzUtils util = new fzUtils();

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    // When a response has no houses, trsDataList is left as it was, so on a first
                    // load the list is hidden here and the tip text is shown.
                    if (trsDataList.size() == 0)   {
                        ll_nodata.setVisibility(View.VISIBLE);
                        lv_trsList.setVisibility(View.GONE);

                        ((TextView) findViewById(R.id.no_trs_tips)).setText("目前没有筛选到捡漏房源。每天更新，持续关注！");
                    }   else {
                        ll_nodata.setVisibility(View.GONE);
                        lv_trsList.setVisibility(View.VISIBLE);

                        // The adapter is built once over trsDataList itself; later loads only need
                        // notifyDataSetChanged.
                        if (trsAdapter == null)   {
                            trsAdapter = new house_list_Adapter(PersonTreasureActivity.this, R.layout.house_list_item, trsDataList);
                            lv_trsList.setAdapter(trsAdapter);
                        }

                        trsAdapter.notifyDataSetChanged();
                    }
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_treasure);

        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG) ;
        loading.setGravity(Gravity.CENTER, 0, 0);

        ll_nodata = findViewById(R.id.no_right_block);
        lv_trsList = findViewById(R.id.trs_list);
        tv_btn_pinfo = findViewById(R.id.submit_pinfo_btn);

        lv_trsList.setOnItemClickListener(this);
        // The button is the way to the profile screen for users below bevip 2, and it is hidden
        // for everyone else.
        tv_btn_pinfo.setOnClickListener(this);

        ((TextView) findViewById(R.id.treasure_tips)).setText("捡漏房源：是智能筛选出的拍卖快要结束，但报名人数极少甚至无人报名的房源。这样的房源容易低价拍到。可以查看最近3天筛选出的捡漏房源。注：捡漏房源并非每天都有。");

        loadTrsList();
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

    public void loadTrsList() {
        try {
            JSONObject obj = GlobalVariable.g_userInfo;
            // getInt throws if bevip is missing; the catch only logs it, so the request below
            // still goes out.
            int bevip = obj.getInt("bevip");
            // Below 2, the no-data block is shown with its button still visible and no request is
            // made; at 2 or more the button is hidden.
            if (bevip < 2)  {
                ll_nodata.setVisibility(View.VISIBLE);
                return;
            }   else {
                tv_btn_pinfo.setVisibility(View.GONE);
            }
        }   catch (Exception e) {
            e.printStackTrace();
        }

        loading.show();
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();

        // The day parameter is the deltaDay(-1) value, the same string later compared as
        // yesterday's date.
        String urlStr = GlobalVariable.fzBaseApi + "user/tslist?oid=" + GlobalVariable.userid + "&focurlist=" + fzUtils.formatFocurList(GlobalVariable.focurCityList) + "&day=" + util.deltaDay(-1);
        Request request = new Request.Builder().url(urlStr).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                loading.cancel();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response)  throws IOException {
                loading.cancel();

                try {
                    Message msg = Message.obtain();

                    JSONObject jsonObj = new JSONObject(response.body().string());
                    int state = jsonObj.getInt("state");
                    if (state != 0) {
                        msg.what = 9;
                        msg.obj = "数据加载失败，请稍后再试！";
                    }   else {
                        String yestDay = util.deltaDay(-1);//昨天日期;
                        String todayDay = util.deltaDay(0);//今天日期;

                        JSONArray jsonArr = jsonObj.getJSONArray("data");
                        int len = jsonArr.length();
                        if (len > 0)    {
                            List<house_list_item> yestList = new ArrayList<house_list_item>();
                            List<house_list_item> todayList = new ArrayList<house_list_item>();
                            List<house_list_item> otherList = new ArrayList<house_list_item>();

                            // If a house's fzID has no entry in the day object, getString throws
                            // and the whole response ends in the catch with nothing shown.
                            JSONObject dayObj = jsonObj.getJSONObject("day");

                            for (int i = 0; i < len; i ++) {
                                JSONObject item = jsonArr.getJSONObject(i);
                                house_list_item hliItem = util.hliJson(item);

                                String curDay = dayObj.getString(item.getString("fzID"));
                                // Example: when yesterday's string matches a house's date, it goes
                                // under the yesterday title; a date matching neither yesterday nor
                                // today goes under title 2.
                                if (curDay.equals(yestDay)) {
                                    yestList.add(hliItem);
                                }   else if (curDay.equals(todayDay)) {
                                    todayList.add(hliItem);
                                }   else {
                                    otherList.add(hliItem);
                                }
                            }

                            // Cleared only when the response has houses, then rebuilt as title 2
                            // with the other houses, title 1 with today's and title 0 with
                            // yesterday's; a title is added even when its group is empty.
                            trsDataList.clear();

                            trsDataList.add(getTreasueTitle(2));
                            trsDataList.addAll(otherList);
                            trsDataList.add(getTreasueTitle(1));
                            trsDataList.addAll(todayList);
                            trsDataList.add(getTreasueTitle(0));
                            trsDataList.addAll(yestList);
                        }

                        // what 1 carries no rows; the handler reads trsDataList directly.
                        msg.what = 1;
                    }

                    handler.sendMessage(msg);
                }   catch (Exception e) {
                    // Parse errors are only logged; no toast is sent, so the screen keeps what it
                    // showed before.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a heading row whose fzID is GlobalVariable.hGroupTitleFlag, which onItemClick uses to
     * skip it, and whose title comes from groupTitle[dayType], so dayType must be 0, 1 or 2.
     */
    public house_list_item getTreasueTitle(int dayType)  {
        return new house_list_item(GlobalVariable.hGroupTitleFlag, "", "", "", "", "", "", "", false, false,
                groupTitle[dayType], "", "", "", "", "", "", 0, 0, 0);

    }

    @Override
    public void onClick(View view) {
        // Only the submit button is handled; it opens the profile screen.
        switch (view.getId()) {
            case R.id.submit_pinfo_btn:
                Intent intent = new Intent(getApplicationContext(), PersonDatumActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        house_list_item trsItem = trsDataList.get(position);

        String fzID = trsItem.getFzID();
        // Group title rows (fzID GlobalVariable.hGroupTitleFlag) are ignored on click.
        if (fzID.equals(GlobalVariable.hGroupTitleFlag))  return;

        Intent intent = new Intent(getApplicationContext(), Detail123Activity.class);
        intent.putExtra("fzID", fzID);
        // Unlike the other two lists, buildingType comes from the row itself rather than a fixed
        // "0".
        intent.putExtra("buildingType", trsItem.getBuildingType());

        startActivity(intent);
    }
}
