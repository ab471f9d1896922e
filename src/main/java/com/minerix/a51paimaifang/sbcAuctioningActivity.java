/*
 * Shows a paged list of auction listings that loads from a server and can be narrowed by county,
 * by metro or by school. loadHouseList posts a form request for page pageIndex. The OkHttp
 * callback hands the reply to the main thread, where praseJsonByPost parses the rows into
 * tmpItemList and sends message 1. The handler then appends those rows to houseItemList and
 * switches between the list and the no-data layout. Filter callbacks and onResume clear the list
 * and counters through reInitDataList before loading again, and listCall both blocks overlapping
 * requests and marks which reply is current. A separate request fills the area menu and its county
 * ids, and scrolling to the last row asks for the next page.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sbcAuctioningActivity extends AppCompatActivity implements
        fmFilterDialog.filterBarItemClick,AbsListView.OnScrollListener {
    /**
     * Rows the adapter shows; only message 1 in the handler adds to it, and reInitDataList clears
     * it.
     */
    private List<house_list_item> houseItemList = new ArrayList<house_list_item>();
    /**
     * Staging list filled by praseJsonByPost and emptied once its rows are moved into
     * houseItemList.
     */
    private List<house_list_item> tmpItemList = new ArrayList<house_list_item>();
    private ListView lv_houseList;
    private AdapterView.OnItemClickListener itemClick;
    private house_list_Adapter houseListAdapter = null;
    /**
     * Row count of the last page received; it starts at 20 so the first load passes, and any
     * smaller value stops further loads until reset. For example, a reply with 7 rows sets it to
     * 7, and the next scroll to the bottom only shows a toast.
     */
    private int lastPageCnts = 20;	//一页最多显示20个
    /**
     * Next page to request, counted from 1; it grows only after a successful parse.
     */
    private int pageIndex = 1;
    /** The page request in flight, null when none; a reply of any other request is dropped. */
    private Call listCall = null;
    private RelativeLayout rl_no_data;
    public GlobalVariable gvObject;
    private Toast loading;

    FzheadView fzHead;
    fmFilterDialog fzFilterBar;
    ArrayList<fmFilterItem> filterAreaList = null;
    /**
     * Position in both filterAreaList and filter_county_list; 0 picks the id 0 slot.
     */
    int	filter_area_index = 0;
    /**
     * County ids aligned with the area menu: slot 0 holds 0 beside the placeholder title, and slot
     * i+1 holds the id of name i.
     */
    int[] filter_county_list = null;
    boolean filter_be_metro = false;
    boolean filter_be_school = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbc_auctioning);
        // 显示给用户
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER, 0,0);

        gvObject = (GlobalVariable)getApplication();
        fzHead = new FzheadView(this).init();

        rl_no_data = findViewById(R.id.hl_no_result);
        lv_houseList = findViewById(R.id.house_list);
        lv_houseList.setOnScrollListener(this);
        houseListAdapter = new house_list_Adapter(this,R.layout.house_list_item,houseItemList);
        lv_houseList.setAdapter(houseListAdapter);
        regItemClickEvent();
        lv_houseList.setOnItemClickListener(itemClick);
        //构建二级筛选菜单栏
        fzFilterBar = new fmFilterDialog(this);
        fzFilterBar.setItemClickListener(this);
        // A single 0 entry lets loadHouseList build its request before the county list has
        // arrived.
        filter_county_list = new int[1];
        filter_county_list[0] = 0;

        // Both requests run in parallel, so the first page always uses county id 0.
        loadHouseList();
        loadCountyList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fzHead.setMsgTips();
        // When the flag at index 2 is set, the area goes back to slot 0 and both lists reload from
        // page 1; the metro and school flags keep their values.
        if(GlobalVariable.beRefreshPage[2]) {
            GlobalVariable.resetBeRefreshPage(0);
            filter_area_index = 0;
            filter_county_list = new int[1];
            filter_county_list[0] = 0;
            fzFilterBar.resetItemTitle();
            reInitDataList();
            loadHouseList();
            loadCountyList();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops queued messages and posted parses so none reach the views after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
    }

    /***************************  读取指定城市的区域列表    *************************************************/
    private void loadCountyList() {
        int gps_city_id = 0;
        try {
            // If gpsCityId can't be read, message 9 shows a toast and no request is made.
            gps_city_id = GlobalVariable.g_userInfo.getInt("gpsCityId");
        }catch (Exception e){
            Message msg =Message.obtain();
            msg.what = 9;
            msg.obj = "读取地区信息失败！";
            handler.sendMessage(msg);
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        String address = GlobalVariable.fzBaseApi+"focus/focurcounties"+"?oid="+GlobalVariable.userid+"&gpscity="+gps_city_id;
        Request request = new Request.Builder()
                .url(address)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", Thread.currentThread().getName() + "结果  " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Parsing runs on the OkHttp thread; a failed request is only logged, so the menu
                // keeps its old entries.
                praseCountyList(response.body().string());
            }
        });
    }

    //解析区域列表数据
    public void praseCountyList(String jsStr){
        try {
            JSONObject retObj = new JSONObject(jsStr);
            int ret_state = retObj.getInt("state");
            // A nonzero state leaves filterAreaList and filter_county_list as they were and toasts
            // the server message.
            if (ret_state != 0) {
                Message msg =Message.obtain();
                msg.what = 9;
                msg.obj = retObj.getString("message");
                handler.sendMessage(msg);
            } else {
                //获取链表数据
                JSONArray names = retObj.getJSONArray("names");
                JSONArray ids = retObj.getJSONArray("ids");
                // Both arrays are rebuilt together so menu row k maps to filter_county_list[k].
                // For example, names [A,B] with ids [5,8] give titles [placeholder,A,B] and ids
                // [0,5,8].
                filterAreaList = new ArrayList<fmFilterItem>();
                filterAreaList.add(new fmFilterItem("选择区域"));
                int areaCnts = names.length();
                filter_county_list = new int[areaCnts + 1];
                filter_county_list[0] = 0;
                for(int i = 0; i < areaCnts; i++){
                    filterAreaList.add(new fmFilterItem((String) names.get(i)));
                    filter_county_list[i+1] = (Integer) ids.get(i);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //刷新rcv - Listview
    public void reInitDataList(){
        // Resetting lastPageCnts to 20 lifts the end-of-list stop. Clearing listCall makes
        // praseJsonByPost drop any reply still on its way, because that reply's Call no longer
        // matches.
        pageIndex = 1;
        lastPageCnts = 20;
        listCall = null;
        houseItemList.clear();
        tmpItemList.clear();
        houseListAdapter.notifyDataSetChanged();
        returnToTop();
    }

    //加载列表数据
    public void loadHouseList(){
        //无区域列表
        if (filter_area_index >= filter_county_list.length)
            return;
        if(lastPageCnts < 20){
            Toast.makeText(this,"没有数据了.",Toast.LENGTH_SHORT).show();
            return;
        }
        // The page asked for is still coming: asking again would bring the same rows twice.
        if (listCall != null)
            return;
        loading.show();	// 显示加载中！
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        String address = GlobalVariable.fzBaseApi+"fm/auctioningList";
        // pi carries the page, countyid the id at filter_area_index, and bemetro and onlyschool
        // the flags as 1 or 0.
        FormBody requestBody = new FormBody.Builder()
                .add("pi",""+pageIndex)
                .add("property","2")
                .add("focurlist", fzUtils.formatFocurList(GlobalVariable.focurCityList))
                .add("fzterminal",GlobalVariable.fzterminal)
                .add("countyid",""+filter_county_list[filter_area_index])
                .add("bemetro",""+((filter_be_metro)?1:0))
                .add("onlyschool",""+((filter_be_school)?1:0))
                .build();
        Request request = new Request.Builder()
                .url(address)
                .post(requestBody)
                .build();

        // Keeping the call in listCall blocks new loads until its reply is handled and identifies
        // that reply as the current one.
        Call call = listCall = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the loading toast is cancelled; pageIndex and lastPageCnts keep
                // their values, so the next scroll retries the same page.
                loading.cancel();
                handler.post(() -> praseJsonByPost(call, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                String jsStr = response.body().string();
                // The body is read on the OkHttp thread, and parsing is handed to the main thread
                // along with the call that made it.
                handler.post(() -> praseJsonByPost(call, jsStr));
            }
        });
    }

    /**
     * Runs on the main thread, posted there by the OkHttp callback, so only one thread touches the
     * lists and page counters; rows go into tmpItemList and are moved into houseItemList by the
     * handler. A reply from before a filter change is dropped.
     */
    private void praseJsonByPost(Call call, String jsStr) {
        // A reply whose call is no longer listCall is ignored. Clearing listCall here reopens
        // loading, also after a failure, when jsStr is null.
        if (call != listCall) return;
        listCall = null;
        if (jsStr != null) {// 同步成功
            try {
                fzUtils itemConvert = new fzUtils();
                JSONObject retObj = new JSONObject(jsStr);
                int ret_state = retObj.getInt("state");
                // The page counters stay unchanged, so the same page is requested again next time.
                if ( ret_state != 0) {
                    Message errMsg = Message.obtain();
                    errMsg.what = 9;
                    errMsg.obj = retObj.getString("message");
                    handler.sendMessage(errMsg);
                    return;
                }
                JSONArray data = retObj.getJSONArray("data");
                // A full page of 20 rows keeps loading enabled and moves pageIndex from 1 to 2; a
                // page of 0 rows ends the list.
                lastPageCnts = data.length();
                pageIndex++;
                for (int i = 0; i < lastPageCnts; i++) {
                    house_list_item item = itemConvert.hliJson(data.getJSONObject(i));
                    tmpItemList.add(item);
                }
                // 通知主线程去更新UI了
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    //异步刷新UI
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            int mState = 1;
            switch (msg.what) {
                case 1:
                    int cntsTmp = tmpItemList.size();
                    if(cntsTmp > 0) {
                        houseItemList.addAll(tmpItemList);
                        // 调用notifyDataSetChanged(),刷新适配器中的数据，
                        houseListAdapter.notifyDataSetChanged();
                        tmpItemList.clear();
                    }
                    // An empty list after the merge hides the ListView and shows the no-data
                    // layout. When rows are already shown and none arrived, a toast says there is
                    // no more data.
                    mState = (houseItemList.size() == 0) ? 0 : 1;
                    lv_houseList.setVisibility((mState == 0) ? View.GONE : View.VISIBLE);
                    rl_no_data.setVisibility((mState == 0) ? View.VISIBLE : View.GONE);
                    if(mState == 1 && cntsTmp == 0){
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(),(String) msg.obj,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    //滚动到顶部
    public void returnToTop(){
        // On versions older than API 8 the list jumps to the top without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            lv_houseList.smoothScrollToPosition(0);// API 8 以上才能用
        } else {
            lv_houseList.setSelection(0);
        }
    }

    //给ListView注册点击事件
    public void regItemClickEvent() {
        itemClick = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes houseItemList directly because it is the adapter's own list.
                house_list_item item = houseItemList.get(position);
                Intent fzIntent = new Intent(parent.getContext(), Detail123Activity.class);
                fzIntent.putExtra("fzID", item.getFzID());
                fzIntent.putExtra("buildingType",item.getBuildingType());
                startActivity(fzIntent);
            }
        };
    }

    /*************************** 二级筛选界面回调函数    *************************************************/
    public void shouFilterItems(){
        fzFilterBar.show();
    }
    @Override
    public void onFilterItemClick(int index){
        fzFilterBar.dismiss();
        // index is the chosen row of filterAreaList and is also used to read filter_county_list.
        filter_area_index = index;
        //重新加载数据
        reInitDataList();
        loadHouseList();
    }
    @Override
    public void onBarAreaClick(View targetView) {
        // Opening the area menu clears the school flag but keeps metro; loading happens only once
        // an item is picked.
        filter_be_school = false;
        fzFilterBar.setFItemList(filterAreaList,false);
        shouFilterItems();
    }
    @Override
    public void onBarMetroClick(View targetView) {
        // Metro and school exclude each other; metro keeps the chosen area, while school resets
        // the area to slot 0.
        filter_be_metro = true;
        filter_be_school = false;
        reInitDataList();
        loadHouseList();
    }
    @Override
    public void onBarSchoolClick(View targetView) {
        filter_be_school = true;
        filter_be_metro = false;
        filter_area_index = 0;
        reInitDataList();
        loadHouseList();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //下滑监测,到底部时继续加载  scrollState == SCROLL_STATE_IDLE 空闲状态
        if (scrollState == SCROLL_STATE_IDLE &&
                view.getLastVisiblePosition() == view.getCount() - 1) {
            loadHouseList();
        }
    }

}
