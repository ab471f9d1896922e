/*
 * Shows finished listings in two tabs: one holds results for group "3", grouped under day
 * headings, and the other holds results for group "4" as a flat list. Each tab loads one 20-row
 * page at a time by POSTing the page index and the current filters to "fm/endedlist". A separate
 * GET fetches the county names and ids that drive the area filter. Each page reply is handed to
 * the main thread through `handler`, where `praseJsonByPost` stages the rows in the tmp lists.
 * `praseJsonByPost` then sends message 3 or 1, and `handler` moves the staged rows into the
 * adapter-backed lists. `reInitDataList` has to run before a reload after any filter change, so
 * that page counters, staged rows and pending calls all start fresh.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for filter-bar callbacks, tab clicks, row clicks and list scrolling,
 * so all of these share the fields below.
 */
public class sbcOveredActivity extends AppCompatActivity implements fmFilterDialog.filterBarItemClick, View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	public GlobalVariable gvObject;
	fzUtils util = new fzUtils();
	private AdapterView.OnItemClickListener itemClick;
	private Toast loading;
	FzheadView fzHead;
	private ImageView nav_status_with;
	private TextView statuswith36, statuswith457;
	private ListView lv_houseList_36, lv_houseList_457;
	private RelativeLayout rl_no_data;
	private boolean beCurStatuswith36 = true;
	private house_list_Adapter hl36Adapter = null, hl457Adapter = null;
	private List<house_list_item> hi36List = new ArrayList<>();
	/**
	 * Holds one staging bucket per day heading for the group-3 tab. The buckets are never cleared
	 * between pages, so message 3 rebuilds `hi36List` from everything loaded so far.
	 */
	private List<house_list_item>[] tmp36ArrList = null;

	private List<house_list_item> hi457List = new ArrayList<>(), tmp457List = new ArrayList<>();
	/**
	 * Each tab keeps the row count of its last page and the next page index. Starting the count at
	 * 20 lets the first load pass the "fewer than 20 means no more" check in `loadHouseList`.
	 */
	private int lastPageCnts0 = 20, pageIndex0 = 1, lastPageCnts1 = 20, pageIndex1 = 1;
	/** Each tab's page request in flight (0: group 3, 1: group 4), null when none. */
	private Call[] listCalls = new Call[2];
	//分类
	fmFilterDialog fzFilterBar;
	/**
	 * Index 0 is the "选择区域" placeholder, and entry i+1 lines up with `filter_county_list[i+1]`, so
	 * a dialog item number can index both lists.
	 */
	ArrayList<fmFilterItem> filterAreaList = null;
	int filter_area_index = 0;
	int[] filter_county_list = null;
	boolean filter_be_metro = false, filter_be_school = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbc_overed);

		// One toast is reused for every page load. `loadHouseList` shows it, and both network
		// callbacks cancel it.
		loading = Toast.makeText(this, "加载中...", Toast.LENGTH_LONG);
		loading.setGravity(Gravity.CENTER, 0, 0);
		gvObject = (GlobalVariable) getApplication();
		fzHead = new FzheadView(this).init();
		nav_status_with = findViewById(R.id.nav_status_with);
		statuswith36 = findViewById(R.id.statuswith36);
		statuswith457 = findViewById(R.id.statuswith457);
		statuswith36.setOnClickListener(this);
		statuswith457.setOnClickListener(this);

		rl_no_data = findViewById(R.id.hl_no_result);
		lv_houseList_36 = findViewById(R.id.house_list_with36);
		lv_houseList_457 = findViewById(R.id.house_list_with457);
		lv_houseList_36.setOnItemClickListener(this);
		lv_houseList_36.setOnScrollListener(this);
		lv_houseList_457.setOnItemClickListener(this);
		lv_houseList_457.setOnScrollListener(this);

		hl36Adapter = new house_list_Adapter(this, R.layout.house_list_item, hi36List);
		lv_houseList_36.setAdapter(hl36Adapter);
		hl457Adapter = new house_list_Adapter(this, R.layout.house_list_item, hi457List);
		lv_houseList_457.setAdapter(hl457Adapter);

		// `praseJsonByPost` writes bucket indices 0 through 7, so `titleGroup` needs at least
		// eight entries for that to work.
		tmp36ArrList = new ArrayList[GlobalVariable.titleGroup.length];
		for (int i = 0; i < GlobalVariable.titleGroup.length; i++) {
			tmp36ArrList[i] = new ArrayList<>();
		}
		//分类
		fzFilterBar = new fmFilterDialog(this);
		fzFilterBar.setItemClickListener(this);
		filter_county_list = new int[1];    //[0]=0;默认所有县市
		filter_county_list[0] = 0;
		// Opening on the group-3 tab starts its first page load, because its list is still empty.
		showStatusWith36();
		loadCountyList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fzHead.setMsgTips();
		// When the refresh flag is set, the filters go back to "all counties", both tabs are
		// cleared, and the current tab reloads from page 1. The county list is also refetched.
		if (GlobalVariable.beRefreshPage[6]) {
			GlobalVariable.resetBeRefreshPage(0);
			filter_area_index = 0;    //分类
			filter_county_list = new int[1];    //[0]=0;默认所有县市
			filter_county_list[0] = 0;
			fzFilterBar.resetItemTitle();
			reInitDataList();
			loadHouseList();
			loadCountyList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any posted `praseJsonByPost` runs and pending messages, so no reply touches the
		// views after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.statuswith36:
				showStatusWith36();
				break;
			case R.id.statuswith457:
				showStatusWith457();
				break;
		}
	}

	public void showStatusWith36() {
		beCurStatuswith36 = true;
		statuswith457.setPadding(0, 0, 0, 0);
		statuswith457.setBackgroundResource(R.color.hi_flag_yellow);
		lv_houseList_457.setVisibility(View.GONE);
		statuswith36.setPadding(0, 0, 0, 2);
		statuswith36.setBackgroundResource(R.drawable.statustype_stroke);
		lv_houseList_36.setVisibility(View.VISIBLE);
		nav_status_with.setImageResource(R.mipmap.icon_overbanner_factory0);
		// Loads only when the tab is empty, so switching back and forth keeps pages already
		// loaded. A tab whose reply was dropped while hidden stays empty and reloads here.
		if (hi36List.size() == 0)
			loadHouseList();
	}

	public void showStatusWith457() {
		beCurStatuswith36 = false;
		statuswith36.setPadding(0, 0, 0, 0);
		statuswith36.setBackgroundResource(R.color.status_with457);
		lv_houseList_36.setVisibility(View.GONE);
		statuswith457.setPadding(0, 0, 0, 2);
		statuswith457.setBackgroundResource(R.drawable.statustype2_stroke);
		lv_houseList_457.setVisibility(View.VISIBLE);
		nav_status_with.setImageResource(R.mipmap.icon_overbanner_factory);
		if (hi457List.size() == 0)
			loadHouseList();
	}

	///////////////////////////////////////////start filter////////////////////////////////////
	private void loadCountyList() {
		String url;
		int gpsCityID;
		// If the user info has no `gpsCityId`, the county request is skipped and message 9 shows
		// the error toast instead.
		try {
			gpsCityID = GlobalVariable.g_userInfo.getInt("gpsCityId");
		} catch (Exception ex) {
			Message msg = Message.obtain();
			msg.what = 9;
			msg.obj = "读取地区信息失败！";
			handler.sendMessage(msg);
			return;
		}
		OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
		url = GlobalVariable.fzBaseApi + "focus/focurcounties?oid=" + GlobalVariable.userid + "&gpscity=" + gpsCityID;
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {   //请求失败，在此处理相关逻辑
				Log.e("TAG", Thread.currentThread().getName() + "结果  " + e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Runs on OkHttp's callback thread, not through `handler`.
				praseCountyList(response.body().string());
			}
		});
	}

	/**
	 * A nonzero `state` only shows the server message, and the previous filter lists stay as they
	 * were.
	 */
	public void praseCountyList(String body) {
		try {
			JSONObject obj = new JSONObject(body);
			int state = obj.getInt("state");

			if (state != 0) {
				Message msg = Message.obtain();
				msg.what = 9;
				msg.obj = obj.getString("message");
				handler.sendMessage(msg);
			} else {
				//初始
				JSONArray namesArr = obj.getJSONArray("names");
				JSONArray idsArr = obj.getJSONArray("ids");

				filterAreaList = new ArrayList<>();
				filterAreaList.add(new fmFilterItem("选择区域"));
				int countys = namesArr.length();
				// Builds the lists so that index 0 means all counties. For example, names
				// ["A","B"] with ids [11,12] give `filterAreaList` [placeholder, A, B] and
				// `filter_county_list` [0, 11, 12], so picking item 2 sends countyid 12.
				filter_county_list = new int[countys + 1];
				filter_county_list[0] = 0;    //默认所有县市
				for (int i = 0; i < countys; i++) {
					filterAreaList.add(new fmFilterItem((String) namesArr.get(i)));
					filter_county_list[i + 1] = (int) idsArr.get(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets both tabs at once, whichever tab is shown, and scrolls the current list to the top.
	 */
	public void reInitDataList() {
		pageIndex0 = 1;
		lastPageCnts0 = 20;
		// A fresh array makes every reply still in flight fail the identity check in
		// `praseJsonByPost`, so rows fetched under old filters are never added.
		listCalls = new Call[2];
		hi36List.clear();
		for (int i = 0; i < tmp36ArrList.length; i++) {
			tmp36ArrList[i].clear();
		}
		hl36Adapter.notifyDataSetChanged();

		pageIndex1 = 1;
		lastPageCnts1 = 20;
		hi457List.clear();
		tmp457List.clear();
		hl457Adapter.notifyDataSetChanged();
		returnToTop();
	}

	public void loadHouseList() {
		//无区域列表
		if (filter_area_index >= filter_county_list.length)
			return;
		// Loads the next page for the tab that is shown right now.
		int lastPageCnts;
		final int pageIndex;
		if (beCurStatuswith36) {
			lastPageCnts = lastPageCnts0;
			pageIndex = pageIndex0;
		} else {
			lastPageCnts = lastPageCnts1;
			pageIndex = pageIndex1;
		}
		// A short last page ends paging. For example, if page 3 returned 13 rows, `lastPageCnts`
		// is 13 and every later call only shows the toast, until `reInitDataList` puts 20 back.
		if (lastPageCnts < 20) {
			Toast.makeText(this, "没有数据了.", Toast.LENGTH_SHORT).show();
			return;
		}
		// The tab's page asked for is still coming: asking again would bring the same rows twice.
		final int tab = beCurStatuswith36 ? 0 : 1;
		if (listCalls[tab] != null)
			return;
		loading.show();
		OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
		String url = GlobalVariable.fzBaseApi + "fm/endedlist";
		// The `sgroup` value picks the tab's data, "3" for the first tab and "4" for the second.
		// The countyid comes from the selected area index, and 0 is used for all counties.
		RequestBody requestBody = new FormBody.Builder()
				.add("pi", "" + pageIndex)
				.add("property", "2")
				.add("sgroup", beCurStatuswith36 ? "3" : "4")

				.add("focurlist", fzUtils.formatFocurList(GlobalVariable.focurCityList))
				.add("fzterminal", GlobalVariable.fzterminal)
				.add("countyid", "" + filter_county_list[filter_area_index])
				.add("bemetro", "" + (filter_be_metro ? 1 : 0))
				.add("onlyschool", "" + (filter_be_school ? 1 : 0))
				.build();
		Request request = new Request.Builder().url(url).post(requestBody).build();
		// The call is stored before it is enqueued, so the check in `praseJsonByPost` can match
		// it.
		Call call = listCalls[tab] = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {   //请求失败，在此处理相关逻辑
				// A failed call still goes through `praseJsonByPost` with a null body, so
				// `listCalls[tab]` gets cleared and a later scroll or tab switch can retry.
				loading.cancel();
				handler.post(() -> praseJsonByPost(call, tab, null));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				loading.cancel();
				String body = response.body().string();
				handler.post(() -> praseJsonByPost(call, tab, body));
			}
		});

	}

	private void praseJsonByPost(Call call, int tab, String body) {
		// Runs on the main thread, so only one thread touches the lists and page counters. A reply
		// from before a filter change, or for the tab no longer shown, is dropped, and that tab asks
		// for the page again.
		if (call != listCalls[tab])
			return;
		listCalls[tab] = null;
		if (body == null || tab != (beCurStatuswith36 ? 0 : 1))
			return;

		try {
			JSONObject obj = new JSONObject(body);
			int state = obj.getInt("state");
			if (state != 0) {
				Message msg = Message.obtain();
				msg.what = 9;
				msg.obj = obj.getString("message");
				handler.sendMessage(msg);
			} else {
				JSONArray data = obj.getJSONArray("data");
				int pageCount = data.length();
				// Entry i is the end of day -i at 23:59, as given by `util.deltaDay`. It is filled
				// only for the group-3 tab, the only tab that buckets by day.
				String[] timeLine = new String[8];
				// The tab that sent the request is the current one, checked above.
				if (beCurStatuswith36) {
					lastPageCnts0 = pageCount;
					pageIndex0++;
					for (int i = 0; i < timeLine.length; i++) {
						timeLine[i] = util.deltaDay(0 - i) + " 23:59";
					}
				} else {
					lastPageCnts1 = pageCount;
					pageIndex1++;
				}
				for (int i = 0; i < pageCount; i++) {
					JSONObject jsonObj = data.getJSONObject(i);
					house_list_item tmpItem = util.hliJson(jsonObj);
					if (!beCurStatuswith36) {
						tmp457List.add(tmpItem);
					} else {
						String entime = jsonObj.getString("endTime");
						// Compares the endTime strings directly against the cutoffs, so both must
						// use the same ordered format. Bucket k takes end times after
						// `timeLine[k+1]` and up to `timeLine[k]`. For example, a time after
						// yesterday's 23:59 and up to today's 23:59 goes to bucket 0.
						if (entime.compareTo(timeLine[1]) > 0 && entime.compareTo(timeLine[0]) <= 0) {
							tmp36ArrList[0].add(tmpItem);      //今天
						} else if (entime.compareTo(timeLine[2]) > 0 && entime.compareTo(timeLine[1]) <= 0) {
							tmp36ArrList[1].add(tmpItem);      //昨天
						} else if (entime.compareTo(timeLine[3]) > 0 && entime.compareTo(timeLine[2]) <= 0) {
							tmp36ArrList[2].add(tmpItem);      //前天
						} else if (entime.compareTo(timeLine[4]) > 0 && entime.compareTo(timeLine[3]) <= 0) {
							tmp36ArrList[3].add(tmpItem);      //3天前
						} else if (entime.compareTo(timeLine[5]) > 0 && entime.compareTo(timeLine[4]) <= 0) {
							tmp36ArrList[4].add(tmpItem);        //4天前
						} else if (entime.compareTo(timeLine[6]) > 0 && entime.compareTo(timeLine[5]) <= 0) {
							tmp36ArrList[5].add(tmpItem);        //5天前
						} else if (entime.compareTo(timeLine[7]) > 0 && entime.compareTo(timeLine[6]) <= 0) {
							tmp36ArrList[6].add(tmpItem);        //6天前
						} else {
							// Bucket 7 takes everything no earlier branch matched. That covers
							// times older than `timeLine[7]` and also times later than today's
							// 23:59 cutoff.
							tmp36ArrList[7].add(tmpItem);        //7天前
						}
					}
				}
				// The items were only staged in the tmp lists here. The shown lists and adapters are
				// changed only in the handler.
				Message msgRefresh = new Message();
				// Message 3 rebuilds the group-3 list from all the buckets, and message 1 appends
				// the group-4 staging list.
				msgRefresh.what = beCurStatuswith36 ? 3 : 1;
				handler.sendMessage(msgRefresh);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void returnToTop() {
		ListView curListView = beCurStatuswith36 ? lv_houseList_36 : lv_houseList_457;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			curListView.smoothScrollToPosition(0);
		} else {
			curListView.setSelection(0);
		} //将content滚动到顶部
	}

	/////////////////////////////////start filter bar///////////////////////////////////////////////////
	public void shouFilterItems() {
		fzFilterBar.show();
	}

	@Override
	public void onFilterItemClick(int nItem) {        //点击菜单，nItem=菜单编号
		fzFilterBar.dismiss();
		// The item number indexes `filter_county_list` directly, since item 0 is the placeholder
		// that maps to county 0.
		filter_area_index = nItem;
		reInitDataList();
		loadHouseList();
	}

	@Override
	public void onBarAreaClick(View v) {
	    // `filterAreaList` stays null until `praseCountyList` has filled it.
	    filter_be_school = false;
		fzFilterBar.setFItemList(filterAreaList, false);
		shouFilterItems();
	}

	@Override
	public void onBarMetroClick(View v) {
		// Turning on the metro filter turns off the school filter but keeps the chosen area, and
		// reloads from page 1.
		filter_be_metro = true;
		filter_be_school = false;
		reInitDataList();
		loadHouseList();
	}

	@Override
	public void onBarSchoolClick(View v) {
		// The school filter also resets the area to "all counties", and the metro flag is cleared.
		filter_be_school = true;
		filter_be_metro = false;
		filter_area_index = 0;
		reInitDataList();
		loadHouseList();
	}
	/////////////////////////////////end filter bar///////////////////////////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String fzID;
		int buildingType;
		house_list_item tmp_hi;
		switch (parent.getId()) {
			case R.id.house_list_with36:
				tmp_hi = hi36List.get(position);
				// Heading rows added by message 3 carry `hGroupTitleFlag` as their id, so tapping
				// them does nothing.
				if (tmp_hi == null || tmp_hi.getFzID().equals(GlobalVariable.hGroupTitleFlag))
					return;
				break;
			case R.id.house_list_with457:
				tmp_hi = hi457List.get(position);
				if (tmp_hi == null)
					return;
				break;
			default:
				return;
		}
		fzID = tmp_hi.getFzID();
		buildingType = tmp_hi.getBuildingType();
		Intent intent = new Intent(parent.getContext(), Detail123Activity.class);
		intent.putExtra("fzID", fzID);
		intent.putExtra("buildingType", buildingType);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Reaching the last row while idle asks for the next page. `loadHouseList` itself
			// turns this away when the list is at its end or a request is still pending.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				//滑动到底自动加载数据
				loadHouseList();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	///////////////////////////////////////////////////////////////////////////////////////////
	public Handler handler = new Handler() {
		//handleMessage为处理消息的方法
		@Override
		public void handleMessage(Message msg) {
			// `handler` is created with the activity on the main thread, so every case here can
			// change the views and the lists.
			switch (msg.what) {
				case 9:
					Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case 1://457
					// The staged rows are cleared only after being appended, so each group-4 row
					// is added once.
					int addCount = tmp457List.size();
					if (addCount > 0) {
						hi457List.addAll(tmp457List);
						hl457Adapter.notifyDataSetChanged();
						tmp457List.clear();
					}
					boolean is_empty = hi457List.size() == 0;
					lv_houseList_457.setVisibility(is_empty ? View.GONE : View.VISIBLE);
					rl_no_data.setVisibility(is_empty ? View.VISIBLE : View.GONE);
					if (!is_empty && addCount == 0)
						Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
					break;
				case 3://36
					// Every bucket gets its heading row, even when the bucket is empty, and its
					// staged rows follow in order.
					int sum36 = 0;
					hi36List.clear();
					for (int i = 0; i < tmp36ArrList.length; i++) {
						hi36List.add(util.getGroupTitleItem(GlobalVariable.titleGroup[i]));
						int listCount = tmp36ArrList[i].size();
						if (listCount > 0) {
							sum36 += listCount;
							hi36List.addAll(tmp36ArrList[i]);
						}
					}
					// When the list holds nothing but the heading rows, it is cleared and the
					// no-data view is shown in its place.
					is_empty = hi36List.size() == tmp36ArrList.length;   //判断有没有内容，也就是有没有对应日期列表
					if (is_empty)
						hi36List.clear();
					hl36Adapter.notifyDataSetChanged();
					lv_houseList_36.setVisibility(is_empty ? View.GONE : View.VISIBLE);
					rl_no_data.setVisibility(is_empty ? View.VISIBLE : View.GONE);
					if (!is_empty && sum36 == 0)
						Toast.makeText(getApplicationContext(), "没有数据了！", Toast.LENGTH_SHORT).show();
					break;

			}
		}
	};
}
