/*
 * Shows house listings in three switchable lists: mode 1 grouped by day, mode 2 by start time, and
 * mode 3 filtered by price. Each list pages through the same POST endpoint using the current
 * filter settings. A show method switches the visible list and calls loadHouseList when that list
 * is empty. The network reply is posted back to the main thread into praseJsonByPost, which fills
 * per-mode staging lists and advances the page counters, then messages the handler to merge the
 * rows into the adapter lists. Filter changes wipe all three lists through reInitDataList and
 * reload; scrolling to the bottom asks for the next page.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

/**
 * Acts as its own listener for the filter dialog, the tab clicks, the row clicks and the list
 * scrolling, so the callbacks below tell the lists apart by view id or by curSortMode.
 */
public class HouseReadingActivity extends AppCompatActivity implements fmFilterDialog.filterBarItemClick, View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    public GlobalVariable gvObject;
    private TextView sortbyonline, sortbystarttime;
    /**
     * The mode picks the slot curSortMode - 1 in listCalls and is sent to the server as the sort
     * value curSortMode - 1, so the three modes send 0, 1 and 2.
     */
    private int curSortMode = 1;    //1-在线看房 2-按开拍时间 3-价格

    //顶部消息
    FzheadView fzHead;

    LinearLayout ll_filter_price = null;
    private RelativeLayout rl_no_data;
    private ListView lv_houseList_line, lv_houseList_time, lv_houseList_price;
    private house_list_Adapter hlLineAdapter = null;
    private house_list_Adapter hlTimeAdapter = null;
    private house_list_Adapter hiPriceAdapter = null;
    private List<house_list_item> hiLineList = new ArrayList<>();
    /**
     * Holds one bucket per entry of GlobalVariable.titleGroup. The buckets keep every mode-1 row
     * parsed so far, sorted by day, and the handler rebuilds hiLineList from them.
     */
    private List<house_list_item>[] lineTmpItemList = null;
    private List<house_list_item> hiTimeList = new ArrayList<>();
    /**
     * Holds the rows of the latest parsed page until handler case 1 appends them to hiTimeList and
     * clears this list; priceTmpItemList plays the same part for case 4.
     */
    private List<house_list_item> timeTmpItemList = new ArrayList<>();
    private List<house_list_item> hiPriceList = new ArrayList<>();
    private List<house_list_item> priceTmpItemList = new ArrayList<>();
    /**
     * The counters start at 20 so the first request passes the "fewer than 20" end check in
     * loadHouseList; pageIndex is the next page to ask for.
     */
    private int lastPageCnts0 = 20, pageIndex0 = 1; //上次拿到的数据量， 当前页面页码
    private int lastPageCnts1 = 20, pageIndex1 = 1; //上次拿到的数据量， 当前页面页码
    private int lastPageCnts2 = 20, pageIndex2 = 1; //上次拿到的数据量， 当前页面页码
    /** Each sort mode's page request in flight (index curSortMode - 1), null when none. */
    private Call[] listCalls = new Call[3];
    /**
     * Built once in onCreate, shown when a page request starts and cancelled when it completes
     * either way.
     */
    private Toast loading = null;

    //过滤条件
    fmFilterDialog fzFilterBar;
    ArrayList<fmFilterItem> filterAreaList = null;
    /**
     * Index into the price filter list; when the price tab is active it is sent shifted by 5.
     */
    int filter_price_index = 0;
    int filter_area_index = 0;
    /**
     * Runs parallel to filterAreaList: slot 0 holds the id 0 for the "choose area" entry, and slot
     * i + 1 holds the id of area name i. filter_area_index indexes into it.
     */
    int[] filter_county_list = null;
    boolean filter_be_metro = false;
    boolean filter_be_school = false;
    /**
     * Tells onFilterItemClick whether the chosen index is a price or an area.
     */
    boolean be_price_clicked = false;
    fzUtils util = new fzUtils();

/**
 * Created in a field initializer, so it runs on the activity's main thread. Message codes: 1
 * merges the start-time page, 3 rebuilds the day-grouped list, 4 merges the price page, 9 shows
 * msg.obj as a toast.
 */
