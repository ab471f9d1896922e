/*
 * Shows a dialog that gathers a six-character verification code for an account-destroy request and
 * hands it to the listener. Whether the stored phone is empty decides the layout in onCreate: with
 * a phone, the code row and the get-code button work; without one, a notice shows instead and a
 * fixed code is sent. The get-code button fires the listener once, then only shows a toast,
 * tracked by canContinue. Confirming checks the code length before calling onRequestPermission and
 * hiding the dialog.
 */
package com.minerix.a51paimaifang;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Objects;

/**
 * 自定义一个Dialog
 */
public class PopDestroyAccountDialog extends Dialog implements View.OnClickListener {
    //定义上下文对象
    Context mContext;
    String phone;
    /**
     * Cleared after the first code request; hide() keeps this instance, so it stays false if the
     * same dialog is shown again.
     */
    boolean canContinue = true;
    /**
     * Set in onCreate; it picks the layout there and the code source in onClick.
     */
    boolean bePhoneEmpty;

    TextView tvBtnGetVcode, tvVCode;
    EditText etVCode;
        //定义回调事件，用于dialog的点击事件
    PopDestroyAccountDialog.OnCloseListener listener;

    public PopDestroyAccountDialog(@NonNull Context context, String userPhone, PopDestroyAccountDialog.OnCloseListener listener) {
        super(context, R.style.popdestroyaccountdialog);
        this.mContext = context;
        this.phone = userPhone;
        this.listener = listener;
    }

    //自定义布局
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pop_destroy_account_window);

        //点击外部可以dismiss
        setCanceledOnTouchOutside(true);

        // A null phone is not equal to "", so it is handled as a non-empty phone.
        bePhoneEmpty = Objects.equals(phone, "");
        etVCode = this.findViewById(R.id.user_vcode);
        tvVCode = this.findViewById(R.id.user_no_vcode);
        tvBtnGetVcode = this.findViewById(R.id.btn_get_vcode);
        this.findViewById(R.id.close_pop_wnd).setOnClickListener(this);
        this.findViewById(R.id.do_destroy_account).setOnClickListener(this);
        // Without a phone the get-code button gets no listener, so taps on it do nothing.
        if (!bePhoneEmpty)
            tvBtnGetVcode.setOnClickListener(this);
        ((TextView)this.findViewById(R.id.user_phone)).setText(bePhoneEmpty ? "--" : phone);
        this.findViewById(R.id.ll_vcode).setVisibility(bePhoneEmpty ? View.GONE : View.VISIBLE);
        tvVCode.setVisibility(bePhoneEmpty ? View.VISIBLE : View.GONE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_pop_wnd:
                this.hide();
                break;
            case R.id.btn_get_vcode:
                // First tap asks the listener to send a code and greys the button; later taps only
                // repeat a toast.
                if (canContinue) {
                    listener.onGetVCode();
                    tvBtnGetVcode.setText("请求已发送...");
                    tvBtnGetVcode.setTextColor(mContext.getColor(R.color.c888));
                    canContinue = false;
                } else {
                    Toast.makeText(mContext, "验证码已发送，如未收到，请稍后再试！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.do_destroy_account:
                String vcode;
                if (bePhoneEmpty) {
                    // Six characters, so this placeholder passes the length check below when there
                    // is no phone.
                    vcode = "000000";
                } else {
                    vcode = etVCode.getText().toString();
                }
                // Only the length is checked: "12345" has length 5, so a toast appears and the
                // dialog stays open.
                if (vcode.length() != 6) {
                    Toast.makeText(mContext, "验证码无效!", Toast.LENGTH_LONG).show();
                    break;
                }
                listener.onRequestPermission(vcode);
                // Clears the entry so a reshown dialog starts blank.
                etVCode.setText("");
                this.hide();
                break;
        }
    }

    /**
     * Callbacks from the dialog: onGetVCode on the first get-code tap, onRequestPermission with a
     * code of length 6.
     */
    public interface OnCloseListener {
        void onGetVCode();
        void onRequestPermission(String vcode);
    }
}
