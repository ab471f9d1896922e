/*
 * Runs the home screen: a header with an image carousel and shortcut icons sits above a paged list
 * of house listings that is fetched from the server and grows as the user scrolls to the bottom.
 * Each network call runs on an OkHttp background thread, and its results reach the views through
 * message codes on the handler: 1 merges the staged page, 2 and 3 open a carousel target, 4
 * refreshes the carousel, 5 sets status text and 9 shows a toast. The fields pageIndex and
 * lastPageCnts drive paging, while beBottom and beLoading decide when scrolling may start the next
 * load. On launch, a user agreement dialog appears until the user accepts it, and declining closes
 * the screen. When a global refresh flag is set, onResume resets paging and reloads both the list
 * and the carousel.
 */
package com.minerix.a51paimaifang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class MainActivity extends AppCompatActivity implements OnBannerListener, AbsListView.OnScrollListener, View.OnClickListener{
    /**
     * Built in onCreate, and onResume asks it to refresh its message tips each time the screen
     * returns.
     */
    FzheadView fzHead;
    /**
     * Holds the application context rather than the activity, and is used for intents and toasts
     * raised from handler and listener code.
     */
    Context mContext;
    /**
     * Header inflated from master_header and added as the list's first row; it holds the carousel
     * and the shortcut icons, and shifts every house row's list position up by one.
     */
    View mhv;

    private ListView    lv_houseList;
    private house_list_Adapter houseListAdapter = null;

    /**
     * Backing list shared with the adapter, changed only in handler case 1 (append) and in
     * onResume (clear), so a notifyDataSetChanged after either change redraws the rows.
     */
    private List<house_list_item> houseItemList = new ArrayList<house_list_item>();
    /**
     * Staging list filled by praseHouseList on the OkHttp callback thread and emptied by handler
     * case 1 once its items are moved into houseItemList.
     */
    private List<house_list_item> tmpItemList   = new ArrayList<house_list_item>();

    // 分页加载数据
    private int  lastPageCnts = 20;
    /**
     * pageIndex is the 1-based page sent as "pi" and grows only after a non-empty page is parsed;
     * lastPageCnts is the size of the last page, and a value below 20 means the end was reached,
     * so starting at 20 lets the first request through.
     */
    private int  pageIndex    = 1;

    // 轮播图
    private Banner g_banner;

    // 加载中
    private TextView list_data_status;
    /**
     * Set by onScroll when the last rows are on screen, and read when scrolling goes idle.
     */
    private boolean beBottom = false;
    /**
     * True from the start of a request until handler case 1, the failure callback or the error
     * branch in praseHouseList clears it, so an idle scroll cannot start a second overlapping
     * load.
     */
    private boolean beLoading = false;
    /**
     * Centred long toast, created once in onCreate, shown for loads made while the status view is
     * hidden and cancelled when a response or failure arrives.
     */
    private Toast loading = null;

    ImageButton ib_btn_treasure;

    // 重写Banner ImageLoader
    private class MyLoader extends ImageLoader {
        @Override
        public void displayImage(final Context context, Object path, ImageView imageView) {
            // Each carousel path is an image URL string taken from g_banner_list, so it is cast to
            // String and loaded into the slide's ImageView by Glide.
            Glide.with(context).load((String)path).into(imageView);
        }
    }

    // 处理异步加载的数据
    public Handler handler = new Handler(){
        // The handler is created with the activity, so its messages run on the main thread, which
        // is why every view change requested by a network callback goes through it.
        public  void handleMessage(Message msg){
            switch (msg.what){
                case 1: // 加载数据
                    // An empty staging list on an empty house list is reported as "no data". Either
                    // way beLoading is cleared below so the next scroll can load again.
                    if(tmpItemList.size()>0) {
                        list_data_status.setVisibility(View.GONE);
                        houseItemList.addAll(tmpItemList);
                        houseListAdapter.notifyDataSetChanged();
                        tmpItemList.clear();
                    } else if(houseItemList.isEmpty()) {
                        list_data_status.setText("没有数据，请稍后再试！");
                        list_data_status.setVisibility(View.VISIBLE);
                    }

                    beLoading = false;
                    break;
                case 2: // banner导向页面跳转到第三方网页
                    Intent intent = new Intent(mContext, ThirdWebActivity.class);
                    intent.putExtra("url", (String) msg.obj);
                    intent.putExtra("beweb", true);
                    startActivity(intent);
                    break;
                case 3: // banner导向页面跳转到房源详情
                    // The carousel param is expected as "id,type", for example "123,2", which
                    // gives fzID "123" and buildingType 2; a param without a comma or with a
                    // non-numeric type throws here.
                    String[] tmps = ((String) msg.obj).split(",");
                    Intent intentDetail = new Intent(mContext, Detail123Activity.class);
                    intentDetail.putExtra("fzID", tmps[0]);
                    intentDetail.putExtra("buildingType", Integer.parseInt(tmps[1]));
                    startActivity(intentDetail);
                    break;
                // 更新Banner图
                case 4:
                    // Carousel images are swapped on the main thread for the list that
                    // reloadBannerFromServer has just rebuilt.
                    g_banner.update(GlobalVariable.g_banner_list);
                    break;
                case 5: // 显示加载状态
                    // Changes only the text, not the visibility; it is used while the status view
                    // is still showing, before the first page has arrived.
                    list_data_status.setText((String) msg.obj);
                    break;
                case 9: // 显示处理结果
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化
        mContext = this.getApplicationContext();
        // The same toast object is reused for every later load, so show and cancel always act on
        // one instance.
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
        fzHead = new FzheadView(this).init();

        // 顶部图标页
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent; the list view becomes its parent when it is added as a header
        // below.
        mhv = inflater.inflate(R.layout.master_header, null);

        // 更新轮播图
        if(GlobalVariable.g_banner_list != null) {
            // The carousel is set up only when a banner list already exists, and otherwise
            // g_banner stays null.
            loadBannerImgs();
        }

        list_data_status = findViewById(R.id.list_data_status);

        // 数据入口
        lv_houseList = findViewById(R.id.house_list);
        // The header is added before setAdapter because older ListView versions accept header
        // views only before an adapter is set.
        lv_houseList.addHeaderView(mhv);
        lv_houseList.setOnScrollListener(this);

        houseListAdapter = new house_list_Adapter(MainActivity.this, R.layout.house_list_item,
                houseItemList);
        // The adapter receives houseItemList itself, not a copy, which is how later changes to
        // that list reach the screen.
        lv_houseList.setAdapter(houseListAdapter);

        // 捡漏按钮
        ib_btn_treasure = findViewById(R.id.main_btn_treasure);
        ib_btn_treasure.setOnClickListener(this);

        // 动态注册顶部标签功能
        fmClickEvent();

        // 注册itemClick
        regItemClickEvent();
        // regItemClickEvent must run first, because it is what assigns itemClick; without it a
        // null listener would be set here.
        lv_houseList.setOnItemClickListener(itemClick);

        // 加载数据
        loadHouseList();

        // 显示用户协议窗口
        boolean beAgreed = beAgreeUserProtocol();
        // beAgreeUserProtocol returns the stored "agreed" flag, so the notice is shown only
        // while the user has not agreed yet.
        if(!beAgreed)
        {
            // Whatever the user chooses is stored by setProtocolAgreeFlags, which also closes the
            // activity when the user declines.
            new PopNoticeDialog(this, new PopNoticeDialog.OnCloseListener(){
                public void onClick(Dialog dialog, boolean beAgree){
                    setProtocolAgreeFlags(beAgree);
                }
            }).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        fzHead.setMsgTips();

        // 刷房源列表
        if(GlobalVariable.beRefreshPage[0]){
            // The flag is cleared first so that later resumes do not reload again until it is set
            // once more.
            GlobalVariable.resetBeRefreshPage(-1);

            // Restoring lastPageCnts to 20 makes loadHouseList's end-of-data check pass again, and
            // pageIndex restarts at the first page.
            lastPageCnts = 20;
            pageIndex = 1;

            houseItemList.clear();
            houseListAdapter.notifyDataSetChanged();

            // With the status view showing again, progress and errors for the reloaded first page
            // appear there instead of in toasts.
            list_data_status.setVisibility(View.VISIBLE);
            loadHouseList();

            // 刷banner
            reloadBannerFromServer();
        }

        // 调整加载中的位置
        adjustListDataStatusHeight();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Views may not be measured yet during onResume, where the adjustment returns early on
        // zero heights, so it is tried again once the window gains focus.
        super.onWindowFocusChanged(hasFocus);

        // 调整加载中的位置
        adjustListDataStatusHeight();
    }

    // 调整加载中的位置
    public void adjustListDataStatusHeight(){
        // Moves the status view below the header: with a header of 300 px and a status view of
        // 1500 px, it gets a height of 1200 and a top margin of 300. It does nothing until both
        // views are measured, and nothing once a top margin is already set, so it applies only
        // once.
        int top_header_h = mhv.getHeight();
        int parentViewH = list_data_status.getHeight();

        if (top_header_h == 0 || parentViewH == 0)
            return;

        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)list_data_status.getLayoutParams();
        if(margin.topMargin > 0)
            return;

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(list_data_status.getWidth(), parentViewH - top_header_h);
        topParams.setMargins(0, top_header_h, 0, 0);
        list_data_status.setLayoutParams(topParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so that no late network result touches views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);

        if(g_banner != null)
            g_banner.releaseBanner();

        if(alertDialog != null) {
            // A dialog left showing when its activity is destroyed leaks its window, so it is
            // dismissed and the reference cleared.
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 读取用户协议同意标记
    public boolean beAgreeUserProtocol(){
        // A missing key reads as false, so a fresh install counts as not agreed.
        SharedPreferences bootCache_data = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE);
        return bootCache_data.getBoolean("beAgreeUserProtocol", false);
    }

    // 设置协议同意标记
    public void setProtocolAgreeFlags(boolean value){
        SharedPreferences bootCache_data = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE);
        SharedPreferences.Editor bootCache_dataEditor = bootCache_data.edit();

        bootCache_dataEditor.putBoolean("beAgreeUserProtocol", value);
        // commit writes synchronously, so the choice is stored before finish runs on a decline.
        bootCache_dataEditor.commit();

        if(!value)
            this.finish();
    }

    // 初始化轮播图
    private void loadBannerImgs(){
        // The carousel view lives inside the header, not in the activity layout.
        g_banner = mhv.findViewById(R.id.banner_view);

        g_banner.setBannerStyle(2).setIndicatorGravity(6);
        g_banner.setImageLoader(new MyLoader());
        g_banner.setImages(GlobalVariable.g_banner_list);
        g_banner.setBannerAnimation(Transformer.Default);
        // Auto-play moves to the next slide every 1500 ms.
        g_banner.setDelayTime(1500);
        g_banner.isAutoPlay(true);
        g_banner.setViewPagerIsScroll(true);

        // The click listener is registered before the carousel starts, so taps go to OnBannerClick
        // from the first slide on.
        g_banner.setOnBannerListener(this).start();
    }

    @Override
    public void OnBannerClick(int position) {
        // The three global lists are parallel and indexed by slide position;
        // reloadBannerFromServer fills all three in one loop to keep them the same length.
        final String url = GlobalVariable.g_banner_list.get(position);
        final String detail = GlobalVariable.g_banner_details.get(position);
        final String param = GlobalVariable.g_banner_params.get(position);

        // A slide with neither a detail page nor a param has nowhere to go, so only a toast is
        // shown and no click is reported.
        if(detail.equals("") && param.equals("")) {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "未配置目标页，点击其它轮播图试试。";
            handler.sendMessage(msg);

            return;
        }

        int ad_id = GlobalVariable.g_ad_id;

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // 上报banner点击次数请求
        String action = GlobalVariable.fzBaseApi + "detail/bannerclick?" + "&oid=" + GlobalVariable.userid + "&from=4&adid=" + ad_id + "&bindex=" + position;

        // Reports the click with the user id, the current ad id and the slide index, so tapping
        // slide 2 sends bindex=2.
        Request request = new Request.Builder()
                .url(action)
                .build();

        Call call = client.newCall(request);
        // The report's result does not affect navigation: failure and success build the same
        // message. A non-empty detail opens the web page with the param appended, so detail "D"
        // with param "P" becomes "D?uparams=P", and otherwise case 3 opens the house detail.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                if(!detail.equals("")) {
                    msg.what = 2;
                    msg.obj = detail + "?uparams=" + param;
                } else {
                    msg.what = 3;
                    msg.obj = param;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The report's response body is never read; only the routing message is sent.
                try {
                    Message msg = Message.obtain();
                    if(!detail.equals("")) {
                        msg.what = 2;
                        msg.obj = detail + "?uparams=" + param;
                    } else {
                        msg.what = 3;
                        msg.obj = param;
                    }

                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void reloadBannerFromServer(){
        // Uses the id of the single focused city when fzUtils returns one, and otherwise the GPS
        // city from the user info; if that lookup throws, the id stays 0.
        int cityID = 0;
        focur_existed_item oneCity = fzUtils.getOnlyFocusOneCity();
        if(oneCity == null){
            try {
                cityID = GlobalVariable.g_userInfo.getInt("gpsCityId");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            cityID = oneCity.getiCity();
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        String action = GlobalVariable.fzBaseApi + "account/getBannerInfo?" + "&city=" + cityID;
        Request request = new Request.Builder()
                .url(action)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the carousel keeps its current images.
                return;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    JSONObject jsonData = new JSONObject(response.body().string());
                    // The carousel is replaced only for state 0 with at least one banner, so an
                    // empty or failed answer leaves the old slides in place.
                    if(jsonData.getInt("state") == 0) {
                        JSONArray bannerArray = jsonData.getJSONArray("banners");
                        int cnts = bannerArray.length();
                        if(cnts > 0) {
                            GlobalVariable.g_ad_id = jsonData.getInt("adId");
                            JSONArray bnrUrlArray = jsonData.getJSONArray("bnrDetail");
                            JSONArray bnrParamArray = jsonData.getJSONArray("bnrParams");

                            // The old image list is emptied and then replaced by a new list
                            // object, while the detail and param lists are emptied in place and
                            // refilled.
                            GlobalVariable.g_banner_list.clear();

                            /* 新banner集合 */
                            GlobalVariable.g_banner_list = new ArrayList<String>();
                            GlobalVariable.g_banner_details.clear();
                            GlobalVariable.g_banner_params.clear();

                            String fwDomain = GlobalVariable.fzWebSite;
                            for (int i = 0; i < cnts; i++) {
                                // Each image path is prefixed with fzWebSite, and bnrDetail and
                                // bnrParams must hold at least cnts string entries, because the
                                // same index i reads all three arrays.
                                GlobalVariable.g_banner_list.add(fwDomain + bannerArray.get(i));
                                GlobalVariable.g_banner_details.add((String) bnrUrlArray.get(i));
                                GlobalVariable.g_banner_params.add((String) bnrParamArray.get(i));
                            }

                            // 更新banner
                            Message msg = Message.obtain();
                            msg.what = 4;
                            // The rebuild runs on the callback thread, so the visible update is
                            // handed to the main thread through message 4.
                            handler.sendMessage(msg);
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Built lazily on the first click by a logged-out user, reused on later clicks and dismissed
     * in onDestroy.
     */
    AlertDialog alertDialog = null;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_btn_treasure:
                // An empty user id is treated as logged out.
                if(GlobalVariable.userid.equals(""))
                {
                    if(alertDialog == null) {
                        alertDialog = new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("请先登录，然后再查看捡漏房源。")
                                .setIcon(R.mipmap.logo_launcher_round)
                                .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "去登录" opens the account screen; the cancel button does
                                        // nothing except close the dialog.
                                        Intent intent = new Intent(mContext, PersonActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ;
                                    }
                                })
                                .create();
                    }
                    alertDialog.show();
                }
                else
                {
                    // Logged-in users go straight to the treasure list.
                    Intent intent = new Intent(this, PersonTreasureActivity.class);
                    startActivity(intent);
                }

                break;
        }
    }

    // 跳转到相应的activity
    private void jumpToTargetActivity(Class targetActivity){
        // Starts the given activity from this one without any extras.
        Intent addIntent = new Intent(this, targetActivity);
        startActivity(addIntent);
    }

    /* 顶部图标 */
    public void fmClickEvent(){
        // Each shortcut view in the header opens its own screen; the id-to-screen pairs below are
        // the only link between them.
        View imageView = mhv.findViewById(R.id.house_auctioning);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(HouseAuctioningActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.house_newup);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(HouseReadingActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.house_ended);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(HouseOveredActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.sbc_auctioning);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(sbcAuctioningActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.sbc_newup);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(sbcReadingActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.sbc_ended);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(sbcOveredActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.fm_maphouse);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(MaphouseActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.fm_calendarhouse);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(CalendarHouseActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.fm_searchhouse);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(SearchHouseActivity.class);
            }
        });

        imageView = mhv.findViewById(R.id.fm_qahelp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTargetActivity(HelpQAActivity.class);
            }
        });
    }

    /* 加载房源信息 */
    public void loadHouseList() {
        // The status text is reset on every call, even when the method returns without a request.
        list_data_status.setText("加载中...");
        // A page shorter than 20 means the server has run out: after pages of 20 and then 7, the
        // next call only toasts and sends nothing, and beLoading stays false.
        if(lastPageCnts < 20) {
            Toast.makeText(this, "没有数据了.", Toast.LENGTH_SHORT).show();
            return;
        }

        beLoading = true;
        // The status view is hidden once a page has been shown, so later pages show progress with
        // the toast instead.
        if(list_data_status.getVisibility() != View.VISIBLE) {
            loading.show();
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The form carries the page index, the formatted list of focused cities and the terminal
        // tag.
        String focurList = fzUtils.formatFocurList(GlobalVariable.focurCityList);
        final FormBody formBody = new FormBody.Builder()
                .add("pi", ""+ pageIndex)
                .add("focurlist",focurList)
                .add("fzterminal", GlobalVariable.fzterminal)
                .build();

        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "index/hlist2")
                .post(formBody)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reports the failure as a toast when rows are already shown and as status text
                // otherwise, then clears beLoading so the next idle scroll at the bottom retries
                // the same page.
                if(list_data_status.getVisibility() != View.VISIBLE) {
                    loading.cancel();

                    Message msg = Message.obtain();
                    msg.what = 9;
                    msg.obj = "加载数据失败！";
                    handler.sendMessage(msg);
                }
                else
                {
                    handler.obtainMessage(5, "数据失败，请稍后再试！").sendToTarget();
                }

                beLoading = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Parsing runs on the callback thread and hands its result to the main thread
                // through the handler.
                loading.cancel();
                praseHouseList(response.body().string());
            }
        });
    }

    // 解析房源数据
    private void praseHouseList(String info) {

        final String json = info;
        if(json != null){
            try {

                // A fresh fzUtils instance is created on each parse to convert every JSON row with
                // hliJson.
                fzUtils newUtils = new fzUtils();
                JSONObject jsonData = new JSONObject(json);

                // A non-zero state sends no message 1, so beLoading is cleared here for the
                // idle-scroll trigger to start another load.
                if(jsonData.getInt("state") != 0) {
                    String errorInfo = jsonData.getString("message");
                    if (list_data_status.getVisibility() != View.VISIBLE) {
                        Message msg = Message.obtain();
                        msg.what = 9;
                        msg.obj = errorInfo;
                        handler.sendMessage(msg);
                    } else {
                        handler.obtainMessage(5, errorInfo).sendToTarget();
                    }

                    beLoading = false;
                    return;
                }

                JSONArray jsonArray = jsonData.getJSONArray("data");
                // The page size is stored before anything else so the next loadHouseList can
                // detect the end: 20 items move pageIndex from 1 to 2, while 0 items leave it
                // unchanged.
                lastPageCnts = jsonArray.length();
                if (lastPageCnts > 0) {
                    // 下一页面索引
                    pageIndex++;

                    for (int i = 0; i < lastPageCnts; ++i) {
                        JSONObject oneItem = jsonArray.getJSONObject(i);
                        house_list_item newItem = newUtils.hliJson(oneItem);
                        tmpItemList.add(newItem);
                    }
                }

                // Message 1 is sent even for an empty page, so beLoading is cleared and an empty
                // list shows the "no data" text.
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // ---- dp转px
    public int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: at density 2.0, 10 dp gives 10 × 2 + 0.5 = 20.5, which
        // truncates to 20.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    //---- 动态设置listview高度
    public void setListViewHeight(ListView listView) {
        // Sums each row's measured height (a spec of 0 means unspecified) and adds one divider
        // between each pair of rows, so three 100 px rows with a 2 px divider give 304. The
        // adapter must be a house_list_Adapter.
        house_list_Adapter listAdapter = (house_list_Adapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    // 点击列表的某行
    private AdapterView.OnItemClickListener itemClick = null;
    public void regItemClickEvent(){
        itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    // The header is position 0, so a house row's list position minus one gives its
                    // index; a tap on the header gives -1, and the empty catch below swallows that
                    // exception, so nothing opens.
                    house_list_item houseInfo = houseItemList.get(position-1);

                    Intent intent = new Intent(parent.getContext(), Detail123Activity.class);
                    intent.putExtra("fzID", houseInfo.getFzID());
                    intent.putExtra("buildingType", houseInfo.getBuildingType());

                    startActivity(intent);
                }catch(Exception e){
                    ;
                }
            }
        };
    }

    // ---- ListView滚动事件
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the idle state acts: the next page loads when the last onScroll marked the bottom
        // and no request is in flight.
        switch (scrollState) {
            // 当不滚动时
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // 判断是否滚动到底部
                if ((beBottom) && !beLoading) {
                    loadHouseList();
                }
                break;
        }
    }
    // firstVisibleItem：当前能看见的第一个列表项ID（从0开始）
    // visibleItemCount：当前能看见的列表项个数（小半个也算）
    // totalItemCount：列表项共数
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The item count includes the header. With 21 items, a first visible item of 15 and 5
        // visible items, 15 + 5 = 20 reaches 21 − 1, so the list is at the bottom; a count of 1
        // (header only) never counts as the bottom.
        if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            beBottom = true;
        } else {
            beBottom = false;
        }
    }

    /**
     * Reads the fzCfg.json asset line by line, parses it and shows its shareId and version in a
     * toast. A read failure returns null silently, while a parse failure returns null after
     * toasting the error text.
     */
    public JSONObject getFZConfig(Context context){

        JSONObject fzCfg = null;

        try {
            AssetManager aManager = context.getAssets();
            BufferedReader input = new BufferedReader(new InputStreamReader(aManager.open("fzCfg.json")));

            String line;
            StringBuilder strBulder = new StringBuilder();
            // Lines are joined with no separator, which JSON parsing tolerates as long as no
            // string value spans a line break.
            while ((line = input.readLine()) != null ) {
                strBulder.append(line);
            }

            fzCfg = new JSONObject(strBulder.toString());
            Toast.makeText(context, fzCfg.getString("shareId") + "," + fzCfg.getString("version"), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
        } catch (JSONException e){
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return fzCfg;
    }
}
