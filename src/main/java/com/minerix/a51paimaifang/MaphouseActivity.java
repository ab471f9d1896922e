/*
 * Shows auction houses for one city on an AMap 2D map and lets the user filter them by price band
 * and open their details. Picking a city in the spinner, typing one, or switching property type
 * calls loadHouseList. The OkHttp callback hands the reply to the main-thread handler, and
 * showMarkerList then sorts the houses, groups them into five price bands and builds hMarkerList.
 * clickedAreaPriceItems draws markers from hMarkerList and tracks the drawn house markers in
 * hMarkers. Tapping a marker calls LoadMarkerHouseDetail, and the handler passes that reply to
 * showMarkerHouseList, which fills the sliding list pad. The pad's items open Detail123Activity.
 */
package com.minerix.a51paimaifang;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own spinner, focus, click, editor-action and info-window listener, so each
 * shared callback branches on the view id.
 */
public class MaphouseActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener, View.OnFocusChangeListener,
        View.OnClickListener, TextView.OnEditorActionListener, AMap.InfoWindowAdapter,
        AMap.OnInfoWindowClickListener {

    private MapView mapView = null;
    public GlobalVariable gvObject;

    private AMap aMap = null;
    private CheckBox cb_property_one;
    private CheckBox cb_property_two;
    private String gpsCityName;
    private Spinner sel_spinner;
    private ArrayAdapter<String> selAdapter;
    private ArrayList selItems;
    private EditText et_city;
    private LinearLayout ll_mh_pad;
    private ListView lv_houseList;
    private List<house_list_item> houseItemList;
    private house_list_Adapter houseListAdapter = null;
    private String[] defaultCityArr = {"上海", "北京", "深圳", "杭州", "成都"};
    /**
     * One entry per house site per price band. A marker's title is "band-index", where index is
     * the entry's position here, so the list order must not change until clearAllMarker empties
     * it.
     */
    private ArrayList<HouseMarker> hMarkerList;
    /**
     * Holds only the house markers added with bmHouseMarker true, never the own-position marker,
     * so clearAllMarker can remove exactly these.
     */
    private ArrayList<Marker> hMarkers;
    private View infoWindow = null;
    /**
     * Either 1 or 2, chosen by the two property checkboxes and sent as the type parameter of both
     * requests.
     */
    private int houseProperty;
    /**
     * Index 0 holds the total count and indexes 1 to 5 hold the per-band tip texts; setAPSelected
     * shows the entry for the chosen button.
     */
    private String[] paTipArr = {"", "", "", "", "", ""};
    /**
     * -1 means a fresh load with no band button chosen yet, 0 means all bands, and 1 to 5 select a
     * single band.
     */
    private int paiIndex = -1;          //对应数组索引
    private TextView tvAPTips;
    /**
     * Button i is band i, with button 0 meaning all bands; clickedAreaPriceItems and setAPSelected
     * rely on this matching.
     */
    private TextView[] btnAPItems = {null, null, null, null, null, null};
    /**
     * One toast is reused for every request and hidden by the callbacks, a failed detail reply, or
     * the end of the pad animation.
     */
    private Toast loading = null;
    // The pending marker-list request, cancelled when another city or property replaces it.
    private Call houseListCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initEnv creates the marker lists and views, and initMap creates aMap before initSpinner
        // attaches the selection listener. The spinner's initial selection can then start the
        // first load, which needs all of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maphouse);
        loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER, 0, 0);

        initEnv();
        initMap(savedInstanceState);
        initSpinner();
    }

    // 检查当前配置中是否带有平行视窗标记
    public void beNotRealSplitMode() {
        String configStr = getResources().getConfiguration().toString();
        if (configStr.contains("window-magic") || configStr.contains("magic-windows")) {
        }
    }

    public void initEnv() {
        gvObject = (GlobalVariable) this.getApplication();

        hMarkerList = new ArrayList<>();
        hMarkers = new ArrayList<>();
        houseProperty = 1;

        cb_property_one = findViewById(R.id.mh_property_one);
        cb_property_two = findViewById(R.id.mh_property_two);
        // Checking box one matches the default houseProperty of 1.
        cb_property_one.setChecked(true);
        cb_property_two.setChecked(false);

        cb_property_one.setOnClickListener(this);
        cb_property_two.setOnClickListener(this);

        int[] btnIds = {R.id.btn_ap_0, R.id.btn_ap_1, R.id.btn_ap_2, R.id.btn_ap_3,
                R.id.btn_ap_4, R.id.btn_ap_5};
        for (int i = 0; i < 6; i++) {
            btnAPItems[i] = findViewById(btnIds[i]);
            btnAPItems[i].setOnClickListener(this);
        }
        tvAPTips = findViewById(R.id.ap_tips);

        houseItemList = new ArrayList<>();

        ll_mh_pad = findViewById(R.id.mh_ll_pad);
        lv_houseList = findViewById(R.id.mh_list);
        // The adapter shares houseItemList, so the clicked position indexes the same house whose
        // fzID and buildingType go to the detail screen.
        lv_houseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                house_list_item item = houseItemList.get(position);
                Intent intent = new Intent(parent.getContext(), Detail123Activity.class);
                intent.putExtra("fzID", item.getFzID());
                intent.putExtra("buildingType", item.getBuildingType());
                startActivity(intent);
            }
        });
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.house_map);
        // MapView must receive onCreate with the saved state before getMap returns a usable map;
        // the lifecycle overrides below forward the other calls.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        UiSettings uiSettings = aMap.getUiSettings();
        // Zoom buttons are hidden, which leaves gestures as the only way to zoom.
        uiSettings.setZoomControlsEnabled(false);

        aMap.setOnMarkerClickListener(markerClickListener);
        aMap.setOnMapClickListener(mapClickListener);

        aMap.setInfoWindowAdapter(this);
        aMap.setOnInfoWindowClickListener(this);
    }

    AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map area closes the house-list pad.
            ll_mh_pad.setVisibility(View.GONE);
        }
    };

    AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override        //返回true表示事件已处理
        public boolean onMarkerClick(Marker marker) {
            // The info window is shown before the title check, so getInfoWindow runs for every
            // tapped marker.
            marker.showInfoWindow();

            String stmp = marker.getTitle();
            if (stmp.equals(""))            //当前位置的标记没有标题
            {
                return true;
            }
            // House titles are "band-index"; for "3-12", arr[1] is "12" and the details come from
            // hMarkerList entry 12.
            String[] arr = stmp.split("-");
            int markerIndex = Integer.parseInt(arr[1]);
            LoadMarkerHouseDetail(markerIndex);
            return true;
        }
    };

    /**
     * The handler is created while the activity is built on the main thread, so OkHttp callbacks
     * post reply bodies here to touch views. what 1 carries a marker list and what 2 carries house
     * details, and parse errors are logged and dropped.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        showMarkerList(msg.obj.toString());
                    } catch (Exception ex) {       //JSONException
                        Log.i("MARKER", "handleMessage: " + ex.toString());
                    }
                    break;
                case 2:
                    try {
                        showMarkerHouseList(msg.obj.toString());
                    } catch (Exception ex) {       //JSONException
                        Log.i("MARKER", "handleMessage: " + ex.toString());
                    }
                    break;
            }
        }
    };

    public void addMarkersToMap(AMap aMap, LatLng localLatLng, int resourceId, String title, String snippet, boolean bmHouseMarker) {
        // When aMap is null, nothing is drawn or tracked.
        if (aMap != null) {
            MarkerOptions optMarker;
            // An empty title marks the user's own position, drawn with the plain resource icon;
            // house markers render an inflated layout with the given image into the icon bitmap.
            if (title.equals("")) {
                optMarker = new MarkerOptions()
                        .position(localLatLng)
                        .title(title)
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(resourceId));
            } else             //房源标记使用自定义视图
            {
                View m_view = LayoutInflater.from(this).inflate(R.layout.map_house_marker, mapView, false);
                ImageView markImg = m_view.findViewById(R.id.map_marker);
                markImg.setImageResource(resourceId);

                optMarker = new MarkerOptions()
                        .position(localLatLng)
                        .title(title)
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromView(m_view));
            }
            // coordinateMap and markMyPosition both pass null, so no marker drawn by this class
            // gets a snippet.
            if (snippet != null) {
                optMarker.snippet(snippet);
            }
            Marker hMarker = aMap.addMarker(optMarker);
            if (bmHouseMarker) {
                hMarkers.add(hMarker);
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // One inflated view is reused for every info window, and only its text is replaced on each
        // call.
        if (infoWindow == null) {
            infoWindow = LayoutInflater.from(this).inflate(R.layout.map_show_info, null);
        }
        TextView tv_name = infoWindow.findViewById(R.id.mh_show_text);
        String str = marker.getTitle();
        int markerIndex = Integer.parseInt(str.split("-")[1]);

        HouseMarker hm = hMarkerList.get(markerIndex);
        String cnn = hm.getCommunityName();
        if (!cnn.equals("")) {
            cnn = "[" + cnn + "]";
        }
        // The label is "[community]building", or just the building name when the community is
        // empty. Text longer than 25 characters keeps 23 characters plus "...", so 30 characters
        // become 26.
        str = cnn + hm.getBuildingName();
        if (str.length() > 25) {
            str = str.substring(0, 23) + "...";
        }

        tv_name.setText(str);
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // getInfoWindow always returns a view, so this contents variant is never used for the
        // window body.
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping the info window only hides it; the details were already requested when the
        // marker was tapped.
        marker.hideInfoWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The AMap MapView needs the activity's resume, pause, save and destroy calls forwarded to
        // render and release its resources.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /*
    保存地图当前的状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /*
    离开时销毁标记与地图资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // House markers are removed while the map is still alive, before mapView.onDestroy
        // releases it.
        this.clearAllMarker();

        mapView.onDestroy();

        sel_spinner.clearFocus();
        sel_spinner = null;

        // 移除队列内尚未处理的消息
        handler.removeCallbacksAndMessages(null);
    }


    /*
    屏幕旋转
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*-----------------------------------------------------------------------------------*/
    public void coordinateMap(String strMS, int resourceId, String title, boolean bmHouseMarker) {
        // The location string is "longitude,latitude"; "121.47,31.23" becomes LatLng(31.23,
        // 121.47).
        String[] aLocalLatLng = strMS.split(",");
        LatLng localLatLng = new LatLng(Float.parseFloat(aLocalLatLng[1]), Float.parseFloat(aLocalLatLng[0]));

        addMarkersToMap(aMap, localLatLng, resourceId, title, null, bmHouseMarker);
    }

    public void markMyPosition() {
        // An empty global position means no fix yet, and then no marker is drawn.
        if (GlobalVariable.myCurrentPos.equals("")) {
            return;
        }
        //我自己的当前位置
        String[] aLocalLatLng = GlobalVariable.myCurrentPos.split(",");
        LatLng localLatLng = new LatLng(Float.parseFloat(aLocalLatLng[1]), Float.parseFloat(aLocalLatLng[0]));

        // The empty title keeps this marker out of the house-marker path, and false keeps it out
        // of hMarkers, so only aMap.clear removes it.
        addMarkersToMap(aMap, localLatLng, R.mipmap.dtzf, "", null, false);
    }

    public void gotoMapCenter(String geLatLng) {
        String[] aLocalLatLng;
        // With no explicit point, the map centres on the user when the typed city matches the GPS
        // city once '/', '市' and '$' are stripped and a position is known. Otherwise it centres on
        // the middle entry of hMarkerList: 7 entries give index 3.
        if (geLatLng == null) {
            String stmp = et_city.getText().toString().replaceAll("[/市$/]", "");
            if (stmp.equals(GlobalVariable.GPSCityName.replaceAll("[/市$/]", ""))
                    && !GlobalVariable.myCurrentPos.equals("")) {
                aLocalLatLng = GlobalVariable.myCurrentPos.split(",");
            } else {
                int markerIndex = hMarkerList.size() / 2;
                HouseMarker hm = hMarkerList.get(markerIndex);
                aLocalLatLng = hm.getMapSite().split(",");
            }
        } else {
            aLocalLatLng = geLatLng.split(",");
        }
        LatLng localLatLng = new LatLng(Float.parseFloat(aLocalLatLng[1]), Float.parseFloat(aLocalLatLng[0]));

        // Zoom level 13 is used for every centring.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(localLatLng, 13));
    }

    public void initSpinner() {
        et_city = findViewById(R.id.mh_city);
        et_city.setOnFocusChangeListener(this);     //设置OnFocusChangeListener监听器
        et_city.setOnClickListener(this);
        et_city.setOnEditorActionListener(this);

        sel_spinner = findViewById(R.id.mh_spinner);

        selItems = new ArrayList<>();
        // The list starts with the five defaults; the GPS city and then the followed city are each
        // moved to the front without duplicates.
        selItems.addAll(Arrays.asList(defaultCityArr));

        gpsCityName = GlobalVariable.GPSCityName;
        ArrayList<String> amCity = new ArrayList();

        if (!gpsCityName.equals("")) {
            amCity.add(gpsCityName);
        }
        //关注的城市
        focur_existed_item fei = fzUtils.getOnlyFocusOneCity();
        if ((fei != null) && fei.getiCity() != 0) {
            amCity.add(fei.getsCity());
        }
        // The GPS city 杭州 plus the followed city 成都 give 成都, 杭州, 上海, 北京, 深圳. et_city keeps the
        // last one handled, which is the first list item.
        for (String _m_sCity : amCity) {
            int iIndex = selItems.indexOf(_m_sCity);
            if (iIndex >= 0) {
                selItems.remove(iIndex);
            }
            selItems.add(0, _m_sCity);
            et_city.setText(_m_sCity);
        }

        selAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, selItems);
        selAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sel_spinner.setAdapter(selAdapter);
        sel_spinner.setVisibility(View.VISIBLE);

        sel_spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
        // selItems is a raw list, so entries are turned into text with toString.
        String sSelCity = selItems.get(position).toString();

        et_city.setText(sSelCity);
        // Clearing focus first stops onFocusChange from reopening the dropdown for this selection.
        et_city.clearFocus();

        loadHouseList(sSelCity);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i("SEL", "onNothingSelected: ");
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i("SEL", "onNothingSelected: " + hasCapture);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.mh_city:
                // Gaining focus on the city field opens the spinner dropdown instead of editing;
                // any focus change closes the pad.
                if (et_city.isFocused()) {
                    try {
                        if (sel_spinner != null) {
                            sel_spinner.performClick();
                        }
                    } catch (Exception ex) {

                    }
                }
                ll_mh_pad.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two checkboxes act as a pair: each click sets houseProperty, unchecks the other
            // box, and reloads the city shown in et_city.
            case R.id.mh_property_one:
                houseProperty = 1;
                cb_property_two.setChecked(false);
                ll_mh_pad.setVisibility(View.GONE);

                loadHouseList(null);
                break;
            case R.id.mh_property_two:
                houseProperty = 2;
                cb_property_one.setChecked(false);
                ll_mh_pad.setVisibility(View.GONE);

                loadHouseList(null);
                break;
            case R.id.mh_city:
                sel_spinner.performClick();
                break;
            case R.id.btn_ap_0:
                clickedAreaPriceItems(0);
                break;
            case R.id.btn_ap_1:
                clickedAreaPriceItems(1);
                break;
            case R.id.btn_ap_2:
                clickedAreaPriceItems(2);
                break;
            case R.id.btn_ap_3:
                clickedAreaPriceItems(3);
                break;
            case R.id.btn_ap_4:
                clickedAreaPriceItems(4);
                break;
            case R.id.btn_ap_5:
                clickedAreaPriceItems(5);
                break;
        }
    }

    /*------------------------------ OnEditorActionListener(软键盘类监听) --------------------------------*/
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.mh_city) {
            // Either the Done action or an Enter key event submits the typed city.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String sSCity = et_city.getText().toString();
                if (!sSCity.equals("")) {
                    // Removes every '/', '市' and '$', so "武汉市" becomes "武汉".
                    sSCity = sSCity.replaceAll("[/市$/]", "");
                    // 判断编辑框的值是否已经在列表中
                    boolean bInExist = false;
                    int _items = selItems.size();
                    for (int i = 0; i < _items; i++) {
                        if (selItems.get(i).toString().equals(sSCity)) {
                            bInExist = true;
                            break;
                        }
                    }
                    if (!bInExist) {
                        // A new city goes to the front of the list; showMarkerList removes it
                        // again if the search fails.
                        selItems.add(0, sSCity);
                        selAdapter.notifyDataSetChanged();
                    }
                    et_city.clearFocus();

                    loadHouseList(sSCity);
                    Log.i("SEL", "onEditorAction: " + sSCity);
                }
            }
        }
        // Returning false lets the editor run its default handling after the load has started.
        return false;
    }

    /*  按价格区段重新显示房源标记，0表示全部 */
    public void clickedAreaPriceItems(int iArea) {
        ll_mh_pad.setVisibility(View.GONE);
        // Clicking the band already shown does nothing; loadHouseList resets paiIndex to -1 so the
        // first draw after a new load is never skipped.
        if (iArea == paiIndex)          //重复相同项，忽略
            return;

        // aMap.clear also removes the own-position marker, so markMyPosition redraws it after the
        // house markers are removed.
        aMap.clear();           //清理所有标记，随后重新标记当前位置
        for (Marker _hmarker : hMarkers) {
            _hmarker.remove();
            _hmarker.destroy();
        }
        hMarkers.clear();
        markMyPosition();

        for (HouseMarker hm : hMarkerList) {
            // Band 0 draws every entry. Otherwise an entry is drawn only if the number before the
            // dash in its title equals the band, so "2-7" is drawn for band 2.
            if (iArea == 0) {
                coordinateMap(hm.getMapSite(), hm.getResId(), hm.getTitle(), hm.isSaved());
                continue;
            }
            String sTitle = hm.getTitle();
            if (sTitle.equals("")) {
                continue;
            }

            String[] arr = sTitle.split("-");
            int piece = Integer.parseInt(arr[0]);
            if (piece != iArea) {
                continue;
            }
            coordinateMap(hm.getMapSite(), hm.getResId(), hm.getTitle(), hm.isSaved());
        }
        setAPSelected(iArea);
    }

    public void setAPSelected(int _paiIndex) {
        // After a new load, -1 is treated as 0 so the "all" button is restyled as unselected
        // before the new button is highlighted.
        if (paiIndex == -1) paiIndex = 0;

        TextView old_one = btnAPItems[paiIndex];

        old_one.setTextColor(ContextCompat.getColor(this, R.color.hi_flag_blue));
        old_one.setBackground(getDrawable(R.drawable.circle_white));

        TextView new_one = btnAPItems[_paiIndex];
        new_one.setTextColor(ContextCompat.getColor(this, R.color.white));
        new_one.setBackground(getDrawable(R.drawable.corner_blue));

        // The tip text follows the newly selected button, taken from the same index in paTipArr.
        tvAPTips.setText(paTipArr[_paiIndex]);
        paiIndex = _paiIndex;
    }

    public void loadHouseList(String sSCity) {
        // Only a band button is reset here; the "all" button is restyled later through
        // setAPSelected's handling of -1.
        if (paiIndex > 0) {
            TextView old_one = btnAPItems[paiIndex];

            old_one.setTextColor(ContextCompat.getColor(this, R.color.hi_flag_blue));
            old_one.setBackground(getDrawable(R.drawable.circle_white));
        }
        // -1 lets the clickedAreaPriceItems(0) call that follows the reply pass its repeat check.
        paiIndex = -1;

        InputMethodManager imm = (InputMethodManager) et_city.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_city.getWindowToken(), 0);
        }

        if (sSCity == null) {
            // A null city means "reload the city in et_city", used by the property checkboxes.
            sSCity = et_city.getText().toString().replaceAll("[/市$/]", "");
        }

        if (sSCity.equals("")) {
            return;
        }
        // Old markers and data are dropped before the request, so a failed or cancelled request
        // leaves the map empty of houses.
        this.clearAllMarker();

        loading.show();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        String _fzApi = GlobalVariable.fzBaseApi + "sitemap/marklist2";
        _fzApi += "?token=YOUR_API_TOKEN";
        _fzApi += "&city=" + sSCity;
        _fzApi += "&type=" + houseProperty;
        _fzApi += "&fzterminal=" + GlobalVariable.fzterminal;

        final Request request = new Request.Builder().url(_fzApi).build();
        // Cancelling the previous call, together with the isCanceled checks in both callbacks,
        // stops a slower reply for an older city or property from drawing markers.
        if (houseListCall != null) houseListCall.cancel();
        Call call = houseListCall = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (call.isCanceled()) return;
                loading.cancel();
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (call.isCanceled()) return;
                loading.cancel();
                Message msg = Message.obtain();
                msg.what = 1;
                // The body is read here on OkHttp's background thread and only the string is
                // passed to the main thread.
                msg.obj = response.body().string();
                handler.sendMessage(msg);
            }
        });
    }

    //默认值初始化
    public void initPriceAreaTipsInfo() {
        // Every tip is set to a zero count, and band 0 is drawn, which shows only the user's
        // position because hMarkerList was emptied before the request.
        for (int n = 0; n < paTipArr.length; n++) {
            paTipArr[n] = "共0套";
        }
        clickedAreaPriceItems(0);
    }

    public void showMarkerList(String gstr) throws JSONException {
        JSONObject json = new JSONObject(gstr);

        int state = json.getInt("state");
        if (state != 0) {
            // A failed search drops the city the user typed, which sits first whenever the list is
            // longer than the defaults, unless that city is the GPS city or not the searched one.
            if (selItems.size() > defaultCityArr.length) {
                String sFirst = selItems.get(0).toString();
                if (!sFirst.equals(gpsCityName) && sFirst.equals(et_city.getText().toString().replaceAll("[/市$/]", ""))) {
                    selItems.remove(0);
                    selAdapter.notifyDataSetChanged();
                }
            }
            Toast.makeText(this, "未找到房源！\n请确保输入有效的市级名称，如：武汉", Toast.LENGTH_LONG).show();

            initPriceAreaTipsInfo();
            return;
        }

        JSONArray jArr = json.getJSONArray("data");
        int itmCnt = jArr.length();
        if (itmCnt == 0) {
            Toast.makeText(this, "未找到房源!", Toast.LENGTH_SHORT).show();

            initPriceAreaTipsInfo();
            return;
        }

        ArrayList<JSONObject> jList = new ArrayList<>();
        for (int i = 0; i < itmCnt; i++) {
            jList.add(jArr.getJSONObject(i));
        }
        // The tips below treat the first entry of a band as its cheapest and the last as its
        // dearest, so they depend on this sort putting lower start prices first.
        Collections.sort(jList, new JsonComparator("startPrice", 2));
        paTipArr[0] = "共" + itmCnt + "套";

        //房源按起拍价分5组，每组项数为tiaoshu
        int tiaoshu = (int) Math.ceil((double) itmCnt / 5.0);
        ArrayList<JSONObject>[] houseArr = new ArrayList[5];

        for (int n = 0; n < houseArr.length; n++) {
            houseArr[n] = new ArrayList<>();
            int to = Math.min(itmCnt, (n + 1) * tiaoshu);
            for (int k = n * tiaoshu; k < to; k++) {
                JSONObject jo_json = jList.get(k);
                String sFZID = jo_json.getString("fzID");
                String strMS = jo_json.getString("mapSite");
                // Houses without a map site are left out of band counts and markers, though they
                // still count in the total in paTipArr[0].
                if (strMS.equals("")) {
                    continue;
                }
                // The 1-based band number is written into the JSON object.
                jo_json.put("piece", n + 1);
                houseArr[n].add(jo_json);

                boolean bNewMarker = true;
                // Houses in the same band at the same site share one marker, which counts them and
                // collects their fzIDs; the search is a linear scan over all entries so far.
                for (int j = 0; j < hMarkerList.size(); j++) {
                    HouseMarker hm = hMarkerList.get(j);
                    int hm_pie = hm.getPiece();

                    if (hm_pie == (n + 1) && hm.getMapSite().equals(strMS)) {  //同一区段同一位置的房源合并到同一个标记
                        hm.addCnts(1);
                        hm.addFzID(sFZID);
                        bNewMarker = false;
                        break;
                    }
                }
                // The new title's index is the list size before adding, which is the entry's own
                // position. Status 1 uses the l1 icon and any other status uses l2.
                if (bNewMarker) {
                    int statusCode = jo_json.getInt("statusCode");
                    HouseMarker hm = new HouseMarker(
                            sFZID,
                            jo_json.getString("buildingName"),
                            jo_json.getString("communityName"),
                            strMS,
                            (n + 1) + "-" + hMarkerList.size(),
                            statusCode,
                            1, (n + 1),
                            statusCode == 1 ? R.mipmap.l1 : R.mipmap.l2, true);
                    hMarkerList.add(hm);
                }
            }
            ArrayList jl_alist = houseArr[n];
            int iTotal = jl_alist.size();   //本区域房源总数
            String tips = "共0套";
            // The first band shows only an upper bound: a dearest price of 85.3 gives 小于86万.
            if (n == 0 && iTotal != 0) {         //最便宜
                double dTs = ((JSONObject) jl_alist.get(iTotal - 1)).getDouble("startPrice");
                tips = "共" + iTotal + "套，起拍价：小于" + (int) Math.ceil(dTs) + "万";
            } else if (n == houseArr.length - 1 && iTotal != 0) {      //最贵
                double dTs = ((JSONObject) jl_alist.get(0)).getDouble("startPrice");
                tips = "共" + iTotal + "套，起拍价：大于" + (int) Math.floor(dTs) + "万";
            } else {
                // Middle bands show a range only when they hold two or more houses; with one or
                // none they show just the count.
                if (iTotal < 2) {
                    tips = "共" + iTotal + "套";
                } else {
                    JSONObject _h_form = (JSONObject) jl_alist.get(0);
                    JSONObject _h_to = (JSONObject) jl_alist.get(iTotal - 1);

                    tips = "共" + iTotal + "套，起拍价：大于" + (int) Math.floor(_h_form.getDouble("startPrice")) + "万，小于"
                            + (int) Math.ceil(_h_to.getDouble("startPrice")) + "万";
                }
            }

            paTipArr[n + 1] = tips;
        }

        // All bands are drawn first, and then the map is centred on the user or on the middle
        // entry.
        clickedAreaPriceItems(0);
        gotoMapCenter(null);
    }

    public void clearAllMarker() {
        // Only the tracked house markers are removed here; the own-position marker stays until
        // aMap.clear.
        for (Marker _hmarker : hMarkers) {
            _hmarker.remove();
            _hmarker.destroy();
        }
        hMarkers.clear();
        hMarkerList.clear();
    }

    public void LoadMarkerHouseDetail(int markerIndex) {
        if (markerIndex < 0) return;

        HouseMarker hm = hMarkerList.get(markerIndex);

        String fzID = "";
        // In the all-bands view, fzIDs from every entry at the tapped site are joined with "|", so
        // three bands at one site give "a|b|c". In a single-band view, only the tapped entry's
        // fzID is sent.
        if (paiIndex == 0) {
            String t_MapSite = hm.getMapSite();
            for (int i = 0; i < hMarkerList.size(); i++) {
                HouseMarker _hm = hMarkerList.get(i);
                if (t_MapSite.equals(_hm.getMapSite())) {
                    if (fzID.equals("")) {
                        fzID = _hm.getFzID();
                    } else {
                        fzID += "|" + _hm.getFzID();
                    }
                }
            }
        } else {
            fzID = hm.getFzID();
        }
        loading.show();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        String _fzApi = GlobalVariable.fzBaseApi + "sitemap/houseinfo";
        _fzApi += "?token=YOUR_API_TOKEN";
        _fzApi += "&idlist=" + fzID;
        _fzApi += "&type=" + houseProperty;
        _fzApi += "&fzterminal=" + GlobalVariable.fzterminal;

        final Request request = new Request.Builder().url(_fzApi).build();
        // The call is not tracked or cancelled, so a later tap can be answered before an earlier
        // one.
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                loading.cancel();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The loading toast stays up here; a failed reply or the end of the pad animation
                // hides it.
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = response.body().string();
                handler.sendMessage(msg);
            }
        });
    }

    public void showMarkerHouseList(String gstr) throws JSONException {
        fzUtils _futils = new fzUtils();
        JSONObject json = new JSONObject(gstr);
        int state = json.getInt("state");
        if (state != 0) {
            loading.cancel();
            // On failure the server's message is shown, and the previous list and pad state stay
            // as they were.
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show();
            return;
        }
        // The list is cleared and refilled in place, because the adapter and the item-click
        // handler both hold this same list.
        houseItemList.clear();
        JSONArray data = json.getJSONArray("data");
        for (int n = 0; n < data.length(); n++) {
            JSONObject jo_json = data.getJSONObject(n);
            houseItemList.add(_futils.hliJson(jo_json));
        }
        // The adapter is created once; later replies only call notifyDataSetChanged.
        if (houseListAdapter == null) {
            houseListAdapter = new house_list_Adapter(MaphouseActivity.this, R.layout.house_list_item, houseItemList);
            lv_houseList.setAdapter(houseListAdapter);
        }
        houseListAdapter.notifyDataSetChanged();
        ll_mh_pad.setVisibility(View.VISIBLE);

        // The pad drops by 270 dp and comes back over one second.
        showLVListWithAni(fzUtils.dp2px(getApplicationContext(), 270), 1000);
    }

    public void showLVListWithAni(int uY, long duration) {
        // Four evenly spaced keyframes over the duration: in the first third the pad moves down by
        // uY, in the second it returns to 0, and in the last third it stays at 0. With 1000 ms, it
        // is lowest at about 333 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(ll_mh_pad, "translationY", 0, uY, 0, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding the loading toast here keeps it visible until the pad has settled.
                loading.cancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }
}