public Handler handler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
        boolean emptyData;
        int tmpListSize;
        switch (msg.what) {
            case 1:
                // A tmpListSize of 0 while the list already has rows means the last page brought
                // nothing new, which triggers the "no more data" toast below.
                tmpListSize = timeTmpItemList.size();
                if  (tmpListSize  > 0) {
                    hiTimeList.addAll(timeTmpItemList);
                    timeTmpItemList.clear();
                    hlTimeAdapter.notifyDataSetChanged();
                }
                emptyData = (hiTimeList.size() ==0) ? true : false;
                lv_houseList_time.setVisibility((emptyData) ? View.GONE : View.VISIBLE);
                rl_no_data.setVisibility((emptyData) ? View.VISIBLE : View.GONE);
                if (!emptyData  &&  tmpListSize  == 0)
                    Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // Case 3 rebuilds hiLineList from scratch, because rows of a new page can land in
                // an earlier day group than rows already shown; the buckets are not cleared, so
                // they hold all pages.
                int totalCount = 0;
                hiLineList.clear();
                for  (int idx = 0; idx< lineTmpItemList.length; idx++) {
                    // Adds a title row for every group, even an empty one.
                    hiLineList.add(util.getGroupTitleItem(GlobalVariable.titleGroup[idx]));
                    tmpListSize = lineTmpItemList[idx].size();
                    if  (tmpListSize > 0)  {
                        totalCount += tmpListSize;
                        hiLineList.addAll(lineTmpItemList[idx]);
                    }
                }
                // If only the title rows are present, nothing was loaded. For example, with 8
                // groups and 8 rows in hiLineList, the titles are dropped and the no-data view
                // shows.
                emptyData = (hiLineList.size() == lineTmpItemList.length) ? true :  false;
                //上面可能有空的列表，把他删除
                if (emptyData) {
                    hiLineList.clear();
                }
                hlLineAdapter.notifyDataSetChanged();
                lv_houseList_line.setVisibility((emptyData) ? View.GONE : View.VISIBLE);
                rl_no_data.setVisibility((emptyData) ? View.VISIBLE : View.GONE);
                if (!emptyData  &&  totalCount == 0)
                    Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                tmpListSize = priceTmpItemList.size();
                if  (tmpListSize  > 0) {
                    hiPriceList.addAll(priceTmpItemList);
                    priceTmpItemList.clear();
                    hiPriceAdapter.notifyDataSetChanged();
                }
                emptyData = (hiPriceList.size() ==0) ? true : false;
                lv_houseList_price.setVisibility((emptyData) ? View.GONE : View.VISIBLE);
                rl_no_data.setVisibility((emptyData) ? View.VISIBLE : View.GONE);
                if (!emptyData  &&  tmpListSize  == 0)
                    Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                // Case 9 is used for server error messages and for the GPS city read failure.
                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_reading);

        gvObject = (GlobalVariable)getApplication();
        //加载中...
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER, 0, 0);

        fzHead = new FzheadView(this).init();

        sortbyonline = findViewById(R.id.sortbyonline);
        sortbystarttime = findViewById(R.id.sortbystarttime);
        ll_filter_price = findViewById(R.id.filter_bar_price);
        rl_no_data = findViewById(R.id.hl_no_result);

        sortbyonline.setOnClickListener(this);
        sortbystarttime.setOnClickListener(this);
        ll_filter_price.setOnClickListener(this);

        lv_houseList_line = findViewById(R.id.house_list_onlinetime);
        lv_houseList_time = findViewById(R.id.house_list_starttime);
        lv_houseList_price = findViewById(R.id.house_list_price);

        lv_houseList_line.setOnItemClickListener(this);
        lv_houseList_time.setOnItemClickListener(this);
        lv_houseList_price.setOnItemClickListener(this);
        lv_houseList_line.setOnScrollListener(this);
        lv_houseList_time.setOnScrollListener(this);
        lv_houseList_price.setOnScrollListener(this);

        hlLineAdapter = new house_list_Adapter(this, R.layout.house_list_item, hiLineList);
        lv_houseList_line.setAdapter(hlLineAdapter);
        hlTimeAdapter = new house_list_Adapter(this, R.layout.house_list_item, hiTimeList);
        lv_houseList_time.setAdapter(hlTimeAdapter);
        hiPriceAdapter = new house_list_Adapter(this, R.layout.house_list_item, hiPriceList);
        lv_houseList_price.setAdapter(hiPriceAdapter);

        int listCount = GlobalVariable.titleGroup.length;
        // praseJsonByPost indexes up to bucket 7 and cut-off 7, so titleGroup needs at least 8
        // entries.
        lineTmpItemList = new List[listCount];
        for (int idx = 0; idx < listCount; idx++)   {
            lineTmpItemList[idx] = new ArrayList<>();
        }

        fzFilterBar = new fmFilterDialog(this);
        fzFilterBar.setItemClickListener(this);
        //筛选框初始值
        filter_county_list = new int[1];
        filter_county_list[0] = 0;

        // curSortMode starts at 1, so this shows the day-grouped list and, since it is empty,
        // requests page 1.
        showSortByOnLine();
        loadCountyList();;  //加载区域
    }

    @Override
    protected void onResume() {
        super.onResume();
        fzHead.setMsgTips();

        // When refresh flag 3 is set, the filters go back to their defaults and every list is
        // reloaded.
        if (GlobalVariable.beRefreshPage[3] == true) {
            GlobalVariable.resetBeRefreshPage(0);
            //筛选框初始值重置
            this.filter_price_index = 0;
            this.filter_area_index = 0;
            // Back to the placeholder-only array until the county reply arrives.
            this.filter_county_list = new int[1];
            filter_county_list[0] = 0;
            fzFilterBar.resetItemTitle();
            //刷新线上看房列表
            reInitDataList();
            showSortByOnLine();
            loadCountyList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and any posted praseJsonByPost runnables so they do not run after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.filter_bar_price:
                showSortByStartPrice();
                break;
            case R.id.sortbyonline:
                showSortByOnLine();
                break;
            case R.id.sortbystarttime:
                showSortByStartTime();
                break;
        }
    }


    //显示在线看房列表
    public void showSortByOnLine() {
        // Resets the previous tab's background and hides its list; the list's rows and page
        // counters are kept.
        if (this.curSortMode == 2) {
            sortbystarttime.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_time.setVisibility(View.GONE);
        }
        else if (this.curSortMode == 3) {
            ll_filter_price.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_price.setVisibility(View.GONE);
        }
        sortbyonline.setBackgroundResource(R.drawable.sorttype_stroke);
        lv_houseList_line.setVisibility(View.VISIBLE);
        this.curSortMode = 1;
        // Returning to an already-filled list only shows it again; it requests nothing.
        if (hiLineList.size() == 0)
            loadHouseList();
    }

    //显示按开拍时间排列或筛选
    public void showSortByStartTime() {
        if (this.curSortMode == 1) {
            sortbyonline.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_line.setVisibility(View.GONE);
        }
        else if (this.curSortMode == 3) {
            ll_filter_price.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_price.setVisibility(View.GONE);
        }
        sortbystarttime.setBackgroundResource(R.drawable.sorttype_stroke);
        lv_houseList_time.setVisibility(View.VISIBLE);
        this.curSortMode = 2;
        if (hiTimeList.size() == 0) //时间排序不需刷新，只有第一次时加载值
            loadHouseList();
    }

    //显示按价格排列或筛选
    public void showSortByStartPrice() {
        if (this.curSortMode == 1) {
            sortbyonline.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_line.setVisibility(View.GONE);
        }
        else if (this.curSortMode == 2) {
            sortbystarttime.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_time.setVisibility(View.GONE);
        }

        // The price tab always opens the filter dialog, and loading waits until an item is picked
        // in onFilterItemClick.
        ll_filter_price.setBackgroundResource(R.drawable.sorttype_stroke);
        lv_houseList_price.setVisibility(View.VISIBLE);

        this.be_price_clicked = true;
        fzFilterBar.setFItemList(GlobalVariable.filterPriceList, this.be_price_clicked);
        shouFilterItems();
        // The mode is set after show(), which returns at once, so the mode is already 3 by the
        // time an item click calls loadHouseList.
        this.curSortMode = 3;
    }

    //加载关注的区域列表
    private void loadCountyList() {
        OkHttpClient client;
        String url;
        // The default of 1 is only a starting value; if the read fails, the method returns before
        // sending any request.
        int gpsCityId = 1;
        //获取gps 城市信息
        try {
            // On failure it shows a toast through message 9 and leaves filter_county_list as it
            // was.
            gpsCityId = GlobalVariable.g_userInfo.getInt("gpsCityId");
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "读取地区信息失败！";
            handler.sendMessage(msg);
            return;
        }
        client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        // Asks for the counties this user follows within the GPS city.
        url =  GlobalVariable.fzBaseApi + "focus/focurcounties?oid="+GlobalVariable.userid+"&gpscity="+gpsCityId;
        Request requset = new Request.Builder().url(url).build();
        fzUtils.printLog(this, url);
        Call call = client.newCall(requset);
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", Thread.currentThread().getName() + "结果  " + e.toString());
            }

            public void onResponse(Call call, Response response) throws IOException {
                // Parses on the OkHttp callback thread; errors reach the screen only as handler
                // message 9.
                praseCountyList(response.body().string());
            }
        });
    }

    /**
     * On success, builds names and ids side by side with a leading placeholder. For example, names
     * [A, B] and ids [5, 9] give filterAreaList ["选择区域", A, B] and filter_county_list [0, 5, 9]. A
     * nonzero state only shows the server message.
     */
    public void praseCountyList(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int errno = jsonObject.getInt("state");
            if (errno != 0) {
                Message msg = Message.obtain();;
                msg.what = 9;
                msg.obj = jsonObject.getString("message");
                handler.sendMessage(msg);
            }
            else {
                JSONArray jsonNames = jsonObject.getJSONArray("names");
                JSONArray jsonIDs = jsonObject.getJSONArray("ids");
                filterAreaList = new ArrayList<>();
                filterAreaList.add(new fmFilterItem("选择区域"));
                int  listCount = jsonNames.length();
                // The new array replaces the old one before the loop fills it, so an exception
                // during the loop leaves the later slots at 0.
                filter_county_list = new int[listCount+1];
                filter_county_list[0] = 0;
                for (int idx = 0; idx< listCount; idx++) {
                    filterAreaList.add(new fmFilterItem((String)jsonNames.get(idx)));
                    filter_county_list[idx+1] = (int)jsonIDs.get(idx);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets paging, staging lists and displayed rows for all three modes, whichever mode is
     * active.
     */
    public void reInitDataList() {
        this.pageIndex0 = 1;
        this.lastPageCnts0 = 20;
        // Any reply still in flight now fails the call check in praseJsonByPost and is dropped.
        listCalls = new Call[3];
        hiLineList.clear();
        for (int idx = 0; idx<this.lineTmpItemList.length; idx++) {
            lineTmpItemList[idx].clear();
        }
        hlLineAdapter.notifyDataSetChanged();

        this.pageIndex1 = 1;
        this.lastPageCnts1 = 20;
        hiTimeList.clear();
        timeTmpItemList.clear();
        hlTimeAdapter.notifyDataSetChanged();

        this.pageIndex2 = 1;
        this.lastPageCnts2 = 20;
        hiPriceList.clear();
        priceTmpItemList.clear();
        hiPriceAdapter.notifyDataSetChanged();
        // Only the current mode's list is scrolled back.
        returnToTop();
    }

    //请求数据
    public void loadHouseList() {
        //无区域列表
        if (this.filter_area_index >= filter_county_list.length)
            return;
        // Takes the current mode's paging state; modes 2 and 3 keep their own counters.
        int lastPageCnts, pageIndex;
        if (curSortMode == 1) {
            lastPageCnts = this.lastPageCnts0;
            pageIndex = this.pageIndex0;
        }
        else if (curSortMode == 2)  {
            lastPageCnts = this.lastPageCnts1;
            pageIndex = this.pageIndex1;
        }
        else {
            lastPageCnts = this.lastPageCnts2;
            pageIndex = this.pageIndex2;
        }
        // A previous page shorter than 20 rows (for example 13) was the last one, so no request is
        // sent.
        if (lastPageCnts < 20) {
            Toast.makeText(this, "没有数据了.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The mode's page asked for is still coming: asking again would bring the same rows twice.
        final int sortMode = curSortMode;
        if (listCalls[sortMode - 1] != null)
            return;
        loading.show();

        OkHttpClient client;
        Call call;
        Request request;
        String url;
        client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        // The form sends the page number, sort = curSortMode - 1 and the county id at
        // filter_area_index. Its price scope is the price index, plus 5 in mode 3; for example,
        // index 2 is sent as "7" on the price tab and as "2" on the other tabs.
        url = GlobalVariable.fzBaseApi + "fm/newupList";
        //请求的数据
        RequestBody formBody = new FormBody.Builder()
                 .add("pi", pageIndex+"")
                 .add("property", 1+"")
                .add("sort", (this.curSortMode-1) + "")
                .add("focurlist", fzUtils.formatFocurList(GlobalVariable.focurCityList))
                 .add("fzterminal", GlobalVariable.fzterminal)
                .add("pricescope", (curSortMode == 3) ? (this.filter_price_index+5)+"" : this.filter_price_index+"")
                 .add("countyid", this.filter_county_list[filter_area_index] + "")
                .add("bemetro", (this.filter_be_metro) ? "1" : "0")
                .add("onlyschool", (this.filter_be_school) ? "1" : "0")
                .build();
        request = new Request.Builder().url(url).post(formBody).build();
        // The call is stored before enqueue so the callback's call can be matched against its
        // slot.
        call = listCalls[sortMode - 1] = client.newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                // A failure passes a null body, so praseJsonByPost only frees the slot and the
                // counters stay, meaning the same page is asked for next time.
                loading.cancel();
                handler.post(() -> praseJsonByPost(call, sortMode, null));
            }
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                // The body is read on the network thread, and only the string is handed over to
                // the main thread.
                String json = response.body().string();
                handler.post(() -> praseJsonByPost(call, sortMode, json));
            }
        });
    }

    //把json解析成列表打印出来
    private void praseJsonByPost(Call call, int sortMode, String json) {
        // Runs on the main thread, so only one thread touches the lists and page counters. A reply
        // from before a filter change, or for a mode no longer shown, is dropped, and that mode
        // asks for the page again.
        if (call != listCalls[sortMode - 1]) return;
        listCalls[sortMode - 1] = null;
        // For example, if the start-time tab is left while its page 3 is loading, the reply is
        // dropped and pageIndex1 stays at 3.
        if (json == null || sortMode != curSortMode) return;
        try{
            JSONObject jsonObject = new JSONObject(json);
            int errno = jsonObject.getInt("state");
            // A nonzero state shows the server message and leaves the page counters unchanged.
            if (errno != 0) {
                Message errMsg = Message.obtain();
                errMsg.what = 9;
                errMsg.obj = jsonObject.getString("message");
                handler.sendMessage(errMsg);
                return;
            }

            //循环输出列表
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // This count becomes lastPageCnts, and a value below 20 ends paging for this mode.
            int resCount = jsonArray.length();

            //组日期分界
            String [] dayDevide = new String[GlobalVariable.titleGroup.length];
            // Page counters move forward as soon as a reply is parsed, before the handler shows
            // the rows.
            if (this.curSortMode == 1) {
                this.lastPageCnts0 = resCount;
                this.pageIndex0 ++;
                // The day cut-offs are only needed for mode 1; the other modes leave dayDevide
                // unused.
                for (int idx = 0; idx<dayDevide.length; idx++) {
                    // Cut-off idx is the end of the day idx days back: index 0 is today 23:59,
                    // index 1 yesterday 23:59.
                    dayDevide[idx] = util.deltaDay(0-idx)+" 23:59";
                }
            }
            else if (curSortMode == 2) {
                this.lastPageCnts1 = resCount;
                this.pageIndex1 ++;
            }
            else {
                this.lastPageCnts2 = resCount;
                this.pageIndex2 ++;
            }
            //组数据
            for (int idx = 0; idx< resCount; idx++) {
                JSONObject item = jsonArray.getJSONObject(idx);
                // The same converted item goes into whichever staging list the mode selects.
                house_list_item hitem = util.hliJson(item);
                if (this.curSortMode == 2) {
                    timeTmpItemList.add(hitem);
                }
                else if  (this.curSortMode == 3) {
                    priceTmpItemList.add(hitem);
                }
                else {
                    // The dates are compared as strings, which orders them in time only if
                    // editDate and deltaDay share one fixed-width format. Bucket k takes dates in
                    // (cut-off k+1, cut-off k], so a row edited yesterday afternoon goes to bucket
                    // 1. Anything older than cut-off 7, or later than today 23:59, falls to bucket
                    // 7.
                    String bd = item.getString("editDate");
                    if (bd.compareTo(dayDevide[1]) > 0 && bd.compareTo(dayDevide[0]) <= 0)
                        lineTmpItemList[0].add(hitem);
                    else if (bd.compareTo(dayDevide[2]) > 0 && bd.compareTo(dayDevide[1]) <= 0)
                        lineTmpItemList[1].add(hitem);
                    else if (bd.compareTo(dayDevide[3]) > 0 && bd.compareTo(dayDevide[2]) <= 0)
                        lineTmpItemList[2].add(hitem);
                    else if (bd.compareTo(dayDevide[4]) > 0 && bd.compareTo(dayDevide[3]) <= 0)
                        lineTmpItemList[3].add(hitem);
                    else if (bd.compareTo(dayDevide[5]) > 0 && bd.compareTo(dayDevide[4]) <= 0)
                        lineTmpItemList[4].add(hitem);
                    else if (bd.compareTo(dayDevide[6]) > 0 && bd.compareTo(dayDevide[5]) <= 0)
                        lineTmpItemList[5].add(hitem);
                    else if (bd.compareTo(dayDevide[7]) > 0 && bd.compareTo(dayDevide[6]) <= 0)
                        lineTmpItemList[6].add(hitem);
                    else
                        lineTmpItemList[7].add(hitem);
                }
            }

            //把数据打印出来
            Message msg = new Message();
            // These codes match the handler cases for modes 1, 2 and 3.
            if  (this.curSortMode == 1) msg.what = 3;
            else if (this.curSortMode == 2) msg.what = 1;
            else msg.what = 4;
            handler.sendMessage(msg);
        }catch(Exception e){
            // An exception after the counters moved leaves them advanced and sends no handler
            // message, so staged rows wait until the next page's message.
            e.printStackTrace();
        }
    }

    public void returnToTop() {
        ListView lv = null;
        if (curSortMode == 1)
            lv = lv_houseList_line;
        else if (curSortMode == 2)
            lv = lv_houseList_time;
        else
            lv = lv_houseList_price;
        // smoothScrollToPosition exists from API level 8; older systems jump with setSelection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            lv.smoothScrollToPosition(0);
        }
        else
            lv.setSelection(0);
    }

    public void shouFilterItems() {
        fzFilterBar.show();
    }

    /**
     * The index points into whichever list the dialog was last given: prices if be_price_clicked
     * is set, areas otherwise. Either way every list is wiped and the current mode reloads from
     * page 1.
     */
    public void onFilterItemClick(int index) {
        fzFilterBar.dismiss();
        if (this.be_price_clicked) {
            this.filter_price_index = index;
        }
        else
            this.filter_area_index = index;
        reInitDataList();
        loadHouseList();
    }

    /**
     * Only opens the area list; the load happens once an area is picked.
     */
    public void onBarAreaClick(View view) {
        this.be_price_clicked = false;
        this.filter_be_school = false;
        fzFilterBar.setFItemList(this.filterAreaList, this.be_price_clicked);
        shouFilterItems();
    }

    public void onBarMetroClick(View view) {
        // The metro and school flags are kept mutually exclusive.
        this.filter_be_metro = true;
        this.filter_be_school = false;
        reInitDataList();
        loadHouseList();
    }

    public void onBarSchoolClick(View view) {
        this.filter_be_school = true;
        this.filter_be_metro = false;
        // The school filter also resets the area to the placeholder, which sends county id 0.
        this.filter_area_index = 0;
        reInitDataList();
        loadHouseList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //滚动到最底部时加载新一页的数据
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastVisItem = view.getLastVisiblePosition();
            int itemCounts = view.getCount();
            // The last row is visible, so the next page is asked for; in mode 1 the count includes
            // title rows. loadHouseList itself stops repeats while a page is in flight and after a
            // short page.
            if (lastVisItem == itemCounts - 1) {
                loadHouseList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //点击了列表项，跳转到详情
        house_list_item class_item = null;
        switch (adapterView.getId()) {
            case R.id.house_list_onlinetime:
                class_item = hiLineList.get(position);
                // Group title rows carry hGroupTitleFlag as their id and open nothing.
                if (class_item == null || class_item.getFzID().equals(GlobalVariable.hGroupTitleFlag))
                    return;
                break;
            case R.id.house_list_starttime:
                class_item = hiTimeList.get(position);
                break;
            case R.id.house_list_price:
                class_item = hiPriceList.get(position);
                break;
            default:
                return;
        }
        if (class_item == null) return;
        // Passes the row's id and building type to Detail123Activity.
        Intent intent = new Intent(adapterView.getContext(), Detail123Activity.class);
        intent.putExtra("fzID", class_item.getFzID());
        intent.putExtra("buildingType", class_item.getBuildingType());
        startActivity(intent);
    }
}
