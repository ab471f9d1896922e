/*
 * Shows a house list with three sort modes (1 by online time, 2 by start time, 3 by price), each
 * with its own ListView, adapter, visible list, temporary list and paging counters. Tapping a tab
 * hides the previous mode's list, shows the chosen one and loads its first page if it is still
 * empty; the price tab instead opens the filter dialog, and the choice made there starts the load.
 * loadHouseList posts the filters and page number to the server, and the reply is posted to the
 * main thread, where praseJsonByPost fills the temporary lists and advances the paging counters.
 * It then sends a message so the handler merges the rows into the visible list. A filter change or
 * the refresh flag clears every mode through reInitDataList before reloading. A separate GET
 * request fills the area choices and their county ids.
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//热 卖场
public class sbcReadingActivity extends AppCompatActivity implements fmFilterDialog.filterBarItemClick,View.OnClickListener,AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    FzheadView fzHead;
    private RelativeLayout rl_no_data;
    public GlobalVariable gvObject;
    private TextView sortbystarttime,sortbyonline;

    /**
     * The mode also picks the listCalls slot (curSortMode - 1) and is sent to the server as sort =
     * curSortMode - 1, so 1, 2 and 3 become 0, 1 and 2.
     */
    private int curSortMode = 1;	        //点击导航栏的模式  1=ONLINE模式 2= 开始时间模式 3=开始低价格模式
    LinearLayout ll_filter_price = null;

    private ListView lv_houseList_line; 	        //行市列表   2单数结果的时候划分行市
    private house_list_Adapter hlLineAdapter = null;
    private ListView lv_houseList_time; 	        //开盘时间列表
    private house_list_Adapter hlTimeAdapter = null;
    private ListView lv_houseList_price; 	        //成交额列表
    private house_list_Adapter hlPriceAdapter = null;

    private List<house_list_item> hiLineList = new ArrayList<house_list_item>();
    /**
     * Mode 1 keeps one bucket per GlobalVariable.titleGroup entry, and the buckets keep growing
     * page after page. The handler rebuilds hiLineList from every bucket on each reply; it does
     * not append.
     */
    private List<house_list_item>[] lineTmpItemList = null;
    private List<house_list_item> hiTimeList = new ArrayList<house_list_item>();
    /**
     * The time and price temporary lists hold only the newest page's rows; the handler moves them
     * into the visible list and then empties them.
     */
    private List<house_list_item> timeTmpItemList = new ArrayList<house_list_item>();
    private List<house_list_item> hlPriceList = new ArrayList<house_list_item>();
    private List<house_list_item> priceTmpItemList = new ArrayList<house_list_item>();

    /**
     * Each lastPageCnts starts at 20 so the first request passes the "fewer than 20 means no more
     * data" check; after that it holds the last reply's row count. Each pageIndex starts at 1 and
     * goes up by one only after a reply is accepted.
     */
    private int lastPageCnts0 = 20;	private int pageIndex0 = 1;
    private int lastPageCnts1 = 20;	private int pageIndex1 = 1;
    private int lastPageCnts2 = 20;	private int pageIndex2 = 1;
    /** Each mode's page request in flight (index curSortMode - 1), null when none. */
    private Call[] listCalls = new Call[3];

    fmFilterDialog fzFilterBar;  //过滤对话框

    /**
     * Stays null until the county reply is parsed; item 0 is the "选择区域" heading and item i + 1
     * matches filter_county_list[i + 1].
     */
    ArrayList<fmFilterItem> filterAreaList = null;

    //过滤项索引
    int filter_price_index = 0;
    /**
     * Index into filter_county_list, where entry 0 holds id 0 for the whole city.
     */
    int filter_area_index = 0;
    int filter_county_list[] = null;

    boolean filter_be_metro = false;    //是否轨道
    boolean filter_be_school = false;   //是否学区
    /**
     * Tells onFilterItemClick whether the chosen index belongs to the price list or the area list,
     * that is, which list the dialog was last filled with.
     */
    boolean be_price_clicked = false;   //点击的是否是价格搜索
    private Toast loading;

    fzUtils util = new fzUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbc_reading);

        // A single Toast is kept so the network callbacks can cancel the same one that
        // loadHouseList showed.
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);

        gvObject = (GlobalVariable)this.getApplication();

        fzHead = new FzheadView(this).init();
        rl_no_data = findViewById(R.id.hl_no_result);

        sortbyonline = findViewById(R.id.sortbyonline);
        sortbystarttime = findViewById(R.id.sortbystarttime);
        ll_filter_price = findViewById(R.id.filter_bar_price);
        sortbyonline.setOnClickListener(this);
        sortbystarttime.setOnClickListener(this);
        ll_filter_price.setOnClickListener(this);
        //初始化列表数据
        lv_houseList_line = findViewById(R.id.house_list_onlinetime);
        lv_houseList_time = findViewById(R.id.house_list_starttime);
        lv_houseList_price = findViewById(R.id.house_list_price);

        //点击明细
        lv_houseList_line.setOnItemClickListener(this);
        lv_houseList_line.setOnScrollListener(this);
        lv_houseList_time.setOnItemClickListener(this);
        lv_houseList_time.setOnScrollListener(this);
        lv_houseList_price.setOnItemClickListener(this);
        lv_houseList_price.setOnScrollListener(this);

        // 初始化list 样式
        hlLineAdapter = new house_list_Adapter(this,R.layout.house_list_item,hiLineList);
        lv_houseList_line.setAdapter(hlLineAdapter);
        hlTimeAdapter = new house_list_Adapter(this,R.layout.house_list_item,hiTimeList);
        lv_houseList_time.setAdapter(hlTimeAdapter);
        hlPriceAdapter = new house_list_Adapter(this,R.layout.house_list_item,hlPriceList);
        lv_houseList_price.setAdapter(hlPriceAdapter);
        // Needs an unchecked cast because Java cannot create an array of a generic type directly.
        lineTmpItemList = (List<house_list_item>[])new List[GlobalVariable.titleGroup.length];
        for (int i=0;i<lineTmpItemList.length;i++){
            lineTmpItemList[i] = new ArrayList<house_list_item>();
        }
        //*----------过滤弹出列---------------
        fzFilterBar = new fmFilterDialog(this);
        fzFilterBar.setItemClickListener(this);
        // Starts as a whole-city-only list so the bounds guard in loadHouseList passes before the
        // county reply arrives.
        filter_county_list = new int[1];
        filter_county_list[0] = 0;

        //默认显示的是排序又是
        showSortByOnLine();
        loadCountyList();
    }
    @Override
    protected void onResume() {
        super.onResume();
        fzHead.setMsgTips();    //刷新个人中心角标

        // On the refresh flag, every filter returns to whole city and no price, the dialog titles
        // are reset, and both the list and the counties load again.
        if (GlobalVariable.beRefreshPage[4]==true){
            GlobalVariable.resetBeRefreshPage(0);   //刷新页面标志

            filter_price_index = 0;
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
    protected void onDestroy() {
        super.onDestroy();
        // Drops posted runnables and messages so none of them touches views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sortbyonline:
                this.showSortByOnLine();
                break;
            case R.id.sortbystarttime:
                this.showSortByStartTime();
                break;
            case R.id.filter_bar_price:
                this.showSortByStartPrice();
                break;
        }
    }
    //按时间线索隐现排序 online
    public void showSortByOnLine() {
        //UI
        if(curSortMode==2){
            sortbystarttime.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_time.setVisibility(View.GONE);
        }else if(curSortMode==3){
            ll_filter_price.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_price.setVisibility(View.GONE);
        }
        sortbyonline.setBackgroundResource(R.drawable.sorttype_stroke);
        lv_houseList_line.setVisibility(View.VISIBLE);
        curSortMode = 1;

        // A list that already holds rows is kept as it is, so switching back does not refetch it.
        if (hiLineList.size()==0)
            loadHouseList();
    }

    //点击开盘时间排序
    public void showSortByStartTime() {

        if(curSortMode==1){
            sortbyonline.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_line.setVisibility(View.GONE);
        }else if(curSortMode==3){
            ll_filter_price.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_price.setVisibility(View.GONE);
        }
        sortbystarttime.setBackgroundResource(R.drawable.sorttype_stroke);
        lv_houseList_time.setVisibility(View.VISIBLE);
        curSortMode = 2;

        if (hiTimeList.size()==0)
            loadHouseList();
    }

    //成交额排序
    public void showSortByStartPrice(){
        if(curSortMode==1){
            sortbyonline.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_line.setVisibility(View.GONE);
        }else if(curSortMode==2){
            sortbystarttime.setBackgroundResource(R.color.hi_flag_green);
            lv_houseList_time.setVisibility(View.GONE);
        }
        ll_filter_price.setBackgroundResource(R.drawable.sorttype_stroke);
        lv_houseList_price.setVisibility(View.VISIBLE);


        be_price_clicked = true;
        fzFilterBar.setFItemList(GlobalVariable.filterPriceList,be_price_clicked);
        shouFilterItems();

        curSortMode = 3;
    }

    //加载区县 GET
    private void loadCountyList(){
        int gpsCityId  = 0;
        // If the user info is missing the key, or cannot be read, a type-9 message shows the error
        // toast and no request is made.
        try {
            gpsCityId = GlobalVariable.g_userInfo.getInt("gpsCityId");
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "读取地区信息失败,请稍后再试！";
            handler.sendMessage(msg);
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
                .build();
        String url = GlobalVariable.fzBaseApi+"focus/focurcounties?oid="+GlobalVariable.userid+"&gpscity="+gpsCityId;
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", Thread.currentThread().getName() + "结果  " + e.toString());

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the OkHttp callback thread; the whole body is read into a string before
                // parsing.
                praseCountyList(response.body().string());
            }
        });
    }

    /**
     * On state 0, builds the dialog's area names and the matching county ids side by side, with a
     * whole-city slot at index 0. For example, names ["A","B"] with ids [11,12] give
     * ["选择区域","A","B"] and [0,11,12]. A nonzero state only shows the server message and leaves
     * both lists unchanged; a JSON error is only printed.
     */
    public void praseCountyList(String json){
        try {
            JSONObject o = new JSONObject(json);
            int resultId  = o.getInt("state");
            if (resultId!=0){
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = o.getString("message");
                handler.sendMessage(msg);
                return;
            }
            JSONArray namesJson = o.getJSONArray("names");
            JSONArray idsJson = o.getJSONArray("ids");
            filterAreaList = new ArrayList<>();
            filterAreaList.add(new fmFilterItem("选择区域"));
            //初始化list,index=0是全城
            int cnts = namesJson.length();
            filter_county_list = new int[cnts+1];
            filter_county_list[0] = 0;
            for (int i=0;i<cnts;i++){
                filterAreaList.add(new fmFilterItem((String) namesJson.get(i)));
                filter_county_list[i+1] = (int) idsJson.get(i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts all three modes back to page 1 with a limit of 20. Replacing listCalls makes any reply
     * still in flight fail the identity check in praseJsonByPost, so that reply is dropped.
     * Finally, the list shown now scrolls back to the top.
     */
    public void reInitDataList(){
        pageIndex0 = 1;	lastPageCnts0 = 20;
        listCalls = new Call[3];
        this.hiLineList.clear();
        for (int i=0;i<lineTmpItemList.length;i++)
            lineTmpItemList[i].clear();
        hlLineAdapter.notifyDataSetChanged();

        pageIndex1 = 1;	lastPageCnts1 = 20;
        hiTimeList.clear();timeTmpItemList.clear();
        hlTimeAdapter.notifyDataSetChanged();

        pageIndex2 = 1;	lastPageCnts2 = 20;
        hlPriceList.clear();priceTmpItemList.clear();
        hlPriceAdapter.notifyDataSetChanged();

        this.returnToTop();
    }

    /**
     * Stops when the chosen area index has no county id, for example when a list reset to length 1
     * is used with an older area index.
     */
    public void loadHouseList(){
        //无区域列表
        if (filter_area_index >= filter_county_list.length)
            return;

        //分页标记
        int lastPageCnts,pageIndex;
        if(curSortMode==1){
            lastPageCnts = this.lastPageCnts0;
            pageIndex = this.pageIndex0;
        }else if(curSortMode==2){
            lastPageCnts = this.lastPageCnts1;
            pageIndex = this.pageIndex1;
        }else{
            lastPageCnts = this.lastPageCnts2;
            pageIndex = this.pageIndex2;
        }
        //检测上次结果，如果小于预设分页，返回无数据
        if (lastPageCnts<20){
            Toast.makeText(this, "没有数据了.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The mode's page asked for is still coming: asking again would bring the same rows twice.
        final int sortMode = curSortMode;
        // Only one page request per mode is allowed at a time.
        if (listCalls[sortMode - 1] != null)
            return;
        loading.show();
        //提交post请求给服务端 =================================================================
        //创建OKHttpClient对象
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
                .build();
        String url = GlobalVariable.fzBaseApi+"fm/newupList";

        // pricescope is offset by 5 in price mode: price index 2 sends 7 in mode 3 but 2 in modes
        // 1 and 2. countyid is the id stored at the chosen area index.
        FormBody formBody = new FormBody.Builder()
                .add("pi",pageIndex+"")    //页码
                .add("property",2+"")
                .add("sort",(curSortMode-1)+"")    //排序模式-1
                .add("focurlist", fzUtils.formatFocurList(GlobalVariable.focurCityList))
                .add("fzterminal",GlobalVariable.fzterminal)

                .add("pricescope",(this.curSortMode==3?filter_price_index+5:filter_price_index)+"")
                .add("countyid",""+this.filter_county_list[filter_area_index])
                .add("bemetro",""+(filter_be_metro?1:0))
                .add("onlyschool",""+(filter_be_school?1:0))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        (listCalls[sortMode - 1] = client.newCall(request)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure passes null JSON, so praseJsonByPost still frees this mode's slot and
                // a later scroll can ask again.
                loading.cancel();
                handler.post(() -> praseJsonByPost(call, sortMode, null));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                String json = response.body().string();

                handler.post(() -> praseJsonByPost(call, sortMode, json));
            }
        });

    }
    /**
     * Runs on the main thread, posted there by the network callback, so only one thread touches
     * the lists and paging counters: it fills the temporary lists and paging counters, and the
     * visible lists change later through the handler. A reply from before a filter change, or for
     * a mode no longer shown, is dropped, and that mode asks for the page again.
     */
    private void praseJsonByPost(Call call, int sortMode, String json){
        // The identity check comes first so that a stale reply cannot clear the slot of a newer
        // request. The slot is freed before the null and mode checks, so a dropped reply leaves
        // pageIndex unchanged and the same page is asked for again.
        if (call != listCalls[sortMode - 1]) return;
        listCalls[sortMode - 1] = null;
        if (json==null || sortMode != curSortMode) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int resultId  = jsonObject.getInt("state");
            if(resultId!= 0){
                Message errMsg = Message.obtain();
                errMsg.what = 9;
                errMsg.obj = jsonObject.getString("message");
                handler.sendMessage(errMsg);
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int cnts = jsonArray.length();
            // Entry i is util.deltaDay(-i) followed by " 23:59", the end of the day i days back.
            // editDate is sorted into buckets by string comparison, so it has to share a format
            // with these bounds that sorts in order.
            String tmpGListTime[] = new String[8];
            //记录上次请求的数据量
            if(curSortMode==1){
                //线索
                lastPageCnts0 = cnts;
                pageIndex0++;

                for (int i = 0;i<GlobalVariable.titleGroup.length;i++) {
                    tmpGListTime[i] = util.deltaDay(0-i)+" 23:59";
                }
            }else if(curSortMode==2){
                //开盘时间
                lastPageCnts1 = cnts;
                pageIndex1++;
            }else {
                //成交顺序
                lastPageCnts2 = cnts;
                pageIndex2++;
            }

            for (int i=0;i<cnts;i++){
                JSONObject fzInfo = jsonArray.getJSONObject(i);
                house_list_item hli = util.hliJson(fzInfo);//不包含隐现时间标签等
                if(curSortMode==2){
                    timeTmpItemList.add(hli);
                }else if(curSortMode==3){
                    priceTmpItemList.add(hli);
                }else {
                    String tmpEdmStat = fzInfo.getString("editDate");
                    // A row with a date after bound[i+1] and at or before bound[i] goes to bucket
                    // i (0 is today). A row that matches no range, including one later than
                    // bound[0], falls through to bucket 7.
                    if (tmpEdmStat.compareTo(tmpGListTime[1])>0 && tmpEdmStat.compareTo(tmpGListTime[0])<=0){
                        lineTmpItemList[0].add(hli);			                //当天
                    }else if (tmpEdmStat.compareTo(tmpGListTime[2])>0 && tmpEdmStat.compareTo(tmpGListTime[1])<=0){
                        lineTmpItemList[1].add(hli);			                //昨天
                    }else if (tmpEdmStat.compareTo(tmpGListTime[3])>0 && tmpEdmStat.compareTo(tmpGListTime[2])<=0){
                        lineTmpItemList[2].add(hli);			                //2天前
                    }else if (tmpEdmStat.compareTo(tmpGListTime[4])>0 && tmpEdmStat.compareTo(tmpGListTime[3])<=0){
                        lineTmpItemList[3].add(hli);			                //3天前
                    }else if (tmpEdmStat.compareTo(tmpGListTime[5])>0 && tmpEdmStat.compareTo(tmpGListTime[4])<=0){
                        lineTmpItemList[4].add(hli);			                //4天前
                    }else if (tmpEdmStat.compareTo(tmpGListTime[6])>0 && tmpEdmStat.compareTo(tmpGListTime[5])<=0){
                        lineTmpItemList[5].add(hli);			                //5天前
                    }else if (tmpEdmStat.compareTo(tmpGListTime[7])>0 && tmpEdmStat.compareTo(tmpGListTime[6])<=0){
                        lineTmpItemList[6].add(hli);			                //6天前
                    }else{
                        lineTmpItemList[7].add(hli);			                //更早
                    }
                }
            }
            //更新ui嵌套类，main线程
            Message msg = new Message();
            if(curSortMode==1){//根据List顺序 必须有序插入线索列表
                msg.what = 3;
            }else {
                msg.what = curSortMode==2?1:4;
            }
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //回到页首
    public void returnToTop(){
        ListView curListView;
        if(curSortMode==1){
            curListView = lv_houseList_line;
        }else if(curSortMode==2){
            curListView = lv_houseList_time;
        }else{
            curListView = lv_houseList_price;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            curListView.smoothScrollToPosition(0);
        } else {
            curListView.setSelection(0);
        }
    }

    //显示所有回调过滤项目
    public void shouFilterItems(){
        fzFilterBar.show();
    }

    @Override
    public void onFilterItemClick(int index) {

        fzFilterBar.dismiss();

        if (be_price_clicked) {
            this.filter_price_index = index;
        } else {
            //区域选择使用index
            this.filter_area_index = index;
        }

        this.reInitDataList();
        this.loadHouseList();

    }

    @Override
    public void onBarAreaClick(View view) {
       be_price_clicked = false;
       this.filter_be_school = false;
       fzFilterBar.setFItemList(this.filterAreaList,false);
        shouFilterItems();
    }

    @Override
    public void onBarMetroClick(View view) {
        this.filter_be_metro = true;
        this.filter_be_school = false;

        reInitDataList();
        this.loadHouseList();
    }

    @Override
    public void onBarSchoolClick(View view) {
        this.filter_be_school = true;
        this.filter_be_metro = false;
        this.filter_price_index = 0;
        this.filter_area_index = 0;

        reInitDataList();
        this.loadHouseList();
    }

    //点击明细取名竟价
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        house_list_item hli = null;
        switch (adapterView.getId()){
            case R.id.house_list_onlinetime:
                hli = this.hiLineList.get(position);

                if (hli==null || hli.getFzID().equals(GlobalVariable.hGroupTitleFlag)) return;
                break;
            case R.id.house_list_price:
                hli = this.hlPriceList.get(position);
                break;
            case R.id.house_list_starttime:
                hli = this.hiTimeList.get(position);
                break;
        }
        if (hli==null) return;
        Intent houseDetail = new Intent(adapterView.getContext(), Detail123Activity.class);
        houseDetail.putExtra("fzID",hli.getFzID());
        houseDetail.putExtra("buildingType",hli.getBuildingType());
        startActivity(houseDetail);
    }

    //滚动刷新
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_FLING: //松手
                break;
            case SCROLL_STATE_TOUCH_SCROLL: //拖动

                break;
            case SCROLL_STATE_IDLE: //拖动后松手停下

                //拖动到底部则动态增加查询序列，获取的位置索引
                if (absListView.getLastVisiblePosition() ==
                        (absListView.getCount() -1)){
                    loadHouseList();
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView,
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    /**
     * Created while the activity is being built on the main thread, so messages sent from the
     * network thread are handled on the main thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            boolean bEmpt = false;
            int cntSize = 0;
            switch (msg.what) {
                case 3://模式1
                    // Puts one title row before every bucket, even an empty one. If only title
                    // rows remain, the list is cleared and the no-data view is shown.
                    hiLineList.clear();
                    cntSize = 0;
                    for (int i=0;i<lineTmpItemList.length;i++){
                        hiLineList.add(util.getGroupTitleItem(GlobalVariable.titleGroup[i]));
                        int tmpCnt = lineTmpItemList[i].size();
                        if (tmpCnt>0) {
                            cntSize += tmpCnt;
                            hiLineList.addAll(lineTmpItemList[i]);
                        }
                    }
                    //只有分组标题时视为无数据
                    bEmpt = hiLineList.size()==lineTmpItemList.length;
                    if (bEmpt)
                        hiLineList.clear();
                    hlLineAdapter.notifyDataSetChanged();
                    lv_houseList_line.setVisibility(bEmpt?View.GONE:View.VISIBLE);
                    rl_no_data.setVisibility(bEmpt?View.VISIBLE:View.GONE);
                    if (!bEmpt && cntSize==0){
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1://模式2
                    // Appends the newest page and empties the temporary list; a list that still
                    // has rows but got nothing new shows "没有数据了！".
                    cntSize = timeTmpItemList.size();
                    if (cntSize>0){
                        hiTimeList.addAll(timeTmpItemList);
                        timeTmpItemList.clear();
                        hlTimeAdapter.notifyDataSetChanged();
                    }
                    bEmpt = hiTimeList.size()==0;
                    lv_houseList_time.setVisibility(bEmpt?View.GONE:View.VISIBLE);
                    rl_no_data.setVisibility(bEmpt?View.VISIBLE:View.GONE);
                    if (!bEmpt && cntSize==0){
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4://模式3
                    cntSize = priceTmpItemList.size();
                    if (cntSize>0){
                        hlPriceList.addAll(priceTmpItemList);
                        priceTmpItemList.clear();
                        hlPriceAdapter.notifyDataSetChanged();
                    }
                    bEmpt = hlPriceList.size()==0;
                    lv_houseList_price.setVisibility(bEmpt?View.GONE:View.VISIBLE);
                    rl_no_data.setVisibility(bEmpt?View.VISIBLE:View.GONE);
                    if (!bEmpt && cntSize==0){
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Code 9 shows the string carried in msg.obj.
                case 9:
                    Toast.makeText(getApplicationContext(),(String)msg.obj,Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
}
