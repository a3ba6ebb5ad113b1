/*
 * Base for purchase screens. onCreate refuses users who are not logged in with a toast and
 * finishes the activity. Otherwise it reads the item, price, hash and ticket from intent extras
 * into protected fields and sets the payable flag. The price can be paid directly when it is zero,
 * or when it is positive and resource charging is enabled in SettingsStore. Subclasses use
 * isPayable and isChargeMode to choose between paying and charging.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.activity.pay.BasePayActivity;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.util.ToastUtil;

public class MyWalletBuyActivityBase extends BasePayActivity {
	protected String title;
	protected int biToPay;
	protected long ticketId;
	protected int baseTypeId;
	protected long objectIdToBuy;
	protected int buyHash;

	protected int objectTypeToBuy;

	/**
	 * 1 means payable, 0 means not; a negative price also leaves it at 0.
	 */
	protected int payable = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MyApplication.getInstance().isLoggedIn()) {
			ToastUtil.showText(MyApplication.getInstance(), "请先登录");
			finish();
			// Returning here leaves every extra field at its default.
			return;
		}

		baseTypeId = getIntent().getIntExtra("EXTRA_INT_OBJECT_BASETYPEID", 0);
		biToPay = getIntent().getIntExtra("EXTRA_INT_BI_TO_PAY", 0);

		objectIdToBuy = getIntent().getLongExtra("EXTRA_INT_OBJECT_ID_TO_BUY", -1);
		objectTypeToBuy = getIntent().getIntExtra("EXTRA_INT_OBJECT_TYPE_TO_BUY", -1);
		title = getIntent().getStringExtra("EXTRA_STRING_OBJECT_TITLE_TO_BUY");
		buyHash = getIntent().getIntExtra("EXTRA_INT_BUY_HASH", 0);
		ticketId = getIntent().getLongExtra("EXTRA_LONG_TICKET_ID", 0);

		boolean isResourcePayEnable = SettingsStore.isResourceChargeEnabled(this);
		// Example: a price of 50 with charging disabled leaves payable at 0, so isChargeMode
		// returns true.
		if (biToPay > 0 && isResourcePayEnable) {
			payable = 1;
		} else if (biToPay == 0) {
			payable = 1;
		}
	}
	
	protected boolean isPayable(){
		return payable == 1;
	}

	/**
	 * Charging hebi (choosing a product) rather than paying this price outright: there is no price,
	 * or it can't be paid outright.
	 */
	protected boolean isChargeMode() {
		return biToPay == 0 || !isPayable();
	}
}
