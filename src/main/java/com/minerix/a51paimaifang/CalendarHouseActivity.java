/*
 * Shows a month calendar of the user's saved property listings, marked by auction start day, end
 * day or viewing records, and lets the user open a day's listings or write a viewing remark for
 * it. Month and mode changes reach loadCalendarHouseList, which resets the 42-cell rootDayList,
 * fetches the month's marks with OkHttp, fills the cells on the network thread and posts to
 * handler so updateDayViews redraws the grid. Tapping a cell runs onClick, which clears the old
 * selection with clearClickedDay and may call loadDayHouseList to fill dayHouseList for the
 * ListView. For a selected day, saveVHRemark posts the remark text. View work happens inside
 * handler on the main thread, while rootDayList, curClickedDay and the two pending calls are
 * shared by all of these steps.
 */
package com.minerix.a51paimaifang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the mode radios, the month arrows, the save button and all 42 day
 * cells, and as the item-click listener for the day's listing list.
 */
public class CalendarHouseActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    AlertDialog alertDlg=null;
    private FzheadView fzHead;
    private fzScrollView myscollview;
    private fzUtils util;

    // 分组类别Radio
    private int groupMode = 1;
    private RadioButton rb_stime;
    private RadioButton rb_etime;
    private RadioButton rb_vtime;
    private TextView tv_groupTips = null;

    // 年月导航
    private TextView tv_btn_premonth;
    private TextView tv_btn_nextmonth;
    private TextView tv_month_info;

    // 日历日单元
    private LinearLayout[] ll_group = null;
    /**
     * Holds one entry per grid cell, 42 in all, indexed row*7+column to match each cell's dayIndex
     * tag; blank cells keep day number 0.
     */
    private ArrayList<calendar_day> rootDayList = new ArrayList<calendar_day>();
    /**
     * Holds the day_num TextView of the highlighted cell, or null; its parent view carries the
     * dayIndex tag that leads back to the cell's entry.
     */
    private TextView  curClickedDay = null;

    // 房源列表
    private house_list_Adapter dayHouseAdapter = null;
    /**
     * Backs dayHouseAdapter, so onItemClick positions index it directly and clearing it empties
     * the shown list.
     */
    private ArrayList<house_list_item> dayHouseList = new ArrayList<house_list_item>();

    // 备注
    private LinearLayout ll_remark;
    private EditText et_remark;
    private TextView tv_btn_save;
    private TextWatcher etTW = null;

    // 查询参数
    private String curYearMonth;
    /**
     * Stays 0 until the first month is computed, which is how initRootYearMonthList tells its
     * first call (create cells) from later ones (renumber them).
     */
    private int daysOfMonth = 0;
    /**
     * Holds the column of day 1, 0 for Sunday to 6 for Saturday; day d sits at index dayOfWeek + d
     * - 1.
     */
    private int dayOfWeek = 0;

    private ListView lv_day_houseList;
    // The month's and the day's pending requests, cancelled when another month, mode or day replaces them.
    private okhttp3.Call calendarCall = null;
    private okhttp3.Call dayHouseCall = null;
    /**
     * Network callbacks run off the main thread and post here to touch views: 1 redraws the grid,
     * 2 adds the day's listings in obj and shows the list, 3 confirms a saved remark, 9 toasts the
     * String in obj. A reply that comes after the screen is destroyed is dropped.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (isDestroyed()) return;
            switch (msg.what) {
                case 1:
                    updateDayViews();
                    break;
                case 2:
                    // Appends rather than replaces, which relies on clearClickedDay emptying the
                    // list before each day's request.
                    dayHouseList.addAll((ArrayList<house_list_item>) msg.obj);
                    if(dayHouseAdapter==null){
                        dayHouseAdapter = new house_list_Adapter(CalendarHouseActivity.this, R.layout.house_list_item, dayHouseList);
                        lv_day_houseList.setAdapter(dayHouseAdapter);
                    }
                    lv_day_houseList.setVisibility(View.VISIBLE);
                    // Fixes the list height to fit every row, so all listings show without the
                    // list scrolling on its own.
                    setListViewHeight(lv_day_houseList);
                    dayHouseAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    if(dayHouseAdapter!=null){
                        dayHouseAdapter.notifyDataSetChanged();
                    }
                    // Reuses the one dialog built in createAlertDlg, replacing its message.
                    alertDlg.setMessage("保存成功！");
                    alertDlg.show();
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_house);
        // Built before anything can send message 3, which shows this dialog.
        createAlertDlg();

        myscollview = findViewById(R.id.msv);
        fzHead = new FzheadView(this).init();

        rb_stime = findViewById(R.id.group_by_stime);
        rb_stime.setOnClickListener(this);
        // Starts checked to match groupMode's initial value of 1.
        rb_stime.setChecked(true);
        rb_etime = findViewById(R.id.group_by_etime);
        rb_etime.setOnClickListener(this);
        rb_vtime = findViewById(R.id.group_by_vtime);
        rb_vtime.setOnClickListener(this);

        tv_groupTips = findViewById(R.id.group_tips);

        tv_btn_premonth = findViewById(R.id.pre_month);
        tv_btn_premonth.setOnClickListener(this);
        tv_btn_nextmonth = findViewById(R.id.next_month);
        tv_btn_nextmonth.setOnClickListener(this);
        tv_month_info = findViewById(R.id.year_month);

        // Six rows of seven cells fit any month: a 31-day month whose day 1 falls in the last
        // column runs from index 6 to 36, which ends in row 5.
        ll_group = new LinearLayout[6];
        ll_group[0] = findViewById(R.id.day_group_0);
        ll_group[1] = findViewById(R.id.day_group_1);
        ll_group[2] = findViewById(R.id.day_group_2);
        ll_group[3] = findViewById(R.id.day_group_3);
        ll_group[4] = findViewById(R.id.day_group_4);
        ll_group[5] = findViewById(R.id.day_group_5);
        for(int i=0; i<6; ++i){
            LinearLayout curg = ll_group[i];
            for(int j=0; j<7; ++j){
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                LayoutInflater inflater = LayoutInflater.from(CalendarHouseActivity.this);
                View day_unit = inflater.inflate(R.layout.calendar_day,null);
                // The tag lets onClick tell a day cell from the other views and find its
                // rootDayList entry; row 2, column 3 gets dayIndex-17.
                day_unit.setTag("dayIndex-" + (i*7+j));
                // The weight of 1 makes the seven cells of a row share its width equally.
                day_unit.setLayoutParams(param);
                curg.addView(day_unit);
                day_unit.setOnClickListener(this);
            }
        }

        // 备注编辑
        ll_remark = findViewById(R.id.vh_block);
        et_remark = findViewById(R.id.vh_content);
        tv_btn_save = findViewById(R.id.vh_save_btn);
        tv_btn_save.setOnClickListener(this);
        setEtTW();

        lv_day_houseList = findViewById(R.id.day_house_list);
        lv_day_houseList.setOnItemClickListener(this);

        util = new fzUtils();

        // With daysOfMonth still 0, this call creates the 42 blank cells that later calls
        // renumber, so it must run before setYearMonth.
        initRootYearMonthList();
        // Delta 0 selects the current month and starts the first load.
        setYearMonth(0);
    }

    @Override
    protected void onResume(){
        super.onResume();
        fzHead.setMsgTips();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops queued messages; handleMessage drops those that come later, so a late network
        // reply does not touch views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    public void setEtTW(){
        etTW = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String cont = s.toString();
                // The save button switches to its second background at two or more characters; a
                // single character keeps the first.
                int bgid = (cont.length()>1)? R.drawable.fav_save_remark2:R.drawable.fav_save_remark;
                tv_btn_save.setBackgroundResource(bgid);
            }
        };
        et_remark.addTextChangedListener(etTW);
    }

    // 创建提示弹窗
    public void createAlertDlg(){
        alertDlg = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("消息提示")
                .setIcon(R.mipmap.logo_launcher_round)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).create();
    }

    /**
     * Sets the hint text and colour for the current groupMode and is called from the mode buttons
     * in onClick.
     */
    public void setGroupTips(){
        String tips = "";
        int color_id = R.color.c4a;
        switch(groupMode){
            case 1:
                tips = "已收藏的房源按开拍日期标记在日历里";
                color_id = R.color.hi_flag_green;
                break;
            case 2:
                tips = "已收藏的房源按结束日期标记在日历里";
                color_id = R.color.c888;
                break;
            case 3:
                tips = "看样日历需要您点击日历并添加看样记录";
                color_id = R.color.hi_flag_blue;
                break;
        }
        tv_groupTips.setText(tips);
        tv_groupTips.setTextColor(getApplicationContext().getResources().getColor(color_id));
    }
    /**
     * Builds a zero-padded yyyy/MM/dd key for a day of the shown month, so day 5 gives
     * curYearMonth + "/05"; the padding keeps string comparison in date order.
     */
    public String mergetYMD(int day){
        return String.format("%s/%02d", curYearMonth, day);
    }
    /**
     * Redraws all 42 cells from rootDayList. Marked days get a circle in the mode's colour with
     * white text, mode 3 days from today on get darker text, other days are grey, and today shows
     * a triangle in the mode's colour. A row is hidden when every one of its seven cells has day
     * number 0, so a 28-day month starting on Sunday shows only four rows.
     */
    public void updateDayViews(){
        String today = util.deltaDay(0);
        for(int i=0; i<6; ++i){
            LinearLayout curg = ll_group[i];
            boolean isEmptyGroup = true;
            for(int j=0; j<7; ++j){
                LinearLayout daycell = (LinearLayout) curg.getChildAt(j);
                TextView daynum = daycell.findViewById(R.id.day_num);
                ImageView daytips = daycell.findViewById(R.id.day_tips);
                calendar_day dayitem = rootDayList.get(i*7+j);

                // 日历分组主题样式
                int circle_id = 0;
                int tips_id = 0;
                switch(groupMode){
                    case 1:
                        tips_id = R.mipmap.today_tiptrangle_green;
                        circle_id = R.drawable.circle_green;
                        break;
                    case 2:
                        tips_id = R.mipmap.today_tiptrangle_gray;
                        circle_id = R.drawable.circle_gray;
                        break;
                    case 3:
                        tips_id = R.mipmap.today_tiptrangle_blue;
                        circle_id = R.drawable.circle_blue;
                        break;
                }

                // 显示日期与背景
                boolean isInGroup = (dayitem.getFzIDs()!="" || dayitem.getRemark()!="");
                int dNum = dayitem.getDayNum();
                String ymdDay = mergetYMD(dNum);
                // Stays true only while every cell so far in this row is blank.
                isEmptyGroup = (dNum==0 && isEmptyGroup);
                daynum.setText((dNum==0)? "":"" + dNum);
                daynum.setBackgroundResource((isInGroup)? circle_id:0);

                // 文本颜色
                int color_id = R.color.c888;
                if(isInGroup){
                    color_id = R.color.white;
                }else if(groupMode==3 && ymdDay.compareTo(today)>=0){
                    color_id = R.color.c4a;
                }
                daynum.setTextColor(getApplicationContext().getResources().getColor(color_id));

                // 当天标记
                boolean isToday = ymdDay.equals(today);
                daytips.setVisibility((isToday)? View.VISIBLE:View.INVISIBLE);
                daytips.setImageResource((isToday)? tips_id:0);
            }
            curg.setVisibility((isEmptyGroup)?View.GONE:View.VISIBLE);
        }
    }
    /**
     * With daysOfMonth at 0 it appends 42 blank cells; otherwise it renumbers the existing cells
     * and clears their IDs and remarks. With dayOfWeek 3 and 30 days, cells 0 to 2 get 0, cell 3
     * gets day 1, cell 32 gets day 30 and cells 33 to 41 get 0.
     */
    public void initRootYearMonthList(){
        for(int i=0; i<42; ++i){
            if(daysOfMonth!=0){
                calendar_day curRD = rootDayList.get(i);
                int dacc = i - dayOfWeek;
                curRD.setDayNum((i<dayOfWeek || dacc>=daysOfMonth)? 0:dacc+1);
                curRD.setFzIDs("");
                curRD.setRemark("");
            }else{
                rootDayList.add(
                        new calendar_day("", "", 0)
                );
            }
        }

    }
    /**
     * Moves the shown month by deltaMonth, or to the current month when deltaMonth is 0, then
     * updates the header and reloads; on a parse failure it returns before the header update and
     * the reload.
     */
    public void setYearMonth(int deltaMonth){
        // 计算月份信息
        try {
            curYearMonth = (deltaMonth==0)? getYearMonth("", 0):getYearMonth(curYearMonth, deltaMonth);
            daysOfMonth = getDaysOfMonth(curYearMonth);
            dayOfWeek = getDayOfWeek(curYearMonth + "/01");
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        // 显示月份
        String[] caly = curYearMonth.split("/");
        // Parsing the month drops its leading zero, so 03 is shown as 3.
        tv_month_info.setText(String.format("%s年%d月",caly[0], Integer.parseInt(caly[1])));
        // 刷新列表
        loadCalendarHouseList();
    }

    // 获取日历基本信息
    public int getDayOfWeek(String yyyymmdd) throws ParseException{
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        Date date = format.parse(yyyymmdd);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date.getTime()));
        // Calendar numbers Sunday 1 through Saturday 7, so subtracting 1 gives a 0 to 6 column
        // with Sunday first.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }
    /**
     * An empty currentTime, as passed by setYearMonth for delta 0, returns this month as yyyy/MM;
     * otherwise Calendar.add shifts the month and carries into the year, so month 01 with -1 gives
     * month 12 of the year before.
     */
    public String getYearMonth(String currentTime, int monthCount) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM");//初始化formatter，转换model
        if(currentTime==""){
            return formatter.format(new Date().getTime());
        }else{
            Date date = formatter.parse(currentTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);//把日期设置为当前日期
            calendar.add(Calendar.MONTH, monthCount);//月份增减
            return formatter.format(calendar.getTime());
        }
    }
    public int getDaysOfMonth(String time) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM");
        Date date = simpleDateFormat.parse(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum takes leap years into account, so February gives 28 or 29.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    // 读取数据
    public void loadCalendarHouseList(){
        // The earlier request is cancelled and the grid and any selected day are reset before the
        // request, so a month or mode switch never shows stale marks.
        if(calendarCall!=null) calendarCall.cancel();
        initRootYearMonthList();
        clearClickedDay();

        // Without a login it toasts and returns before any request, after the grid model has
        // already been reset.
        if(GlobalVariable.userid.equals("")){
            Message nmsg = Message.obtain();
            nmsg.what = 9; nmsg.obj = "您还未登录，无法使用相应功能！";
            handler.sendMessage(nmsg);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        // The range runs from day 1 at 00:00 to the last day at 23:59, so a 30-day month ends at
        // /30 23:59; type carries groupMode.
        String gUrl = GlobalVariable.fzBaseApi + "user/favcalendar?"
                + "token=" + GlobalVariable.userid
                + "&from=" + curYearMonth + "/01 00:00"
                + "&to=" + curYearMonth + "/" + daysOfMonth + " 23:59"
                + "&type=" + groupMode
                + "&fzterminal=" + GlobalVariable.fzterminal;
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(gUrl)
                .build();
        // Kept so that the next month or mode load can cancel it.
        okhttp3.Call call = calendarCall = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call belongs to a month or mode that was replaced, so its failure is
                // not shown.
                if (call.isCanceled()) return;
                Message msg = Message.obtain();
                msg.what = 9; msg.obj = "网络请求失败！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Replies for a replaced month or mode are dropped here, before they touch
                // rootDayList.
                if (call.isCanceled()) return;
                Message msg = Message.obtain();
                try {
                    JSONObject resJson = new JSONObject(response.body().string());
                    int resState = resJson.getInt("state");
                    if (resState != 0) {
                        // The failure is toasted, and the reset grid is still drawn below.
                        handler.obtainMessage(9, "数据请求失败，请稍后再试！").sendToTarget();
                    } else {
                        JSONArray dataArr = resJson.getJSONArray("data");
                        for(int i=0; i<dataArr.length(); ++i){
                            String fzID = "";
                            String remark = "";
                            int day_num = 1;
                            JSONObject fzObj = dataArr.getJSONObject(i);
                            // Each mode reads its day from a different field, taking the third
                            // slash-separated part of the date before any space, so a value ending
                            // in /07 09:30 gives 7.
                            switch(groupMode){
                                case 1:
                                    day_num = Integer.parseInt(fzObj.getString("startTime").split(" ")[0].split("/")[2]);
                                    fzID = fzObj.getString("fzID");
                                    break;
                                case 2:
                                    day_num = Integer.parseInt(fzObj.getString("endTime").split(" ")[0].split("/")[2]);
                                    fzID = fzObj.getString("fzID");
                                    break;
                                case 3:
                                    String tvday = fzObj.getString("day");
                                    day_num = Integer.parseInt(tvday.split("/")[2]);
                                    remark = fzObj.getString("content");
                                    break;
                            }
                            // Maps the day to its cell, so with dayOfWeek 3, day 15 lands at index
                            // 17 (row 2, column 3); groupMode and dayOfWeek are read on the
                            // network thread when the reply arrives.
                            int dArrIndex = dayOfWeek + day_num-1;
                            calendar_day curday = rootDayList.get(dArrIndex);
                            if(fzID!=""){
                                // When several listings fall on one day, the first ID is set and
                                // later ones are added with concatFzID.
                                if(curday.getFzIDs()==""){
                                    curday.setFzIDs(fzID);
                                }else{
                                    curday.concatFzID(fzID);
                                }
                            }
                            // In modes 1 and 2 remark is still empty here, so only mode 3 leaves a
                            // remark on the cell.
                            curday.setRemark(remark);
                        }
                        // 添加已带看房源
                        if(groupMode==3){
                            JSONArray sharrArr = resJson.getJSONArray("sharr");
                            for(int i=0; i<sharrArr.length(); ++i){
                                JSONObject fzObj = sharrArr.getJSONObject(i);
                                String vday = fzObj.getString("vhtime");
                                int day_num = Integer.parseInt(vday.split(" ")[0].split("/")[2]);
                                String fzID = fzObj.getString("fzID");
                                int dArrIndex = dayOfWeek + day_num-1;
                                calendar_day curday = rootDayList.get(dArrIndex);
                                if(curday.getFzIDs()==""){
                                    curday.setFzIDs(fzID);
                                }else{
                                    curday.concatFzID(fzID);
                                }
                            }

                        }
                    }
                    msg.what = 1;
                }catch(Exception e){
                    // Any parse or index error, such as a day whose index runs past the 42 cells,
                    // ends in a toast and no redraw.
                    msg.what = 9; msg.obj = "数据格式错误！";
                }
                handler.sendMessage(msg);
            }

        });
    }

    /**
     * Fetches the listing details for every ID stored in one cell, which handleMessage appends to
     * dayHouseList. clearClickedDay cancels the request and empties that list first, so results do
     * not pile up or show under another day.
     */
    public void loadDayHouseList(int dArrIndex){
        calendar_day curday = rootDayList.get(dArrIndex);
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        // Sends the cell's stored IDs as one fzid value, in the joined form that concatFzID built.
        String gUrl = GlobalVariable.fzBaseApi + "indexb/calendarhl?"
                + "token=YOUR_API_TOKEN"
                + "&fzid=" + curday.getFzIDs()
                + "&fzterminal=" + GlobalVariable.fzterminal;
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(gUrl)
                .build();
        // Stored so clearClickedDay can cancel it when another day, mode or month is chosen.
        okhttp3.Call call = dayHouseCall = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                Message msg = Message.obtain();
                msg.what = 9; msg.obj = "网络请求失败！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) return;
                Message msg = Message.obtain();
                try {
                    JSONObject resJson = new JSONObject(response.body().string());
                    int resState = resJson.getInt("state");
                    if (resState != 0) {
                        msg.what = 9;
                        msg.obj = "数据请求失败，请稍后再试！";
                    } else {
                        fzUtils nutil = new fzUtils();
                        ArrayList<house_list_item> items = new ArrayList<house_list_item>();
                        JSONArray dataArr = resJson.getJSONArray("data");
                        for(int i=0; i<dataArr.length(); ++i){
                            JSONObject fzObj = dataArr.getJSONObject(i);
                            items.add(nutil.hliJson(fzObj));
                        }
                        // Passed whole to the main thread, where handler appends it to
                        // dayHouseList.
                        msg.what = 2;
                        msg.obj = items;
                    }
                }catch(Exception e){
                    msg.what = 9; msg.obj = "数据格式错误！";
                }
                handler.sendMessage(msg);
            }

        });
    }

    /**
     * Restores the selected cell's normal colour, cancels a pending listing request, hides the
     * listing list and remark editor, and empties the listing list.
     */
    public void clearClickedDay(){
        // 清除点击状态
        if(curClickedDay!=null){
            // This lookup needs day_num to be a direct child of the tagged cell.
            View dayCell = (View) curClickedDay.getParent();
            int dArrIndex = Integer.parseInt(dayCell.getTag().toString().split("-")[1]);
            calendar_day rootday = rootDayList.get(dArrIndex);
            boolean isInGroup = (rootday.getFzIDs()!="" || rootday.getRemark()!="");
            String cday = curClickedDay.getText().toString();
            // Recomputes the colour that updateDayViews gives this cell, replacing the yellow
            // selection.
            int color_id = R.color.c888;
            if(isInGroup){
                color_id = R.color.white;
            }else if(groupMode==3
                    && !cday.equals("")
                    && mergetYMD(Integer.parseInt(cday)).compareTo(util.deltaDay(0)) >= 0
            ){
                color_id = R.color.c4a;
            }
            curClickedDay.setTextColor(getApplicationContext().getResources().getColor(color_id));
        }

        // 对象初始化
        if(dayHouseCall!=null) dayHouseCall.cancel();
        curClickedDay = null;
        lv_day_houseList.setVisibility(View.GONE);
        ll_remark.setVisibility(View.GONE);

        // 删除房源列表
        dayHouseList.clear();
        if(dayHouseAdapter != null){
            dayHouseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds each row's measured height plus the dividers between rows and fixes the list to that
     * height; three 120px rows with 2px dividers give 364.
     */
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        house_list_Adapter listAdapter = (house_list_Adapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0,0) passes UNSPECIFIED for both axes, so each row reports its natural size.
            listItem.measure(0,0);
// 计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight();
// 统计所有子项的总高度
        }

        Log.i("TAG", "setListViewHeight: totalHeight=" + totalHeight);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
// listView.getDividerHeight()获取子项间分隔符占用的高度
// params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    // 保存备注
    public void saveVHRemark(){
        String nRemark = et_remark.getText().toString();
        // An empty remark is not sent.
        if(nRemark.length()<1){
            return;
        }

        // 登录检测
        if(GlobalVariable.userid.equals("")){
            Message nmsg = Message.obtain();
            nmsg.what = 9; nmsg.obj = "您还未登录，无法使用相应功能！";
            handler.sendMessage(nmsg);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        // The day is built from the selected cell's text, so a cell must be selected; onClick sets
        // curClickedDay whenever it shows the editor.
        FormBody body = new FormBody.Builder()
                .add("token", GlobalVariable.userid)
                .add("day", String.format("%s/%02d", curYearMonth, Integer.parseInt(curClickedDay.getText().toString())))
                .add("content", nRemark)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(GlobalVariable.fzBaseApi + "user/upcalendarinfo")
                .post(body)
                .build();
        // Unlike the two loads, this call is not kept for cancelling, and its callbacks do not
        // check isCanceled.
        okhttp3.Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9; msg.obj = "备注保存失败，请稍后再试！";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = Message.obtain();
                // Starts as a toast; only a good state switches it to 3.
                msg.what = 9;
                try{
                    JSONObject resJson = new JSONObject(response.body().string());
                    int resState = resJson.getInt("state");
                    if(resState!=0){
                        msg.obj = "保存备注失败！";
                    }else{
                        msg.what = 3;
                        msg.obj = "保存成功！";
                        // Stores the saved text on the selected cell's entry so that reopening the
                        // day fills the editor with it.
                        View dayCell = (View) curClickedDay.getParent();
                        int index = Integer.parseInt(dayCell.getTag().toString().split("-")[1]);
                        calendar_day rootday = rootDayList.get(index);
                        rootday.setRemark(nRemark);
                    }
                }catch(Exception e){
                    msg.obj = "数据格式错误！！";
                }
                handler.sendMessage(msg);
            }
        });
    }

    // 事件
    @Override
    public void onClick(View v) {
        // Only day cells carry a string tag containing dayIndex; other views fall through to the
        // id switch.
        String vid = (String) v.getTag();
        if(vid!=null && vid.indexOf("dayIndex")!=-1){
            // 日历日点击
            clearClickedDay();

            // 标示当前点击日
            int dArrIndex = Integer.parseInt(vid.split("-")[1]);
            calendar_day rootday = rootDayList.get(dArrIndex);
            int day_num = rootday.getDayNum();
            String rFzIDs = rootday.getFzIDs();
            String rWatchMsg = rootday.getRemark();
            // A day counts as marked when its entry holds listing IDs or a remark.
            boolean markDay = (rFzIDs!="" || rWatchMsg!="");
            // notBeforeToday is false for blank cells, so they never open the editor or turn
            // yellow on their own.
            boolean notBeforeToday = (day_num>0 && mergetYMD(day_num).compareTo(util.deltaDay(0))>=0);
            // Marked days, and in mode 3 any day from today on, turn yellow and become
            // curClickedDay; other taps leave nothing selected.
            if(markDay || (groupMode==3 && notBeforeToday)){
                // 标黄
                curClickedDay = v.findViewById(R.id.day_num);
                curClickedDay.setTextColor(getApplicationContext().getResources().getColor(R.color.hi_flag_yellow));
            }
            // 显示房源列表
            if(rFzIDs!=""){
                // Only cells with listing IDs fetch a listing list.
                loadDayHouseList(dArrIndex);
            }
            // 显示备注
            if(groupMode==3 && (!rWatchMsg.equals("") || notBeforeToday)){
                // In mode 3 the editor appears for a day that has a remark or is today or later,
                // filled with any stored remark.
                ll_remark.setVisibility(View.VISIBLE);
                et_remark.setText(rWatchMsg);
            }else{
                ll_remark.setVisibility(View.GONE);
            }
        }else{
            // The mode buttons reload the same month under the new grouping, and the arrows move
            // one month back or forward.
            switch(v.getId()){
                case R.id.group_by_stime:
                    groupMode = 1;
                    setGroupTips();
                    loadCalendarHouseList();
                    break;
                case R.id.group_by_etime:
                    groupMode = 2;
                    setGroupTips();
                    loadCalendarHouseList();
                    break;
                case R.id.group_by_vtime:
                    groupMode = 3;
                    setGroupTips();
                    loadCalendarHouseList();
                    break;
                case R.id.pre_month:
                    setYearMonth(-1);
                    break;
                case R.id.next_month:
                    setYearMonth(1);
                    break;
                case R.id.vh_save_btn:
                    saveVHRemark();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId()){
            case R.id.day_house_list:
                // The position matches dayHouseList because that list backs the adapter.
                house_list_item item = dayHouseList.get(position);
                Intent intent= new Intent(getApplicationContext(), Detail123Activity.class);
                intent.putExtra("fzID", item.getFzID());
                intent.putExtra("buildingType", item.getBuildingType());
                startActivity(intent);
                break;
        }
    }
}
