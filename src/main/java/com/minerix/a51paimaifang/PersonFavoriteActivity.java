/*
 * Shows the logged-in user's favorite listings, each with a remark, and lets the user remove an
 * item or edit its remark. loadFavList posts to the favorite-list endpoint, fills favList with
 * person_favorite_item objects on OkHttp's thread, and then signals code 1. The handler then
 * creates the adapter on the main thread and hands it iFav, whose callbacks lead to cancelFav and
 * saveRemark. Those methods send their own requests and report back with codes 2 and 3, and every
 * network outcome reaches the views only through handler.
 */
package com.minerix.a51paimaifang;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class PersonFavoriteActivity extends AppCompatActivity {
    ListView lv_favlist;
    person_favorite_Adapter favAdapter = null;
    RelativeLayout rlCtrl;
    List<person_favorite_item> favList = new ArrayList<>();
    /**
     * Set by createIFav in onCreate, after loadFavList has queued its request. onCreate finishes
     * before any handler message is processed on the main thread, so iFav is set by the time the
     * adapter receives it.
     */
    person_favorite_Adapter.favoriteInterface iFav = null;
    /**
     * A long toast reused as a loading indicator: shown when a load starts and cancelled in both
     * load callbacks.
     */
    Toast loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_favorite);
        loading = Toast.makeText(this,"加载中...",Toast.LENGTH_LONG);
        loading.setGravity(Gravity.CENTER,0,0);
        lv_favlist = findViewById(R.id.favorite_list);
        rlCtrl = findViewById(R.id.rl_nodata);
        loadFavList();
        createIFav();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public void createIFav(){
        iFav = new person_favorite_Adapter.favoriteInterface() {
            @Override
            public void onRemoveItem(int positon) {
                cancelFav(positon);
            }

            @Override
            public void onSaveRemark(int positon, String remark) {
                saveRemark(positon,remark);
            }
        };
    }

    public void loadFavList(){
        // Without a login no request is made, and the list and its placeholder both stay as the
        // layout set them.
        if (GlobalVariable.userid.equals("")) {
            Message message = Message.obtain();
            message.what = 9;
            message.obj = "您还未登录，无法使用相应功能！";
            handler.sendMessage(message);
            return;
        }
        loading.show();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("oid",GlobalVariable.userid)
                .add("from",GlobalVariable.fzterminal)
                .build();
        String apiUrl = GlobalVariable.fzBaseApi + "user/favlist";
        Request request = new Request.Builder()
                .url(apiUrl)
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading.cancel();
                handler.sendMessage(handler.obtainMessage(9, "加载数据失败！"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.cancel();
                try {
                    Message message = Message.obtain();
                    JSONObject resultObject = new JSONObject(response.body().string());
                    int stateCode = resultObject.getInt("state");
                    if (stateCode != 0){
                        message.what = 9;
                        message.obj = "加载数据失败！";
                    } else {
                        JSONArray dataArr = resultObject.getJSONArray("data");
                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject iObject = dataArr.getJSONObject(i);
                            String buildName = iObject.getString("buildingName");
                            String fcName = iObject.getString("communityName");
                            // A non-empty community name is prefixed in brackets. For example,
                            // building A in community B becomes "[B]A".
                            if (!fcName.equals("")) buildName = "["+fcName+"]"+buildName;
                            person_favorite_item itemObject = new person_favorite_item(
                                    iObject.getString("fzID"),
                                    iObject.getString("thumb"),
                                    buildName,
                                    iObject.getString("remarkContent"),
                                    iObject.getInt("statusCode"),
                                    iObject.getInt("buildingType")
                            );
                            // Items are added on OkHttp's thread before code 1 is sent. The
                            // adapter is created only when that message is handled, so it never
                            // sees the list while it is being filled.
                            favList.add(itemObject);
                        }
                        message.what = 1;
                    }
                    handler.sendMessage(message);
                } catch (Exception e){
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(9, "加载数据失败！"));
                }
            }
        });
    }

    /**
     * The favorite at the position when the call is made is the one removed when the reply comes,
     * wherever a removal done in between has moved it.
     */
    public void cancelFav(int position) {
        if (GlobalVariable.userid.equals("")) {
            Message message = Message.obtain();
            message.what = 9;
            message.obj = "您还未登录，无法使用相应功能！";
            handler.sendMessage(message);
            return;
        }
        person_favorite_item itemObject = favList.get(position);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        // The favorite's id and the userid travel in the query string of a GET.
        String apiUrl = GlobalVariable.fzBaseApi + "user/delfav?fzid="+itemObject.getFzID()+"&token="+GlobalVariable.userid;
        Request request = new Request.Builder()
                .url(apiUrl)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // A network failure is only logged; the user sees no message and the item stays
            // listed.
            @Override
            public void onFailure(Call call, IOException e) {
                String msg_err = "结果  " + e.toString();
                String tag_err = Thread.currentThread().getName();
                Log.e("TAG", tag_err + msg_err);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Message message = Message.obtain();
                    JSONObject resultObject = new JSONObject(response.body().string());
                    int stateCode = resultObject.getInt("state");
                    if (stateCode != 0){
                        message.what = 9;
                        message.obj = "取消收藏失败！";
                    } else {
                        // On success the item object itself travels in obj, and the handler
                        // removes it by equality rather than by index.
                        message.what = 2;
                        message.obj = itemObject;
                    }
                    handler.sendMessage(message);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void saveRemark(int position,String newRemark){
        // An empty remark returns at once, with no request and no message.
        if (newRemark.length() < 1) return;
        if (GlobalVariable.userid.equals("")) {
            Message message = Message.obtain();
            message.what = 9;
            message.obj = "您还未登录，无法使用相应功能！";
            handler.sendMessage(message);
            return;
        }
        // A code-9 toast announces the save before the request is queued.
        Message message = Message.obtain();
        message.what = 9;
        message.obj = "保存中...";
        handler.sendMessage(message);
        person_favorite_item itemObject = favList.get(position);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("oid", GlobalVariable.userid)
                .add("fzid", itemObject.getFzID())
                .add("remark", newRemark)
                .build();
        String apiUrl = GlobalVariable.fzBaseApi + "user/favremark";
        Request request = new Request.Builder()
                .url(apiUrl)
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String msg_err = "结果  " + e.toString();
                String tag_err = Thread.currentThread().getName();
                Log.e("TAG", tag_err + msg_err);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Message message = Message.obtain();
                    JSONObject resultObject = new JSONObject(response.body().string());
                    int stateCode = resultObject.getInt("state");
                    if (stateCode != 0){
                        message.what = 9;
                        message.obj = "保存备注失败！";
                    } else {
                        message.what = 3;
                        // Packs the index and the text into one string that the handler splits on
                        // the _f%z_ separator. For example, position 2 with remark "ok" gives
                        // "2_f%z_ok".
                        message.obj = position+"_f%z_"+newRemark;
                    }
                    handler.sendMessage(message);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Codes: 1 means the list has loaded, 2 removes the favorite in obj, 3 sets the remark
     * from "index_f%z_remark", 9 shows a toast.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // An empty list shows the no-data layout instead of the list view.
                    if (favList.size() == 0){
                        rlCtrl.setVisibility(View.VISIBLE);
                    } else {
                        lv_favlist.setVisibility(View.VISIBLE);
                    }
                    // The adapter is built only the first time and wraps favList itself, so later
                    // changes to favList need only notifyDataSetChanged.
                    if (favAdapter == null){
                        favAdapter = new person_favorite_Adapter(PersonFavoriteActivity.this, R.layout.person_favorite_item, favList);
                        favAdapter.setIFav(iFav);
                        lv_favlist.setAdapter(favAdapter);
                    }
                    favAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // remove(Object) matches with equals and removes the first equal item; if the
                    // item is no longer in the list, nothing changes.
                    favList.remove(msg.obj);
                    favAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    // Recovers the index and the remark from the packed string, then replaces that
                    // item's remark in place.
                    String[] substrs = ((String)msg.obj).split("_f%z_");
                    person_favorite_item fItem = favList.get(Integer.parseInt(substrs[0]));
                    fItem.setRemark(substrs[1]);
                    favAdapter.notifyDataSetChanged();
                    break;
                case 9:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
