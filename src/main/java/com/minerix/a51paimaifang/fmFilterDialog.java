/*
 * Drives a filter picker for the host activity: a full-width dialog at the bottom of the screen
 * that lists fmFilterItem options, wired to the area, metro and school controls in the activity's
 * own filter bar. The context has to be an Activity containing those bar views, because the
 * constructor looks them up there. Callers set the listener, load items with setFItemList, then
 * call show. Every pick, bar click and cancelled price list is passed on to the one
 * filterBarItemClick listener.
 */
package com.minerix.a51paimaifang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class fmFilterDialog extends Dialog  implements AdapterView.OnItemClickListener, View.OnClickListener {

    // filter 点击接口
    filterBarItemClick filterlistener = null;

    // 过滤对话框的item list view
    ListView lv_fm_items = null;

    // 小区不多需要提示的textview
    TextView tv_no_focur_area = null;

    // 过滤选项列表
    ArrayList<fmFilterItem> filterItemList = new ArrayList<fmFilterItem>();

    // 过滤选项列表的adapter
    private fmFilterAdapter filterAdapter = null;

    // bar
    // 下拉bar层
    public LinearLayout ll_bar_area = null;
    // 区域标题textview
    private TextView tv_area_title = null;

    // 过滤地铁学校选择
    public RadioGroup rg_rbs = null;
    public RadioButton rb_bar_metro = null;
    public RadioButton rb_bar_school = null;

    // 区域、价格 标志
    boolean bePrice = false;

    // 所在activity，用于查找bar上的控件
    Context mContext;

    // 判断是否选择item
    boolean beSelItem = false;

    // 初始化过滤dialog过滤条件
    public fmFilterDialog(Context context) {
        // The theme comes from R.style.fmFilterDialogStyle; the window changes below then stretch
        // the dialog across the width and pin it to the bottom.
        super(context, R.style.fmFilterDialogStyle);
        mContext = context;

        // fmFilterAdapter中是否需要设置区域选中标志
        fmFilterItem.beTitle = false;

        // 去掉窗口内边距
        Window window=this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置母模块宽度为全屏
        android.view.WindowManager.LayoutParams lp=window.getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT; //如果不设置宽度，会出现左右不充满屏幕的现象
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM; //显示在底部
        window.setAttributes(lp);

        // Binds the activity's bar views now, before the dialog has its own content view.
        initView();
    }

    // 初始化dialog控件
    private void initView() {
        // 下拉bar层
        ll_bar_area = ((Activity) mContext).findViewById(R.id.filter_bar_area);
        ll_bar_area.setOnClickListener(this);
        // 区域标题
        tv_area_title = ((Activity) mContext).findViewById(R.id.fb_area_title);
        // 地铁按钮
        rb_bar_metro = ((Activity) mContext).findViewById(R.id.filter_bar_metro);
        rb_bar_metro.setOnClickListener(this);
        // 学校按钮
        rb_bar_school = ((Activity) mContext).findViewById(R.id.filter_bar_school);
        rb_bar_school.setOnClickListener(this);
        // 地铁，学校按钮层
        rg_rbs = ((Activity) mContext).findViewById(R.id.rg_rbs);
    }

    // 设置dialog的点击响应接口
    public void setItemClickListener(filterBarItemClick listener) {
        this.filterlistener=listener;
    }

    // 设置filter dialog中的具体内容
    public void setFItemList(ArrayList<fmFilterItem> itemList, boolean beprice) {
        // A null list leaves the previous items and mode in place and only shows a "please wait"
        // toast.
        if (itemList == null) {
            Toast.makeText(mContext, "请稍后...", Toast.LENGTH_SHORT).show();
            return;
        }

        this.bePrice = beprice;

        // The list is changed in place because the adapter holds this same ArrayList object.
        filterItemList.clear();
        filterItemList.addAll(itemList);
    }

    // 学校选择之后，还原区域title默认值
    public void resetItemTitle() {
        tv_area_title.setText("选择区域");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fm_filter_dialog);

        // 第一次启动dialog创建lv_fm_items
        if (lv_fm_items == null) {
            // These views are looked up once. Later onCreate calls only notify the adapter.
            lv_fm_items = findViewById(R.id.fm_filter_dlg);
            lv_fm_items.setOnItemClickListener(this);

            tv_no_focur_area = findViewById(R.id.no_focur_area);
        }

        if (filterAdapter == null) {
            filterAdapter = new fmFilterAdapter(getContext(), R.layout.fm_filter_item, filterItemList);
            lv_fm_items.setAdapter(filterAdapter);
        }
        
        filterAdapter.notifyDataSetChanged();
    }

    // 展示dialog
    @Override
    public void show() {
        super.show();

        // With fewer than two items in an area list, the list is hidden and the notice view is
        // shown. For example, one item with bePrice false shows the notice, while a price list is
        // always shown. super.show() creates the dialog first, so lv_fm_items is set by this
        // point.
        boolean beEnable = filterItemList.size() < 2 && !bePrice;
        lv_fm_items.setVisibility(beEnable ? View.GONE : View.VISIBLE);
        tv_no_focur_area.setVisibility(beEnable ? View.VISIBLE : View.GONE);
    }

    // 关闭dialog
    @Override
    protected void onStop() {
        super.onStop();

        // 判断当前的窗口是否因为点击了item而关闭
        if (! beSelItem && bePrice) {
            filterlistener.onFilterItemClick(0);
        }
        beSelItem = false;
    }

    // 定义片区选择的回调接口
    public interface filterBarItemClick {
        /**
         * Receives the picked list position, or 0 when a price list is closed without a pick.
         */
        void onFilterItemClick(int index);
        void onBarAreaClick(View view);
        void onBarMetroClick(View view);
        void onBarSchoolClick(View view);
    };

    // item 点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onStop clears beSelItem again, so a later close without a pick reports position 0.
        beSelItem = true;

        // Only area picks change the bar title; price picks leave it unchanged.
        String areaName = filterItemList.get(position).getStrName();
        if (! bePrice)
        {
            tv_area_title.setText(areaName);
        }

        // 下拉bar的学校按钮退选: opening the area list turned the school filter off, while a metro
        // choice stays in the list's filter with the area or the price order, so it stays checked.
        if (!bePrice && rb_bar_school.isChecked()) {
            rg_rbs.clearCheck();
        }

        // 刷新选项列表
        filterAdapter.notifyDataSetChanged();

        // 回调activity的onFilterItemClick函数
        filterlistener.onFilterItemClick(position);
    }

    // 处理下拉bar的区域/地铁/学校按钮的点击事件
    @Override
    public void onClick(View view) {
        // Clicks on the three bar controls go straight to the listener, so setItemClickListener
        // must be called before the bar is used.
        switch (view.getId()) {
            case R.id.filter_bar_area:
                // 处理filter中的下拉项
                filterlistener.onBarAreaClick(view);
                break;
            case R.id.filter_bar_metro:
                filterlistener.onBarMetroClick(view);
                break;
            case R.id.filter_bar_school:
                // 选择学校时，还原区域title默认值
                resetItemTitle();
                // The title is reset before school is checked, so the bar no longer shows an area
                // that the school filter replaces.
                rb_bar_school.setChecked(true);
                filterlistener.onBarSchoolClick(view);
                break;
        }
    }
}
