package com.duowan.groundhog.mctools.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;

/**
 * The signed-in user's account (from UserSettings' box id row): the box id and the YY account
 * bound to it; binding one opens UserBindYYActivity, and the bound account shows on return.
 */
public class UserAccountActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.bind_yy_layout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication app = MyApplication.getInstance();
        ((TextView) findViewById(R.id.box_id)).setText(String.valueOf(app.getBoxId()));
        String yy = app.getYyAccount();
        ((TextView) findViewById(R.id.yy_account)).setText(yy == null || yy.length() == 0
                ? getResources().getString(R.string.user_account_not_bound) : yy);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.bind_yy_layout:
                startActivity(new Intent(this, UserBindYYActivity.class));
                break;
            default:
                break;
        }
    }
}
