/*
 * Lets the user keep a shared list of followed regions (province, city, county) in the global
 * list. A region comes either from a picker dialog or from the city found by a one-shot device
 * location, and entries are removed with a server call. Every background callback (OkHttp replies
 * and the location listener) posts a Message to the handler, which updates the views and the list.
 * A region is first staged in willAddFocur and shown in the selection bar. The submit button then
 * checks for duplicates and either posts the region to the server or, for a user who is not logged
 * in but has an auto-located city, adds it only to the local list. Location runs as a permission
 * check, then a location start, then either a built-in id table or a server lookup by city name,
 * and ends at message 7, which saves the city to preferences and stages it.
 */
package com.minerix.a51paimaifang;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonFocurActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;

    /**
     * Long centered toast shown while a request is in flight; each network callback cancels it
     * before posting its result.
     */
    private Toast submitting;

    private ListView lv_hasfocur_list;
    /**
     * Created once in initExistedFocurList over the global list; null until then.
     */
    private focurExistedAdapter existedAdapter = null;
    /**
     * Row callback for the cancel action; it must exist before initExistedFocurList hands it to
     * the adapter.
     */
    private focurExistedAdapter.eFocurInterface eFI = null;

    private LinearLayout ll_show_seldlg = null;
    private focurPccDialog fpccDlg = null;
    private TextView tv_btn_submit = null;
    private TextView tv_no_focur = null;
    /**
     * Region staged for submission; null means nothing is staged and submitFocurItem returns at
     * once.
     */
    private focur_existed_item willAddFocur = null;

    /**
     * One dialog reused for every message: its text is replaced before each show.
     */
    private AlertDialog alertDlg = null;

    /**
     * Rebuilt on each startLocaion call and destroyed after a successful fix.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    public AMapLocationListener mLocationListener;

    /**
     * Non-empty only after an auto-located city was handled in message 7; a manual pick or closing
     * the picker clears it. submitFocurItem uses it both as the message text and as the condition
     * that lets a user who is not logged in add locally.
     */
    private String gpsTips = "";

    /**
     * Created during activity construction, so it binds to that thread's looper; background
     * callbacks only post to it and never touch views themselves.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Replies that come after onDestroy are dropped like the ones it removed.
            if (isDestroyed()) return;
            switch (msg.what) {
                // 自动定位完成
                case 7:
                    // Message codes: 7 means a located city is resolved to ids, 6 means only a
                    // city name is known, 3 means a manual pick, 4 means add the submitted item to
                    // the list, 5 means start location, 2 means remove the item in obj, and 9
                    // means show the text in obj.
                    JSONObject pccJson = (JSONObject) msg.obj;
                    try {
                        focur_existed_item item = new focur_existed_item(
                                pccJson.getString("provinceName"),
                                pccJson.getString("cityName"),
                                pccJson.getString("countyName"),
                                pccJson.getInt("provinceId"),
                                pccJson.getInt("cityId"),
                                pccJson.getInt("countyId")
                        );

                        // The city id is kept in the in-memory user info and also persisted below
                        // so it survives a restart; commit writes synchronously on this thread.
                        GlobalVariable.g_userInfo.put("gpsCityId", item.getiCity());
                        SharedPreferences sp_gpsCity = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE);

                        SharedPreferences.Editor editor = sp_gpsCity.edit();
                        editor.putString("gpsProvinceName", item.getsProvince());
                        editor.putInt("gpsProvinceId", item.getiProvince());
                        editor.putString("gpsCityName", item.getsCity());
                        editor.putInt("gpsCityId", item.getiCity());
                        editor.putString("gpsCountyName", item.getsCounty());
                        editor.putInt("gpsCountyId", item.getiCounty());
                        // myCurrentPos holds "longitude,latitude" as set by the location listener.
                        editor.putString("gpsCoordinate", GlobalVariable.myCurrentPos);
                        editor.commit();

                        // Staging the located city puts it in the selection bar, ready for the
                        // submit button.
                        preAddNewFocur(item);
                        gpsTips = "已处理自动定位的城市信息，可查看该城市的房源数据了。";
                    } catch (JSONException e) {
                        alertDlg.setMessage(e.getMessage());
                        alertDlg.show();
                    }
                    break;

                // 定位到的城市不在内置列表中，通过城市名称获取省市区编码
                case 6:
                    // obj is the partial JSON from the listener, without province values and with
                    // cityId 0.
                    getCityCodeByName(msg.obj);
                    break;

                case 3: // 选择地区后预添加
                    // Replaces any item staged before; the picker is closed only after staging.
                    preAddNewFocur((focur_existed_item) msg.obj);
                    fpccDlg.dismiss();
                    break;

                case 4:
                    // obj holds the text and the item that was submitted, which the staged one may
                    // no longer be.
                    Object[] added = (Object[]) msg.obj;
                    alertDlg.setMessage((String) added[0]);
                    alertDlg.show();
                    // This inserts at the front. Both a server-confirmed add and a local add for a
                    // user who is not logged in arrive here; a second reply for the same submitted
                    // item adds nothing.
                    if (!GlobalVariable.focurCityList.contains(added[1]))
                        GlobalVariable.focurCityList.add(0, (focur_existed_item) added[1]);
                    // The list state is refreshed first, then the staging is cleared, which resets
                    // the selection bar to its placeholder labels.
                    showLLOrNoFocur();
                    existedAdapter.notifyDataSetChanged();
                    preAddNewFocur(null);
                    updateBeRefreshPage();
                    break;

                case 5:
                    // Reached either from an already-granted permission or from a granted request
                    // result.
                    startLocaion();
                    fpccDlg.dismiss();
                    break;

                case 2: // 删除关注地区
                    alertDlg.setMessage("已取消关注.");
                    alertDlg.show();
                    // The item itself is removed: the list may have changed between sending the
                    // remove request and getting its reply.
                    GlobalVariable.focurCityList.remove(msg.obj);
                    showLLOrNoFocur();
                    existedAdapter.notifyDataSetChanged();
                    updateBeRefreshPage();
                    break;

                case 9:     // 弹出提示
                    alertDlg.setMessage((String) msg.obj);
                    alertDlg.show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_focur);

        submitting = Toast.makeText(this, "提交中...", Toast.LENGTH_LONG);
        submitting.setGravity(Gravity.CENTER, 0, 0);

        // The application context is used for the permission check and the location client, so
        // neither holds this activity.
        mContext = getApplicationContext();
        lv_hasfocur_list = findViewById(R.id.existed_focur_list);

        // 选择地区的dlg控件
        ll_show_seldlg = findViewById(R.id.show_sel_dlg);
        ll_show_seldlg.setOnClickListener(this);

        // 选择省市区的对话框
        fpccDlg = new focurPccDialog(PersonFocurActivity.this);
        // A pick goes through message 3 instead of changing the views here; a pick and a close
        // both clear gpsTips, so only a later auto-location re-enables the local add path.
        fpccDlg.setPcci(new focurPccDialog.pccInterface() {
            @Override
            public void addFocurInfo(String province, String city, String county,
                                 int pcode, int ccode, int cocode) {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = new focur_existed_item(province, city, county, pcode, ccode, cocode);
                handler.sendMessage(msg);
                gpsTips = "";
            }

            @Override
            public void hideDlg() {
                fpccDlg.dismiss();
                gpsTips = "";
            }

            @Override
            public void autoLocation() {
                // Location starts only once the permission is confirmed, either directly or
                // through onRequestPermissionsResult.
                checkLocationPermission();
            }
        });

        // 提交新增关注的按钮。
        tv_btn_submit = findViewById(R.id.pcc_btn);
        tv_btn_submit.setOnClickListener(this);

        // 还没有关注地区的提示文字。
        tv_no_focur = findViewById(R.id.pcc_no_focur);
        tv_no_focur.setOnClickListener(this);

        // Order matters: the alert dialog must exist before any message is shown, and eFI must
        // exist before the adapter receives it.
        createAlertDlg();
        createEfi();
        initExistedFocurList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a shown dialog from outliving the activity's window.
        alertDlg.dismiss();
        // The null token removes every pending message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void initExistedFocurList() {
        // The guard makes repeated calls only refresh visibility and data instead of rebuilding
        // the adapter.
        if ( existedAdapter == null ) {
            existedAdapter = new focurExistedAdapter(this,
                    R.layout.focur_existed_item,
                    GlobalVariable.focurCityList);
            existedAdapter.setEfi(eFI);
            lv_hasfocur_list.setAdapter(existedAdapter);
        }
        showLLOrNoFocur();
        existedAdapter.notifyDataSetChanged();
    }

    public void updateBeRefreshPage() {
        // 由于在我的地区关注频道，需要更新房源首页。
        for (int i = 0; i < GlobalVariable.beRefreshPage.length; i++) {
            GlobalVariable.beRefreshPage[i] = true;
        }

    }

    public void createEfi() {
        eFI = new focurExistedAdapter.eFocurInterface() {
            @Override
            public void cancelFocur(int position) {
                cancelExistedFocur(position);
            }
        };
    }


    public void preAddNewFocur(focur_existed_item item) {

        // A null argument clears the staging.
        willAddFocur = item;

        String provinceTxt = "";
        String cityTxt = "";
        String countyTxt = "";
        // A staged item gets the active submit background and its own names; null gets the
        // inactive background and the placeholder labels.
        if ( item != null ) {
            tv_btn_submit.setBackgroundResource(R.drawable.shape_focur_btnsubmit1);
            provinceTxt = willAddFocur.getsProvince();
            cityTxt = willAddFocur.getsCity();
            countyTxt = willAddFocur.getsCounty();
        } else {
            tv_btn_submit.setBackgroundResource(R.drawable.shape_focur_btnsubmit0);
            provinceTxt = "省";
            cityTxt = "市";
            countyTxt = "区/县";
        }
        ((TextView)ll_show_seldlg.getChildAt(0)).setText(provinceTxt);
        ((TextView)ll_show_seldlg.getChildAt(1)).setText(cityTxt);
        ((TextView)ll_show_seldlg.getChildAt(2)).setText(countyTxt);
    }

    public void cancelExistedFocur(final int position) {

        // With no user id, every listed item is treated as auto-located, so no request is sent.
        if ( GlobalVariable.userid.equals("")) {
            alertDlg.setMessage("该地区是您通过自动定位获取的，无需取消关注！");
            alertDlg.show();
            return;
        }

        // The item at position is captured now, and the reply handler removes that item.
        final focur_existed_item item = GlobalVariable.focurCityList.get(position);
        submitting.show();
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Removal is a GET with the user id, city id and county id as query parameters; the
        // province is not sent.
        String url = GlobalVariable.fzBaseApi + "focus/remvfocus?"
                + "oid=" + GlobalVariable.userid
                + "&cityid=" +item.getiCity()
                + "&countyid=" + item.getiCounty();
        Request req = new Request.Builder()
                .url(url)
                .build();
        // The callback runs on an OkHttp thread, so results go through the handler.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                submitting.cancel();
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "因网络原因取消关注失败，请稍后再试！";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                submitting.cancel();
                Message msg = Message.obtain();
                try {
                    JSONObject servRsp = new JSONObject(response.body().string());
                    // State 0 means success; any other state shows a generic failure text.
                    if ( servRsp.getInt("state") == 0 ) {
                        msg.what = 2;
                        msg.obj = item;
                    } else {
                        msg.what = 9;
                        msg.obj = "取消关注失败！";
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void submitFocurItem() {
        if ( willAddFocur == null )
            return;

        int iCounty = willAddFocur.getiCounty();
        int iCity = willAddFocur.getiCity();

        // County id 0 stands for the whole city, as in an auto-located item. It is refused if any
        // entry of the same city exists: for example, staged (city 100, county 0) against a listed
        // (100, 5) stops here.
        if ( iCounty == 0 ) {
            for (int i = 0; i < GlobalVariable.focurCityList.size(); i++) {
                if ( GlobalVariable.focurCityList.get(i).getiCity() == iCity ) {
                    alertDlg.setMessage("关注地区中已包含【" + willAddFocur.getsCity() + "】，需先取消关注!");
                    alertDlg.show();
                    willAddFocur = null;
                    return;
                }
            }
        }

        // Exact match on city and county: for example, staged (100, 5) against listed (100, 5).
        // Each refusal clears the staging but leaves the bar's labels as they were.
        for (int i = 0; i < GlobalVariable.focurCityList.size(); i++) {
            focur_existed_item item = GlobalVariable.focurCityList.get(i);
            if ( item.getiCity() == iCity && item.getiCounty() == iCounty ) {
                alertDlg.setMessage("所选地区已关注，不需重复提交！");
                alertDlg.show();
                willAddFocur = null;
                return;
            }
        }


        // Without a user id, only an auto-located city (gpsTips non-empty) may be added, locally
        // and without a request, through message 4; otherwise a login prompt is shown and the
        // staging is cleared.
        if ( GlobalVariable.userid.equals("")) {
            Message msg = Message.obtain();
            if ( gpsTips.equals("")) {
                msg.what = 9;
                msg.obj = "您还未登录，无法使用相应功能！";
                willAddFocur = null;
            } else {
                msg.what = 4;
                msg.obj = new Object[]{gpsTips, willAddFocur};
            }
            handler.sendMessage(msg);
            return;
        }

        submitting.show();
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // The form posts both ids and names; buildingtype and categoryName are fixed values, and
        // from carries GlobalVariable.fzterminal.
        RequestBody reqBody = new FormBody.Builder()
                .add("provinceId", "" + willAddFocur.getiProvince())
                .add("cityId", "" + iCity)
                .add("countyId", "" + iCounty)
                .add("provinceName", willAddFocur.getsProvince())
                .add("cityName", willAddFocur.getsCity())
                .add("countyName", willAddFocur.getsCounty())
                .add("buildingtype", "0")
                .add("categoryName", "全部")
                .add("oid", GlobalVariable.userid)
                .add("from", GlobalVariable.fzterminal)
                .build();
        String url = GlobalVariable.fzBaseApi + "focus/addfocus";
        // The staged item is copied to a final local, so the reply adds the item that was sent
        // even if the user stages another one in the meantime.
        final focur_existed_item sent = willAddFocur;
        Request req = new Request.Builder()
                .url(url)
                .post(reqBody)
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                submitting.cancel();
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "添加关注地区失败，请稍后再试！";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                submitting.cancel();
                Message msg = Message.obtain();
                try {
                    JSONObject servRsp = new JSONObject(response.body().string());
                    // Success carries the confirmation text and the sent item; parse errors and
                    // other states all become message 9.
                    if ( servRsp.getInt("state") == 0 ) {
                        msg.obj = new Object[]{"关注成功.", sent};
                        msg.what = 4;
                    } else {
                        msg.what = 9;
                        msg.obj = "添加关注地区失败！";
                    }
                } catch (Exception e) {
                    msg.what = 9;
                    msg.obj = e.getMessage();
                }
                handler.sendMessage(msg);
            }
        });
    }

    public void showLLOrNoFocur() {
        // Exactly one of the list and the empty-state text is visible; an empty list shows the
        // text, which also opens the picker.
        boolean exits =  (GlobalVariable.focurCityList.size() > 0);
        lv_hasfocur_list.setVisibility(exits?View.VISIBLE:View.GONE);
        tv_no_focur.setVisibility(exits?View.GONE:View.VISIBLE);
    }


    public void checkLocationPermission() {

        String[] perms = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Request code 101 is the one matched in onRequestPermissionsResult; an existing grant
        // skips the request and posts message 5 at once.
        if ( mContext.checkCallingOrSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(PersonFocurActivity.this, perms, 101);
            return;
        } else {
            Message msg = Message.obtain();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Message msg = Message.obtain();
        boolean granted = true;
        // Any denied entry makes the whole result a denial.
        for (int per: grantResults) {
            if ( per != PackageManager.PERMISSION_GRANTED ) {
                granted = false;
                break;
            }
        }

        // An empty result posts nothing, so neither location nor a denial text follows.
        if ( grantResults.length == 0 )
            return;

        switch (requestCode) {
            case 101:
            {
                // Message 5 ignores obj, so the success text is not shown.
                if ( granted ) {
                    msg.what = 5;
                    msg.obj = "授权成功！";
                } else {
                    msg.what = 9;
                    msg.obj = "您未授权位置权限，无法自动定位到您当前城市！";
                }
                handler.sendMessage(msg);
            }
            default:
                // Other request codes post nothing.
                break;
        }
    }

    public void startLocaion() {
        // Each branch below posts exactly one message; what defaults to 9 and is changed only on
        // the success paths.
        mLocationListener =  new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                Message msg = Message.obtain();
                msg.what = 9;
                if ( amapLocation != null ) {
                    int nErrorCode = amapLocation.getErrorCode();
                    if ( nErrorCode == 0 ) {
                        // Stored as "longitude,latitude"; message 7 persists it.
                        GlobalVariable.myCurrentPos = amapLocation.getLongitude() + "," + amapLocation.getLatitude();
                        // The character class drops every '/', '市' and '$', so "上海市" becomes "上海"
                        // and matches the names below.
                        GlobalVariable.GPSCityName = amapLocation.getCity().replaceAll("[/市$/]", "");
                        try {
                            JSONObject pccJson = new JSONObject();
                            pccJson.put("cityName", GlobalVariable.GPSCityName);
                            pccJson.put("countyName", "全部");
                            pccJson.put("countyId", 0);
                            msg.what = 7;
                            int cityId = 0;
                            // Six cities have built-in province and city ids. Any other city is
                            // posted as message 6 with cityId 0, to be looked up by name.
                            if ( GlobalVariable.GPSCityName.equals("上海") ) {
                                cityId = 1410;
                                pccJson.put("provinceName", "上海");
                                pccJson.put("provinceId", 14);
                            } else if ( GlobalVariable.GPSCityName.equals("北京") ) {
                                cityId = 1810;
                                pccJson.put("provinceName", "北京");
                                pccJson.put("provinceId", 18);
                            } else if ( GlobalVariable.GPSCityName.equals("天津") ) {
                                cityId = 2510;
                                pccJson.put("provinceName", "天津");
                                pccJson.put("provinceId", 25);
                            } else if ( GlobalVariable.GPSCityName.equals("重庆") ) {
                                cityId = 2610;
                                pccJson.put("provinceName", "重庆");
                                pccJson.put("provinceId", 26);
                            } else if ( GlobalVariable.GPSCityName.equals("杭州") ) {
                                cityId = 1011;
                                pccJson.put("provinceName", "浙江");
                                pccJson.put("provinceId", 10);
                            } else if ( GlobalVariable.GPSCityName.equals("成都") ) {
                                cityId = 2910;
                                pccJson.put("provinceName", "四川");
                                pccJson.put("provinceId", 29);
                            } else {
                                cityId = 0;
                                msg.what = 6;
                            }
                            pccJson.put("cityId", cityId);
                            msg.obj = pccJson;
                        } catch ( Exception e ) {
                            msg.what = 9;
                            msg.obj = e.getMessage();
                        }

                        // The client is stopped and destroyed only after a successful fix; the
                        // next startLocaion builds a new one.
                        mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
                        mLocationClient.onDestroy();//销毁定位客户端，同时销毁本地定位服务。
                    } else {
                        // Known error codes map to fixed texts, and any other code shows the code
                        // plus the library's error info; all of them are posted as message 9.
                        String txt = "";
                        switch ( nErrorCode ) {
                            case 4:
                                txt = "网络情况差，链路不通导致定位失败！将默认加载上海的房源数据。";
                                break;
                            case 6:
                                txt = "获取Wifi或GPS数据有限，无法定位！将默认加载上海的房源数据。";
                                break;
                            case 12:
                                txt = "定位失败！需在权限管理中打开定位权限！将默认加载上海的房源数据。";
                                break;
                            case 13:
                                txt = "定位失败，由于未获得WIFI列表和基站信息，且GPS当前不可用!将默认加载上海的房源数据。";
                                break;
                            case 14:
                                txt = "定位失败，由于设备当前 GPS 状态差。将默认加载上海的房源数据。";
                                break;
                            case 18:
                                txt = "定位失败，由于手机WIFI功能被关闭同时设置为飞行模式。将默认加载上海的房源数据。";
                                break;
                            case 19:
                                txt = "定位失败，由于手机没插sim卡且WIFI功能被关闭。将默认加载上海的房源数据。";
                                break;
                            default:
                                txt = "errorCode:(" + nErrorCode + ")\n"
                                        + amapLocation.getErrorInfo()
                                        + "\n" + "默认加载上海的房源数据。";
                                break;
                        }
                        msg.obj = txt;
                    }
                } else {
                    // A null location posts the retry text.
                    msg.obj = "当前城市定位失败，请稍后再试！";
                }
                handler.sendMessage(msg);
            }
        };

        //初始化定位
        mLocationClient = new AMapLocationClient(mContext);

        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();


        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //获取一次定位结果：
        //该方法默认为false。
        mLocationOption.setOnceLocation(true);

        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);

        //关闭缓存机制
        mLocationOption.setLocationCacheEnable(false);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * Fills in the province and the city id for a city outside the built-in list by querying the
     * server with the stored GPS city name; obj keeps the county name and id set by the listener.
     */
    public void getCityCodeByName( Object obj) {
        JSONObject pcc = (JSONObject) obj;
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        String url = GlobalVariable.fzBaseApi + "user/gcityinfo?cityname=" + GlobalVariable.GPSCityName;
        Request req = new Request.Builder()
                .url(url)
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = Message.obtain();
                try {
                    JSONObject serviceRsp = new JSONObject(response.body().string());
                    // On success, the server's cname replaces both GPSCityName and the city name
                    // in pcc, so the name saved and shown in message 7 is the server's.
                    if ( serviceRsp.getInt("state") == 0 ) {
                        pcc.put("provinceName", serviceRsp.getString("pname"));
                        pcc.put("provinceId", serviceRsp.getInt("pcode"));
                        GlobalVariable.GPSCityName = serviceRsp.getString("cname");
                        pcc.put("cityName", GlobalVariable.GPSCityName);
                        pcc.put("cityId", serviceRsp.getInt("ccode"));
                        msg.what = 7;
                        msg.obj = pcc;
                    } else {
                        msg.what = 9;
                        // A failure state shows the server's own message text.
                        msg.obj = serviceRsp.getString("message");
                    }
                } catch ( Exception e ) {
                    msg.what = 9;
                    msg.obj = e.getMessage();
                }
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The empty-state text and the selection bar both open the picker; the submit button
        // submits the staged item.
        switch (v.getId()) {
            case R.id.pcc_btn:
                submitFocurItem();
                break;
            case R.id.pcc_no_focur:
            case R.id.show_sel_dlg:
                fpccDlg.show();
                break;
        }
    }

    public void createAlertDlg() {
        // Built once: the title, icon and a button that only closes the dialog stay fixed, while
        // each use replaces the message.
        alertDlg = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("消息提示")
                .setIcon(R.mipmap.logo_launcher_round)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
    }
}
