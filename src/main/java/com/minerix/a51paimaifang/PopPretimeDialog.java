/*
 * Shows a dialog with a contact name and up to three phone numbers, and reports in the background
 * that the viewing dialog was opened. onCreate fills the views, makes each non-empty number
 * clickable and then calls recordPretimeOther, which posts user and listing data without waiting
 * and ignores the outcome. A number tap goes through callPhone: if CALL_PHONE is not granted the
 * listener is asked to request it, otherwise the dialer opens with that number. The close button
 * notifies the listener before dismissing.
 */
package com.minerix.a51paimaifang;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 自定义一个Dialog
 */
public class PopPretimeDialog extends Dialog implements View.OnClickListener {
    //定义上下文对象
    Context mContext;
    /**
     * Contact name and numbers are read in onCreate; the three numbers are compared with "", so
     * none may be null.
     */
    String mContactName;
    String mPhone1, mPhone2, mPhone3, mfzID;
    /**
     * Listing type and city id are sent as form fields by recordPretimeOther.
     */
    int mBtype, mCityId;

    //定义回调事件，用于dialog的点击事件
    private PopPretimeDialog.OnCloseListener listener;

    public PopPretimeDialog(@NonNull Context context, String contactName, String tPhone1, String tPhone2, String tPhone3, String fzid, int mbtype, int cityid, PopPretimeDialog.OnCloseListener listener) {
        super(context, R.style.poppretimedialog);
        this.mContext = context;
        this.listener = listener;
        this.mContactName = contactName;
        this.mPhone1 = tPhone1;
        this.mPhone2 = tPhone2;
        this.mPhone3 = tPhone3;
        this.mfzID = fzid;
        this.mBtype = mbtype;
        this.mCityId = cityid;
    }

    //自定义布局
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pop_pretime_window);

        //点击外部‘不’可以dismiss
        setCanceledOnTouchOutside(false);

        this.findViewById(R.id.close_pt_pop_wnd).setOnClickListener(this);

        ((TextView)this.findViewById(R.id.pt_popwnd_contact_name)).setText(mContactName);

        // Phone 1 only gets text and a click handler; its visibility is left to the layout, while
        // 2 and 3 are made visible only when non-empty.
        if (!mPhone1.equals("")) {
            TextView tvPhone1 = this.findViewById(R.id.pt_popwnd_phone1);
            tvPhone1.setText(mPhone1);
            tvPhone1.setOnClickListener(this);
        }
        if (!mPhone2.equals("")) {
            TextView tvPhone2 = this.findViewById(R.id.pt_popwnd_phone2);
            tvPhone2.setText(mPhone2);
            tvPhone2.setOnClickListener(this);
            tvPhone2.setVisibility(View.VISIBLE);
        }
        if (!mPhone3.equals("")) {
            TextView tvPhone3 = this.findViewById(R.id.pt_popwnd_phone3);
            tvPhone3.setText(mPhone3);
            tvPhone3.setOnClickListener(this);
            tvPhone3.setVisibility(View.VISIBLE);
        }

        // Runs on each onCreate, so the report is sent when the dialog is first built.
        recordPretimeOther(); //上传看样申请数据
    }

    /**
     * Builds a form post from global user data and this dialog's listing fields and queues it
     * asynchronously; any exception, such as a missing "phone" key from getString, is swallowed
     * and nothing is sent.
     */
    public void recordPretimeOther() {
        try {
            String saveduid;
            String savedPhone;

            saveduid = GlobalVariable.userid;
            savedPhone = GlobalVariable.g_userInfo.getString("phone");
            // Returns only when both the user id and the phone are empty; if either is set, the
            // post is sent.
            if (saveduid.equals("") && savedPhone.equals("")) return;

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    //定义超时时间
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // Ints become strings through + "", so a city id of 5 is sent as "5".
            FormBody requestBody = new FormBody.Builder()
                    .add("oid", saveduid)
                    .add("phone", savedPhone)
                    .add("fzid", mfzID)
                    .add("cityid", mCityId + "")
                    .add("btype", mBtype + "")
                    .add("fzterminal", GlobalVariable.fzterminal)
                    .build();

            Request.Builder builder = new Request.Builder();
            // The endpoint is the shared API base with the path appended.
            builder.url(GlobalVariable.fzBaseApi + "pretime/upptother");
            Request request = builder.post(requestBody).build();

            //创建一个call对象,参数就是Request请求对象
            Call call = httpClient.newCall(request);

            //请求加入调度，重写onFailure方法和onResponse方法
            call.enqueue(new Callback() {

                // Network failures are ignored; the dialog does not depend on this call.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is never read; closing the response releases its connection.
                    response.close();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Without the permission it only calls listener.onRequestPermission and returns, so the user
     * must tap the number again after granting.
     */
    public void callPhone(String tPhone) { //检查是否已获取电话权限
        try {
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                listener.onRequestPermission();
                return;
            }

            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + tPhone));
            mContext.startActivity(callIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Same permission gate as callPhone, but ACTION_CALL starts the call straight away.
     */
    public void callPhone2(String tPhone) { //检查是否已获取电话权限
        try {
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                listener.onRequestPermission();
                return;
            }

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + tPhone));
            mContext.startActivity(callIntent);
        } catch (Exception ex) {
        }
    }
    /**
     * Number taps only reach here for non-empty numbers, since only those got this listener in
     * onCreate.
     */
    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.close_pt_pop_wnd:
                // The listener runs before dismiss, while the dialog is still showing.
                listener.onClick(this);
                dismiss();
                break;

            case R.id.pt_popwnd_phone1:
                callPhone(mPhone1);
                break;
            case R.id.pt_popwnd_phone2:
                callPhone(mPhone2);
                break;
            case R.id.pt_popwnd_phone3:
                callPhone(mPhone3);
                break;
        }
    }

    /**
     * onClick reports the close button; onRequestPermission is called when CALL_PHONE is not
     * granted.
     */
    public interface OnCloseListener {
        void onClick(Dialog dialog);
        void onRequestPermission();
    }
}
