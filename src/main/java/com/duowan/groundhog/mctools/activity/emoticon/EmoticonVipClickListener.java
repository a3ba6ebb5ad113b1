/*
 * Handles a tap on a locked VIP pack's cover. It starts VipPayNeedActivity with the int extra
 * EXTRA_INT_VIP_FROM set to 3, then reports a statistics event whose name carries 1 for a VIP user
 * and 0 otherwise. The layout is kept only to reach its Context.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import android.content.Intent;
import android.view.View;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity;
import com.selbezo.util.StatisticsUtil;

class EmoticonVipClickListener implements View.OnClickListener {
    final EmoticonLayout layout;

    EmoticonVipClickListener(final EmoticonLayout layout) {
        this.layout = layout;
    }

    public void onClick(View v) {
        Intent i = new Intent(layout.getContext(), VipPayNeedActivity.class);
        i.putExtra("EXTRA_INT_VIP_FROM", 3);
        layout.getContext().startActivity(i);
        int vipType = MyApplication.getInstance().isVip() ? 1 : 0;
        StatisticsUtil.reportEvent(this.layout.getContext().getApplicationContext(), "vip_from_emoticons_click/@type:" + vipType, "");

    }

}
