/*
 * Lets the user search listings by keyword and open a result. A search starts from the keyboard's
 * Go action, the search button or a tapped history tag, and each of these posts code 1 to the
 * handler. doSearch then checks the keyword, records it in a "|"-joined history kept in shared
 * preferences, and queries the API on an OkHttp thread. The reply is parsed on that thread into
 * highlighted rows and handed back by message, so srList and the views change only on the main
 * thread. Tapping a row sends its position back through the handler, which opens the detail
 * screen.
 */
package com.minerix.a51paimaifang;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen: reads a keyword, keeps a local history of past keywords, queries the search API
 * and lists results with each keyword match highlighted. UI work is routed through the handler on
 * the main thread by message code: 1 search, 2 refresh list, 3 open item, 4 status text, 9 toast.
 */
public class SearchHouseActivity extends AppCompatActivity {
    private EditText et_inputbox;
    private Button btn_search;
    private TextView searchStatus;
    private ListView lv_rst;
    /**
     * Created with the first batch of results and kept afterwards. It is bound to srList itself,
     * so later changes to that list need only notifyDataSetChanged.
     */
    private search_result_Adapter srAdapter = null;
    private ArrayList<search_result_item> srList = new ArrayList<>();
    /**
     * Past keywords joined by "|", newest first, and mirrored under "fzSearchKey" by saveKeyWords.
     */
    private String histroyKeyWords = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_house);
        et_inputbox = findViewById(R.id.search_keyword);
        btn_search = findViewById(R.id.btn_do_search);
        searchStatus = findViewById(R.id.search_status_txt);
        lv_rst = findViewById(R.id.result_list);

        addEvents();

        showSoftInputFromWindow(et_inputbox);
        initHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops search and status messages still queued, so none of them touches views after the
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void addEvents(){
        et_inputbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Go action starts a search. Returning false lets the editor carry on
                // with its default handling of the action.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
                return false;
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });

        lv_rst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Message msg = Message.obtain();
                msg.what = 3;
                // The list position is boxed into msg.obj and used as an index into srList in case
                // 3.
                msg.obj = position;
                handler.sendMessage(msg);
            }
        });
    }
    @SuppressLint("ResourceType")
    private void initHistory(){
        // An empty string means there is no history, so the tag area keeps whatever the layout
        // shows.
        this.histroyKeyWords = getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE).getString("fzSearchKey", "");
        if(histroyKeyWords.equals(""))return;
        // The bar is escaped because split takes a regex. For example, "a|b|c" gives three tags,
        // newest first.
        String data[] = histroyKeyWords.split("\\|");
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.setMargins(10,10,10,10);

        fzFlowLayout flowLayout = findViewById(R.id.history_keywords);
        // Cleared so that a second call does not append duplicate tags.
        flowLayout.removeAllViews();
        // At most eight tags are shown, though the stored string keeps every keyword.
        for(int i = 0; i < Math.min(data.length, 8);++i){
            View vContent = getLayoutInflater().inflate(R.layout.fz_flow_layout, null);
            TextView tvContent = vContent.findViewById(R.id.tv_content);
            tvContent.setText(data[i]);
            flowLayout.addView(vContent, marginLayoutParams);

            // Copied into a final local so the listener keeps this tag's index rather than the
            // loop variable.
            final int key_idx = i;
            tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    et_inputbox.setText(data[key_idx]);
                    et_inputbox.setSelection(data[key_idx].length());
                    //do search
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    hideSoftKeyBoard(et_inputbox);
                }
            });
        }
    }

    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the keyboard has a target view. Flag 0 asks for the keyboard
        // without forcing it.
        inputManager.showSoftInput(editText, 0);
    }

    public void hideSoftKeyBoard(EditText et_k){
        InputMethodManager imm = (InputMethodManager) et_k.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_k.getWindowToken(),0); //隐藏键盘
    }


    /**
     * Returns true only when the keyword is prepended to a non-empty history, so the first keyword
     * ever stored returns false. A keyword found anywhere in the stored string, even inside a
     * longer one, is not added again. The string is written back in either case.
     */
    public boolean saveKeyWords(String nK){
        boolean bNewK = false;
        if(this.histroyKeyWords.equals("")) this.histroyKeyWords = nK;
        else if(this.histroyKeyWords.indexOf(nK) == -1) {
            this.histroyKeyWords = nK + "|" + this.histroyKeyWords;
            bNewK = true;
        }

        SharedPreferences.Editor editor = this.getSharedPreferences(GlobalVariable.g_local_cache, MODE_PRIVATE).edit();
        editor.putString("fzSearchKey", this.histroyKeyWords);
        editor.apply();
        return bNewK;
    }

    public void doSearch(){

        // The old results are cleared before the keyword is checked, so a rejected keyword still
        // empties the list.
        srList.clear();
        if(srAdapter != null) srAdapter.notifyDataSetChanged();
        String search_key = et_inputbox.getText().toString();
        Message msg = Message.obtain();
        msg.what = 9;
        // Empty and one-character keywords only raise a toast through code 9, and no request is
        // sent.
        if(search_key.length() < 2) {
            msg.obj = "关键字字数太少！";
            handler.sendMessage(msg);
            return;
        }
        searchStatus.setText("搜索中,请稍候...");
        // Saved before the request is sent, so the keyword stays in history even if the search
        // fails. The returned flag is sent to the server as benewkey, 1 or 0.
        boolean bNewKeyWords = saveKeyWords(search_key);
        // The history block is hidden once a search is made. Only initHistory, which runs in
        // onCreate, fills the tags.
        findViewById(R.id.histroy__keywords_block).setVisibility(View.GONE);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30 , TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(GlobalVariable.fzBaseApi + "search/search?keyword="+ Uri.encode(search_key) + "&oid=" + GlobalVariable.userid + "&benewkey=" + (bNewKeyWords?1:0))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(4, "网络延迟,请稍后再试！").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try{
                    JSONObject json = new JSONObject(response.body().string());
                    // Any nonzero state counts as a failure. A missing key or a malformed body
                    // throws and falls into the catch below.
                    if(json.getInt("state") != 0){
                        handler.obtainMessage(4, "搜索失败，请稍后再试！").sendToTarget();
                        return;
                    }
                    JSONArray data = json.getJSONArray("data");

                    int nSize = data.length();
                    if(nSize == 0) { handler.obtainMessage(4, "未搜索到相关房源.").sendToTarget(); return; }
                    ArrayList<search_result_item> found = new ArrayList<>();

                    for(int i=0; i < nSize; ++i){
                        JSONObject jobj = data.getJSONObject(i);
                        String communityName = jobj.getString("communityName");
                        // A non-empty community name is bracketed and placed before the building
                        // name, giving "[X]Y". An empty one is left out.
                        if(!communityName.equals(""))
                            communityName = "[" + communityName + "]";
                        String huxing = communityName + jobj.getString("buildingName");
                        String str2show = "";
                        int key_len = search_key.length();
                        int nLastKeyPos = 0;
                        // The last start index at which the keyword still fits. When the text is
                        // shorter than the keyword, this is negative, the loop is skipped, and the
                        // whole text is grey.
                        int nMaxCompareLen = huxing.length() - key_len;

                        // 关键字标红，其余文字灰色
                        for(int j = 0;j <= nMaxCompareLen;++j){
                            if(search_key.compareTo(huxing.substring(j,j + key_len)) == 0){
                                str2show += "<font color='#424242'>" + huxing.substring(nLastKeyPos,j) + "</font>";
                                str2show += "<font color='#e50213'>" + search_key + "</font>";
                                nLastKeyPos = j + key_len;
                                j = nLastKeyPos -1;
                            }
                        }
                        // Adds the grey text after the last match. It is skipped when a match ends
                        // the text.
                        if(nLastKeyPos <= huxing.length() - 1)
                            str2show += "<font color='#424242'>" + huxing.substring(nLastKeyPos) + "</font>";

                        int nStatusCode = jobj.getInt("statusCode");
                        // Status codes of 3 and above get a blue "#statusName," prefix ahead of
                        // the highlighted name.
                        if (nStatusCode >= 3){
                            str2show = "<font color='#528ae1'>#" + jobj.getString("statusName")  + ",</font>" + str2show;
                        }

                        // Results are gathered apart from srList, which the adapter holds; code 2 adds
                        // them to srList on the main thread.
                        found.add(new search_result_item(jobj.getString("fzID"), str2show, jobj.getInt("buildingType"), nStatusCode));
                    }
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = found;
                    handler.sendMessage(msg);
                }catch (Exception e) {
                    handler.obtainMessage(4, "搜索数据异常!").sendToTarget();
                }

            }
        });



    }

    /**
     * Built while the activity is constructed on the main thread, so its messages are handled on
     * the main looper.
     */
    public Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    //do search
                    doSearch();
                    searchStatus.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    searchStatus.setText((String) msg.obj);
                    break;
                case 9:
                    Toast.makeText(getApplicationContext() , (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    searchStatus.setVisibility(View.GONE);
                    // The adapter holds this same list, so adding to it and then notifying updates
                    // the rows in place.
                    srList.addAll((ArrayList<search_result_item>) msg.obj);
                    if(srAdapter == null){
                        srAdapter = new search_result_Adapter(SearchHouseActivity.this, R.layout.search_result_item, srList);
                        lv_rst.setAdapter(srAdapter);
                    }
                    srAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    // srList is in the same order as the rows, so the clicked position picks the
                    // matching item.
                    int nIdx = (Integer) msg.obj;
                    search_result_item item = srList.get(nIdx);
                    Intent mIntent = new Intent(getApplicationContext(), Detail123Activity.class);
                    mIntent.putExtra("fzID", item.getFzID());
                    mIntent.putExtra("buildingType", item.getbType());
                    startActivity(mIntent);
                    break;
            }

        }

    };
}
