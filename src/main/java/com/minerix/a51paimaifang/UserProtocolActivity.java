package com.minerix.a51paimaifang;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the user agreement (用户协议) from the raw text resource user_protocol, in the same layout
 * as TitleContentItemActivity. Callers pass the String extra docType "up"; it is the only
 * document shown here, so the extra is not read.
 */
public class UserProtocolActivity extends AppCompatActivity {
    private TextView tv_SortNum;
    private TextView tv_title;
    private TextView tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_content_item);

        tv_SortNum = findViewById(R.id.sort_num);
        tv_title = findViewById(R.id.txt_title);
        tv_content = findViewById(R.id.txt_content);

        // The agreement is a single document, so it has no serial number.
        tv_SortNum.setVisibility(View.GONE);
        // The title is fixed here, since docType is never read.
        tv_title.setText("用户协议");

        tv_content.setText(readProtocol());
        // Lets the text scroll inside the TextView itself.
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Reads res/raw/user_protocol.txt as UTF-8; a read error leaves the content empty.
     */
    private String readProtocol() {
        // The stream is closed by try-with-resources whether the read succeeds or throws.
        try (InputStream in = getResources().openRawResource(R.raw.user_protocol)) {
            // Naming the charset as a string can throw UnsupportedEncodingException, an
            // IOException, so that also ends in the empty text below.
            return new String(fzUtils.inputStreamToByte(in), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
