/*
 * Screen for users who are not yet members: it lists VIP privileges fetched from the network and
 * offers a join button. onCreate wires the views and binds an empty itemList to PrivilegeAdapter,
 * then calls loadPrivilegeList when a network is available. On success, onPrivilegeListSuccess
 * appends the visible items, sets the summary text and stores a description URL in the static
 * descUrl. It then reveals the details link, which opens that URL through startWebPage. Between
 * onCreate and onDestroy the activity also observes VipApi, and it closes itself when a payment or
 * a state change is reported.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.BasePayActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.vip.ApiVipInfo;
import com.selbezo.model.entity.vip.ApiVipItemInfo;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class VipPayNeedActivity extends BasePayActivity implements View.OnClickListener, VipApi.VipApiObserver {
    private List<ApiVipItemInfo> itemList;
    private PrivilegeAdapter adapter;
    /**
     * Holds the activity itself, assigned in onCreate. The adapter, holder and error toast use it.
     */
    private Context context;
    private TextView detailsText;
    private TextView contentText;
    /**
     * Static, so the value is shared by every instance. Each successful load overwrites it,
     * including with null when no entry supplies a URL.
     */
    public static String descUrl;

    /**
     * Blank or null URLs are ignored, so the details link does nothing until a URL has been
     * loaded. Otherwise the URL opens in WebNormalActivity under a fixed title.
     */
    public static void startWebPage(Activity activity, String url) {
        if (StringUtil.isBlank(url))
            return;
        Intent intent = new Intent(activity, WebNormalActivity.class);
        intent.putExtra("title", "会员特权");
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Reads the outer itemList directly. Rows appear only after onPrivilegeListSuccess appends
     * items and calls notifyDataSetChanged.
     */
    class PrivilegeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A new row is inflated only when there is nothing to recycle. A recycled row reuses
            // the holder stored in its tag, which saves the view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.inflate_vip_need_pay_list_item, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ItemViewHolder) convertView.getTag();
            holder.bind(position);
            return convertView;
        }
    }

    class ItemViewHolder {

        private ImageView iconView;
        private TextView descView;

        public ItemViewHolder(View convertView) {
            iconView = (ImageView) convertView.findViewById(R.id.icon);
            descView = (TextView) convertView.findViewById(R.id.desc);
        }

        public void bind(int position) {
            ApiVipItemInfo item = itemList.get(position);
            // onPrivilegeListSuccess adds only non-null items, so this check is defensive. A null
            // entry would leave the recycled row's old icon and text.
            if (item != null) {
                ImageLoader.display(context, item.icon, iconView, true);
                descView.setText(item.desc);
            }
        }
    }

    private void startPayActivity() {
        Intent intent = new Intent(this, VipPayActivity.class);
        // Always false, because this screen is for joining. The entry-source extra is forwarded
        // unchanged and defaults to 0.
        intent.putExtra("EXTRA_BOOL_KEEP_VIP", false);
        intent.putExtra("EXTRA_INT_VIP_FROM",getIntent().getIntExtra("EXTRA_INT_VIP_FROM", 0));
        startActivity(intent);
    }

    protected void loadPrivilegeList() {
        VipApi.getVipPrivilegeListSituationTwo(getPayParams(), new VipApi.VipApiListener<VipApi.GetVipPrivilegeListSituationTwoResult>() {
            @Override
            public void onSuccess(VipApi.GetVipPrivilegeListSituationTwoResult apiResult, Object[] params) {
                onPrivilegeListSuccess(apiResult, params);
            }

            @Override
            public void onError(int errorCode, String msg, Object[] params) {
                ToastUtil.showError(context, msg);
            }

            // Reports cancellation once the activity is finishing, which ties the request to this
            // screen's lifetime.
            @Override
            public boolean isCanceled() {
                return VipPayNeedActivity.this.isFinishing();
            }
        });
    }

    protected void onPrivilegeListSuccess(VipApi.GetVipPrivilegeListSituationTwoResult apiResult, Object[] params) {
        // A null result or list leaves the screen unchanged and never reveals or wires the details
        // link.
        if (apiResult == null || apiResult.apiVipInfoList == null)
            return;
        if (!StringUtil.isBlank(apiResult.vipSimpleTitle))
            contentText.setText(apiResult.vipSimpleTitle);
        String temp_descUrl = null;
        // The URL is taken from every non-null entry while it is still blank, so the first
        // non-blank permDescUrl wins. For example, with URLs [null, "a", "b"] the loop ends with
        // "a". Items from all entries are appended in order.
        for (ApiVipInfo itemInfo : apiResult.apiVipInfoList) {
            if (itemInfo != null && StringUtil.isBlank(temp_descUrl))
                temp_descUrl = itemInfo.permDescUrl;
            if (itemInfo != null && itemInfo.apiVipItemInfoList != null) {
                for (ApiVipItemInfo item : itemInfo.apiVipItemInfoList) {
                    // Only items whose isShow equals 1 are listed. Any other value hides the item.
                    if (item != null && item.isShow == 1)
                        itemList.add(item);
                }
            }
        }
        // The details link becomes visible and clickable only after a successful load, even when
        // descUrl ends up null.
        detailsText.setVisibility(View.VISIBLE);
        detailsText.setOnClickListener(this);
        descUrl = temp_descUrl;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join_vip:
                startPayActivity();
                break;
            case R.id.click_details:
                startWebPage(VipPayNeedActivity.this, descUrl);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_pay_need_activity);
        setTitleText(getString(R.string.vip_string_join_vip));
        context = this;
        itemList = new ArrayList<ApiVipItemInfo>();
        findViewById(R.id.join_vip).setOnClickListener(this);
        detailsText = (TextView) findViewById(R.id.click_details);
        contentText =(TextView) findViewById(R.id.content);
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new PrivilegeAdapter();
        listView.setAdapter(adapter);
        // Without a network no request is sent, and the list and details link stay as inflated.
        if (checkNetworkAvailable())
            loadPrivilegeList();
        // Registration happens even without a network, so a purchase made elsewhere can still
        // close this screen. It is undone in onDestroy.
        VipApi.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        VipApi.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onVipApiSuccess(VipApi.VipApiWhich which, VipApi.VipApiResult result) {
        // Any other event type is ignored.
        switch (which) {
            case eVipApiVipPaid:
            case eVipApiVipStateChanged: // 视同购买成功，finish
                finish();
                break;
        }
    }

    @Override
    public void onVipApiError(VipApi.VipApiWhich which, int errorCode, String errMsg) {
    }
}
