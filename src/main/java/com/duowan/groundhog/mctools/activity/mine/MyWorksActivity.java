/*
 * Hosts the logged-in user's works list under a custom action bar that has back and publish
 * buttons. onCreate inflates the action bar view, wires its buttons and replaces the standard bar
 * elements with it. It then places a MineWorksFragment for the logged-in user id into the layout
 * and reports app start to the push agent. openPublish is static and needs only a Context.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.duowan.groundhog.mctools.activity.mycontribute.GuideMeActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.MyContributeActivity;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

public class MyWorksActivity extends AppCompatActivity {
    private MineWorksFragment worksFragment;
    /**
     * A logged-in user goes to the contribute screen once the guide is confirmed, and to the guide
     * first otherwise. Users who are not logged in get the contribute_auth_tips toast, with 3000
     * passed as its duration.
     */
    public static void openPublish(Context context){
        if(MyApplication.getInstance().isLoggedIn()){
            context.startActivity(ContributeUtil.isGuideConfirmed(context)?new Intent(context, MyContributeActivity.class):new Intent(context, GuideMeActivity.class));
        }else {
            ToastUtil.showToast(context.getApplicationContext(), context.getResources().getString(R.string.contribute_auth_tips), 3000);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar mActionBar = getSupportActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.action_bar_my_works, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Captured for the listeners, where this would refer to the listener object.
        final MyWorksActivity self = this;
        mCustomView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });
        mCustomView.findViewById(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtil.onEvent(self, "mywork_click_publish", (String) null);
                openPublish(self);
            }
        });
        // The custom view replaces the title and home elements, so only the inflated bar is shown.
        mActionBar.setCustomView(mCustomView,lp);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        // The layout must be set before the transaction, because the fragment goes into
        // R.id.my_works_fragment from this layout.
        setContentView(R.layout.my_works_layout);
        worksFragment = new MineWorksFragment(((MyApplication) getApplication()).getLoginUserId());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.my_works_fragment,worksFragment);
        fragmentTransaction.commit();
        // Reported on every creation of this activity.
        PushAgent.getInstance(this).onAppStart();
    }
}
