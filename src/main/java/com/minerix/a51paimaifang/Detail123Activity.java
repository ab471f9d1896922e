/*
 * Shows one auction listing. It fetches the listing's main record and then its official
 * attachments over HTTP, and renders them into text views, a map, a banner, image and file lists
 * and an optional video. It also offers favoriting, viewing-appointment booking, sharing and image
 * preview. Network callbacks run off the main thread and hand raw JSON to the handler, whose code
 * 1 parses the main record and only then starts the second request, so the second parse can read
 * the city id stored by the first. The parsed main record stays in dataProperty and is read again
 * by the button actions, and action buttons appear either as a floating radial menu or as a static
 * bottom bar, chosen by beFloatButtonMode.
 */
package com.minerix.a51paimaifang;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import fzPreviewImage.OnImageEdgeListener;
import fzPreviewImage.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks from the floating sub-buttons, the static bottom buttons, the share panel and the preview
 * dialog all arrive at the single onClick, which tells them apart by view id. The floating
 * sub-buttons use their icon's drawable resource id as their view id, so the icon currently shown
 * decides which action runs.
 */
public class Detail123Activity extends AppCompatActivity implements View.OnClickListener,
        OnBannerListener, FloatingActionMenu.MenuStateChangeListener, View.OnLongClickListener {

    public TextView tv_title, tv_price_flag,tv_competePersons,tv_callTimes,tv_cbYear,tv_metroDistance;
    public TextView tv_price_value;
    public TextView tv_area_size;
    public ImageView iv_status_img;
    public TextView tv_time_info;
    public TextView tv_court_name;
    public TextView tv_where_name;
    public TextView tv_btn_join;
    public TextView tv_assementPrice,tv_startPrice,tv_prepay,tv_salePeroid;
    public TextView tv_cashDeposit;
    public TextView tv_unitPrice;
    public TextView tv_discountRate;
    public TextView tv_puchaseLimit;
    public TextView tv_taxesBy;
    public TextView tv_auctionPeroid;
    public TextView tv_btn_canLoan;
    public TextView tv_communityName,tv_btn_thirdlink,tv_btn_ajklink;
    public TextView tv_buildingType;
    public TextView tv_areaSize;
    public TextView tv_hschool, tv_prischool,tv_psbk,tv_jhschool,tv_jsbk;
    public ImageView iv_houseImg;
    public TextView tv_viewhouse;
    public TextView tv_keyWords;
    public TextView tv_otherInfo;
    public TextView tv_important_notice,tv_should_known,tv_annoncement,tv_detail_info,tv_special_notice,tv_fzpm_list;
    public ImageView iv_house_vcard;

    private LinearLayout videoGroup;
    private VideoView vv_video;
    private ImageView vPoster;
    private MediaController vMedia;


    private ListView lv_img_list;
    private ListView lv_file_list;

    //Map
    private MapView mapView;
    private AMap aMap;

    //global data
    public LinearLayout
            ll_g_houseImg,
            ll_g_hvcard,
            ll_source_from
            ;

    /**
     * Listing id taken from the launching intent. It keys the load requests, the share paths, the
     * booking screens and the onResume check against the global cache.
     */
    private String fzID;
    /**
     * Building category from the intent, used only to compute the btype parameter of the main
     * request through collectionProperty. After loading, the actions read the record's own
     * buildingType field instead.
     */
    private int buildingType;
    FzheadView fzHead;
    LinearLayout ll_btn_topyq, ll_btn_tohy,ll_share_block;
    TextView tv_btn_share_cancel;

    //引用
    private boolean beRelatedImg=false;
    /**
     * Both adapters are created on the first official-info parse and kept, so any later parse only
     * swaps data, remeasures and notifies.
     */
    private di_img_Adapter refImgAdapter = null;
    private di_file_Adapter refFileAdapter = null;
    /**
     * Set from the "videos" field of the official info. The poster click starts playback only when
     * this is non-null and non-empty.
     */
    private String gVideoUrl = null;
    /**
     * Looked up lazily by loadBannerImgs and released in onDestroy.
     */
    private Banner g_banner = null;

    //图片预览
    private int curPreviewIndex;
    /**
     * The preview dialog and its inflated view are built once by previewImg and then reused for
     * every image. These fields stay null until the first preview opens.
     */
    Dialog dlg_preview=null;
    public ImageView iv_preview=null;
    public View imgPreView = null;
    public PhotoView pvIView=null;
    public TextView pvTVTips = null;
    public LinearLayout pvLLBlock =null;

    //floatAtionButton
    private Boolean beFloatButtonMode = false;  //浮动按钮方式
    /**
     * Rebuilt on each createFloatMenu call. The previous button is detached first, so only one
     * floating button stays on screen.
     */
    FloatingActionButton floatButtons = null;
    FloatingActionMenu floatBtnMenu = null;
    /**
     * Five entries in the order favorite, booking, inquiry, forward, share, matching the icon
     * array built in createFloatMenu.
     */
    private SubActionButton[] floatBtnArr = null;
    /**
     * Pixel size used both for each sub-button's content layout and for the space each sub-button
     * takes in the radial menu.
     */
    private int opbtnsize = 120;
    //底部静态按钮
    LinearLayout ll_btn_group = null;
    ImageButton ib_Fav=null, ib_pt=null, ib_zx=null;

    /**
     * Holds values later actions need: third-party links, card and house image URLs, the tax flag,
     * and the related image and file lists.
     */
    private houseProperty hProperty = null;
    /**
     * The "data" object of the main record. It is null until the first successful parse and is
     * updated in place with "favorite", "pretime" and "bakshinfo" as the user acts.
     */
    private JSONObject dataProperty = null;
    /**
     * The "data" object of the official-info response, read again when a file row is tapped.
     */
    private JSONObject dataOffical = null;
    AlertDialog alertDlg = null;
    /**
     * Edge length in pixels of the square thumbnail sent with an image shared to the timeline.
     */
    private static final int THUMB_SIZE = 150;
    private AdapterView.OnItemClickListener itemClick;
    /**
     * Long centred toast shown while the main record loads and cancelled from the OkHttp callback
     * on both success and failure.
     */
    private Toast loading;

    /**
     * Created on the main thread with the no-argument constructor, so it runs on that thread's
     * looper, and background network callbacks post here to touch views. Codes: 1 main record
     * JSON, 2 official-info JSON, 3 preview the related image at curPreviewIndex, 4 favorite
     * saved, 9 plain toast of msg.obj.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    // Order matters here. The record must be in dataProperty before the buttons
                    // read "favorite" and "pretime", and the official request is started only now,
                    // so its parse finds the city id already stored.
                    praseHouseProperty((String) msg.obj);
                    createFloatMenu();
                    showStaticButtons();
                    loadHouseOffiInfo();
                    break;
                case 2:
                    praseHouseOffiProperty((String) msg.obj);
                    break;
                case 3:
                    // Image-list taps and preview swipes only set curPreviewIndex and send code 3.
                    // The lookup happens here on the main thread, with beRelatedImg set so the
                    // preview shows a position counter and allows swiping.
                    houseProperty.imgsinfo imgitem = hProperty.getReImgs().get(curPreviewIndex);
                    beRelatedImg = true;
                    previewImg(imgitem.getUrl());
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    try {
                        // Marks the local record as favorited. The rebuilt floating menu then
                        // shows the favorited icon and the static bar hides its favorite button,
                        // without reloading the listing.
                        dataProperty.put("favorite", 1);
                        createFloatMenu();
                        showStaticButtons();
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail123);

        // Created once and reused. loadHouseProperty shows it and the request callbacks cancel it.
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER, 0, 0);

        fzHead = new FzheadView(this).init();

        // One shared alert whose message is replaced before each show. Its OK button only
        // dismisses it.
        alertDlg = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("消息提示")
                .setIcon(R.mipmap.logo_launcher_round)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        // The launcher must supply these extras. A missing "fzID" reads as null, and a missing
        // "buildingType" reads as 0, which collectionProperty maps to btype 0.
        Bundle extras = getIntent().getExtras();
        fzID = extras.getString("fzID");
        buildingType = extras.getInt("buildingType");
        // Views must be found before initShareBlock, initMap and bindClickEvents use them, and
        // bindClickEvents needs the aMap that initMap obtains. Loading starts last, so the handler
        // finds every view ready.
        initView();
        initShareBlock();
        initMap(savedInstanceState);
        bindClickEvents();
        loadHouseProperty();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void initView(){
        this.tv_title = findViewById(R.id.dtl_title);
        this.tv_price_flag = findViewById(R.id.dtl_price_flag);
        this.tv_price_value = findViewById(R.id.dtl_price_value);
        this.tv_area_size = findViewById(R.id.dtl_area_size);
        this.iv_status_img = findViewById(R.id.dtl_status_img);
        this.tv_time_info = findViewById(R.id.dtl_time_info);
        this.tv_court_name = findViewById(R.id.dtl_court_name);
        this.tv_where_name = findViewById(R.id.dtl_where_name);
        this.tv_btn_join = findViewById(R.id.dtl_btn_join);
        this.tv_assementPrice = findViewById(R.id.dtl_assementPrice);
        this.tv_startPrice = findViewById(R.id.dtl_startPrice);
        this.tv_prepay = findViewById(R.id.dtl_prepay);
        this.tv_cashDeposit = findViewById(R.id.dtl_cashDeposit);
        this.tv_unitPrice = findViewById(R.id.dtl_unitPrice);
        this.tv_competePersons = findViewById(R.id.dtl_competePersons);
        this.tv_callTimes = findViewById(R.id.dtl_callTimes);
        this.tv_discountRate = findViewById(R.id.dtl_discountRate);
        this.tv_puchaseLimit = findViewById(R.id.dtl_puchaseLimit);
        this.tv_taxesBy = findViewById(R.id.dtl_taxesBy);
        this.tv_btn_canLoan = findViewById(R.id.dtl_btn_canLoan);
        this.tv_auctionPeroid = findViewById(R.id.dtl_auctionPeroid);
        this.tv_salePeroid = findViewById(R.id.dtl_salePeroid);
        this.tv_communityName = findViewById(R.id.dtl_communityName);
        this.tv_btn_thirdlink = findViewById(R.id.dtl_btn_thirdlink);
        this.tv_btn_ajklink = findViewById(R.id.dtl_btn_ajklink);
        this.tv_buildingType = findViewById(R.id.dtl_buildingType);
        this.tv_areaSize = findViewById(R.id.dtl_areaSize);
        this.tv_hschool = findViewById(R.id.dtl_hschool);
        this.tv_prischool = findViewById(R.id.dtl_prischool);
        this.tv_psbk = findViewById(R.id.dtl_psbk);
        this.tv_jhschool = findViewById(R.id.dtl_jhschool);
        this.tv_jsbk = findViewById(R.id.dtl_jsbk);
        this.iv_houseImg = findViewById(R.id.dtl_houseImg);
        this.tv_viewhouse = findViewById(R.id.dtl_viewhouse);
        this.tv_keyWords = findViewById(R.id.dtl_keyWords);
        this.tv_otherInfo = findViewById(R.id.dtl_otherInfo);
        this.tv_important_notice = findViewById(R.id.dtl_important_notice);
        this.tv_should_known = findViewById(R.id.dtl_should_known);
        this.tv_annoncement = findViewById(R.id.dtl_annoncement);
        this.tv_detail_info = findViewById(R.id.dtl_detail_info);
        this.tv_special_notice = findViewById(R.id.dtl_special_notice);
        this.tv_fzpm_list = findViewById(R.id.dtl_fzpm_list);
        this.tv_metroDistance = findViewById(R.id.dtl_metroDistance);
        this.tv_cbYear = findViewById(R.id.dtl_cbYear);

        this.iv_house_vcard = findViewById(R.id.dtl_house_vcard);
        iv_house_vcard.setOnLongClickListener(this);
        this.ll_g_houseImg = findViewById(R.id.dtl_g_houseImg);
        this.ll_g_hvcard = findViewById(R.id.dtl_g_hvcard);
        this.ll_source_from = findViewById(R.id.ll_source_from);
        this.mapView = findViewById(R.id.dtl_map);
        this.videoGroup = findViewById(R.id.dtl_g_video);
        this.vv_video = findViewById(R.id.dtl_video);
        this.vPoster = findViewById(R.id.dtl_vPoster);
        this.lv_img_list = findViewById(R.id.dtl_img_list);
        this.lv_file_list = findViewById(R.id.dtl_files_list);

        this.hProperty = new houseProperty();

    }

    public void createFloatMenu(){
        // In static-button mode this returns at once, so the floating menu is never built and the
        // bottom bar from showStaticButtons is used instead.
        if(!beFloatButtonMode) return;

        ImageView opbtn = new ImageView(this);
        opbtn.setImageDrawable(getResources().getDrawable(R.mipmap.detailmenu));
        FloatingActionButton.LayoutParams tempParam = new FloatingActionButton.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tempParam.setMargins(1, 1, 1, 1);
        if(floatButtons != null){
            floatButtons.detach();
        }

        floatButtons = new FloatingActionButton.Builder(this).setContentView(opbtn, tempParam).build();
        //创建子菜单
        //收藏
        int favicon = R.mipmap.btn_store_default;
        int pticon = R.mipmap.icon_pt0;

        // Falls back to the default favorite icon and the unbooked icon if the record is missing
        // or a field is absent. pticon is assigned only after both reads succeed. So a missing
        // "favorite" field also keeps the booking icon at its default: pretime 1 with no favorite
        // field still shows the unbooked icon.
        try {
            int ptTemp;
            if(dataProperty.getInt("pretime") == 0) {
                ptTemp = R.mipmap.icon_pt0;
            }
            else{
                ptTemp = R.mipmap.icon_pt1;
            }
            if(dataProperty.getInt("favorite") != 0){
                favicon = R.mipmap.icon_hasfav;
            }
            pticon = ptTemp;
        }catch (Exception e){

        }
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        int[] resArr = new int[]{favicon, pticon, R.mipmap.icon_zixun, R.mipmap.icon_forward, R.mipmap.icon_share};
        floatBtnArr = new SubActionButton[5];
        for(int i=0; i<resArr.length; i++){
            ImageView btnIcon = new ImageView(this);
            btnIcon.setImageDrawable(getResources().getDrawable(resArr[i]));
            FloatingActionButton.LayoutParams lp = new FloatingActionButton.LayoutParams(opbtnsize,opbtnsize);
            lp.setMargins(1,1,1,1);
            SubActionButton sab = itemBuilder.setContentView(btnIcon,lp).build();
            // Giving the sub-button its icon's resource id is what lets onClick pick the action
            // from the icon: store_default favorites, hasfav toasts, pt0 books, pt1 lists
            // appointments.
            sab.setId(resArr[i]);
            sab.setOnClickListener(this);
            floatBtnArr[i] = sab;
        }
        // The five sub-buttons fan out on an arc from 170 to 280 degrees around the main button,
        // at the radius_large dimension.
        floatBtnMenu = new FloatingActionMenu.Builder(this)
                .setStartAngle(170)
                .setEndAngle(280)
                .setRadius(getResources().getDimensionPixelSize(R.dimen.radius_large))
                .addSubActionView(floatBtnArr[0], opbtnsize, opbtnsize)
                .addSubActionView(floatBtnArr[1], opbtnsize, opbtnsize)
                .addSubActionView(floatBtnArr[2], opbtnsize, opbtnsize)
                .addSubActionView(floatBtnArr[3], opbtnsize, opbtnsize)
                .addSubActionView(floatBtnArr[4], opbtnsize, opbtnsize)
                .attachTo(floatButtons)
                .build();
    }

    @Override
    public void onMenuOpened(final FloatingActionMenu menu) {

    }

    @Override
    public void onMenuClosed(FloatingActionMenu menu) {

    }

    public void closeFloatBtnMenu(Boolean withanim){
        // Does nothing while no menu exists, which is always the case in static-button mode.
        if(floatBtnMenu != null && floatBtnMenu.isOpen()) {
            floatBtnMenu.close(withanim);
        }
    }

    public void showStaticButtons(){
        //若当前是悬浮窗模式,则直接退出
        if(beFloatButtonMode) return;

        // Views are looked up and wired only on the first call. Later calls, such as after
        // favoriting or returning from a booking, only refresh the icons and visibility.
        if(ll_btn_group == null) {
            this.ll_btn_group = findViewById(R.id.float_btn_group);
            this.ll_btn_group.setVisibility(View.VISIBLE);
            this.ib_Fav = findViewById(R.id.dtl_btn_fav);
            this.ib_pt = findViewById(R.id.dtl_btn_pt);
            this.ib_zx = findViewById(R.id.dtl_btn_zx);
            try{
                // A beHidePMZX of 1 removes the inquiry button. A missing field leaves it visible.
                int temp = dataProperty.getInt("beHidePMZX");
                this.ib_zx.setVisibility(temp==1? View.GONE : View.VISIBLE );
            }catch (Exception e){}
            this.ib_Fav.setOnClickListener(this);
            this.ib_pt.setOnClickListener(this);
            this.ib_zx.setOnClickListener(this);
        }
        //根据属性设置图标
        int ptico;
        try {
            int temp = dataProperty.getInt("beHidePMZX");
            // Worked cases: beHidePMZX 1 forces the unbooked icon whatever pretime says, and
            // beHidePMZX 0 with pretime 1 gives the booked icon. The favorite button becomes
            // invisible rather than gone, so the other buttons keep their positions.
            if(temp==1 || dataProperty.getInt("pretime")==0) {
                ptico = R.mipmap.icon_pt0;
            }
            else{
                ptico = R.mipmap.icon_pt1;
            }
            if(dataProperty.getInt("favorite")==1){
                //隐藏收藏按钮
                this.ib_Fav.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){
            // On any missing field the alert shows and the booking button's background is left
            // unchanged.
            alertDlg.setMessage("数据错误,请稍后再试！");
            alertDlg.show();
            return;
        }

        this.ib_pt.setBackgroundResource(ptico);
    }

    public void initShareBlock() {
        this.ll_share_block = findViewById(R.id.ll_share_blcok);
        this.ll_btn_tohy = findViewById(R.id.ll_btn_tophy);
        this.ll_btn_tohy.setOnClickListener(this);
        this.ll_btn_topyq = findViewById(R.id.ll_btn_topyq);
        this.ll_btn_topyq.setOnClickListener(this);

        this.tv_btn_share_cancel = findViewById(R.id.btn_share_cancel);
        this.tv_btn_share_cancel.setOnClickListener(this);

        // The header's share action only opens the bottom share panel. The actual send happens in
        // onClick when a panel button is pressed.
        fzHead.showIShare(new FzheadView.fzNavInterface() {
            @Override
            public void onShareClick() {
                showShareBlock();
            }
        });
    }

    public void showShareBlock() {
        this.ll_share_block.setVisibility(View.VISIBLE);
    }

    private void initMap(Bundle savedInstanceState) {
        // The map view must receive onCreate with the saved state before getMap is called. The
        // other lifecycle overrides forward onResume, onPause, onSaveInstanceState and onDestroy
        // to it for the same reason.
        mapView.onCreate(savedInstanceState);
        if(aMap == null) {
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);   //隐藏默认缩放按钮
        }
    }

    //在地图上添加marker
    public void addMarkersToMap(AMap aMap, LatLng where, int iconSource) {
        // A null map adds nothing. The marker is placed draggable, with the given drawable as its
        // icon.
        if (aMap != null) {
            aMap.addMarker(new MarkerOptions().position(where).draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(iconSource)));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        fzHead.setMsgTips();

        // The first resume comes before the main record arrives, so there is nothing to refresh
        // yet.
        if(dataProperty == null) return;
        //看样后刷新界面
        try {
            // A booking screen reports success by storing this listing's id under "fzid" in the
            // global cache. Clearing it right away makes this update happen once, and comparing
            // with fzID ignores bookings made for other listings.
            String temp = GlobalVariable.g_CacheVar.getString("fzid");
            if(!temp.equals("") && temp.equals(fzID)){
                GlobalVariable.g_CacheVar.put("fzid", "");
                dataProperty.put("pretime", 1);
                temp = dataProperty.getString("bakshinfo");
                // "bakshinfo" is the formatted viewing time saved by praseHouseProperty. When it
                // is empty, the default booked message is shown instead.
                tv_viewhouse.setText(temp.equals("")? "您已预约，看样时间确定后即刻通知您" : temp);
                tv_viewhouse.setTextColor(getResources().getColor(R.color.c4a));

                //看用户是否收藏过
                if(GlobalVariable.g_CacheVar.getInt("hasfavorite") == 1){
                    dataProperty.put("favorite", 1);
                }
                createFloatMenu();
                showStaticButtons();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        closeFloatBtnMenu(false);
        if (floatButtons != null) {
            floatButtons.detach();
        }
        if(dlg_preview != null) dlg_preview.dismiss();

        if(g_banner != null) g_banner.releaseBanner();
        // Pending handler messages are removed, so a late network result does not try to update
        // the views of a destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void coordinateMap(String mapSite) {
        // An empty site leaves the map at its default position with no marker.
        if (mapSite.equals("")) {
            return;
        }
        //经度,纬度
        String[] markerPos = mapSite.split(",");
        // The stored pair is longitude first, then latitude, while LatLng takes latitude first.
        // For "116.4,39.9" the marker goes to latitude 39.9, longitude 116.4, at zoom level 15.
        float x = Float.parseFloat(markerPos[0]);
        float y = Float.parseFloat(markerPos[1]);

        LatLng targetPos = new LatLng(y, x);
        //缩放
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetPos, 15));
        addMarkersToMap(aMap, targetPos, R.mipmap.mpos);
    }

    public void bindClickEvents() {
        this.tv_btn_join.setOnClickListener(this);
        this.tv_btn_canLoan.setOnClickListener(this);
        this.tv_btn_thirdlink.setOnClickListener(this);
        this.tv_btn_ajklink.setOnClickListener(this);
        this.iv_house_vcard.setOnClickListener(this);
        this.iv_houseImg.setOnClickListener(this);
        this.vPoster.setOnClickListener(this);
        // Returning false leaves the error unhandled by this listener, so VideoView's own error
        // reporting still runs.
        this.vv_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        //点击地图
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //跳转到新界面
                funMapOrMapmarker(false);
            }
        });

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                funMapOrMapmarker(true);
                // Returning false does not consume the event, so the map's default marker handling
                // still runs as well.
                return false;
            }
        });
        //房源图册ListView
        regItemClickEvent();
        this.lv_img_list.setOnItemClickListener(itemClick);
        this.lv_file_list.setOnItemClickListener(itemClick);
    }

    private String buildTransaction(final String type) {
        // Puts the type in front of the current millisecond count, for example "img" followed by
        // the millis, giving each share request its own tag.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any click outside the share panel's own three buttons closes the panel, so it never
        // stays open behind another action.
        if(id != R.id.ll_btn_tophy && id != R.id.ll_btn_topyq && id != R.id.btn_share_cancel){
            hideShareBlock();
        }
        // One message is obtained up front and handed to the share methods, which fill it with
        // code 9 only when they have something to report.
        Message msg = Message.obtain();
        boolean beCloseMenu = false;
        boolean bePreview = false;
        switch (v.getId()) {
            case R.id.fz_pvi_save:
                msg.what = 9;
                if(!saveImageToGallery(this)){
                    msg.obj = "图片保存失败！";
                }
                else{
                    msg.obj = "图片保存成功.";
                }
                handler.sendMessage(msg);
                bePreview=true;
                break;
            // Falls through: the preview dialog's share buttons set bePreview and then run the
            // same share code as the floating and panel buttons. The share code then takes the
            // image from the preview instead of the page.
            case R.id.fz_pvi_sharetofriend:
                bePreview = true;
            case R.mipmap.icon_forward:
            case R.id.ll_btn_tophy:
                shareToFriend(msg, bePreview);
                break;
            case R.id.fz_pvi_sharetopyq:
                bePreview=true;
            case R.mipmap.icon_share:
            case R.id.ll_btn_topyq:
                shareToPYQ(msg, bePreview);
                break;
            case R.id.btn_share_cancel:
                hideShareBlock();
                break;
            // Only the default icon leads to a favorite request. Once the record is favorited the
            // menu shows icon_hasfav, which is handled below with a toast.
            case R.mipmap.btn_store_default:
                //收藏
                beCloseMenu = true;
                doFavorite();
                break;
            // The booking sub-button's icon encodes the booking state, so the booked icon opens
            // the appointment list and the unbooked one starts a booking.
            case R.mipmap.icon_pt1:
                //直接浏览他人预约
                viewPretime();
                break;
            case R.mipmap.icon_pt0:   //预约
                doPretime();
                break;
            case R.mipmap.icon_zixun:
            case R.id.dtl_btn_zx:
                try {

                    //跳转
                    Intent intent = new Intent(this, DetailZixunActivity.class);
                    intent.putExtra("cityid", dataProperty.getInt("cityId"));
                    startActivity(intent);
                    beCloseMenu = true;
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case R.id.dtl_viewhouse:  //预约
                doPretime();
                break;
            case R.mipmap.icon_hasfav:
                Toast.makeText(getApplicationContext(), "该房源已收藏！", Toast.LENGTH_SHORT).show();
                beCloseMenu= true;
                break;
            // The static button re-reads "pretime" instead of relying on its icon. A value of 0
            // starts a booking; anything else opens the appointment list.
            case R.id.dtl_btn_pt:
                try {
                    if(dataProperty.getInt("pretime") == 0){
                        doPretime();
                    }
                    else{
                        viewPretime();
                    }
                }catch (Exception e){
                    alertDlg.setMessage("数据错误，请稍后再试！");
                    alertDlg.show();
                }
                break;
            case R.id.dtl_btn_fav:
                doFavorite();
                break;
            case R.id.dtl_btn_join:
                try {
                    gotoWebPage(v, dataProperty.getString("sourceLink"), true);
                }catch (Exception e){
                    msg.what = 9;
                    msg.obj = "获取数据失败！";
                    handler.sendMessage(msg);
                }
                break;
            case R.id.dtl_btn_canLoan:
                try {
                    //跳转到金融页面
                    Intent intent = new Intent(this, JinRongActivity.class);
                    intent.putExtra("cityid", dataProperty.getInt("cityId"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.dtl_btn_thirdlink:
                try {
                    // String.replace rewrites every occurrence of the substring anywhere in the
                    // link, path and query included, before it opens in the in-app browser.
                    gotoWebPage(v, dataProperty.getString("thirdLink").replace("ke", "lianjia"), true);

                }catch (Exception e){
                    msg.what = 9;
                    msg.obj = "获取数据失败！";
                    handler.sendMessage(msg);
                }
                break;
            case R.id.dtl_btn_ajklink:
                try {
                    gotoWebPage(v, dataProperty.getString("ajklink"), true);


                }catch (Exception e){
                    msg.what = 9;
                    msg.obj = "获取数据失败！";
                    handler.sendMessage(msg);
                }
                break;

            // Single images clear beRelatedImg, so the preview shows "1/1" and ignores edge
            // swipes.
            case R.id.dtl_houseImg:
                this.beRelatedImg = false;
                previewImg(hProperty.getHouseImg());
                break;
            case R.id.dtl_house_vcard:
                this.beRelatedImg = false;
                previewImg(hProperty.getHvCard());
                break;
            case R.id.dtl_vPoster:
                // A new controller is made for each start and bound to the video view in
                // openVideoFromUri. The poster is hidden first so the video surface shows.
                if(gVideoUrl != null && gVideoUrl.compareTo("") !=0) {
                    vPoster.setVisibility(View.GONE);
                    vMedia = new MediaController(this);
                    openVideoFromUri(gVideoUrl);
                    vv_video.start();
                }
                break;
            default:
                break;
        }
        // Each case decides whether the floating menu should collapse. The share and booking
        // methods close it themselves.
        if (beCloseMenu){
            closeFloatBtnMenu(true);
        }
        if(bePreview){
            // Hides the preview's action strip after a preview action. pvLLBlock is assigned when
            // the preview view is first inflated, and only that view holds the buttons that set
            // bePreview.
            pvLLBlock.setVisibility(View.GONE);
        }
    }


    public void hideShareBlock() {
        this.ll_share_block.setVisibility(View.GONE);
    }

    public void shareToFriend(Message msg, boolean bePreview) {
        try {
            //检查手机有没有微信
            if (!GlobalVariable.g_wxAPI.isWXAppInstalled()) {
                msg.what = 9;
                msg.obj = "您还没有安装微信,或微信版本老旧，请先安装(升级)微信！";
                handler.sendMessage(msg);
                return;
            }
            //计算buildingType
            int bt = dataProperty.getInt("buildingType"),
            st =  dataProperty.getInt("statusCode");

            // Building types 1, 5 and 6 form one group and the rest another, which selects the
            // mini-program page. buildingType 2 with statusCode 1 gives "auctioning2";
            // buildingType 5 with statusCode 3 gives "hasend".
            int bFlag = bt==1||bt==5||bt==6? 1: 0;
            String statusFlag = st==1? "auctioning": (st==2?"notstart":"hasend");
            statusFlag += (bFlag == 0 ? "2" : "");

            String targetpsth = "pages/detail/"+statusFlag;
            String phone = "";
            try{
                phone = GlobalVariable.g_userInfo.getString("phone");
            }catch (Exception e){
            }
            // The phone is encoded by fzUtils before it goes into the share path and the stats
            // request. With no phone in the user info, the empty string is encoded.
            phone = fzUtils.enCodePhone(phone);
            long ts = System.currentTimeMillis();
            // Example path: "pages/detail/notstart?page=notstart&fzid=" followed by the listing
            // id, the sharing user id, the encoded phone, the timestamp and pf=4. The same ts
            // value is passed to recordShareInfo on success.
            String qrstr = targetpsth+"?page="+statusFlag+"&fzid="+fzID+"&fromwho="+GlobalVariable.userid+
                    "&ep="+phone+"&ts="+ts+"&pf=4";

            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = "https://www.demohouse.example/detail/"+fzID+".html"; // 兼容低版本的网页链接
            miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";     // 小程序的原始id
            miniProgramObj.path = (qrstr);            // 小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果
            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;

            //拼凑标题
            String buildingname = dataProperty.getString("communityName");
            if(!buildingname.equals("")) {
                buildingname = "["+buildingname+"] ";
            }
            buildingname += dataProperty.getString("buildingName");
            // The thumbnail comes from the preview image, or else from the first laid-out row of
            // the image list, scaled to 210 by 168. If that row does not exist or its drawable is
            // not a BitmapDrawable, the exception reaches the catch and the alert shows.
            Bitmap bmp = ((BitmapDrawable)(bePreview?pvIView:(ImageView) lv_img_list.getChildAt(0).findViewById(R.id.dtl_img_piece)).getDrawable()).getBitmap();
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,210,168, true);
            WXMediaMessage msgPage = new WXMediaMessage(miniProgramObj);
            msgPage.title = buildingname;
            msgPage.description = "DemoHouse";
            msgPage.thumbData = fzUtils.bmpToByteArray(thumbBmp, true);
            //
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("miniProgram");
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msgPage;
            //开始转发
            Boolean res = GlobalVariable.g_wxAPI.sendReq(req);
            //关闭
            hideShareBlock();
            //判断结果
            if (!res) {
                msg.what = 9;
                msg.obj = "分享失败！";
                handler.sendMessage(msg);
            }
            else{
                recordShareInfo("Friend", statusFlag, phone, ts, dataProperty.getInt("cityId"), dataProperty.getInt("buildingType"));
            }

        }catch (Exception e){
            alertDlg.setMessage("转发异常: "+e.getMessage());
            alertDlg.show();
        }
        // Runs after both success and failure so the floating menu collapses. It is skipped when
        // sharing from the preview, which keeps its dialog open.
        if (!bePreview) {
            closeFloatBtnMenu(true);
        }
    }

    public void shareToPYQ(Message msg, boolean bePreview) {
        try {
            //检查手机有没有微信
            if (!GlobalVariable.g_wxAPI.isWXAppInstalled()) {
                msg.what = 9;
                msg.obj = "您还没有安装微信,或微信版本老旧，请先安装(升级)微信！";
                handler.sendMessage(msg);
                return;
            }

            // Shares a full image rather than a mini-program card: the preview's image, or else
            // the listing's viewing card.
            ImageView vtemp = bePreview ? pvIView : iv_house_vcard;
            Bitmap bmp = ((BitmapDrawable) vtemp.getDrawable()).getBitmap();
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage mediaMsg = new WXMediaMessage();
            mediaMsg.mediaObject = imgObj;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            mediaMsg.thumbData = fzUtils.bmpToByteArray(thumbBmp, true);

            //
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = mediaMsg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            //开始转发
            Boolean res = GlobalVariable.g_wxAPI.sendReq(req);
            //关闭
            hideShareBlock();
            //转发结果
            if (!res) {
                msg.what = 9;
                msg.obj = "分享失败！";
                handler.sendMessage(msg);
            }
            else{
                // The page flag and encoded phone are rebuilt with the same rules as
                // shareToFriend, only after a successful send. The timestamp is a fresh reading,
                // not the one inside the request tag.
                int bt = dataProperty.getInt("buildingType"),
                        st =  dataProperty.getInt("statusCode");

                int bFlag = bt==1||bt==5||bt==6? 1: 0;
                String statusFlag = st==1? "auctioning": (st==2?"notstart":"hasend");
                statusFlag += (bFlag == 0 ? "2" : "");
                String phone = "";
                try{
                    phone = GlobalVariable.g_userInfo.getString("phone");
                }catch (Exception e){
                }
                phone = fzUtils.enCodePhone(phone);

                recordShareInfo("PYQ", statusFlag, phone, System.currentTimeMillis(), dataProperty.getInt("cityId"), dataProperty.getInt("buildingType"));
            }
        }catch (Exception e){
            alertDlg.setMessage("onClick:R.mipmap.icon_share: "+e.getMessage());
            alertDlg.show();
        }
        if (!bePreview) {
            closeFloatBtnMenu(true);
        }
    }

    /**
     * The image goes to a "DemoHouse" folder on external storage under a millisecond timestamp
     * name, so each save creates a new file. A preview with no bitmap yet (still loading, failed
     * or animated) saves nothing and returns false.
     */
    public boolean saveImageToGallery(Context context) {
        if (!(pvIView.getDrawable() instanceof BitmapDrawable)) return false;
        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "DemoHouse";
        File appDir = new File(strPath);
        if(!appDir.exists()) {
            appDir.mkdir();
        }
        File imgfileObj = new File(appDir, System.currentTimeMillis()+".jpg");
        try {
            //获得图片，写入SD
            FileOutputStream outstream = new FileOutputStream(imgfileObj);
            BitmapDrawable drawable =(BitmapDrawable) pvIView.getDrawable();
            Bitmap bmp = drawable.getBitmap();
            // Quality 100 writes the largest JPEG. The method returns compress's result, and the
            // scan broadcast below is sent whatever that result is.
            boolean bec = bmp.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.flush();
            outstream.close();
            //更新到媒体库
            Uri uriFilePath = Uri.fromFile(imgfileObj);
            // The scan broadcast asks the media scanner to index the new file so it appears in the
            // gallery.
            Intent iBroad = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriFilePath);
            context.sendBroadcast(iBroad);
            return bec;
        } catch(IOException e) { }
        return false;
    }

    public void recordShareInfo(String title, String page, String ep, long ts, int cityid, int bt){
        try{
            // Users with an empty id are not logged. Otherwise the request is fire-and-forget: the
            // callbacks ignore both the response and failures, and any exception while building it
            // is swallowed.
            if(Objects.equals(GlobalVariable.userid, "")) return;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            String url = GlobalVariable.fzBaseApi+"stats/rshare?oid="+GlobalVariable.userid+
                    "&page="+page+"&fzid="+fzID+"&cityid="+cityid+"&bt="+bt+"&type=btn&target="+title+"&ep="+ep+"&pfrom=4&tsShare="+ts;

            final Request request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = okHttpClient.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {

                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                }
            });


        }catch (Exception e){

        }
    }

    public void gotoWebPage(View v, String url, boolean beWeb){
        // beWeb is passed through to ThirdWebActivity unchanged. Listing links pass true and
        // related files pass false.
        Intent intent = new Intent(v.getContext(), ThirdWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("beweb",beWeb);
        startActivity(intent);
    }

    //收藏房源
    public void doFavorite(){
        Message msg = Message.obtain();
        msg.what = 9;
        // Login is checked before anything else, so a user without an id never reaches the
        // network.
        if(GlobalVariable.userid.equals("")){
            msg.obj = "您还未登录，无法使用相应功能！";
            handler.sendMessage(msg);
            return;
        }
        int btype = 1;
        try {
            if(dataProperty.getInt("favorite")==1){
                msg.obj = "房源已收藏...";
                handler.sendMessage(msg);
                return;
            }
            int bt = dataProperty.getInt("buildingType");
            //根据buildingtype判断btype
            btype = (bt == 1 || bt == 6 || bt == 5 ? 1 : 2);
        }catch (Exception e){
            e.printStackTrace();
            return ;
        }
        // This toast appears at once, before the request, and a second toast follows from the
        // callback.
        msg.obj = "收藏中...";
        handler.sendMessage(msg);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("oid", GlobalVariable.userid)
                .add("fzid", fzID)
                .add("btype", btype+"")
                .build();
        final Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi+"detail/favorite")
                .post(formBody)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "房源收藏失败，请等候再试!";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Message msg = Message.obtain();
                msg.what = 9;
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    // Only state 0 counts as success and becomes code 4, which updates the record
                    // and the buttons. Any other state, or a body that fails to parse, stays code
                    // 9 with an error toast.
                    if(root.getInt("state") == 0) {
                        msg.what = 4;
                        msg.obj = "收藏成功.";
                    }
                    else{
                        msg.obj = "房源收藏失败！";
                    }
                }catch (Exception e){
                    msg.obj = "数据格式错误！！";
                }
                handler.sendMessage(msg);
            }
        });
    }

    public void popPretimeWindow(int btype){
        // Any error, such as a missing field, is swallowed here and no dialog opens.
        try {
            //获取byCourtPhone,以“/”为分割符
            String temp = dataProperty.getString("byCourtPhone");
            //正则表达式
            Pattern p = Pattern.compile("(电|手|座|联|;|；)(.*?)(：|:)");
            Matcher m = p.matcher(temp);
            temp = m.replaceAll("/");
            String mainphone = "";
            String twophone = "";
            String threephone = "";
            if(temp.charAt(0) == '/') temp = temp.substring(1);
            //分隔
            String[] array = temp.split("/");
            // At most three numbers are used, and any further parts are ignored.
            if(array.length > 0){
                mainphone = array[0];
                if(array.length > 1) {
                    twophone = array[1];
                    if (array.length > 2) {
                        threephone = array[2];
                    }
                }
            }

            PopPretimeDialog p_dlg = new PopPretimeDialog(Detail123Activity.this, dataProperty.getString("byCourtContact"),mainphone,twophone,threephone, fzID, btype,dataProperty.getInt("cityId"), new PopPretimeDialog.OnCloseListener() {
                @Override
                public void onRequestPermission() {
                    // The dialog's permission hook asks for CALL_PHONE with request code 1.
                    ActivityCompat.requestPermissions(Detail123Activity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                }

                @Override
                public void onClick(Dialog dialog) {

                }
            });
            p_dlg.show();

        }catch (Exception e){

        }
    }

    //预约功能
    public void doPretime(){
        try {
            int bt = dataProperty.getInt("buildingType");
            int btype = 0;
            // btype is 0 when the listing is already favorited. Otherwise it is 1 for building
            // types 1, 5 and 6 and 2 for the rest, so an unfavorited type 6 gives 1.
            if(dataProperty.getInt("favorite") == 1){btype = 0;}
            else if(bt==1 || bt ==6 || bt == 5){btype = 1;}
            else{btype = 2;}
            // When the court contact may be shown, the contact dialog opens instead of the booking
            // screen, even if the listing is already booked.
            if(dataProperty.getInt("beShowCourtContact") == 1){
                //弹出窗口
                popPretimeWindow(btype);
            }
            else{
                // Already booked with no contact to show: returns at once, which also skips
                // closing the floating menu below.
                if(dataProperty.getInt("pretime") == 1) return;
                //跳转
                Intent intent = new Intent(this, PretimeActivity.class);
                intent.putExtra("fzid", fzID);
                intent.putExtra("name", dataProperty.getString("buildingName"));
                intent.putExtra("community", dataProperty.getString("communityName"));
                intent.putExtra("btype", btype);
                intent.putExtra("cityid", dataProperty.getInt("cityId"));
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        closeFloatBtnMenu(true);
    }

    public void viewPretime(){
        try {
            // Same rule as doPretime: with the court contact shown, the contact dialog opens;
            // otherwise the list of appointments for this listing opens.
            if(dataProperty.getInt("beShowCourtContact") == 1){
                int bt = dataProperty.getInt("buildingType");
                int btype = 0;
                if(dataProperty.getInt("favorite") == 1){
                    btype = 0;
                }
                else if(bt==1 || bt ==6 || bt == 5){
                    btype = 1;
                }
                else{
                    btype = 2;
                }
                //弹出窗口
                popPretimeWindow(btype);
            }
            else {
                //跳转
                Intent intent = new Intent(this, PersonPretimeActivity.class);
                intent.putExtra("fzid", fzID);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        closeFloatBtnMenu(true);
    }

    public void regItemClickEvent(){
        itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message msg = Message.obtain();
                // Dispatches on the list's view id, because both lists share this one listener.
                switch (parent.getId()){
                    case R.id.dtl_img_list:
                        // Only the index is recorded here. The handler looks up the image and
                        // opens the preview.
                        curPreviewIndex = position;
                        msg.what = 3;
                        handler.sendMessage(msg);
                        break;
                    case R.id.dtl_files_list:
                        //goto file
                        try {
                            JSONArray files = dataOffical.getJSONArray("relatedFiles");
                            // The position check and the "无" name test skip the placeholder row
                            // that praseHouseOffiProperty adds when there are no files. Real files
                            // open in the in-app viewer with beWeb false.
                            if(position < files.length()){
                                JSONObject item = files.getJSONObject(position);
                                if(!item.getString("name").equals("无")) {
                                    //相关文件
                                    String url = item.getString("link");
                                    //跳转
                                    gotoWebPage(view,url, false);
                                }
                            }
                        }catch (Exception e){
                            msg.what = 9;
                            msg.obj = "数据异常！";
                            handler.sendMessage(msg);
                        }
                        break;
                }
            }
        };
    }

    public void funMapOrMapmarker(boolean beMarker){
        try {
            Intent intent = new Intent(getApplicationContext(), HouseAroundActivity.class);
            // atArea is split on "、" and its second part is sent as the city, so "A、B、C" gives
            // "B". Without a separator the index fails, and the catch leaves the user on this
            // screen.
            intent.putExtra("mapsite", dataProperty.getString("mapSite"));
            intent.putExtra("community", dataProperty.getString("communityName"));
            intent.putExtra("city", dataProperty.getString("atArea").split("、")[1]);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //轮播图准备
    private class MyLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // Banner paths are image URL strings from the official info, loaded through Glide.
            Glide.with(context).load((String)path).into(imageView);
        }
    }

    private void loadBannerImgs(){
        if(g_banner == null) {
            this.g_banner = this.findViewById(R.id.banner_view);
        }
        // The banner rotates every 1500 ms with autoplay and swiping on. Its click callback is the
        // empty OnBannerClick, so taps do nothing.
        g_banner.setBannerStyle(2);
        g_banner.setIndicatorGravity(6);
        g_banner.setImageLoader(new MyLoader());     //加载图片
        g_banner.setImages(hProperty.getReImgArr());   //设置图片集合
        g_banner.setBannerAnimation(Transformer.Default);
        g_banner.setDelayTime(1500);
        g_banner.isAutoPlay(true);
        g_banner.setViewPagerIsScroll(true);
        g_banner.setOnBannerListener(this);
        g_banner.start();
    }

    @Override
    public void OnBannerClick(int position) {

    }

    @Override
    public boolean onLongClick(View v) {
        // Long-pressing the viewing card opens the mini program's start page, with this listing's
        // id as the scene value.
        switch (v.getId()){
            case R.id.dtl_house_vcard:
                WXLaunchMiniProgram.Req req= new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID";  //填小程序原始id
                req.path = "pages/index/start?scene="+fzID;      //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                GlobalVariable.g_wxAPI.sendReq(req);
                break;
        }

        // Returning false leaves the long press unconsumed, so lifting the finger can still
        // deliver the view's ordinary click, which for the card opens the image preview.
        return false;
    }

    private void openVideoFromUri(String uri) {
        try {
            // Links the controller and the video view both ways. vMedia must already exist, as the
            // poster click creates it just before calling here.
            this.vv_video.setMediaController(vMedia);
            this.vv_video.setVideoURI(Uri.parse(uri));
            this.vMedia.setMediaPlayer(vv_video);
        }catch (Exception e){
            Log.i("video", "openVideoFromUri: "+e.toString());
        }
    }

    //控制，若是指定的城市，则隐藏信息来源，否则显示
    public void doShowOrHideSourceFrom(){
        try {
            //判断bevip ==4,则直接显示
            int bevip = GlobalVariable.g_userInfo.getInt("bevip");
            if(bevip == 4){
                this.ll_source_from.setVisibility(View.VISIBLE);
                return;
            }
            int tcity = dataProperty.getInt("cityId");
            int ret=1;
            for(int i=0; i < GlobalVariable.g_contact_citys.length; i++){
                if(tcity == GlobalVariable.g_contact_citys[i]){
                    ret = 0;
                    break;

                }
            }
            this.ll_source_from.setVisibility(ret == 0? View.GONE : View.VISIBLE);
        }catch (Exception e){

        }
    }

    //加载房源基本信息
    public void loadHouseProperty(){
        // Without a phone in the user info, the load is abandoned with a toast and no request is
        // sent, so the screen stays unfilled.
        String phone = "";
        try{
            phone = GlobalVariable.g_userInfo.getString("phone");
        }catch (Exception e){
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "数据错误！";
            handler.sendMessage(msg);
            return;
        }

        this.loading.show();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The query carries the listing id, the user id, the btype from collectionProperty, the
        // phone and the terminal type. A buildingType of 3 sends btype 2.
        String url = GlobalVariable.fzBaseApi +"detail/getOne?fzid="+fzID+"&oid="+GlobalVariable.userid+"&btype="+
                collectionProperty(buildingType)+"&phone="+phone+"&fzterminal="+ GlobalVariable.fzterminal;

        final Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed request only hides the loading toast. No message is sent, so nothing is
                // parsed and the action buttons never appear.
                loading.cancel();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                loading.cancel();
                Message msg = Message.obtain();
                msg.what = 1;
                // The body is read here on the background thread, and only the string crosses to
                // the handler, which parses it and touches views on the main thread.
                msg.obj = response.body().string();
                handler.sendMessage(msg);
            }
        });
    }

    public int collectionProperty(int btype){
        //根据不同的btype ,返回0、1或2
        int retValue=1;
        // Mapping: 0 gives 0; 2, 3 and 4 give 2; 1, 5, 6 and any other value give 1.
        switch (btype){
            case 0:
                retValue=0;
                break;
            case 2:
            case 3:
            case 4:
                retValue = 2;
                break;
            case 1:
            case 5:
            case 6:
            default:
                retValue=1;
                break;
        }
        return retValue;
    }

    /**
     * Tries the assessed, market and protocol prices in that order and returns the first one above
     * zero with its matching label. Assessed 0 and market 150 give the market label with 150
     * formatted by priceValueStr. If all are zero or a field is missing, the assessed label with
     * N/A is returned.
     */
    public String praseAssementPriceInfo(fzUtils util, JSONObject dp){
        String ret = "评估价：N/A";
        try{
            double temp = dp.getDouble("assementPrice");
            if(temp > 0){
                return "评估价："+util.priceValueStr(1,temp, 0);
            }
            temp = dp.getDouble("marketPrice");
            if(temp > 0){
                return "市场价："+util.priceValueStr(1,temp, 0);
            }
            temp = dp.getDouble("protocolPrice");
            if(temp > 0){
                return "协议价："+util.priceValueStr(1,temp, 0);
            }
        }catch (Exception e){

        }
        return ret;
    }

    //解析房源基本信息
    public void praseHouseProperty(String jsonstr){
        // A null or empty body is ignored silently. A non-zero state shows the server's message
        // and leaves dataProperty as it was.
        if(jsonstr == null || jsonstr.equals("")) return;
        try {
            fzUtils putil = new fzUtils();
            JSONObject root = new JSONObject(jsonstr);
            if(root.getInt("state") != 0) {
                Toast.makeText(this, root.getString("message"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject data = root.getJSONObject("data");
            // Stored before any view is filled, so even if a later field fails to parse, the
            // buttons and actions can still read the record.
            dataProperty = data;
            //加载地图
            coordinateMap(data.getString("mapSite"));
            //判断模式(变卖,拍卖)
            int mode = data.getInt("modeCode");  //1 拍卖,2 变卖

            //进行状态判断 (3-end, 1-onsale,2-yuguan)
            int status = data.getInt("statusCode");
            //标题
            String title = data.getString("communityName");
            tv_title.setText(putil.houseTitleStr(title, data.getString("buildingName")));
            //价格 + image + text
            String price_flag = "", price_value = "", time_info, price_key="";
            int c_id=0, img_id=0;
            String ppflag = "竞拍期：" + data.getInt("auctionPeroid") + "小时";
            time_info = putil.timeInfoStr(status, data.getString("startTime"), data.getString("endTime"));
            // statusCode picks the label, colour, status icon and which price field to show.
            // Status 1 shows the current price in red, 2 the start or sale price in green, 3 the
            // closing price in grey, and any other value the text from yjlStatusStr instead of a
            // number.
            switch (status){
                case 1: //在售
                    price_flag = "当前价";
                    c_id = R.color.red;
                    img_id = R.mipmap.icon_onsale;
                    price_key = "currentPrice";
                    break;
                case 2: //可预约
                    price_flag = (mode == 1)?"起拍价":"变卖价";
                    // For status 2 the auction period is appended to the time line and ppflag is
                    // emptied, so the separate period view is hidden further down. Other statuses
                    // show the period in its own view.
                    time_info +="  |  "+ppflag;
                    c_id = R.color.hi_flag_green;
                    img_id = R.mipmap.icon_prepare;
                    price_key = "startPrice";
                    ppflag = "";
                    break;
                case 3: //end
                    price_flag = "成交价";
                    c_id = R.color.c888;
                    img_id = R.mipmap.icon_over;
                    price_key = "currentPrice";
                    break;
                default:
                    price_flag = "拍卖结果";
                    c_id = R.color.c888;
                    img_id = R.mipmap.icon_over;
                    price_key = null;
                    break;
            }
            price_flag += "：";

            tv_price_flag.setText(price_flag);
            iv_status_img.setImageResource(img_id);
            tv_time_info.setText(time_info);
            if(price_key==null) {
                price_value = putil.yjlStatusStr(status, 0);
            }
            else{
                // The price is the raw double between "¥" and "万": 123.5 shows as "¥123.5万", and a
                // whole 100 shows as "¥100.0万".
                price_value = "¥"+data.getDouble(price_key)+"万";
            }
            tv_price_value.setText(price_value);
            tv_price_value.setTextColor(getResources().getColor(c_id));

            //地铁距离
            int td = data.getInt("metroDistance");
            // Metro info shows only for a known distance of at most 1000 metres; -1 means none.
            // Lines ["1","3"] with station X at 600 give "【地铁房】距离1,3号线X约600米".
            if(td != -1&&td<=1000){
                //解析线路数据
                String aroundName = "";
                JSONArray m_lines = data.getJSONArray("metroLines2");
                if(m_lines.length() > 0){
                    for(int i=0; i< m_lines.length(); i++){
                        if(i > 0){
                            aroundName +=",";
                        }
                        aroundName += m_lines.getString(i);
                    }
                    aroundName += "号线";
                }
                aroundName = "【地铁房】距离"+aroundName +data.getString("metroName")+"约"+td+"米";
                tv_metroDistance.setText(aroundName);
            }else{
                tv_metroDistance.setVisibility(View.GONE);
            }

            //面积
            String temp_area = data.getDouble("areaSize") + "㎡";
            tv_area_size.setText("面积："+temp_area);
            tv_areaSize.setText(temp_area);
            //中介信息
            tv_court_name.setText(data.getString("byCourtName"));
            tv_where_name.setText(data.getString("platformname"));
            //预约、已预约信息pretime
            try {
                // Has its own try, so a missing seehouse, pretime or cityId field only skips this
                // text and does not stop the rest of the parse.
                String temp2 = data.getString("seehouse");
                boolean beEmpty = temp2.equals("");
                if (!beEmpty) {
                    temp2 = putil.foramtSeeHouseTime(temp2);
                }

                // Only listings below status 3 offer booking, and the formatted time is saved as
                // bakshinfo for onResume. Not yet booked: the view becomes a blue "点此预约" link when
                // the city is hidden or there is no time, and otherwise shows the time. Booked
                // with no time: hidden cities show the booked message, and other cities get the
                // link again.
                if (status < 3) {
                    dataProperty.put("bakshinfo",temp2);
                    boolean beHide = fzUtils.beHideCity(dataProperty.getInt("cityId"));
                    if(dataProperty.getInt("pretime") == 0){
                        if(beHide || beEmpty) {
                            tv_viewhouse.setTextColor(getResources().getColor(R.color.hi_flag_blue));
                            tv_viewhouse.setOnClickListener(this);
                            temp2 = "点此预约";
                        }
                    }else if(beEmpty){
                        if(beHide){
                            temp2 = "您已预约，看样时间确定后即刻通知您";
                        }
                        else {
                            tv_viewhouse.setTextColor(getResources().getColor(R.color.hi_flag_blue));
                            tv_viewhouse.setOnClickListener(this);
                            temp2 = "点此预约";
                        }
                    }
                }else{
                    // Ended listings show the time, or "N/A" if there is none, and get no click
                    // handler.
                    if(beEmpty) {
                        temp2 = "N/A";
                    }
                }
                tv_viewhouse.setText(temp2);
            }catch (Exception e){

            }
            //评估价处理
            tv_assementPrice.setText(praseAssementPriceInfo(putil,data));
            //起拍价/变卖价 startPrice
            String price = putil.priceValueStr(1,data.getDouble("startPrice"), 0);

            // In sale mode 2 the prepayment shown equals the start price, and the sale period is
            // shown in days. Auction mode hides both views.
            tv_startPrice.setText((mode == 1?"起拍价":"变卖价")+"："+price);
            if(mode==2){  //变卖
                tv_prepay.setVisibility(View.VISIBLE);
                tv_prepay.setText("预缴款："+price);
                tv_salePeroid.setVisibility(View.VISIBLE);
                tv_salePeroid.setText("变卖期："+data.getInt("salePeroid")+"天");
            }else{
                tv_prepay.setVisibility(View.GONE);
                tv_salePeroid.setVisibility(View.GONE);
            }
            tv_cashDeposit.setText("保证金："+putil.priceValueStr(1,data.getDouble("cashDeposit"), 0));
            tv_unitPrice.setText("单价："+putil.priceValueStr(1,data.getDouble("unitPrice"), 0)+"/㎡");
            //已报名 已出价
            if(status == 1 || status == 2) {
                //进行中
                tv_competePersons.setVisibility(View.VISIBLE);
                tv_competePersons.setText("已报名："+data.getInt("competePersons") + "人");
                tv_callTimes.setVisibility(View.VISIBLE);
                tv_callTimes.setText("已出价："+data.getInt("callTimes") + "次");
            }else{
                tv_competePersons.setVisibility(View.GONE);
                tv_callTimes.setVisibility(View.GONE);
            }
            //折扣
            String temp3 = data.getString("discountRate");
            // A rate of "0" is shown as "-- 折" rather than "0折".
            temp3 = temp3.equals("0") ? "-- " : temp3;
            tv_discountRate.setText(temp3 +"折");
            //限购
            tv_puchaseLimit.setText("是否限购："+putil.puchaseStr(data.getInt("puchaseLimit"), false));
            //税费承担
            tv_taxesBy.setText("税费承担："+putil.taxbyStr(data.getInt("taxesBy")));
            //金融
            tv_btn_canLoan.setText(Html.fromHtml("<font color='#888888'>贷款：</font><font color='#528ae1'>贷款方案</font>"));
            if(!ppflag.equals("")){
                tv_auctionPeroid.setText(ppflag);
            }
            else{
                tv_auctionPeroid.setVisibility(View.GONE);
            }
            //小区信息
            if(!title.equals("")) {

                String temp4 = "<font color='#888888'>小区名称：</font><font color='#4a4a4a'>"+title+"</font>";
                tv_communityName.setText(Html.fromHtml(temp4));

                int cbyear = data.getInt("cbYear");
                if(cbyear != 0){
                    temp4 = "<font color='#888888'>建成年代：</font><font color='#4a4a4a'>"+cbyear+"年</font>";
                    tv_cbYear.setText(Html.fromHtml(temp4));
                }
                else{
                    tv_cbYear.setVisibility(View.GONE);
                }
            }else{
                tv_communityName.setText(Html.fromHtml("<font color='#888888'>小区名称：</font>"));
            }
            //第三方链接
            this.hProperty.setThirdLink(data.getString("thirdLink"));
            this.hProperty.setAjklink(data.getString("ajklink"));

            //房源查看名片
            if(data.has("hqrimg")) {
                // The card path is joined to GlobalVariable.hvCardBase. The card group is hidden
                // when the field is absent here, and again below when it is empty.
                this.hProperty.setHvCard(GlobalVariable.hvCardBase + data.getString("hqrimg"));
            }else{
                this.ll_g_hvcard.setVisibility(View.GONE);
            }
            this.hProperty.setHouseImg(data.getString("houseImg"));
            this.hProperty.setFavorite(data.getInt("favorite"));
            this.hProperty.setTaxexBy(data.getInt("taxesBy"));
            //如果两个链接地址为空
            if(this.hProperty.getThirdLink().equals("")) tv_btn_thirdlink.setVisibility(View.GONE);
            if(this.hProperty.getAjklink().equals("")) tv_btn_ajklink.setVisibility(View.GONE);

            //房屋基本信息
            String[] temp_ccode = data.getString("ccode").split("-");
            // The third dash-separated part of ccode marks a school-district home. "x-y-1" shows
            // the school rows, each hidden when its own field is empty; any other shape hides all
            // five.
            if(temp_ccode.length == 3 && temp_ccode[2].equals("1")){
                tv_hschool.setText(Html.fromHtml("<font color='#888888'>学区房：</font><font color='#4a4a4a'>是</font>"));
                temp3 = data.getString("prischool");
                if(!temp3.equals("")){
                    temp3 = "<font color='#888888'>小学学校：</font><font color='#4a4a4a'>"+temp3+"</font>";
                    tv_prischool.setText(Html.fromHtml(temp3));
                }else{
                    tv_prischool.setVisibility(View.GONE);
                }
                temp3 = data.getString("psbk");
                if(!temp3.equals("")){
                    temp3 = "<font color='#888888'>小学备注：</font><font color='#4a4a4a'>"+temp3+"</font>";
                    tv_psbk.setText(Html.fromHtml(temp3));
                }else{
                    tv_psbk.setVisibility(View.GONE);
                }

                temp3 = data.getString("jhschool");
                if(!temp3.equals("")){
                    temp3 = "<font color='#888888'>初中学校：</font><font color='#4a4a4a'>"+temp3+"</font>";
                    tv_jhschool.setText(Html.fromHtml(temp3));
                }else{
                    tv_jhschool.setVisibility(View.GONE);
                }
                temp3 = data.getString("jsbk");
                if(!temp3.equals("")){
                    temp3 = "<font color='#888888'>初中备注：</font><font color='#4a4a4a'>"+temp3+"</font>";
                    tv_jsbk.setText(Html.fromHtml(temp3));
                }else{
                    tv_jsbk.setVisibility(View.GONE);
                }
            }else{
                tv_hschool.setVisibility(View.GONE);
                tv_prischool.setVisibility(View.GONE);
                tv_psbk.setVisibility(View.GONE);
                tv_jhschool.setVisibility(View.GONE);
                tv_jsbk.setVisibility(View.GONE);
            }
            tv_buildingType.setText(data.getString("buildingTypeName"));

            temp3 = data.getString("houseImg");
            if(!temp3.equals("")) {
                // An empty image URL hides its whole group. Otherwise Glide loads it, and the same
                // URL is kept in hProperty for the preview.
                Glide.with(this).load(temp3).into(iv_houseImg);
            }
            else{
                this.ll_g_houseImg.setVisibility(View.GONE);
            }

            //关键词& 其他信息
            temp3 = data.getString("keyWords");
            if(!temp3.equals("")){
                temp3 = "<font color='#888888'>关键词：</font><font color='#4a4a4a'>"+temp3+"</font>";
                tv_keyWords.setText(Html.fromHtml(temp3));
            }else {
                tv_keyWords.setVisibility(View.GONE);
            }
            temp3 = data.getString("otherInfo");
            if(!temp3.equals("")){
                temp3 = "<font color='#888888'>其它信息：</font><font color='#4a4a4a'>"+temp3+"</font>";
                tv_otherInfo.setText(Html.fromHtml(temp3));
            }else {
                tv_otherInfo.setVisibility(View.GONE);
            }

            //房源查看名片
            temp3 = data.getString("hqrimg");
            if(temp3 != null && !temp3.equals("")) {
                Glide.with(this).load(GlobalVariable.hvCardBase + temp3).into(iv_house_vcard);
            }
            else{
                this.ll_g_hvcard.setVisibility(View.GONE);
            }
            // Runs last, so it takes effect only when every field above has parsed.
            this.doShowOrHideSourceFrom();

        }catch (Exception e){
            Log.i("JSONPARSE", "praseHouseProperty: "+e.toString() );
        }
    }

    public void loadHouseOffiInfo(){
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        final Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi +"detail/getOfficial?fzid="+fzID+"&fzterminal="+
                        GlobalVariable.fzterminal)
                .build();

        Call call = okHttpClient.newCall(request);
        // A failed request is only logged, and the official sections keep their layout defaults.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("TAG", Thread.currentThread().getName()+"结果  "+e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = response.body().string();
                handler.sendMessage(msg);
            }
        });
    }

    public void praseHouseOffiProperty(String jsonstr){
        try {
            fzUtils putil = new fzUtils();
            JSONObject root = new JSONObject(jsonstr);
            if(root.getInt("state") != 0) {
                Toast.makeText(this, root.getString("message"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject data = root.getJSONObject("data");
            dataOffical = data;
            //获取视频URL
            this.gVideoUrl = data.getString("videos");
            // The video group is shown only when a non-empty URL exists. Playback itself waits for
            // the poster click.
            if(this.gVideoUrl == null || this.gVideoUrl.equals("")){
                videoGroup.setVisibility(View.GONE);
            }else{
                videoGroup.setVisibility(View.VISIBLE);
            }
            //图片列表
            JSONArray imgs = data.getJSONArray("imgs");
            //指标
            String jsonTargets = data.getString("targetTable");
            // beHideTarget is true when targetTable holds anything other than "" or two spaces.
            // The table is then appended as the last image-list entry, flagged true, and the
            // target detail section is hidden further down.
            boolean beHideTarget = (jsonTargets.equals("") || jsonTargets.equals("  "))? false: true;
            List<houseProperty.imgsinfo> listImgs = new ArrayList<houseProperty.imgsinfo>();
            ArrayList<String> reImgs = new ArrayList<String>();
            //转成图片列表
            if(imgs != null){
                for (int i = 0; i < imgs.length(); i++) {
                    JSONObject item = imgs.getJSONObject(i);
                    // Each image goes both into the list rows and into the banner array. The
                    // target-table entry is added only to the rows, after the banner has started.
                    listImgs.add(new houseProperty.imgsinfo(item.getString("img"), false));
                    reImgs.add(item.getString("img"));
                }
                //轮播图片
                this.hProperty.setReImgArr(reImgs);
                this.loadBannerImgs();
                //放到最后,在发送给adapter
                if(beHideTarget) {
                    listImgs.add(new houseProperty.imgsinfo(jsonTargets,true));
                }
            }else{
                if(beHideTarget){
                    listImgs.add(new houseProperty.imgsinfo(jsonTargets,true));
                }
            }

            if(listImgs.size() > 0) {
                //保存图片地址
                hProperty.setReImgs(listImgs);
                // The adapter is created on the first parse only. After that the list is sized to
                // its full height and told its data changed.
                if (refImgAdapter == null) {
                    refImgAdapter = new di_img_Adapter(this, R.layout.detail_img_item, hProperty.getReImgs());
                    lv_img_list.setAdapter(refImgAdapter);
                }
                maxLVHeight(lv_img_list, refImgAdapter);
                refImgAdapter.notifyDataSetChanged();
            }
            //listView展示可下载文件列表
            List<houseProperty.filesinfo> listFiles = new ArrayList<houseProperty.filesinfo>();
            JSONArray files = data.getJSONArray("relatedFiles");
            int lenarr = files.length();
            if(lenarr > 0) {
                for (int i = 0; i < lenarr; i++) {
                    JSONObject item = files.getJSONObject(i);
                    listFiles.add(new houseProperty.filesinfo(item.getString("name"), item.getString("link"), item.getString("type")));
                }
            }
            else{
                // A single "无" row with an empty link stands in for no files, and the file click
                // handler skips it.
                listFiles.add(new houseProperty.filesinfo("无", "", ""));
            }

            hProperty.setReFiles(listFiles);
            if(refFileAdapter == null) {
                refFileAdapter = new di_file_Adapter(this, R.layout.detail_file_item, hProperty.getReFiles());
                lv_file_list.setAdapter(refFileAdapter);
            }
            maxLVHeight(lv_file_list, refFileAdapter);
            refFileAdapter.notifyDataSetChanged();

            //文件列表完毕
            //其他信息收集初始化
            fzUtils.SpecialNotice.initSpeciallyNotice();
            // Contacts found in the three notice texts are merged into ccodelist. Each non-empty
            // text is rewritten by auxStr and then split for display, and each empty one hides its
            // whole group.
            ArrayList<String> ccodelist = new ArrayList<String>();
            fzUtils.AuxiliaryBody auxStr = new fzUtils.AuxiliaryBody();
            // Relies on the main record being parsed already. The handler ensures this by starting
            // the official request only after handling code 1.
            int tempcity = dataProperty.getInt("cityId");
            //重要注意
            String temp = data.getString("importantNotice");
            if(!temp.equals("")) {
                ccodelist = auxStr.arrMerage(ccodelist, auxStr.splitContactInfo(temp, tempcity));
                temp = fzUtils.SpecialNotice.doNoticeSplit(auxStr.getNewContent());
                tv_important_notice.setText(Html.fromHtml(temp));
            }
            else{
                findViewById(R.id.dtl_g_importantnotice).setVisibility(View.GONE);
            }
            //应知悉
            temp = data.getString("beKnown");
            if(!temp.equals("")) {
                ccodelist = auxStr.arrMerage(ccodelist, auxStr.splitContactInfo(temp, tempcity));
                temp = fzUtils.SpecialNotice.doNoticeSplit(auxStr.getNewContent());
                tv_should_known.setText(Html.fromHtml(temp));
            }
            else{
                findViewById(R.id.dtl_g_shouldknow).setVisibility(View.GONE);
            }
            //重要公告
            temp = data.getString("annoncement");
            if(!temp.equals("")) {
                ccodelist = auxStr.arrMerage(ccodelist, auxStr.splitContactInfo(temp, tempcity));
                temp = fzUtils.SpecialNotice.doNoticeSplit(auxStr.getNewContent());
                tv_annoncement.setText(Html.fromHtml(temp));

            }
            else{
                findViewById(R.id.dtl_g_annoncement).setVisibility(View.GONE);
            }

            if(!beHideTarget) {
                //拍卖标的详情
                temp = data.getString("targetDetail");
                if (!temp.equals("")) {
                    //进行分割
                    temp = fzUtils.SpecialNotice.doNoticeSplit(temp);
                    tv_detail_info.setText(Html.fromHtml(temp));
                } else {
                    findViewById(R.id.dtl_g_detailinfo).setVisibility(View.GONE);
                }
            }else{
                //若存在指标项,隐藏拍卖标的物详情
                findViewById(R.id.dtl_g_detailinfo).setVisibility(View.GONE);
            }
            //特别说明
            temp = putil.speciallyNotice(hProperty.getTaxexBy());
            if(!temp.equals("")) {
                tv_special_notice.setText(temp);
            }
            else{
                findViewById(R.id.dtl_g_specialnotice).setVisibility(View.GONE);
            }
            //房拍提醒
            if(ccodelist.size() > 0 && GlobalVariable.g_userInfo.getInt("bevip") == 4){
                // The collected contacts are listed only for VIP level 4 users, and only when at
                // least one was found.
                temp = auxStr.arrToStringWithIndex(ccodelist);
                tv_fzpm_list.setText(temp);
            }
            else{
                findViewById(R.id.dtl_g_fzpm).setVisibility(View.GONE);
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //计算一个LV的最大高度
    public void maxLVHeight(ListView lv, Adapter adapter){
        // Sums each row's height, measured with no constraints, plus one divider between each pair
        // of rows, and sets that as the list's height so every row shows without the list
        // scrolling itself. Three rows of 200 px with 2 px dividers give 604 px.
        if(adapter == null) return;
        int totalHeight = 0;
        int len = adapter.getCount();
        for(int i=0;i<len;i++){
            View temp = adapter.getView(i, null, lv);
            temp.measure(0,0);
            totalHeight += temp.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount()-1));
        lv.setLayoutParams(params);
    }

    //预览图片
    private void previewImg(String imgUrl){
        try{
            // The dialog is created once and sized to the display's real size, system bars
            // included.
            if(dlg_preview == null) {
                dlg_preview = new Dialog(this, R.style.FullActivity);
                //改变dlg的大小

                Point realSize=new Point();
                getWindowManager().getDefaultDisplay().getRealSize(realSize);
                WindowManager.LayoutParams mParams = dlg_preview.getWindow().getAttributes();
                mParams.width = realSize.x;
                mParams.height = realSize.y;

                dlg_preview.getWindow().setAttributes(mParams);
            }
            // The preview view is inflated once. Its buttons route into the activity's onClick,
            // which handles them as the preview share and save actions.
            if(imgPreView == null) {
                imgPreView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.fz_preview_image, null);
                imgPreView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                //操作块
                this.pvLLBlock= imgPreView.findViewById(R.id.fz_pvi_op);

                imgPreView.findViewById(R.id.fz_pvi_sharetopyq).setOnClickListener(this);
                imgPreView.findViewById(R.id.fz_pvi_sharetofriend).setOnClickListener(this);
                imgPreView.findViewById(R.id.fz_pvi_save).setOnClickListener(this);
                pvTVTips = imgPreView.findViewById(R.id.fz_pvi_tips);
                pvIView =  imgPreView.findViewById(R.id.fz_preview_img);
                pvIView.enable();


                // Swiping past an edge steps through the related images only in list mode. Each
                // step changes curPreviewIndex and posts code 3, so the handler reopens the
                // preview at the new index. At the first or last image the swipe does nothing.
                pvIView.imgEdgeListener = new OnImageEdgeListener() {
                    @Override
                    public void onRightEdge() {
                        //如果不是关联图片模式,直接退出
                        if(!beRelatedImg) {
                            return;
                        }
                        if(curPreviewIndex < hProperty.getReImgs().size()-1){
                            //切换到下一张
                            curPreviewIndex++;
                            Message msg = Message.obtain();
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onLeftEdge() {
                        if(!beRelatedImg)
                            return;
                        if(curPreviewIndex > 0){
                            curPreviewIndex--;
                            Message msg = Message.obtain();
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }
                    }
                };

                pvIView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap first closes the action strip if it is open. A tap with the strip
                        // closed hides the dialog, which is kept for reuse.
                        if(pvLLBlock.getVisibility() == View.VISIBLE){
                            pvLLBlock.setVisibility(View.GONE);
                        }
                        else{
                            dlg_preview.hide();
                        }
                    }
                });

                pvIView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        pvLLBlock.setVisibility(View.VISIBLE);
                        return false;
                    }
                });


            }
            else{
                // On reuse the action strip is closed and the zoom reset, so each new image starts
                // unscaled.
                pvLLBlock.setVisibility(View.GONE);   //预览图时长按的时候，几乎都是分享，所以，先把块先关闭
                pvIView.reInitSize();
            }
            Glide.with(this).load(imgUrl).into(pvIView);
            // The one shared view is set as content again on each call before the dialog shows.
            dlg_preview.setContentView(imgPreView);
            dlg_preview.show();
            //是否是相关联的图片
            if(!beRelatedImg){
                pvTVTips.setText("1/1");
            }
            else{
                // The counter is one-based: index 1 of 5 images shows "2/5".
                pvTVTips.setText(String.format("%d/%d", curPreviewIndex+1, hProperty.getReImgs().size()));
            }
        }
        catch (Exception e){
            Log.i("previewImg", "previewImg: "+e.toString());
        }
    }
}
