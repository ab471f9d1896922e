/*
 * Help menu with five rows, each opening one document screen, plus the shared header from
 * FzheadView. The three knowledge rows open OnlineQAActivity with an integer docType of 1, 2 or 3.
 * The user agreement row opens UserProtocolActivity with the string docType "up". The privacy row
 * opens ThirdWebActivity with a fixed URL. onResume refreshes the header's message dot and avatar
 * so they match the global state each time the screen returns.
 */
package com.minerix.a51paimaifang;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class HelpQAActivity extends AppCompatActivity implements View.OnClickListener {
    FzheadView fzHead;
    LinearLayout ll_nk,ll_sm,ll_mzsm,ll_ys,ll_up;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_qa);

        // Needs activity_help_qa to include the header views that init looks up, otherwise setting
        // their click listeners fails.
        fzHead = new FzheadView(HelpQAActivity.this).init();

        ll_nk = findViewById(R.id.normal_knowledge);
        ll_nk.setOnClickListener(this);
        ll_sm = findViewById(R.id.instructions);
        ll_sm.setOnClickListener(this);
        ll_mzsm = findViewById(R.id.mianzeshenming);
        ll_mzsm.setOnClickListener(this);
        ll_ys = findViewById(R.id.ys_protocol);
        ll_ys.setOnClickListener(this);
        ll_up = findViewById(R.id.user_protocol);
        ll_up.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a message count or avatar changed elsewhere
        // appears without recreating the activity.
        fzHead.setMsgTips();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()){
            case R.id.normal_knowledge:
                intent = new Intent(getApplicationContext(), OnlineQAActivity.class);
                // The integer docType values 1, 2 and 3 select which text OnlineQAActivity shows,
                // so the receiver must read them as ints.
                intent.putExtra("docType",1);
                startActivity(intent);
                break;
            case R.id.instructions:
                intent = new Intent(getApplicationContext(), OnlineQAActivity.class);
                intent.putExtra("docType",2);
                startActivity(intent);
                break;
            case R.id.mianzeshenming:
                intent = new Intent(getApplicationContext(), OnlineQAActivity.class);
                intent.putExtra("docType",3);
                startActivity(intent);
                break;
            case R.id.user_protocol:
                intent = new Intent(this,UserProtocolActivity.class);
                // This docType is a String, unlike the int values above, so UserProtocolActivity
                // must read it as a string extra.
                intent.putExtra("docType","up");
                startActivity(intent);
                break;
            case R.id.ys_protocol:
                intent = new Intent(this,ThirdWebActivity.class);
                intent.putExtra("url","https://www.auction-homes.example/userysforapp.html");
                // beweb is passed as a boolean alongside the URL for ThirdWebActivity to read.
                intent.putExtra("beweb",true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
