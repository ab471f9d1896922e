/*
 * Shows one numbered item: it reads the "title", "content" and "sn" extras from the launching
 * intent and puts them into three TextViews. The content view scrolls its own text, so long
 * content fits inside the layout.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TitleContentItemActivity extends AppCompatActivity {
    private TextView tv_SortNum;
    private TextView tv_title;
    private TextView tv_content;
    private String title;
    private String content;
    private int sortNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_content_item);

        tv_SortNum = findViewById(R.id.sort_num);
        tv_title = findViewById(R.id.txt_title);
        tv_content = findViewById(R.id.txt_content);

        // 获取传递的参数
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        title = bundle.getString("title");
        content = bundle.getString("content");
        // Bundle.getInt gives 0 when "sn" is absent, so such an item shows the number 0.
        sortNum = bundle.getInt("sn");

        tv_SortNum.setText(String.format("%d", sortNum));
        tv_title.setText(title);

        tv_content.setText(content);
        // ScrollingMovementMethod lets the TextView scroll its text inside its own bounds without
        // a ScrollView.
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());

    }
}
