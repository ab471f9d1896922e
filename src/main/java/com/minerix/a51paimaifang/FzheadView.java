/*
 * Controls the shared page header: the location and avatar buttons, an optional share button and a
 * message indicator. An Activity must be passed to the constructor, because every lookup casts the
 * context to Activity. The layout must contain locationclick, headerclick and msgcntslot. init
 * must run before setMsgTips, because it fills in the views that setMsgTips changes. One click
 * handler serves every button and routes each id to a screen or to the share callback.
 */
package com.minerix.a51paimaifang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

public class FzheadView implements View.OnClickListener {
    private static final String TAG = "fzhead";
    public LinearLayout locationbtn;
    public ImageView uheaderbtn;
    public ImageView tv_msgcnt;
    Context mContext;

    public interface fzNavInterface{
        void onShareClick();
    }

    private fzNavInterface navInterface = null;

    public FzheadView(Context context){
        mContext = context;
    }

    public FzheadView init(){
        locationbtn = ((Activity)mContext).findViewById(R.id.locationclick);
        uheaderbtn = ((Activity)mContext).findViewById(R.id.headerclick);
        tv_msgcnt = ((Activity)mContext).findViewById(R.id.msgcntslot);
        locationbtn.setOnClickListener(this);
        uheaderbtn.setOnClickListener(this);

        return this;
    }

    /**
     * Works without init. It stores the callback, then shows header_ishare and wires it to
     * onClick, which calls the callback.
     */
    public void showIShare(fzNavInterface listener){
        navInterface = listener;
        ImageView ishare = ((Activity)mContext).findViewById(R.id.header_ishare);
        ishare.setVisibility(View.VISIBLE);
        ishare.setOnClickListener(this);
    }

    /**
     * Shows the message dot only when the global count is positive. The avatar changes only when
     * g_userInfo has a non-empty "header" URL; a missing key is caught and leaves the current
     * image.
     */
    public void setMsgTips() {
        tv_msgcnt.setVisibility(GlobalVariable.g_msgCounts > 0 ? View.VISIBLE : View.GONE);
        try {
            String userHeader = GlobalVariable.g_userInfo.getString("header");
            if (!userHeader.equals("")) {
                Glide.with((Activity) mContext).load(userHeader).into(uheaderbtn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Class<?> cls=null;
        switch (v.getId()){
            case R.id.locationclick:
                cls = PersonFocurActivity.class;
                break;
            case R.id.headerclick:
                cls = PersonActivity.class;
                break;
            //分享
            case R.id.header_ishare:
                // Reached only after showIShare has registered the button, so navInterface has
                // been set by then.
                navInterface.onShareClick();
                return;
            default:
                return;
        }
        if(cls==null){
            return;
        }
        Intent intent = new Intent(mContext, cls);
        mContext.startActivity(intent);
    }
}
