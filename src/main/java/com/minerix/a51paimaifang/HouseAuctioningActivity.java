/*
 * Shows a paged list of houses at auction. Each page is fetched by POSTing the page number and the
 * current filter values to the server, and the next page is requested when the user scrolls to the
 * bottom. OkHttp callbacks run off the main thread and pass replies to the main thread through
 * handler: message 1 moves the rows staged in tmpItemList into the adapter's houseItemList, and
 * message 9 toasts an error text. The filter bar offers an area list, loaded separately, and metro
 * and school toggles; each change calls reInitDataList to reset paging before loadHouseList starts
 * again from page 1.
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseAuctioningActivity extends AppCompatActivity implements fmFilterDialog.filterBarItemClick, AbsListView.OnScrollListener {
    FzheadView fzHead;
    private ListView lv_houseList;
    private house_list_Adapter houseListAdapter = null;
    private List<house_list_item> houseItemList = new ArrayList<house_list_item>();
    private List<house_list_item> tmpItemList = new ArrayList<house_list_item>();
    /**
     * Row count of the last page received; it starts at 20 so the first load passes. A page of
     * fewer than 20 rows ends paging: for example, a page of 7 rows sets it to 7, and the next
     * loadHouseList stops with a toast.
     */
    private int lastPageCnts = 20;
    /**
     * Next page to request, counting from 1; it is advanced only after a reply with state 0 is
     * parsed.
     */
    private int pageIndex = 1;
    /** The page request in flight, null when none; a reply of any other request is dropped. */
    private Call listCall = null;
    private AdapterView.OnItemClickListener itemClick;
    fmFilterDialog fzFilterBar;
    ArrayList<fmFilterItem> filterAreaList = null;
    /**
     * Index into filterAreaList and filter_county_list; 0 is the "选择区域" placeholder, which maps to
     * county id 0.
     */
    int filter_area_index = 0;
    /**
     * County ids kept parallel to filterAreaList, with slot 0 holding 0. It starts as a one-slot
     * array, so a list request made before the counties arrive sends county 0.
     */
    int[] filter_county_list = null;
    boolean filter_be_metro = false;
    boolean filter_be_school = false;
    private Toast loading = null;
    private RelativeLayout rl_no_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_auctioning);
        fzHead = new FzheadView(this).init();

        // Created once and reused: each page request shows it, and the request's callback cancels
        // it.
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER, 0, 0);

        rl_no_data = findViewById(R.id.hl_no_result);
        lv_houseList = findViewById(R.id.house_list);
        lv_houseList.setOnScrollListener(this);
        //定义适配器
        houseListAdapter = new house_list_Adapter(this, R.layout.house_list_item, houseItemList);
        lv_houseList.setAdapter(houseListAdapter);
        regItemClickEvent();
        lv_houseList.setOnItemClickListener(itemClick);

        //Filter
        fzFilterBar = new fmFilterDialog(this);
        fzFilterBar.setItemClickListener(this);

        filter_county_list = new int[1];
        filter_county_list[0] = 0;

        // The list request and the county request run at the same time, so the first page is asked
        // for with the one-slot county array.
        loadHouseList();
        loadCountyList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        fzHead.setMsgTips();
        //刷新列表
        if(GlobalVariable.beRefreshPage[1]) {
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
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops queued messages, so no pending list update or toast is handled after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Needs gpsCityId from the stored user info; if reading it throws, message 9 toasts an error
     * and no request is sent.
     */
    private void loadCountyList(){
        int gpscity = 0;
        try { gpscity = GlobalVariable.g_userInfo.getInt("gpsCityId"); }
        catch (Exception e){  //本地用户信息缺失
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "读取地区信息失败！";
            handler.sendMessage(msg);
            return;
        }

        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        String url = GlobalVariable.fzBaseApi + "focus/focurcounties?oid=" + GlobalVariable.userid + "&gpscity=" + gpscity;
        //创建一个Request
        final Request request = new Request.Builder()
                .url(url)// 指定访问的服务器地址
                .build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) { Log.e("TAG", Thread.currentThread().getName() + "结果  " + e.toString()); }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is parsed on the OkHttp callback thread, so the filter lists are
                // replaced off the main thread.
                praseCountyList(response.body().string());
            }
        });
    }

    /**
     * Expects a state field and, on state 0, parallel names and ids arrays. It builds
     * filterAreaList with a leading placeholder and a county id array one slot longer. For
     * example, names ["A","B"] with ids [5,9] give areas ["选择区域","A","B"] and ids [0,5,9].
     */
    public void praseCountyList(String json){
        try{
            JSONObject jsonReturnState = new JSONObject(json);
            int state = jsonReturnState.getInt("state");
            if (state != 0){ //服务器反馈错误信息
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = jsonReturnState.getString("message");
                handler.sendMessage(msg);
            } else {
                JSONArray names = jsonReturnState.getJSONArray("names");
                JSONArray ids = jsonReturnState.getJSONArray("ids");

                filterAreaList = new ArrayList<>();
                filterAreaList.add(new fmFilterItem("选择区域"));

                int length = names.length();
                filter_county_list = new int[length + 1];
                filter_county_list[0] = 0;

                // The counter is raised between the two writes, so the id for names[it] lands one
                // slot later, behind the placeholder.
                for(int it = 0; it < length; ){
                    filterAreaList.add(new fmFilterItem((String) names.get(it)));
                    it++;

                    //记录对应的区域ID，下标0对应“选择区域”
                    filter_county_list[it] = (Integer) ids.get(it - 1);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    //重新初始化列表状态
    public void reInitDataList(){
        // Clearing listCall makes praseHouseList drop the reply of a request already sent, because
        // that call no longer matches.
        pageIndex = 1;
        lastPageCnts = 20;
        listCall = null;
        houseItemList.clear();
        tmpItemList.clear();
        houseListAdapter.notifyDataSetChanged();
        returnToTop();
    }

    public void loadHouseList(){
        //无区域列表
        if (filter_area_index >= filter_county_list.length)
            return;
        // Guards run in this order: an area index out of range returns silently, then a short last
        // page returns with a toast, then a request still pending returns.
        if(lastPageCnts < 20) {
            Toast.makeText(this, "没有数据了.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The page asked for is still coming: asking again would bring the same rows twice.
        if (listCall != null)
            return;
        //加载图标
        loading.show();
        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        String url = GlobalVariable.fzBaseApi + "fm/auctioningList";

        // pi carries the page and countyid the id behind the chosen area; the two toggles are sent
        // as 1 or 0.
        RequestBody formBody = new FormBody.Builder()
                .add("pi", "" + pageIndex)
                .add("property", "1")
                .add("focurlist", fzUtils.formatFocurList(GlobalVariable.focurCityList))
                .add("fzterminal", GlobalVariable.fzterminal)
                .add("countyid", "" + filter_county_list[filter_area_index])
                .add("bemetro", "" + ((filter_be_metro)?1:0))
                .add("onlyschool", "" + ((filter_be_school)?1:0))
                .build();

        //创建一个Request
        final Request request = new Request.Builder()
                .url(url)// 指定访问的服务器地址
                .post(formBody)
                .build();

        // listCall is set before enqueue, so a second scroll-to-bottom before the reply arrives is
        // refused by the pending-call check.
        Call call = listCall = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                loading.cancel();
                // A failure still goes through praseHouseList with null data, so listCall is
                // cleared and a later scroll can ask for the same page again.
                handler.post(() -> praseHouseList(call, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Called off the main thread; only the Toast is touched here, and the reply is
                // parsed on the main thread, which alone touches the lists and page counters.
                loading.cancel();
                // The body is read here, on the callback thread; only the resulting string is
                // passed to the main thread.
                String data = response.body().string();
                handler.post(() -> praseHouseList(call, data));
            }
        });
    }

    /**
     * Runs on the main thread. On state 0 it records the page size, advances the page and stages
     * the rows, then sends message 1. Any other state sends message 9 with the server's message
     * text.
     */
    private void praseHouseList(Call call, String data){
        // A reply from before a filter change is dropped.
        if (call != listCall) return;
        listCall = null;
        if(data != null)
        try{
            fzUtils fz = new fzUtils();
            JSONObject jsonReturnState = new JSONObject(data);
            int state = jsonReturnState.getInt("state");
            if (state != 0){ //服务器反馈错误信息
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = jsonReturnState.getString("message");
                handler.sendMessage(msg);
            } else {
                JSONArray jsonRetData = jsonReturnState.getJSONArray("data");
                int length = jsonRetData.length();
                // A full page of 20 keeps paging open. A page of 0 rows still sends message 1,
                // which then toasts if the list already has rows.
                lastPageCnts = length;
                pageIndex++;
                for(int it = 0; it < length; it++){
                    JSONObject jsonObj = jsonRetData.getJSONObject(it);
                    house_list_item hli = fz.hliJson(jsonObj);
                    // Rows are staged in tmpItemList and moved into the adapter's list in case 1.
                    tmpItemList.add(hli);
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void returnToTop()
    {
        // FROYO is API level 8; below it, setSelection jumps to the top without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            lv_houseList.smoothScrollToPosition(0);
        }
        else{
            lv_houseList.setSelection(0);
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, here the
     * main thread, so both cases can touch views and the lists.
     */
    public Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    int cntl = tmpItemList.size();
                    if(cntl > 0) {
                        houseItemList.addAll(tmpItemList);
                        houseListAdapter.notifyDataSetChanged();
                        tmpItemList.clear();
                    }
                    // An empty list hides the ListView and shows the no-data layout in its place.
                    boolean bez = houseItemList.size() == 0;
                    lv_houseList.setVisibility(bez?View.GONE:View.VISIBLE);
                    rl_no_data.setVisibility(bez?View.VISIBLE:View.GONE);
                    // The "no more data" toast appears when a page added nothing to a list that
                    // already has rows.
                    if(!bez && cntl == 0)   //没数据加载了
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void regItemClickEvent()
    {
        // The position is used directly as an index into houseItemList. Any exception, such as an
        // index out of range, is swallowed, and no detail page opens.
        itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    house_list_item gi = houseItemList.get(position);
                    //切换到详情页
                    Intent intent = new Intent(parent.getContext(), Detail123Activity.class);
                    intent.putExtra("fzID",gi.getFzID());
                    intent.putExtra("buildingType",gi.getBuildingType());
                    startActivity(intent);
                }
                catch(Exception e){}
            }
        };
    }

    public void shouFilterItems(){
        fzFilterBar.show();
    }


    @Override
    public void onFilterItemClick(int item) {
        fzFilterBar.dismiss();
        // item indexes filterAreaList, and so also filter_county_list.
        filter_area_index = item;
        reInitDataList();
        loadHouseList();
    }

    @Override
    public void onBarAreaClick(View view) {
        // Only opens the dialog with the area list and clears the school toggle; the query changes
        // only when an area is picked in onFilterItemClick.
        filter_be_school = false;
        fzFilterBar.setFItemList(filterAreaList, false);
        shouFilterItems();
    }

    @Override
    public void onBarMetroClick(View view) {
        // Metro keeps the chosen area, whereas the school toggle below also resets the area to 0.
        filter_be_metro = true;
        filter_be_school = false;
        reInitDataList();
        loadHouseList();
    }

    @Override
    public void onBarSchoolClick(View view) {
        filter_be_school = true;
        filter_be_metro = false;

        filter_area_index = 0;
        reInitDataList();
        loadHouseList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is requested only once scrolling stops with the last row visible.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                loadHouseList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
