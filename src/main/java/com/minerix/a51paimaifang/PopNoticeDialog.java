/*
 * Shows a consent dialog that cannot be closed by touching outside it. Two links open the user
 * agreement activity and the privacy page in the web activity, leaving the dialog up. Reject
 * reports false to the listener and dismisses; agree first requires the checkbox to be ticked,
 * then reports true and dismisses.
 */
package com.minerix.a51paimaifang;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * 自定义一个Dialog
 */
public class PopNoticeDialog extends Dialog implements View.OnClickListener {
    //定义上下文对象
    Context mContext;
    //定义回调事件，用于dialog的点击事件
    private PopNoticeDialog.OnCloseListener listener;
    /**
     * The listener is called on reject and agree, so it must be non-null before either button is
     * tapped.
     */
    public PopNoticeDialog(@NonNull Context context, PopNoticeDialog.OnCloseListener listener) {
        super(context, R.style.popnoticedialog);
        this.mContext = context;
        this.listener = listener;
    }
    //自定义布局
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_pop_notice);

        //点击外部不可以dismiss
        setCanceledOnTouchOutside(false);
        ((TextView) this.findViewById(R.id.tips_1)).setText("欢迎使用51拍卖房服务！\n请务必认真阅读、充分理解用户协议和隐私政策各条款。为了更好地服务于您，我们需要收集、使用你的操作日志、当前所在城市、所在城市等基本信息。您随时可以阅读完整版的用户协议（首页->帮助答疑->用户协议）和隐私政策（首页->帮助答疑->隐私政策）:");
        // All four views share this dialog's onClick, which tells them apart by id.
        this.findViewById(R.id.tips_up).setOnClickListener(this);
        this.findViewById(R.id.tips_ys).setOnClickListener(this);
        this.findViewById(R.id.tips_reject).setOnClickListener(this);
        this.findViewById(R.id.tips_agree).setOnClickListener(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            // Opens the agreement screen with docType "up"; the dialog is not dismissed.
            case R.id.tips_up:
                intent = new Intent (mContext, UserProtocolActivity.class);
                intent.putExtra("docType", "up");
                mContext.startActivity(intent);
                break;
            case R.id.tips_ys:
                // Passes the page address and the beweb flag as extras for the web activity to
                // read.
                intent = new Intent (mContext, ThirdWebActivity.class);
                intent.putExtra("url", "https://www.house-portal.example/userysforapp.html");
                intent.putExtra("beweb", true);
                mContext.startActivity(intent);
                break;
            // The listener gets false before dismiss, so it still sees the dialog open.
            case R.id.tips_reject:
                listener.onClick(this, false);
                this.dismiss();
                break;
            case R.id.tips_agree:
                // Agree does nothing but show a toast until the checkbox is ticked, keeping the
                // dialog open.
                if (!((CheckBox)this.findViewById(R.id.checked)).isChecked()) {
                    Toast.makeText(mContext, "请先勾选我已阅读用户协议与隐私政策", Toast.LENGTH_LONG).show();
                    break;
                }
                // Reports consent, then closes the dialog.
                listener.onClick(this, true);
                this.dismiss();
                break;
        }
    }

    /**
     * The single callback carries the dialog and whether the user agreed.
     */
    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean beAgree);
    }
}
