/*
 * Shows closed-auction house listings in two tabs, each paged from the same endpoint with a
 * different sgroup value (3 or 4) and the same area, metro and school filters. loadHouseList posts
 * one page request per tab. The reply is handed to praseJsonByPost on the main thread, which fills
 * staging lists, and the handler's message 3 or 1 then moves those rows into the adapters' lists.
 * The first tab sorts rows into day buckets under title rows and is rebuilt whole on every page,
 * while the second tab is appended to. After a filter change, reInitDataList must run before
 * reloading, since it resets the page counters and orphans requests still in flight.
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
import android.widget.ImageView;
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
import org.json.JSONObject;

public class HouseOveredActivity extends AppCompatActivity implements fmFilterDialog.filterBarItemClick,
                                                                    View.OnClickListener, AdapterView.OnItemClickListener,
                                                                    AbsListView.OnScrollListener {
    public GlobalVariable gvObject;
    FzheadView fzHead;
    private ImageView nav_status_with;
    private TextView statuswith36;
    private TextView statuswith457;
    /**
     * True while the first (sgroup 3) tab is shown; loadHouseList, praseJsonByPost and returnToTop
     * all pick their tab's state from it.
     */
    private boolean beCurStatuswith36 = true;
    private RelativeLayout rl_no_data;
    private ListView lv_houseList_36;
    private ListView lv_houseList_457;
    private house_list_Adapter hl36Adapter = null;
    private house_list_Adapter hl457Adapter = null;
    private List<house_list_item> hi36List = new ArrayList<house_list_item>();
    /**
     * One staging list per day bucket, sized from GlobalVariable.titleGroup; these hold every row
     * loaded so far for the first tab and are cleared only by reInitDataList, because message 3
     * rebuilds hi36List from them.
     */
    private List<house_list_item>[] tmp36ArrList=null;
    private List<house_list_item> hi457List = new ArrayList<house_list_item>();
    /**
     * Holds only the latest page for the second tab; message 1 appends it to hi457List and empties
     * it.
     */
    private List<house_list_item> tmp457List = new ArrayList<house_list_item>();
    /**
     * Row count of the last page received for the first tab; starting at 20 lets the first request
     * through, and any value below 20 means the server has no further pages.
     */
    private int lastPageCnts0 = 20;
    /**
     * Next page number to request for the first tab, advanced only when a reply for that tab is
     * parsed.
     */
    private int pageIndex0 = 1;
    /**
     * Same page state for the second tab.
     */
    private int lastPageCnts1 = 20;
    private int pageIndex1 = 1;
    /** Each tab's page request in flight (0: group 3, 1: group 4), null when none. */
    private Call[] listCalls = new Call[2];
    private Toast loading = null;

    fmFilterDialog fzFilterBar;
    ArrayList<fmFilterItem> filterAreaList=null;
    /**
     * Index into both filter_county_list and the filterAreaList rows; 0 is the placeholder row,
     * which sends county id 0.
     */
    int filter_area_index = 0;
    /**
     * County ids parallel to filterAreaList, with 0 at index 0 for the placeholder row.
     */
    int[] filter_county_list = null;
    boolean filter_be_metro=false;
    boolean filter_be_school=false;

    fzUtils util = new fzUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_overed);
        gvObject = ((GlobalVariable) this.getApplication());
        // One long toast reused for every page load; loadHouseList shows it and the request
        // callbacks cancel the same instance.
        loading =Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER, 0, 0);
        fzHead = new FzheadView(this).init();
        rl_no_data = findViewById(R.id.hl_no_result);

        nav_status_with =findViewById(R.id.nav_status_with);
        statuswith36 =findViewById(R.id.statuswith36);
        statuswith457=findViewById(R.id.statuswith457);
        statuswith36.setOnClickListener(this);
        statuswith457.setOnClickListener(this);

        lv_houseList_36 = findViewById(R.id.house_list_with36);
        lv_houseList_457 = findViewById(R.id.house_list_with457);
        lv_houseList_36.setOnItemClickListener(this);
        lv_houseList_36.setOnScrollListener(this);
        lv_houseList_457.setOnItemClickListener(this);
        lv_houseList_457.setOnScrollListener(this);

        hl36Adapter = new house_list_Adapter(this, R.layout.house_list_item, hi36List);
        lv_houseList_36.setAdapter(hl36Adapter);
        hl457Adapter = new house_list_Adapter(this, R.layout.house_list_item, hi457List);
        lv_houseList_457.setAdapter(hl457Adapter);

        // One bucket per title group; praseJsonByPost writes buckets 0 to 7, so titleGroup needs
        // at least eight entries.
        tmp36ArrList = new List[GlobalVariable.titleGroup.length];
        for(int si=0;si<tmp36ArrList.length;si++) tmp36ArrList[si] = new ArrayList<house_list_item>();

        fzFilterBar = new fmFilterDialog(this);
        fzFilterBar.setItemClickListener(this);

        // Until loadCountyList replies, the only filter choice is county id 0, which lets the
        // first page load straight away.
        filter_county_list = new int[1];    filter_county_list[0] = 0;

        // The first tab's list is empty here, so showing it also requests the first page.
        showStatusWith36();
        loadCountyList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fzHead.setMsgTips();
        // Slot 5 of the shared refresh flags asks this screen to start over; the area filter goes
        // back to the placeholder before the lists and county names are reloaded.
        if (GlobalVariable.beRefreshPage[5]) {
            GlobalVariable.resetBeRefreshPage(0);
            // 清空并重载filterBarList...
            filter_area_index = 0;
            filter_county_list = new int[1];    filter_county_list[0] = 0;
            fzFilterBar.resetItemTitle();

            reInitDataList();
            loadHouseList();
            loadCountyList();
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        // Drops handler messages and posted parse tasks still queued at this point.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public void onClick(View target){
        switch (target.getId()){
            case R.id.statuswith36:     showStatusWith36(); break;
            case R.id.statuswith457:    showStatusWith457();    break;
        }
    }


    /**
     * Gives the first tab the 2-pixel bottom padding and stroke background, gives the other tab a
     * plain colour, and swaps the visible list and banner image; a page is requested only when
     * nothing has loaded yet, so switching back keeps the pages already fetched.
     */
    public void showStatusWith36(){
        beCurStatuswith36 =true;
        statuswith457.setPadding(0, 0, 0, 0);
        statuswith457.setBackgroundResource(R.color.hi_flag_yellow);
        lv_houseList_457.setVisibility(View.GONE);

        statuswith36.setPadding(0, 0, 0, 2);
        statuswith36.setBackgroundResource(R.drawable.statustype_stroke);
        lv_houseList_36.setVisibility(View.VISIBLE);
        nav_status_with.setImageResource(R.mipmap.icon_overbanner_house);
        if(hi36List.size()==0) loadHouseList();
    }

    /**
     * Mirror of showStatusWith36 for the second tab.
     */
    public void showStatusWith457(){
        beCurStatuswith36 =false;
        statuswith36.setPadding(0, 0, 0, 0);
        statuswith36.setBackgroundResource(R.color.status_with457);
        lv_houseList_36.setVisibility(View.GONE);

        statuswith457.setPadding(0, 0, 0, 2);
        statuswith457.setBackgroundResource(R.drawable.statustype2_stroke);
        lv_houseList_457.setVisibility(View.VISIBLE);
        nav_status_with.setImageResource(R.mipmap.icon_overbanner_house0);
        if(hi457List.size()==0) loadHouseList();
    }

    // 加载本城市相应的地区列表
    private void loadCountyList(){
        int gpsCityId = 0;
        try {
            JSONObject userInfo = GlobalVariable.g_userInfo;
            // A missing user record or gpsCityId field lands in the catch, which reports through
            // handler message 9 and sends no request.
            gpsCityId = userInfo.getInt("gpsCityId");
        } catch (Exception e) {
            Message message = Message.obtain();
            message.what=9; message.obj="读取地区信息失败！";
            handler.sendMessage(message);
            return;
        }
        OkHttpClient httpClient = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        String countyListUrl =GlobalVariable.fzBaseApi+"focus/focurcounties?oid="+GlobalVariable.userid+"&gpscity="+gpsCityId;
        Request request = new Request.Builder().url(countyListUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG",Thread.currentThread().getName()+"结果  "+e.toString());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Parsed on OkHttp's callback thread rather than through the handler.
                praseCountyList(response.body().string());
            }
        });
    }

    /**
     * Builds the area rows and their ids from the parallel names and ids arrays, with the
     * placeholder first, so dialog row i maps to filter_county_list[i]; with three names, for
     * example, the id array has four entries and index 0 stays 0. A nonzero state only reports the
     * server message and leaves the old lists in place.
     */
    public void praseCountyList(String resJson){
        try {
            JSONObject objJson = new JSONObject(resJson);
            int state = objJson.getInt("state");
            if(state!=0){
                Message message = Message.obtain();
                message.what=9; message.obj=objJson.getString("message");
                handler.sendMessage(message);
            } else {
                JSONArray dataJson = objJson.getJSONArray("names");
                JSONArray idJson = objJson.getJSONArray("ids");
                filterAreaList = new ArrayList<fmFilterItem>();
                filterAreaList.add(new fmFilterItem("选择区域"));
                int arrLen = dataJson.length();
                filter_county_list = new int[arrLen+1];
                filter_county_list[0] = 0;
                for(int i=0;i<arrLen;i++){
                    filterAreaList.add(new fmFilterItem((String) dataJson.get(i)));
                    filter_county_list[i+1] = (Integer) idJson.get(i);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts both tabs back at page 1 with a full-page count so the next load is allowed, empties
     * the visible and staging lists, and swaps in a fresh listCalls array; replies to requests
     * made before this no longer match their slot, and praseJsonByPost drops them.
     */
    public void reInitDataList(){
        pageIndex0 = 1; lastPageCnts0 = 20;
        listCalls = new Call[2];
        hi36List.clear();
        for(int i=0;i<tmp36ArrList.length;i++) tmp36ArrList[i].clear();
        hl36Adapter.notifyDataSetChanged();

        pageIndex1 = 1; lastPageCnts1 = 20;
        hi457List.clear(); tmp457List.clear();
        hl457Adapter.notifyDataSetChanged();
        returnToTop();
    }

    /**
     * 加载当前分组的已成交列表,加载完成后发送消息
     * 参数
     *   地区id  countyid
     *   是否有地铁  bemetro
     *   只看学区  onlyschool
     */
    public void loadHouseList() {
        //无区域列表
        if (filter_area_index >= filter_county_list.length)
            return;
        // Reads the current tab's page state; a last page under 20 rows means the server has run
        // out, so only a toast is shown.
        int lastPageCnts = beCurStatuswith36 ? lastPageCnts0 : lastPageCnts1 ;
        int pageIndex = beCurStatuswith36 ? pageIndex0 : pageIndex1 ;
        if (lastPageCnts < 20) {
            Toast.makeText(this, "没有数据了.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The tab's page asked for is still coming: asking again would bring the same rows twice.
        final int tab = beCurStatuswith36 ? 0 : 1;
        if (listCalls[tab] != null) return;
        loading.show();
        OkHttpClient httpClient = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        // sgroup picks the tab's group (3 or 4), bemetro and onlyschool are sent as 1 or 0, and
        // countyid is 0 for the placeholder area.
        FormBody formBody = new FormBody.Builder()
                .add("pi", ""+pageIndex)
                .add("property", "1")
                .add("sgroup", beCurStatuswith36?"3":"4")
                .add("focurlist", fzUtils.formatFocurList(GlobalVariable.focurCityList))
                .add("fzterminal", GlobalVariable.fzterminal)
                .add("countyid", ""+filter_county_list[filter_area_index])
                .add("bemetro", ""+(filter_be_metro?1:0))
                .add("onlyschool", ""+(filter_be_school?1:0))
                .build();
        Request request = new Request.Builder().url(GlobalVariable.fzBaseApi+"fm/endedlist").post(formBody).build();
        // The call is stored in its slot before enqueue, so the slot is already set when a
        // callback compares against it.
        Call call = listCalls[tab] = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading.cancel();
                // A failure is passed on as a null body so praseJsonByPost still frees the tab's
                // slot; the page index is not advanced, so the same page can be requested again.
                handler.post(() -> praseJsonByPost(call, tab, null));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                // The body is read here on the network thread; only parsing and list changes move
                // to the main thread.
                String messageStr = response.body().string();
                handler.post(() -> praseJsonByPost(call, tab, messageStr));
            }
        });
    }
    /**
     * 解析已成交列表数据,按结束时间分组存入临时列表，并更新分页状态，完成后发送消息
     * Runs on the main thread, so only one thread touches the lists and page counters. A reply
     * from before a filter change, or for the tab no longer shown, is dropped, and that tab asks
     * for the page again.
     */
    private void praseJsonByPost(Call call, int tab, String messageStr) {
        if(call != listCalls[tab]) return;
        listCalls[tab] = null;
        if(messageStr==null || tab != (beCurStatuswith36 ? 0 : 1)) return;
        try {
            JSONObject objJson = new JSONObject(messageStr);
            int state = objJson.getInt("state");
            // On a nonzero state, the server text goes to message 9 and the page counters stay as
            // they were.
            if(state!=0){
                Message errMessage = Message.obtain();
                errMessage.what=9; errMessage.obj=""+objJson.getString("message");
                handler.sendMessage(errMessage);
                return;
            }
            JSONArray dataJson = objJson.getJSONArray("data");
            int retCounts = dataJson.length();
            // Eight cut-off strings, from deltaDay(0) down to deltaDay(-7), each with " 23:59"
            // appended; only the first tab fills them.
            String[] timeBack = new String[8];
            if(beCurStatuswith36){
                // Records how many rows came back, so the next loadHouseList knows whether a full
                // page of 20 arrived.
                lastPageCnts0 = retCounts;
                pageIndex0++;
                for(int ci=0;ci<timeBack.length;ci++) timeBack[ci] =util.deltaDay(0-ci)+" 23:59";
            } else {
                lastPageCnts1 = retCounts;
                pageIndex1++;
            }
            for(int i=0;i<retCounts;i++){
                JSONObject hlJson = dataJson.getJSONObject(i);
                house_list_item hli = util.hliJson(hlJson);
                if(!beCurStatuswith36){ tmp457List.add(hli);    continue; }
                String endTime = hlJson.getString("endTime"); // 天
                // Buckets by string comparison: bucket k takes an endTime after timeBack[k+1] and
                // up to timeBack[k]. An endTime equal to timeBack[1] fails the first test (not
                // greater) and lands in bucket 1. Anything later than timeBack[0], or at or before
                // timeBack[7], falls to bucket 7. This relies on endTime and the cut-offs sorting
                // the same way as text.
                if      (endTime.compareTo(timeBack[1]) > 0 && endTime.compareTo(timeBack[0]) <= 0) tmp36ArrList[0].add(hli);
                else if (endTime.compareTo(timeBack[2]) > 0 && endTime.compareTo(timeBack[1]) <= 0) tmp36ArrList[1].add(hli);
                else if (endTime.compareTo(timeBack[3]) > 0 && endTime.compareTo(timeBack[2]) <= 0) tmp36ArrList[2].add(hli);
                else if (endTime.compareTo(timeBack[4]) > 0 && endTime.compareTo(timeBack[3]) <= 0) tmp36ArrList[3].add(hli);
                else if (endTime.compareTo(timeBack[5]) > 0 && endTime.compareTo(timeBack[4]) <= 0) tmp36ArrList[4].add(hli);
                else if (endTime.compareTo(timeBack[6]) > 0 && endTime.compareTo(timeBack[5]) <= 0) tmp36ArrList[5].add(hli);
                else if (endTime.compareTo(timeBack[7]) > 0 && endTime.compareTo(timeBack[6]) <= 0) tmp36ArrList[6].add(hli);
                else tmp36ArrList[7].add(hli);
            }
            Message message = new Message();
            // Message 3 is for the grouped first tab and 1 for the flat second tab.
            message.what=beCurStatuswith36 ? 3 : 1; handler.sendMessage(message);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void returnToTop() {
        // Scrolls whichever tab is current; smooth scrolling needs FROYO, and older releases jump
        // with setSelection.
        ListView curListView = beCurStatuswith36 ? lv_houseList_36 : lv_houseList_457 ;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) curListView.smoothScrollToPosition(0);
        else curListView.setSelection(0);
    }


    // 筛选条件处理
    public void shouFilterItems() {
        fzFilterBar.show();
    }

    /**
     * rowIndex is the tapped area row and indexes filter_county_list directly; the lists are reset
     * before reloading so pages from the old filter are not mixed in.
     */
    public void onFilterItemClick(int rowIndex){
        fzFilterBar.dismiss();
        filter_area_index = rowIndex;
        reInitDataList();
        loadHouseList();
    }

    /**
     * Turns the school filter off and opens the dialog with the area names; the area filter itself
     * changes only when a row is chosen in onFilterItemClick.
     */
    public void onBarAreaClick(View view){
        filter_be_school = false;
        fzFilterBar.setFItemList(filterAreaList,false);
        shouFilterItems();
    }

    /**
     * Turns metro on and school off, then reloads from page 1 while keeping the area choice.
     */
    public void onBarMetroClick(View view){
        filter_be_metro = true;
        filter_be_school = false;
        reInitDataList();
        loadHouseList();
    }

    /**
     * School mode also clears metro and goes back to the placeholder area before reloading.
     */
    public void onBarSchoolClick(View view){
        filter_be_school = true;
        filter_be_metro = false;
        filter_area_index = 0;
        reInitDataList();
        loadHouseList();
    }

    /**
     * Title rows of the first tab carry GlobalVariable.hGroupTitleFlag as fzID and open nothing;
     * other rows start Detail123Activity with their fzID and buildingType.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        house_list_item hli = null;
        switch(parent.getId()) {
            case R.id.house_list_with36 :
                hli = hi36List.get(pos);
                if(hli == null || hli.getFzID().equals(GlobalVariable.hGroupTitleFlag)) return;
                break;
            case R.id.house_list_with457 :
                hli = hi457List.get(pos);
                if(hli == null) return;
                break;
            default:
                return;
        }
        Intent intent = new Intent(parent.getContext(), Detail123Activity.class);
        intent.putExtra("fzID", hli.getFzID());
        intent.putExtra("buildingType",hli.getBuildingType());
        startActivity(intent);
    }

    public void onScrollStateChanged(AbsListView listView, int state) {
        // 下面这句话是判断listView停止滚动且最后一个视图可见时执行某段代码（实际是加载更多）
        if (state == this.SCROLL_STATE_IDLE) {
            // loadHouseList's end-of-data and in-flight checks stop repeated idle events from
            // sending duplicate requests.
            if (listView.getLastVisiblePosition() == (listView.getCount() - 1))
            loadHouseList();
        }
    }

    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    // 消息捕获
    public Handler handler = new Handler() {
        // Runs on the main thread: 3 rebuilds the first tab, 1 appends to the second, and 9 shows
        // message.obj as a toast.
        public void handleMessage(Message message) {
            switch (message.what) {
                case 3: // 按天分组的列表
                    int hiDataCnts = 0;
                    hi36List.clear();
                    for(int ci=0;ci<tmp36ArrList.length;ci++){
                        // Every bucket gets its title row even when it is empty, so a list of
                        // exactly titleGroup.length rows holds no data; it is then cleared and the
                        // no-result view shows. With eight buckets and rows only in bucket 2, for
                        // example, the list is 8 titles plus those rows.
                        hi36List.add(util.getGroupTitleItem(GlobalVariable.titleGroup[ci]));
                        int groupItem = tmp36ArrList[ci].size();
                        if(groupItem>0){
                            hiDataCnts += groupItem;
                            hi36List.addAll(tmp36ArrList[ci]);
                        }
                    }
                    boolean asEmpty = (hi36List.size()==tmp36ArrList.length);
                    if(asEmpty) hi36List.clear();
                    hl36Adapter.notifyDataSetChanged();
                    lv_houseList_36.setVisibility(asEmpty ? View.GONE : View.VISIBLE);
                    rl_no_data.setVisibility(asEmpty ? View.VISIBLE : View.GONE);
                    if(!asEmpty&&hiDataCnts==0){
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1: // 不分组的列表
                    // hiSize counts only this page, while asEmpty looks at everything loaded for
                    // the tab.
                    int hiSize = tmp457List.size();
                    if(hiSize>0){
                        hi457List.addAll(tmp457List);
                        hl457Adapter.notifyDataSetChanged();
                        tmp457List.clear();
                    }
                    asEmpty = (hi457List.size()==0);
                    lv_houseList_457.setVisibility(asEmpty ? View.GONE : View.VISIBLE);
                    rl_no_data.setVisibility(asEmpty ? View.VISIBLE : View.GONE);
                    if(!asEmpty&&hiSize==0){
                        Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 9:
                    // obj is either a server message or a local error text, shown as it is.
                    Toast.makeText(getApplicationContext(), ""+message.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    };
}
