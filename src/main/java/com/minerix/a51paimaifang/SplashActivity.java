/*
 * Runs the launch screen. It resets and fills static state in GlobalVariable from local
 * preferences and fixed data, then posts a login form to the server while a 200 ms timer counts
 * down on a button. The OkHttp callback stores the reply in GlobalVariable and reports to the UI
 * thread through handler messages, whose numeric codes drive the later steps. If the server's
 * version is newer, the user goes to an installed app store or, failing that, through a storage
 * permission check to a DownloadManager download that the same timer polls before the installer
 * opens. Otherwise, once the countdown ends after a successful login, MainActivity starts and the
 * splash closes.
 */
package com.minerix.a51paimaifang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so the storage request made before an APK download reports
 * back to onRequestPermissionsResult.
 */
public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * General dialog built once in createAlertDlg. Its title and message are overwritten for
     * server notices and error texts, and onDestroy dismisses and clears it.
     */
    private AlertDialog alertDlg = null;
    /**
     * Holds the update dialog built in handler case 1 so onDestroy can dismiss it.
     */
    private AlertDialog ad = null;

    private Context mContext;
    /**
     * Set to true only when a successful login reply (message 1) is handled. The countdown will
     * not leave the splash until it is true.
     */
    private boolean beLoginRet = false;

    /**
     * Remaining countdown in milliseconds, lowered by 200 on each tick. Starting at 3000 gives the
     * labels 3s, 2s, 1s and 0s.
     */
    private int recLen = 3000;
    private Runnable runnable = null;
    /**
     * The login countdown and the download poller both use this one timer slot. The ticking
     * runnables return early once it is null, so closeTimer also silences ticks already posted to
     * the UI thread.
     */
    Timer thistimer = null;
    private TimerTask t_task = null;
    private Button btn;
    private TextView tvAppUpdated;

    //版本更新项
    private String apkUpdateName = "51paimaifang_for_update.apk";

    private Uri dlURI;
    /**
     * Download id returned by DownloadManager.enqueue. readDownloadProcess uses it to query that
     * one download.
     */
    private long mrId;
    private boolean beShouldUpdate = false;    //版本是否需要更新
    private DownloadManager dlManager = null; //下载管理器
    /**
     * Store package names sent by the server, kept in the server's order. They are filled only
     * when an update is needed and are read by getAPPMarket.
     */
    private String[] appMarketPkgNames = null; //应用市场包名
    private String appReleaseNotes = "";  //新版本更新说明

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //获取全局生效的context
        mContext = getApplicationContext();

        this.btn = this.findViewById(R.id.btn_timer);
        tvAppUpdated = this.findViewById(R.id.app_updated);

        // Order matters here. The global lists are cleared before fzLogin appends to them, and the
        // dialog exists before any handler message can show it. Cached values such as gpsCityId
        // are loaded before fzLogin reads them, and initVars sets the version string that fzLogin
        // sends and compares.
        this.initGlobalVars();
        this.createAlertDlg();
        this.readLocalCache();
        this.initVars();
        this.initSpecialNoticeInfo();
        this.fzLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ad != null) {
            ad.dismiss();
        }

        if (alertDlg != null) {
            alertDlg.dismiss();
            alertDlg = null;
        }

        // Dropping queued messages keeps a late network or timer message from showing dialogs or
        // starting activities after this activity is gone.
        handler.removeCallbacksAndMessages(null);
        closeTimer();
    }

    /**
     * GlobalVariable fields are static and outlive this activity, and fzLogin only appends to
     * these lists. Clearing them first keeps a second launch in the same process from duplicating
     * banners and focus cities.
     */
    public void initGlobalVars() {
        GlobalVariable.focurCityList.clear();
        GlobalVariable.g_banner_list.clear();
        GlobalVariable.g_banner_details.clear();
        GlobalVariable.g_banner_params.clear();
    }

    public void createAlertDlg() {
        // Built once with a button that does nothing. Callers set the title and message before
        // each show.
        alertDlg = new AlertDialog.Builder(SplashActivity.this)
                .setTitle("提示")
                .setMessage("消息提示")
                .setIcon(R.mipmap.logo_launcher_round)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }

    /**
     * Loads the cached login id and profile into GlobalVariable. Missing keys fall back to empty
     * strings or 0. Phone, realname, bevip and appopenid start blank, and the login reply later
     * fills the first three.
     */
    public void readLocalCache() {
        try {
            SharedPreferences reg_info = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE);
            GlobalVariable.userid = reg_info.getString("unionid", "");

            GlobalVariable.g_userInfo.put("header", reg_info.getString("header", ""));
            GlobalVariable.g_userInfo.put("nickname", reg_info.getString("nickname", ""));
            GlobalVariable.g_userInfo.put("phone", "");
            GlobalVariable.g_userInfo.put("realname", "");
            GlobalVariable.g_userInfo.put("bevip", 0);
            GlobalVariable.g_userInfo.put("appopenid", "");
            // gpsCityId stays 0 when none is cached. fzLogin sends it, and only a nonzero id is
            // used as a fallback focus city.
            GlobalVariable.g_userInfo.put("gpsCityId", reg_info.getInt("gpsCityId", 0));
            String gpsCityName = reg_info.getString("gpsCityName", "");
            fzUtils.printLog(this, gpsCityName);
            // The GPS name and coordinate are taken only when a city name was cached, so an empty
            // cache leaves the earlier GlobalVariable values untouched.
            if (!gpsCityName.equals("")) {
                GlobalVariable.GPSCityName = gpsCityName;
                GlobalVariable.myCurrentPos = reg_info.getString("gpsCoordinate", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only from the update dialog when no listed app store is installed. If write access
     * is already granted it skips the prompt and sends message 3 to start the download. Otherwise
     * the answer arrives in onRequestPermissionsResult with request code 2.
     */
    public void checkStoragePermission() {
        String[] writeExtPermission = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        //检查权限
        if (mContext.checkCallingOrSelfPermission(writeExtPermission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashActivity.this, writeExtPermission, 2);
        } else {
            Message msg = Message.obtain();
            msg.what = 3;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Message msg = Message.obtain();
        boolean ret = true;
        // Any denied entry fails the whole request. The request code is not checked, so this
        // handles every permission result of the activity.
        for (int rs : grantResults) {
            if (rs != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                break;
            }
        }
        // An empty result array, as when the request is interrupted, sends no message and starts
        // no download.
        if (grantResults.length == 0) {
            return;
        }
        // Granted leads to message 3 and the download. Denied leads to message 110, whose dialog
        // re-runs initVars when closed.
        if (ret) {
            msg.what = 3;
            msg.obj = "授权成功！";
        } else {
            tvAppUpdated.setText("升级失败！");
            msg.what = 110;
            msg.obj = "您未授权存储权限，无法升级，将影响APP正常使用。\n\n如有需要，可至[设置->应用->权限管理]授权应用。";
        }
        handler.sendMessage(msg);
    }

    // 主线程消息处理
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Marks login as done so the next countdown tick past zero can send message 2.
                    beLoginRet = true;
                    if (beShouldUpdate) {  //版本落后， 需要更新
                        // A nonempty store package means updateFromMarket is used and no storage
                        // permission is needed. For that reason the permission note is appended
                        // only for the direct download.
                        final String pkgName = getAPPMarket();
                        String msgInfo = "51拍卖房已发布新版本：\n" + appReleaseNotes;
                        if (pkgName.equals("")) {
                            msgInfo += "\n\n需权限：[访问您设备上的照片和媒体]\n原因：更新APP需要缓存安装包到本地，而非真正访问您设备上的照片和媒体。";
                        }

                        ad = new AlertDialog.Builder(SplashActivity.this, R.style.fzAlertDialog)
                                .setTitle("APP新版发布")
                                .setMessage(msgInfo)
                                .setIcon(R.mipmap.logo_launcher_round)
                                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        tvAppUpdated.setVisibility(View.VISIBLE);
                                        if (pkgName.equals("")) {
                                            checkStoragePermission();
                                        } else {
                                            updateFromMarket(pkgName);
                                        }
                                    }
                                }).create();
                        ad.show();
                        // Only the countdown button is hidden here. Navigation is held back
                        // separately, because message 2 checks beShouldUpdate.
                        btn.setVisibility(View.GONE);
                    } else {
                        try {
                            // For a normal login, msg.obj is the fzNotifyMsg object. A code other
                            // than C0 shows its title and content. Missing fields or a wrong type
                            // are swallowed by the empty catch.
                            JSONObject jsonAlert = (JSONObject) msg.obj;
                            if (!jsonAlert.getString("code").equals("C0")) {
                                alertDlg.setTitle(jsonAlert.getString("title"));
                                alertDlg.setMessage(jsonAlert.getString("content"));
                                alertDlg.show();
                            }
                        } catch (Exception ex) {
                        }
                    }
                    break;
                }
                case 2: {
                    //初始化成功
                    if (!beShouldUpdate) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        //注意本行的FLAG设置
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    break;
                }
                case 3: {
                    downLoadVer();
                    break;
                }
                // Used for network, server-state and parse failures and for download errors. Login
                // failures never send message 1, so beLoginRet stays false and the countdown keeps
                // ticking without leaving the splash.
                case 9: {
                    //显示错误提示
                    if (alertDlg != null) {
                        alertDlg.setTitle("提示");
                        alertDlg.setMessage((String) msg.obj);
                        alertDlg.show();
                    }
                    break;
                }
                // Shown when storage permission is denied. Its button re-runs initVars, which
                // rebuilds the version string, cache object, price filter and WeChat registration.
                case 110: {
                    new AlertDialog.Builder(SplashActivity.this)
                            .setTitle("提示")
                            .setMessage((String) msg.obj)
                            .setIcon(R.mipmap.logo_launcher_round)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    initVars();
                                }
                            }).create().show();
                    break;
                }
            }
        }
    };

    private void initVars() {
        /**
         * 全局变量初始化
         */
        GlobalVariable.fzterminal = "android_v" + fzUtils.getAPPInfo(mContext, true);

        try {
            GlobalVariable.g_CacheVar = new JSONObject();
            GlobalVariable.g_CacheVar.put("fzid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //初始化过滤器--价格
        GlobalVariable.filterPriceList = new ArrayList<fmFilterItem>();
        GlobalVariable.filterPriceList.add(new fmFilterItem("从低到高"));
        GlobalVariable.filterPriceList.add(new fmFilterItem("从高到低"));

        // The WeChat API object is created on every call, but registerApp runs only when WeChat is
        // installed.
        GlobalVariable.g_wxAPI = WXAPIFactory.createWXAPI(mContext, GlobalVariable.gAPPID, true);
        if (GlobalVariable.g_wxAPI != null && GlobalVariable.g_wxAPI.isWXAppInstalled()) {
            GlobalVariable.g_wxAPI.registerApp(GlobalVariable.gAPPID);
        }
    }

    /**
     * Builds nine notice entries, each pairing a keyword with the description at the same index.
     * showsn starts at 0 for every entry.
     */
    public void initSpecialNoticeInfo() {
        String[] tmpSN = new String[]{
                "征用", "划拨", "房改房", "预售", "继承", "赠与", "安置房", "经济适用房", "公安"
        };
        String[] tmpSndesc = new String[]{
                "法院公告中提及了“征用”，初次交易的征用房需要先补交土地出让金，才能过户；二次及多次交易的征用房可能需要补土地增值部分。具体咨询房产交易部门。",
                "法院公告中提及了“划拨”，初次交易的划拨房需要先补交土地出让金，才能过户；二次及多次交易的划拨房可能需要补土地增值部分。具体咨询房产交易部门。",
                "法院公告中提及了“房改房”，房改房过户手续复杂，涉及土地出让金，具体咨询房产交易部门。",
                "法院公告中提及了“预售”，预售房需两次过户、两次交税，具体咨询法院和房产交易部门。",
                "法院公告中提及了“继承”，继承所得房未满5年的，需交房价20%的个税，税费大幅上升，具体咨询房产交易部门。",
                "法院公告中提及了“赠与”，赠与所得房未满5年的，需交房价20%的个税，税费大幅上升，具体咨询房产交易部门。",
                "法院公告中提及了“安置房”，安置房过户前需补土地出让金，具体咨询房产交易部门。",
                "法院公告中提及了“经济适用房”，过户前需补土地出让金，具体咨询房产交易部门。",
                "法院公告中提及了“公安”，涉及公安查封的房产，需要认真调查全部信息。"
        };

        GlobalVariable.snObject = new JSONArray();
        try {
            // The bound of 9 must match both array lengths. A mismatch would throw inside the try
            // and leave a partial array.
            for (int idx = 0; idx < 9; idx++) {
                JSONObject obj = new JSONObject();
                obj.put("key", tmpSN[idx]);
                obj.put("desc", tmpSndesc[idx]);
                obj.put("showsn", 0);
                GlobalVariable.snObject.put(obj);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ticks every 200 ms on the Timer thread and posts the work to the UI thread. Example: recLen
     * 3000 shows 3s and falls by 200 per tick. On the sixteenth tick it shows 0s and drops to
     * -200. If login is done by then, message 2 is sent; otherwise it keeps dropping and sends on
     * the first tick after beLoginRet turns true.
     */
    public void startLoginTimer() {
        btn.setVisibility(View.VISIBLE);
        recLen = 3000;
        t_task = new TimerTask() {
            public void run() {
                runnable = new Runnable() {
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        // Ticks already posted to the UI thread may run after closeTimer. This
                        // check makes them do nothing.
                        if (thistimer == null) {
                            return;
                        }
                        // Only whole seconds are drawn, so the label changes once every five
                        // ticks.
                        if (recLen >= 0 && recLen % 1000 == 0) {
                            btn.setText(recLen / 1000 + "s");
                        }
                        recLen = recLen - 200;
                        if (recLen < 0 && beLoginRet) {
                            // The timer is closed before message 2 is sent, so later ticks cannot
                            // send it again.
                            closeTimer();
                            Message msg = Message.obtain();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                    }
                };
                runOnUiThread(runnable);
            }
        };
        thistimer = new Timer();
        thistimer.schedule(t_task, 0, 200);
    }

    /**
     * Stores its timer in the same thistimer and t_task fields as the login countdown, so
     * closeTimer stops whichever was started last. It polls readDownloadProcess every 200 ms on
     * the UI thread until a final status closes it.
     */
    public void startDownLoadApkTimer() {
        t_task = new TimerTask() {
            public void run() {
                runnable = new Runnable() {
                    public void run() {
                        if (thistimer == null) {
                            return;
                        }
                        readDownloadProcess();
                    }
                };
                runOnUiThread(runnable);
            }
        };
        thistimer = new Timer();
        thistimer.schedule(t_task, 0, 200);
    }

    /**
     * A second call finds thistimer null and does nothing. Both the task and the Timer are
     * cancelled.
     */
    public void closeTimer() {
        if (thistimer != null) {
            t_task.cancel();
            t_task = null;
            thistimer.cancel();
            thistimer = null;
        }
    }

    /**
     * Starts the countdown first so the button ticks while the request is in flight. The form
     * carries the cached id, the version string, placeholder device info and the cached GPS city
     * id. OkHttp runs the callback off the UI thread, so the callback only changes shared data and
     * hands each outcome to handler as a message.
     */
    public void fzLogin() {
        this.startLoginTimer();

        int gpsCityId = 0;
        final JSONObject tmpJson = new JSONObject();
        try {
            tmpJson.put("brand", "未知");
            tmpJson.put("model", "未知");
            tmpJson.put("system", "未知");
            // Reading gpsCityId fails only if readLocalCache did not store it. In that case 0 is
            // sent.
            gpsCityId = GlobalVariable.g_userInfo.getInt("gpsCityId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        RequestBody body = new FormBody.Builder()
                .add("oid", GlobalVariable.userid)
                .add("ver", GlobalVariable.fzterminal)
                .add("province", "")
                .add("city", "")
                .add("nick", "")
                .add("himg", "")
                .add("sinfo", tmpJson.toString())
                .add("gpscity", gpsCityId + "")
                .build();
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "account/androidlogin")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = "网络延迟，请稍后再试！";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Message msg = Message.obtain();
                // Starts as an error message. what becomes 1 only as the last step of a fully
                // parsed successful reply, so any exception before that leaves message 9 with the
                // data-error text.
                msg.what = 9;
                try {
                    String responseData = response.body().string();
                    fzUtils.printLog(null, responseData);

                    JSONObject rspJson = new JSONObject(responseData);
                    // A nonzero state keeps message 9 with the network text.
                    if (rspJson.getInt("state") != 0) {
                        msg.obj = "网络延迟，请稍后再试！";
                    } else {
                        GlobalVariable.g_latestver = "android_v" + rspJson.getString("latestver");
                        // The versions are compared part by part as numbers, so 2.0.10 is newer than 2.0.9.
                        String[] curVer = GlobalVariable.fzterminal.substring(9).split("\\."), newVer = rspJson.getString("latestver").split("\\.");
                        // Missing parts count as 0. Current 2.1 against latest 2.1.0 compares 2
                        // with 2, 1 with 1 and 0 with 0, giving 0, so no update is needed. A
                        // non-numeric part throws and ends in message 9.
                        int verCmp = 0;
                        for (int idx = 0; verCmp == 0 && idx < Math.max(curVer.length, newVer.length); idx++)
                            verCmp = Integer.compare(idx < curVer.length ? Integer.parseInt(curVer[idx]) : 0, idx < newVer.length ? Integer.parseInt(newVer[idx]) : 0);
                        // Only a strictly newer server version takes the update path. That branch
                        // reads none of the banner, profile or focus-city data.
                        if (verCmp < 0) {
                            JSONArray appArray = rspJson.getJSONArray("appmarkets");
                            int appLength = appArray.length();
                            // Kept in server order so getAPPMarket prefers the first listed store
                            // that is installed.
                            appMarketPkgNames = new String[appLength];
                            for (int idx = 0; idx < appLength; idx++) {
                                appMarketPkgNames[idx] = appArray.getString(idx);
                            }
                            appReleaseNotes = rspJson.getString("releaseNotes");
                            beShouldUpdate = true;
                        } else {
                            GlobalVariable.g_ad_id = rspJson.getInt("adId");
                            JSONArray tmpArray = rspJson.getJSONArray("banners");
                            JSONArray tmpDetails = rspJson.getJSONArray("bnrDetail");
                            JSONArray tmpParams = rspJson.getJSONArray("bnrParams");
                            // The three banner arrays are read at the same index, so details and
                            // params must be at least as long as banners. If either is shorter, an
                            // exception is thrown and login ends in message 9. Each image entry is
                            // prefixed with fzWebSite.
                            for (int idx = 0; idx < tmpArray.length(); idx++) {
                                GlobalVariable.g_banner_list.add(GlobalVariable.fzWebSite + tmpArray.get(idx));
                                GlobalVariable.g_banner_details.add((String) tmpDetails.get(idx));
                                GlobalVariable.g_banner_params.add((String) tmpParams.get(idx));
                            }
                            JSONArray contactCitysList = rspJson.getJSONArray("contactcity");
                            GlobalVariable.g_contact_citys = new int[contactCitysList.length()];
                            for (int idx = 0; idx < contactCitysList.length(); idx++) {
                                // Each entry must already be a JSON integer. The cast throws for
                                // any other type.
                                GlobalVariable.g_contact_citys[idx] = (int) contactCitysList.get(idx);
                            }
                            GlobalVariable.g_userInfo.put("phone", rspJson.getString("phone"));
                            GlobalVariable.g_userInfo.put("realname", rspJson.getString("realname"));
                            GlobalVariable.g_userInfo.put("bevip", rspJson.getInt("bevip"));
                            GlobalVariable.g_msgCounts = rspJson.getInt("msgCounts");

                            JSONArray jsonArrayFcl = rspJson.getJSONArray("focuslist");
                            for (int i = 0; i < jsonArrayFcl.length(); i++) {
                                JSONObject obj = jsonArrayFcl.getJSONObject(i);
                                int cityId = obj.getInt("cityId");
                                // Integer division of cityId by 100 gives the fourth argument; for
                                // example, 320100 yields 3201.
                                GlobalVariable.focurCityList.add(new focur_existed_item(
                                        obj.getString("provinceName"),
                                        obj.getString("cityName"),
                                        obj.getString("countyName"),
                                        cityId / 100,
                                        cityId,
                                        obj.getInt("countyId")
                                ));
                            }

                            // Falls back to the cached GPS city only when the server lists no
                            // focus city and a nonzero id was cached. Names missing from the
                            // preferences become empty strings, and a missing county id becomes 0.
                            if (GlobalVariable.focurCityList.size() == 0) {  //没有设置主分站
                                int gpsCityId = GlobalVariable.g_userInfo.getInt("gpsCityId");
                                if (gpsCityId != 0) {
                                    SharedPreferences reg_info = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE);
                                    GlobalVariable.focurCityList.add(new focur_existed_item(
                                            reg_info.getString("gpsProvinceName", ""),
                                            reg_info.getString("gpsCityName", ""),
                                            reg_info.getString("gpsCountyName", ""),
                                            gpsCityId / 100,
                                            gpsCityId,
                                            reg_info.getInt("gpsCountyId", 0)
                                    ));
                                }
                            }

                            msg.obj = rspJson.getJSONObject("fzNotifyMsg");
                            // Set false here so message 2 goes on to MainActivity.
                            beShouldUpdate = false;
                        }
                        msg.what = 1;
                    }
                } catch (Exception e) {
                    msg.obj = "数据错误，请稍后再试！";
                    e.printStackTrace();
                    fzUtils.printLog(null, e.getMessage());
                }
                handler.sendMessage(msg);
            }
        });
    }

    public String getAPPMarket() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("market://details?id="));
        List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(intent, 0);
        String[] phoneAppMarket = new String[resolves.size()];
        for (int i = 0; i < resolves.size(); i++) {
            //记录本机支持的应用商店包名
            phoneAppMarket[i] = resolves.get(i).activityInfo.packageName;
        }

        String pkgName = "";
        for (int i = 0; i < appMarketPkgNames.length; i++) {
            for (int j = 0; j < phoneAppMarket.length; j++) {
                if (appMarketPkgNames[i].equals(phoneAppMarket[j])) {
                    pkgName = appMarketPkgNames[i];
                    break;
                }
            }
            if (!pkgName.equals("")) {
                return pkgName;
            }
        }
        return pkgName;
    }

    /**
     * Opens this app's own details page, with the package name taken from getAPPInfo with false,
     * inside the chosen store. It then finishes the activity and ends the whole process.
     */
    public void updateFromMarket(String pkgName) {
        String packageName = fzUtils.getAPPInfo(mContext, false);
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(pkgName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    /**
     * The URL is fzWebSite + 51apps/ + a file name built from g_latestver. The file itself is
     * saved under the fixed apkUpdateName that installLatestAPP opens. Any exception while setting
     * up or enqueuing falls back to downloadByWeb, which hands the URL to a browser and exits.
     */
    public void downLoadVer() {
        fzUtils.printLog(this, "开始下载新版APP...");
        String dl_filename = "51paimaifang_" + GlobalVariable.g_latestver + ".apk";
        String dlUrl = GlobalVariable.fzWebSite + "51apps/" + dl_filename;
        dlURI = Uri.parse(dlUrl);
        try {
            dlManager = (DownloadManager) mContext.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(dlURI);
            request.setVisibleInDownloadsUi(true);
            request.setTitle("51拍卖房更新");
            request.setDescription(GlobalVariable.g_latestver);
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, apkUpdateName);
            // On API levels above Honeycomb, the system notification stays visible after the
            // download completes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            mrId = dlManager.enqueue(request);
            startDownLoadApkTimer();
        } catch (Exception ex) {
            fzUtils.printLog(this, ex.getMessage());
            downloadByWeb(mContext, dlURI);
        }
    }

    /**
     * Runs on each download tick and reads only the row for mrId. A missing cursor skips the tick.
     * An exception shows message 9 and stops polling.
     */
    public void readDownloadProcess() {
        fzUtils.printLog(this, "readDownloadProcess...");
        try {
            DownloadManager.Query qy = new DownloadManager.Query().setFilterById(mrId);
            Cursor cur = dlManager.query(qy);
            if (cur == null) {
                fzUtils.printLog(this, "获取DownloadManager失败！");
                return;
            }

            // An empty cursor is ignored, and polling continues.
            if (cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                switch (cur.getInt(columnIndex)) {
                    case DownloadManager.STATUS_PENDING: {
                        tvAppUpdated.setText("下载延迟.");
                        break;
                    }
                    case DownloadManager.STATUS_PAUSED: {
                        tvAppUpdated.setText("下载暂停.");
                        break;
                    }
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        tvAppUpdated.setText("安装中...");
                        // Installation starts before the timer is closed. installLatestAPP catches
                        // its own errors, so closeTimer still runs.
                        installLatestAPP();
                        closeTimer();
                        break;
                    }
                    case DownloadManager.STATUS_RUNNING: {
                        int totalBytes = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int curBytes = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        if (totalBytes > 0 && curBytes >= 0) {
                            // Example: 512 of 2048 bytes gives 25.0%. The totalBytes check avoids
                            // dividing by zero or a negative size before the total is reported.
                            float per = curBytes * 100.0F / totalBytes;
                            tvAppUpdated.setText("下载中\n" + String.format("%.1f", per) + "%");
                        }
                        break;
                    }
                    case DownloadManager.STATUS_FAILED: {
                        tvAppUpdated.setText("下载失败! 改用浏览器下载.");
                        // The same URL is handed to a browser.
                        downloadByWeb(mContext, dlURI);
                        closeTimer();
                        break;
                    }
                }
            }
            cur.close();
        } catch (Exception e) {
            fzUtils.printLog(this, e.getMessage());
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = "版本更新异常，请稍后再试！";
            handler.sendMessage(msg);
            closeTimer();
        }
    }

    /**
     * Opens the URL in whichever app handles it. It uses a new task because the context passed in
     * is the application context, then ends the process.
     */
    public void downloadByWeb(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        System.exit(0);
    }


    public void installLatestAPP() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri apkUri;
            File apkFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkUpdateName);
                apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkUpdateName);
                apkUri = Uri.fromFile(apkFile);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.i("EEEEEE", "installLatestAPP: " + ex.getMessage());
        }
    }
}
