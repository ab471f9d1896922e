/*
 * Shows a listing's location on a 2D AMap map and, through seven tabs, the nearby places of each
 * kind. Tab 0 draws only the house marker. Tabs 1 to 6 run an asynchronous keyword search around
 * the house, cache the resulting MarkerOptions per tab, and hand drawing to the handler with
 * message 1. Tabs 2 and 3 show results in a list, and a row click (message 2) centres and
 * highlights its marker; the other tabs use one name/address panel, filled by the first result or
 * a tapped marker. curGroupIndex must change before markers load, because the search callback and
 * the drawing code both read it.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

public class HouseAroundActivity extends AppCompatActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AdapterView.OnItemClickListener {
    private Context mContext;
    private MapView mapView;
    private AMap aMap;
    private MarkerOptions moPos;
    /**
     * Longitude then latitude, comma-separated; it is split at each use, so "116.40,39.90" gives
     * index 0 = 116.40 as longitude and index 1 = 39.90 as latitude.
     */
    private String mapsite = "";
    private String communityName = "";
    private String cityName = "";
    /**
     * Latest search query; onPoiSearched only accepts a result whose query equals this one.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private PoiResult poiResult; // poi返回的结果

    /**
     * Markers of a list tab (2 or 3), filled in the same loop as aiList, so a list position is
     * also the index of its marker.
     */
    private ArrayList<Marker> hCurMarkers = new ArrayList<Marker>();
    /**
     * Backing list shared with aiAdapter; addMarkersToMap clears and refills it in place, then
     * notifies the adapter.
     */
    private ArrayList<house_around_item> aiList = new ArrayList<house_around_item>();
    private house_around_Adapter aiAdapter = null;
    /**
     * Marker shown in the panel with the l1 icon, set by a tap or the first result;
     * resetLastClickedMarker turns it back to l2.
     */
    private Marker curClickedMarker = null;
    /**
     * Marker highlighted by a list row click, tracked apart from curClickedMarker and cleared on
     * every tab click.
     */
    private Marker curSpecialMarker = null;

    /**
     * Tab on screen; waitGroupIndex below is the tab the latest search was started for.
     */
    private int curGroupIndex;
    private int waitGroupIndex;
    private ListView lv_imlist;
    private LinearLayout ll_group_items;
    private TextView tv_iname;
    private TextView tv_iaddr;

    /**
     * Arrays below are indexed by tab 0 to 6: navNames are the search keywords, navIcon_0 the idle
     * icons, navIcon_1 the selected icons.
     */
    private LinearLayout[] ll_group = null;
    private String[] navNames = {"位置", "地铁", "学校", "医院", "公交", "超市", "银行"};
    private int[] navIcon_0 = {R.mipmap.position0, R.mipmap.metro0, R.mipmap.school0, R.mipmap.hospital0, R.mipmap.busstation0, R.mipmap.supermarket0, R.mipmap.bank0};
    private int[] navIcon_1 = {R.mipmap.position1, R.mipmap.metro1, R.mipmap.school1, R.mipmap.hospital1, R.mipmap.busstation1, R.mipmap.supermarket1, R.mipmap.bank1};
    /**
     * Per-tab result cache: null means not searched yet, an empty list means searched with nothing
     * found.
     */
    private List<MarkerOptions>[] hNavPoiItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_around);
        mContext = this.getApplicationContext();

        // The launching intent must carry the mapsite, community and city extras.
        Bundle mbundle = getIntent().getExtras();
        mapsite = mbundle.getString("mapsite");
        communityName = mbundle.getString("community");
        cityName = mbundle.getString("city");

        lv_imlist = findViewById(R.id.around_list);
        lv_imlist.setOnItemClickListener(this);
        ll_group_items = findViewById(R.id.around_item);
        tv_iname = findViewById(R.id.around_iname);
        tv_iaddr = findViewById(R.id.around_iaddress);

        curGroupIndex = 0;
        ll_group = new LinearLayout[7];
        hNavPoiItems = new List[7];

        int[] group_ids = {R.id.atype_0, R.id.atype_1, R.id.atype_2, R.id.atype_3, R.id.atype_4, R.id.atype_5, R.id.atype_6};
        for (int i = 0; i < 7; i++) {
            ll_group[i] = findViewById(group_ids[i]);
            ll_group[i].setOnClickListener(this);
            hNavPoiItems[i] = null;
        }

        // Runs last because loading tab 0 writes to the text views found above.
        initMap(savedInstanceState);
    }

    /**
     * mapView is passed only to give the inflated view layout parameters; it is not attached, and
     * callers turn it into an icon with BitmapDescriptorFactory.fromView.
     */
    public View getMarkerView(int pic_id) {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.map_house_marker, mapView, false);
        ImageView marker = view.findViewById(R.id.map_marker);
        marker.setImageResource(pic_id);
        return view;
    }

    /**
     * Adds the house marker, building its options once from mapsite; the tag -1 marks it for
     * onMarkerClick. Only tab 0 fills the panel and zooms to 14, since other tabs fit the camera
     * to all their markers afterwards.
     */
    public void showMOPos() {
        if (moPos == null) {
            String[] msite = mapsite.split(",");
            LatLng curLatlng = new LatLng(Float.parseFloat(msite[1]), Float.parseFloat(msite[0]));
            moPos = new MarkerOptions().position(curLatlng).title("房源所在位置").snippet(communityName).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.mipmap.mpos));
        }
        Marker marker = aMap.addMarker(moPos);
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.mpos));
        marker.setObject(-1);
        if (curGroupIndex == 0) {
            tv_iname.setText(marker.getTitle());
            tv_iaddr.setText(marker.getSnippet());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(moPos.getPosition(), 14));
        }
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.around_map);
        // MapView.onCreate must run before getMap, and the map listeners must be set before the
        // first markers are drawn.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);

        aMap.setOnMarkerClickListener(markerClickListener);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnInfoWindowClickListener(this);

        loadGroupMarkers(curGroupIndex);
    }

    public void resetLastClickedMarker() {
        if (curClickedMarker != null) {
            // Reverts the icon of the previously tapped marker and blanks the panel, so at most
            // one tapped marker shows l1.
            curClickedMarker.setIcon(BitmapDescriptorFactory.fromView(getMarkerView(R.mipmap.l2)));
            tv_iname.setText("--");
            tv_iaddr.setText("--");
            curClickedMarker = null;
        }
    }

    /**
     * MapView needs the activity lifecycle forwarded; each override calls the matching MapView
     * method after the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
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
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Every marker carries an int tag: -1 for the house, otherwise its index in the drawn
            // result list.
            int idx = (int) marker.getObject();
            resetLastClickedMarker();
            if (idx == -1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(moPos.getPosition(), 14));
                tv_iname.setText("房源所在位置");
                tv_iaddr.setText(communityName);
            } else {
                // On list tabs, a tapped marker swaps the list for the panel so its name and
                // address can show.
                if (curGroupIndex == 2 || curGroupIndex == 3) {
                    lv_imlist.setVisibility(View.GONE);
                    ll_group_items.setVisibility(View.VISIBLE);
                }
                marker.setIcon(BitmapDescriptorFactory.fromView(getMarkerView(R.mipmap.l1)));
                tv_iname.setText(marker.getTitle());
                tv_iaddr.setText(marker.getSnippet());
                curClickedMarker = marker;
            }
            // Returning true marks the click as handled, so the map does not run its default
            // marker handling.
            return true;
        }
    };

    /**
     * Created with the activity on the main thread, so map and view updates sent by the search
     * callback run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // onPoiSearched fills hNavPoiItems[waitGroupIndex] before sending message 1,
                    // so the entry is not null here.
                    addMarkersToMap(hNavPoiItems[waitGroupIndex]);
                    break;

                case 2:
                    int curSelIndex = (int) msg.obj;
                    // The adapter reads this static index when rows are redrawn, which is why the
                    // data-set change follows.
                    house_around_item.curSelIndex = curSelIndex;
                    aiAdapter.notifyDataSetChanged();
                    Marker marker = hCurMarkers.get(curSelIndex);
                    // Centres on the chosen marker but keeps the current zoom.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), aMap.getCameraPosition().zoom));

                    // Reverts the previous list-selected marker before highlighting the new one.
                    if (curSpecialMarker != null)
                        curSpecialMarker.setIcon(BitmapDescriptorFactory.fromView(getMarkerView(R.mipmap.l2)));
                    curSpecialMarker = marker;
                    curSpecialMarker.setIcon(BitmapDescriptorFactory.fromView(getMarkerView(R.mipmap.l1)));
                    break;

                //异常提示
                case 9:
                    tv_iname.setText("抱歉，未找到结果");
                    tv_iaddr.setText("--");
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * For tab 4 with three results, result 0 gets l1 and fills the panel; on tab 2 all three get
     * l2 and become list rows 0 to 2. The camera bounds take every result plus the house, with 5
     * pixels of padding.
     */
    public void addMarkersToMap(List<MarkerOptions> markers) {
        int mlen = markers.size();
        LatLngBounds.Builder hBuilder = LatLngBounds.builder();
        boolean noAddrInfo = (curGroupIndex == 2 || curGroupIndex == 3);

        aiList.clear();
        hCurMarkers.clear();
        for (int i = 0; i < mlen; i++) {
            MarkerOptions mopt = markers.get(i);
            Marker marker = aMap.addMarker(mopt);
            // Tag i lets onMarkerClick tell a result from the house marker.
            marker.setObject(i);
            marker.setIcon(BitmapDescriptorFactory.fromView(getMarkerView(!noAddrInfo && i == 0 ? R.mipmap.l1 : R.mipmap.l2)));
            if (noAddrInfo) {
                aiList.add(new house_around_item(mopt.getTitle()));
                hCurMarkers.add(marker);
            } else {
                if (i == 0) {
                    tv_iname.setText(mopt.getTitle());
                    tv_iaddr.setText(mopt.getSnippet());
                    curClickedMarker = marker;
                }
            }
            hBuilder.include(mopt.getPosition());
        }
        // The adapter exists only after a list tab was first chosen, so it may still be null here.
        if (aiAdapter != null) aiAdapter.notifyDataSetChanged();

        // The house marker is drawn on every tab and added to the bounds, so it stays in view even
        // with zero results.
        showMOPos();
        hBuilder.include(moPos.getPosition());
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(hBuilder.build(), 5));
    }

    //开始poi检索
    public void searchKeyWord(String sKey, int groupIndex) {
        // Recorded so onPoiSearched can drop an answer for a tab the user has since left.
        waitGroupIndex = groupIndex;
        // An empty type means a keyword-only search; setCityLimit keeps results inside cityName.
        query = new PoiSearch.Query(sKey, "", cityName);
        // Asks for the first page, up to 15 places.
        query.setPageSize(15);
        query.setPageNum(0);
        query.setCityLimit(true);

        String[] msite = mapsite.split(",");
        LatLonPoint llpt = new LatLonPoint(Float.parseFloat(msite[1]), Float.parseFloat(msite[0]));
        query.setLocation(llpt);
        // Results come sorted by distance from the house, so index 0 is the nearest.
        query.setDistanceSort(true);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    public void loadGroupMarkers(int groupIndex) {
        // Runs before clear so the tapped marker's icon and the panel are reset; clear then
        // removes every marker, the house included.
        resetLastClickedMarker();
        aMap.clear();
        if (groupIndex == 0) {
            showMOPos();
            return;
        }

        // A cached list is redrawn without a new search.
        List<MarkerOptions> markers = hNavPoiItems[groupIndex];
        if (markers != null) {
            addMarkersToMap(markers);
        } else {
            searchKeyWord(navNames[groupIndex], groupIndex);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // An answer for a tab that is no longer shown is dropped, so that tab searches again when
        // it is chosen.
        if (waitGroupIndex != curGroupIndex) return;
        // The message defaults to the error code 9. It only becomes 1 when a result list for the
        // current query has been cached.
        Message msg = Message.obtain();
        msg.what = 9;
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {//返回成功
            if (result != null && result.getQuery() != null) {//搜索poi的结果
                if (result.getQuery().equals(query)) {//是否是同一条
                    poiResult = result;
                    List<PoiItem> poiItems = poiResult.getPois();// 取得poiitem数据

                    if (poiItems == null) {
                        tv_iname.setText("抱歉，未找到结果");
                        tv_iaddr.setText("--");
                    } else {
                        List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
                        int mlen = poiItems.size();
                        for (int i = 0; i < mlen; i++) {
                            PoiItem item = poiItems.get(i);
                            LatLonPoint llpt = item.getLatLonPoint();
                            LatLng curLatlng = new LatLng(llpt.getLatitude(), llpt.getLongitude());
                            // The icon set here is set again per marker when addMarkersToMap draws
                            // it.
                            MarkerOptions mopt = new MarkerOptions().position(curLatlng).title(item.getTitle()).snippet(item.getSnippet()).draggable(false).icon(BitmapDescriptorFactory.fromView(getMarkerView((i == 0 ? R.mipmap.l1 : R.mipmap.l2))));
                            markers.add(mopt);
                        }
                        // The list is cached even when it is empty, so a group with no results is
                        // not searched again; an empty list is drawn too, which empties a list tab.
                        hNavPoiItems[waitGroupIndex] = markers;
                        if (mlen == 0) {
                            tv_iname.setText("抱歉，未找到结果");
                            tv_iaddr.setText("--");
                        }
                        msg.what = 1;
                    }
                }
            } else {
                // Success with a null result or query still reaches the user as a toast through
                // case 9.
                msg.obj = "没有检索到相关信息！";
            }
        } else {
            msg.obj = "检索异常，请稍后再试！";
        }
        // A dropped earlier query or a null list has no text to show, so nothing is sent.
        if (msg.what == 1 || msg.obj != null) handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // Views other than the seven tabs leave group_index at -1 and change nothing.
        int group_index = -1;
        switch (v.getId()) {
            case R.id.atype_0:
                group_index = 0;
                break;
            case R.id.atype_1:
                group_index = 1;
                break;
            case R.id.atype_2:
                group_index = 2;
                break;
            case R.id.atype_3:
                group_index = 3;
                break;
            case R.id.atype_4:
                group_index = 4;
                break;
            case R.id.atype_5:
                group_index = 5;
                break;
            case R.id.atype_6:
                group_index = 6;
                break;
        }
        if (group_index != -1) {
            boolean noAddrInfo = (group_index == 2 || group_index == 3);
            // Clears the list selection highlight on any tab click, including a click on the
            // current tab.
            curSpecialMarker = null;
            if (noAddrInfo) {
                // Created once, on the first visit to a list tab, over the shared aiList.
                if (aiAdapter == null) {
                    aiAdapter = new house_around_Adapter(this, R.layout.house_around_item, aiList);
                    lv_imlist.setAdapter(aiAdapter);
                    aiAdapter.notifyDataSetChanged();
                }
            }
            // Visibility is reset even when the current tab is clicked again, which brings the
            // list back after a marker tap hid it.
            lv_imlist.setVisibility(noAddrInfo ? View.VISIBLE : View.GONE);
            ll_group_items.setVisibility(noAddrInfo ? View.GONE : View.VISIBLE);

            // Clicking the tab already shown does not reload; a new tab first restores the old
            // tab's idle icon and grey text.
            if (group_index != curGroupIndex) {
                LinearLayout post_item0 = ll_group[curGroupIndex];
                ImageView iv = (ImageView) post_item0.getChildAt(0);
                iv.setImageResource(navIcon_0[curGroupIndex]);
                TextView tv = (TextView) post_item0.getChildAt(1);
                tv.setTextColor(mContext.getResources().getColor(R.color.c888));

                post_item0 = ll_group[group_index];
                iv = (ImageView) post_item0.getChildAt(0);
                iv.setImageResource(navIcon_1[group_index]);
                tv = (TextView) post_item0.getChildAt(1);
                tv.setTextColor(mContext.getResources().getColor(R.color.red));

                // Updated before loading because showMOPos, addMarkersToMap and onPoiSearched all
                // read curGroupIndex.
                curGroupIndex = group_index;
                loadGroupMarkers(group_index);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Routes the row position through message 2 so the highlight and camera move run in the
        // handler.
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = position;
        handler.sendMessage(msg);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Closes an info window as soon as it is tapped.
        marker.hideInfoWindow();
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
