/*
 * Shows a user's medals in a grid, earned ones first in full colour and unearned ones after them
 * in greyscale. onCreate resolves the user id from a long or string extra and picks the title,
 * then initViews builds the grid and calls loadMedals, which refills the medals list that the
 * adapter reads. When a settings flag equals 1, a background task counts two listed installed apps
 * and compares the result with a stored count. When the new count is higher, shareMedal fetches a
 * token, encrypts it and passes it to reportMedal, whose success stores the new count and reloads
 * the medals. Tapping a cell opens the medal detail screen for that medal and user.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.GridViewWithHeaderAndFooter;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.loginentity.SelbeZoTokenResult;
import com.selbezo.model.entity.loginentity.Medal;
import com.selbezo.model.entity.loginentity.MedalListResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;

import java.util.ArrayList;
import java.util.List;

public class MedalActivity extends BaseActionBarActivity {

    private LayoutInflater inflater;

    private Context context;

    private MedalAdapter adapter;

    TextView tipView;

    GridViewWithHeaderAndFooter gridView;

    private long userId;

    private LinearLayout connectView;

    private TextView connectDescView;

    private View loadingView;

    private ImageView loadingImage;

    /**
     * Written on the executor thread in onCreate and read later on the UI thread when a report
     * succeeds, to become the stored count.
     */
    private int kidAppCount;

    /**
     * Backing list for MedalAdapter; loadMedals rebuilds it in callbacks and then calls
     * notifyDataSetChanged.
     */
    List<Medal> medals = new ArrayList<Medal>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medal_activity);
        context = this;
        inflater = LayoutInflater.from(context);
        // -1 marks a missing long extra, in which case a string extra is tried; for example "123"
        // gives 123, while an unparsable string yields the default -1 and leaves the id
        // unresolved.
        userId = getIntent().getLongExtra("userId", -1l);
        if (userId == -1l) {
            String userIdStr = getIntent().getStringExtra("userId");
            if (!StringUtil.isBlank(userIdStr)) {
                Long parsedId = StringUtil.parseLongOrDefault(userIdStr, -1l);
                if (parsedId != null) {
                    userId = parsedId;
                }
            }
        }

        // An unresolved id of -1 gets the "TA" title unless the login user id is also -1.
        if (userId == MyApplication.getInstance().getLoginUserId()) {
            setTitleText("我的勋章");
        } else {
            String userName = getIntent().getStringExtra("userName");
            if (StringUtils.isNullOrEmpty(userName)) {
                setTitleText("TA的勋章");
            } else {
                setTitleText(String.format("%s的勋章", userName));
            }
        }
        initViews();
        // Report once more of the listed apps are installed than last recorded
        if(SettingsStore.getKkcAppReportOpen(context)==1){
        	// Installed packages are counted off the UI thread; shareMedal is posted back to the
        	// UI thread and receives the count as its medal id.
        	Engine.getInstance().getExecutor().execute(new Runnable() {		
    			@Override
    			public void run() {
    				kidAppCount= countKidAppsInstalled();
    				if(kidAppCount>SettingsStore.getKkcAppInstalledCounts(context)){
    					runOnUiThread(new Runnable() {						
    						@Override
    						public void run() {
    							shareMedal(kidAppCount,"com.kk.kkyuwen,com.kk.yingyu100k");
    						}
    					});
    				}			
    			}
    		});
        }
    }

    private void initViews() {
        tipView = (TextView) findViewById(R.id.tip);
        connectView = (LinearLayout) findViewById(R.id.connect_view);
        connectDescView = (TextView) findViewById(R.id.connnet_desc);
        if (connectDescView != null) {
            connectDescView.setText(context.getResources().getString(R.string.no_wifi_map));
        }
        findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMedals();
            }
        });

        ((TextView) findViewById(R.id.connnet_desc)).setText(getResources().getString(R.string.no_wifi_map));
        // setOnClickListener replaces the listener set above, so only this one runs; it shows the
        // spinner only while the grid is empty, since loadMedals shows it anyway.
        findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (medals.size() < 1)
                    showLoading();
                loadMedals();
            }
        });

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridview);
        gridView.addFooterView(inflater.inflate(R.layout.medal_footer, null, true));
        adapter = new MedalAdapter();
        gridView.setAdapter(adapter);

        loadMedals();
    }
    
    /**
     * Sends the medal id, package names and encrypted token. Success saves kidAppCount as the new
     * baseline, so no report is sent again until the count rises; failure is ignored and the next
     * launch tries again.
     */
    public void reportMedal(int medalId,String packageNames,String token){
		
		ApiClient.getInstance().reportInstalledApps(medalId, packageNames,token, new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCanceled() {
                // The callback counts as canceled once the activity is finishing.
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String msg) {
            }

            @Override
            public void onApiSuccess(ApiResponse response) {
			    SettingsStore.setKkcAppInstalledCounts(context, kidAppCount);
			    loadMedals();
            }
		});
	}
    
    public void shareMedal(final int medalId,final String packageNames){
		
		// A null response, a null result or a blank token ends the flow here with no report and no
		// message.
		ApiClient.getInstance().getSelbeZoToken(new ApiCallback2<ApiResponse<SelbeZoTokenResult>>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String msg) {
            }

            @Override
            public void onApiSuccess(ApiResponse<SelbeZoTokenResult> response) {
            	if(response!=null){
            		SelbeZoTokenResult selbezoToken = response.getResult();
            		if(selbezoToken!=null&&!StringUtil.isBlank(selbezoToken.selbezoToken)){
            			 // The token is encrypted with XorCipher and the cached value before it
            			 // goes into the report request.
            			 String selbezoTokenStr = XorCipher.encrypt(selbezoToken.selbezoToken, CachedValueHolder.getCachedValue());
            			 reportMedal(medalId,packageNames,selbezoTokenStr);
            		}
            	}
            }
		});
	}

    /**
     * Without a network the retry view and a toast are shown and the current list is left as it
     * is.
     */
    public void loadMedals() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
        	connectView.setVisibility(View.VISIBLE);
        	hideLoading();
            ToastUtil.showTextRes(getApplicationContext(), R.string.connect_net);
            return;
        }
        connectView.setVisibility(View.GONE);
        showLoading();
        ApiClient.getInstance().getUserMedals(userId, new ApiCallback2<ApiResponse<MedalListResult>>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String msg) {
                hideLoading();
            }

            @Override
            public void onApiSuccess(ApiResponse<MedalListResult> response) {
                hideLoading();
                // An unsuccessful or empty response returns before clear, so the previously shown
                // medals stay.
                if (response == null || !response.isSuccess() || response.getResult() == null) {
                    return;
                }
                medals.clear();
                // Earned medals are flagged got and added first; for 3 earned and 5 unearned the
                // list holds 8 items whose first 3 are drawn in colour, and the tip reports 3.
                if (response.getResult().reachItems != null && response.getResult().reachItems.size() > 0) {
                    for (Medal medal : response.getResult().reachItems) {
                        medal.got = true;
                        medals.add(medal);
                    }
                    if (userId == MyApplication.getInstance().getLoginUserId()) {
                        tipView.setText(String.format("恭喜你，已获得%d枚盒子勋章", response.getResult().reachItems.size()));
                    } else {
                        tipView.setText(String.format("已获得%d枚盒子勋章", response.getResult().reachItems.size()));
                    }
                } else {
                    tipView.setText("暂未获得盒子勋章");
                }
                // Unearned medals keep their got value from the response and are appended after
                // the earned ones.
                if (response.getResult().unreachItems != null && response.getResult().unreachItems.size() > 0) {
                    medals.addAll(response.getResult().unreachItems);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showLoading() {
        // The views are looked up once; if R.id.loading is absent nothing is shown and hideLoading
        // stays a no-op.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            loadingImage.startAnimation(animation);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }
    
    /**
     * Counts non-system installed packages matching either of the two names, so the result is
     * between 0 and 2.
     */
    public int countKidAppsInstalled() {
		PackageManager pm = getPackageManager();
		List<PackageInfo> pkgList = pm.getInstalledPackages(0);
		int count=0;
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if ((pI.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				String pkgName=pI.applicationInfo.packageName;
				if("com.kk.kkyuwen".equals(pkgName)||"com.kk.yingyu100k".equals(pkgName)){
					count++;
				}
			}
		}
		return count;
	}

    private class MedalAdapter extends BaseAdapter {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return medals.size();
        }

        @Override
        public Medal getItem(int position) {
            return medals.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row view gets a ViewHolder stored as its tag; a recycled row reuses the holder
            // from its tag.
            ViewHolder viewHolder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.medal_item, null, true);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.image);
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final Medal item = getItem(position);

            if (item != null) {
                String imgUrl;
                if (item.got) {
                    imgUrl = item.bigIconUrl;
                } else {
                    imgUrl = item.unavailableIconUrl;
                }
                // Recycled views may carry the greyscale filter from an unearned medal, so earned
                // medals clear it explicitly; saturation 0 removes all colour for unearned ones.
                if (item.got) {
                    viewHolder.icon.clearColorFilter();
                } else {
                    final ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setSaturation(0);
                    viewHolder.icon.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                }
                // Without an icon URL the image is hidden instead of keeping the recycled row's
                // previous picture.
                if (!StringUtils.isNullOrEmpty(imgUrl)) {
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    ImageLoader.displayImage(MedalActivity.this, imgUrl, viewHolder.icon, true);
                } else {
                    viewHolder.icon.setVisibility(View.GONE);
                }

                if (StringUtils.isNullOrEmpty(item.name)) {
                    viewHolder.nameView.setText("");
                } else {
                	if(item.got){
                		viewHolder.nameView.setTextColor(0xFF724319);
                	}else{
                		viewHolder.nameView.setTextColor(0xFFCCB8A1);
                	}
                    viewHolder.nameView.setText(item.name);
                }

            }
            // A fresh listener is set on every bind so the click uses this position's medal; a
            // null item opens the detail screen with only the user id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MedalActivity.this, MedalInfoActivity.class);
                    if (item != null)
                        intent.putExtra("medalId", item.id);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
            });
            return view;
        }

        private class ViewHolder {
            private ImageView icon;

            private TextView nameView;

        }

    }
}
