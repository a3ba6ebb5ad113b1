/*
 * Abstract base for the VIP status screens. A subclass sets its layout and then calls initViews.
 * initViews can keep the scroll view pinned to the bottom, fills the title, back button and head
 * icon, requests the gift-package list, and registers as a VipApi observer until onDestroy.
 * Packages that arrive are shown one dialog at a time, and dismissing each dialog marks that
 * package read and schedules the next one. The init*Fragment helpers attach the privilege, card
 * and coin fragments once each. The static loadUserVipInfo refreshes the application-wide VIP info
 * at most once per day-of-month value unless forced, and broadcasts a state change when the VIP
 * status flips.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.loginentity.Medal;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class VipStateActivity extends FragmentActivity implements View.OnClickListener, VipApi.VipApiObserver {
    /**
     * These are set only by the matching init*Fragment helper, so a subclass that never calls a
     * helper leaves its field null.
     */
    VipPrivilegeFragment privilegeFragment;
    VipMyCardFragment propFragment;
    CoinCertificateFragment coinFragment;

    /**
     * Passed to VipPrivilegeFragment.newInstance, so the privilege section can render differently
     * for expired users.
     */
    protected abstract boolean isExpiredState();

    /**
     * Wraps a single package id in a list for the batch API. isCanceled always returns false, so
     * the request is never reported as cancelled.
     */
    private void markPackageAsRead(String packUserId) {
        List<String> ids = new ArrayList<String>();
        ids.add(packUserId);
        VipApi.markPackagesRead(MyApplication.getInstance().getCookies(), ids, new VipApi.VipApiListener<VipApi
                .MarkPackagesResult>() {
            @Override
            public void onSuccess(VipApi.MarkPackagesResult apiResult, Object[] params) {
                onMarkPackagesSuccess(apiResult, params);
            }

            @Override
            public void onError(int errorCode, String msg, Object[] params) {
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * Empty hook, called with each mark-read result. Subclasses may override it.
     */
    protected void onMarkPackagesSuccess(VipApi.MarkPackagesResult apiResult, Object[] params) {
    }

    private void showPackages(final List<VipApi.PackageInfo> packages) {
        // Starts the dialog chain at the first package. Later packages are shown from the dismiss
        // listener.
        if (packages.size() > 0)
            showPackageDialog(packages, 0);
    }

    /**
     * Shows the package at index and chains onward: the next index is shown on dismiss, or
     * immediately when this package is skipped.
     */
    private void showPackageDialog(final List<VipApi.PackageInfo> packages, final int index) {
        final VipApi.PackageInfo info = packages.get(index);
        // A package with no tickets and no medals is skipped without a dialog and is not marked
        // read. For example, [empty, A] shows A straight away.
        if (info.tickets.size() == 0 && info.medals.size() == 0) {//tickets 和medals都为空的情况
            if (index + 1 < packages.size()) {
                showPackageDialog(packages, index + 1);
            }
            return;
        }

        final View layout = getLayoutInflater().inflate(R.layout.package_dialog, null);
        TextView tipView = (TextView) layout.findViewById(R.id.dialog_tip);
        String contentStr = String.format("得到礼包 【%s】\n以下奖品已发放到你的个人中心", info.packName);
        tipView.setText(contentStr);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The dialog fills the screen less 40dp in width and 120dp in height.
        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 40), DensityUtil
                .getScreenHeight(this) - DensityUtil.dpToPx(this, 120));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The package is marked read on every dismissal, including back-press. The next
                // dialog follows 500ms later, but only if the activity is not finishing by then.
                markPackageAsRead(info.packUserId);
                if (index + 1 < packages.size()) {
                    MyApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!VipStateActivity.this.isFinishing())
                                showPackageDialog(packages, index + 1);
                        }
                    }, 500);
                }
            }
        });
        layout.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout container = (LinearLayout) layout.findViewById(R.id.package_container);
        // Slot 0 holds tickets and slot 1 holds medals. The slot index later picks the row height
        // (100dp or 80dp) and the background drawable.
        List[] childs = new List[2];
        childs[0] = info.tickets;
        childs[1] = info.medals;
        for (int i = 0; i < 2; i++) {
            final List items = childs[i];
            if (items.size() == 0)
                continue;
            int height = 80;
            if (i == 0)
                height = 100;
            // Ceiling division over 3 columns. For example, 4 items give (4 + 2) / 3 = 2 rows.
            int rows = (items.size() + 3 - 1) / 3;
            int itemHeight = DensityUtil.dpToPx(this, height);
            int itemSpace = DensityUtil.dpToPx(this, 20);
            int additionHeight = DensityUtil.dpToPx(this, 60);
            GridView gridView = new GridView(this);
            int res = R.drawable.ic_package_medals_bg;
            if (i == 0)
                res = R.drawable.ic_package_tickets_bg;
            gridView.setBackgroundResource(res);
            gridView.setPadding(DensityUtil.dpToPx(this, 20), DensityUtil.dpToPx(this, 40), DensityUtil.dpToPx(this,
                    20), DensityUtil.dpToPx(this, 20));

            // The grid gets an explicit height rather than scrolling inside the dialog. The 60dp
            // addition matches the 40dp top plus 20dp bottom padding, and the 20dp gap matches the
            // vertical spacing. For example, 2 rows of tickets give 2×100 + 20 + 60 = 280dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    rows * itemHeight + (rows - 1) * itemSpace + additionHeight);
            params.setMargins(0, 0, 0, DensityUtil.dpToPx(this, 9));
            gridView.setLayoutParams(params);
            container.addView(gridView);

            gridView.setNumColumns(3);
            gridView.setVerticalSpacing(DensityUtil.dpToPx(this, 20));
            gridView.setHorizontalSpacing(DensityUtil.dpToPx(this, 9));
            // An empty StateListDrawable replaces the default selector, so tapping a cell shows no
            // highlight.
            gridView.setSelector(new StateListDrawable());
            // Copies the height into a final variable so the anonymous adapter can size its cells.
            final int size = height;
            gridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    GridItemHolder holder = null;
                    View v = convertView;
                    if (v == null) {
                        v = getLayoutInflater().inflate(R.layout.package_grid_item, null);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams
                                .MATCH_PARENT, DensityUtil.dpToPx(VipStateActivity.this, size));
                        v.setLayoutParams(params);
                        holder = new GridItemHolder();
                        holder.titleView = (TextView) v.findViewById(R.id.item_title);
                        holder.iconView = (ImageView) v.findViewById(R.id.item_image);
                        v.setTag(holder);
                    }
                    // The holder is read back from the tag on both paths, the freshly inflated one
                    // and the recycled one.
                    holder = (GridItemHolder) v.getTag();
                    Object object = items.get(position);
                    // Ticket cells get a fixed grey title colour, while medal cells keep the
                    // layout's colour. Objects of any other type leave the recycled cell's content
                    // unchanged.
                    if (object instanceof ApiVipCardListItem) {
                        ApiVipCardListItem temp = (ApiVipCardListItem) object;
                        holder.titleView.setText(temp.name);
                        holder.titleView.setTextColor(Color.parseColor("#5a5a5a"));

                        ImageLoader.display(VipStateActivity.this, temp.iconUrl, holder.iconView, true);
                    } else if (object instanceof Medal) {
                        Medal temp = (Medal) object;
                        holder.titleView.setText(temp.name);

                        ImageLoader.display(VipStateActivity.this, temp.iconUrl, holder.iconView, true);
                    }
                    return v;
                }
            });
        }
    }

    /**
     * Same as loadUserVipInfo, with no callback.
     */
    public static void reloadUserVipInfo(boolean forceRefresh) {
        loadUserVipInfo(forceRefresh, null);
    }

    public static void loadUserVipInfo(boolean forceRefresh, final RefreshCallback callback) {
        // The default of -1 never equals a day of the month, so the first call always fetches.
        int refreshDay = AppPreferences.VipPrefs.getVipInfoRefreshTime(MyApplication.getInstance(), -1);
        // Only the day-of-month number is compared. The fetch is skipped whenever the stored
        // number equals today's, whatever the month.
        final int today =  DateUtil.getDayOfMonth(System.currentTimeMillis());
        if (forceRefresh || refreshDay != today) {
            VipApi.getVipUserPrivilegeInfo(MyApplication.getInstance().getCookies(), new VipApi.VipApiListener<VipApi
                    .GetVipUserPrivilegeInfoResult>() {
                @Override
                public void onSuccess(VipApi.GetVipUserPrivilegeInfoResult apiResult, Object[] params) {
                    onUserVipInfoSuccess(apiResult, params);
                }

                @Override
                public void onError(int errorCode, String msg, Object[] params) {
                    // The stored day is left unchanged on error, so the next non-forced call
                    // fetches again.
                    if (callback != null)
                        callback.onError2();
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }

                protected void onUserVipInfoSuccess(VipApi.GetVipUserPrivilegeInfoResult apiResult, Object[] params) {
                    // The day is recorded before the result is checked, so even a null result
                    // counts as today's refresh.
                    AppPreferences.VipPrefs.setVipInfoRefreshTime(MyApplication.getInstance(), today);
                    if (apiResult != null && apiResult.apiUserVipInfoList != null) {
                        boolean current = MyApplication.getInstance().isVip();
                        MyApplication.getInstance().vipUserInfoList = apiResult.apiUserVipInfoList;
                        boolean newCurrent = MyApplication.getInstance().isVip();
                        // Notifies only when isVip changes value in either direction. For example,
                        // false to true notifies, and true to true does not.
                        if (current ? !newCurrent : newCurrent) {
                            VipApi.notifyVipStateChanged();
                        }
                    }
                    // Success is reported whenever the request succeeded, even when the result
                    // carried no list. No callback is made when the fetch is skipped.
                    if (callback != null)
                        callback.onSuccess2();
                }
            });
        }
    }

    protected void initViews() {
        // Scrolling to the bottom is requested by the boolean extra or by a non-empty "h" query
        // parameter on the intent's data URI.
        boolean needScrollBottom = getIntent().getBooleanExtra("EXTRA_NEED_SCROLL_BOTTOM", false);
        if (!needScrollBottom) {
            if (getIntent().getData() != null && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("h"))) {
                needScrollBottom = true;
            }
        }
        if (needScrollBottom) {
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            // Each layout pass scrolls to the bottom again, as the content loads, until the user
            // touches the view. The post runs the scroll after the current layout has finished.
            final ViewTreeObserver.OnGlobalLayoutListener toBottom = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (scrollView != null)
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            };
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(toBottom);
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch ends the auto-scroll. Returning false lets the touch
                    // continue to scroll normally.
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(toBottom);
                    return false;
                }
            });
        }
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.vip_string_mctools_vip));
        findViewById(R.id.back).setOnClickListener(this);
        // The no-pay variant shows no head icon.
        if (!(this instanceof VipStateNoPayActivity)) { // 头像
            final ImageView headIcon = (ImageView) findViewById(R.id.head_icon);
            if (headIcon != null) {
                String headUrl = MyApplication.getInstance().getHeadIconUrl();
                if (!StringUtils.isEmpty(headUrl))
                    ImageLoader.displayWithCallback(this, headUrl, headIcon, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onSuccess() {
                            if (VipStateActivity.this.isFinishing())
                                return;
                            // The circle background is applied only after the image loads, and not
                            // if the activity is already finishing.
                            headIcon.setBackgroundResource(R.drawable.circle);
                        }

                        @Override
                        public void onError() {
                        }
                    });
            }
        }
        // Each call requests packages and registers the observer. onDestroy always unregisters,
        // even for a subclass that skipped this method.
        loadPackageList();
        VipApi.addObserver(this);
    }

    /**
     * The keepVip flag tells the payment screen whether this is a renewal. The entry-source extra
     * is forwarded, defaulting to 0.
     */
    protected void startVipPay(boolean keepVip) {
        Intent intent = new Intent(this, VipPayActivity.class);
        intent.putExtra("EXTRA_BOOL_KEEP_VIP", keepVip);
        intent.putExtra("EXTRA_INT_VIP_FROM", getIntent().getIntExtra("EXTRA_INT_VIP_FROM", 0));
        startActivity(intent);
    }

    protected void initPrivilegeFragment() {
        FragmentManager m = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment, so one is added only when
        // none is found. This avoids stacking duplicates.
        privilegeFragment = (VipPrivilegeFragment) m.findFragmentById(R.id.privilege_fragment_container);
        if (privilegeFragment == null) {
            privilegeFragment = VipPrivilegeFragment.newInstance(isExpiredState());
            m.beginTransaction().add(R.id.privilege_fragment_container, privilegeFragment).commit();
        }
    }

    protected void initPropFragment() {
        FragmentManager m = getSupportFragmentManager();
        // Same rule as the privilege fragment: reuse a restored instance, and add one only when
        // absent.
        propFragment = (VipMyCardFragment) getSupportFragmentManager().findFragmentById(R.id.my_prop_fragment_container
        );
        if (propFragment == null) {
            propFragment = VipMyCardFragment.newInstance();
            m.beginTransaction().add(R.id.my_prop_fragment_container, propFragment).commit();
        }
    }

    protected void initCoinFragment() {
        FragmentManager m = getSupportFragmentManager();
        // Same rule again for the coin fragment.
        coinFragment = (CoinCertificateFragment) getSupportFragmentManager().findFragmentById(R.id
                .my_coin_fragment_container);
        if (coinFragment == null) {
            coinFragment = CoinCertificateFragment.newInstance();
            m.beginTransaction().add(R.id.my_coin_fragment_container, coinFragment).commit();
        }
    }

    protected void loadPackageList() {
        VipApi.getPackageList(MyApplication.getInstance().getCookies(), new VipApi.VipApiListener<VipApi
                .GetPackageListResult>() {
            @Override
            public void onSuccess(VipApi.GetPackageListResult apiResult, Object[] params) {
                onPackageListSuccess(apiResult, params);
            }

            @Override
            public void onError(int errorCode, String msg, Object[] params) {
            }

            @Override
            public boolean isCanceled() {
                return VipStateActivity.this.isFinishing();
            }
        });
    }

    protected void onPackageListSuccess(VipApi.GetPackageListResult apiResult, Object[] params) {
        // A null or empty list shows nothing. showPackages itself does not check for null.
        if (apiResult != null && apiResult.items != null && apiResult.items.size() > 0) {
            showPackages(apiResult.items);
        }
    }

    @Override
    public void onClick(View v) {
        // Only back is handled here. Subclasses call super and then handle their own ids.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        VipApi.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onVipApiSuccess(VipApi.VipApiWhich which, VipApi.VipApiResult result) {
        // A payment or a VIP state change closes this status screen. Other events are ignored.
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

    /**
     * Caches the two views of a grid cell in the cell's tag.
     */
    class GridItemHolder {
        TextView titleView;
        ImageView iconView;
    }

    /**
     * Used by loadUserVipInfo only when a fetch actually runs. Neither method is called when the
     * fetch is skipped for today.
     */
    public interface RefreshCallback {
        void onSuccess2();

        void onError2();
    }
}
