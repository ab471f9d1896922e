/*
 * Application subclass that keeps app-wide settings and session state in static fields, which any
 * screen can read or change directly. onCreate gets the application context and reads the current
 * process name, but neither result is stored. getProcessName reads the name from the kernel's
 * per-process cmdline entry. beRefreshPage holds one boxed flag per slot, and resetBeRefreshPage
 * clears every slot except the one it is given.
 */
package com.minerix.a51paimaifang;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalVariable extends Application {
    static String fzBaseApi = "https://api.auction-homes.example/home/";//HOME接口
    static String fzWebSite = "https://www.auction-homes.example/";//官网地址
    static String hvCardBase = "http://img.auction-homes.example/";//hvCard获取的图片统一前缀
    static String hGroupTitleFlag = "0000000";//hGroup需要显示多少条对应的标题
    /**
     * Eight labels at indexes 0–7, from today up to a week ago.
     */
    static String[] titleGroup = {"今日","一天前","二天前","三天前","四天前","五天前","六天前","一周前"};//hGroup时需要显示的标题对应关系
    static String taxesByDef = "法院公告中对于税费承担方式，前后描述不一致。公告中既约定了税费各付，又约定了税费由竞拍者全包。请仔细阅读公告全文，并向法院电话确认。";//默认的税费描述
    public static JSONArray snObject = null;//标题组
    public static String fzterminal = "android_v1.0";
    public static String GPSCityName = "上海";//GPS定位到的对应城市名称
    public static String myCurrentPos = "121.438088,31.191655";//经度，纬度，目前默认上海江苏路以便区域定位框选
    public static ArrayList<focur_existed_item> focurCityList=new ArrayList<>();//记录用户关注的城市列表
    public static String userid = "";
    public static JSONObject g_userInfo = new JSONObject();
    public static ArrayList<String> g_banner_list = new ArrayList<>();
    public static ArrayList<String> g_banner_details = new ArrayList<>();
    public static ArrayList<String> g_banner_params = new ArrayList<>();
    public static int g_ad_id = 0;
    public static int g_msgCounts = 0;
    public static String g_wxLoginCode = "";
    /**
     * 判断是否为debug调试模式
     */
    public static boolean gBeDebug;
    /**
     * 微信 AppID
     */
    public static String gAPPID = "YOUR_WECHAT_APP_ID";
    public static IWXAPI g_wxAPI = null;
    public static String g_local_cache = "fzLocalCacheFile";
    public static String g_latestver = "";
    public static ArrayList<fmFilterItem> filterPriceList = null;
    /**
     * Eight slots, all false at startup; resetBeRefreshPage clears them.
     */
    public static Boolean[] beRefreshPage = {false,false,false,false,false,false,false,false};

    public static int[] g_contact_citys = null;

    public static JSONObject g_CacheVar =null;

    Context context = null;
    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        // Both results are discarded; nothing in onCreate changes any static field.
        context.getPackageName();
        getProcessName();

    }

    public static String getProcessName() {
        int pid = android.os.Process.myPid();
        BufferedReader reader = null;
        try {
            // The cmdline entry separates arguments with NUL characters, so readLine returns the
            // name followed by any NUL padding.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // String.trim removes every character at or below U+0020, so it also strips the
                // trailing NULs.
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only when reading or opening the file threw; the reader has already been closed
        // in the finally block.
        return null;
    }

    /**
     * 给所有activity中的beRefreshPage赋值
     */
    public static void resetBeRefreshPage(int skip){
        // Example: skip 2 sets indexes 0, 1 and 3–7 to false and leaves index 2 unchanged; skip -1
        // or 8 matches no index, so all eight are cleared.
        for(int i=0;i<beRefreshPage.length;i++){
            if(i!=skip){
                beRefreshPage[i]=false;
            }
        }
    }
}
