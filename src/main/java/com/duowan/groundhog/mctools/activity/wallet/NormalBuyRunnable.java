/*
 * Carries out the normal-price purchase when the buy button is pressed with the normal bar
 * selected. It closes the dialog, takes the amount shown in the price view, picks a ticket and pay
 * type from the controller's selected card, and calls buyResource before logging a click event.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.util.StatisticsUtil;

class NormalBuyRunnable implements Runnable{
	 final MyWalletBuyController controller;
	 final Dialog dialog;
	 
	 final int payMoney;
	 final View priceView;
	 final ResourceDetailEntity resource;
	 final View view;

	 NormalBuyRunnable(MyWalletBuyController controller, Dialog dialog, int payMoney, View priceView, ResourceDetailEntity resource, View view){
	 
	 this.controller = controller;
	 this.dialog =dialog;
	 this.payMoney=payMoney;
	 this.priceView=priceView;
	 this.resource=resource;
	 this.view=view;
	 	 
	 }

    @Override
    public void run() {
        if (dialog.isShowing()) {
        	dialog.dismiss();
        }
        // The displayed amount already includes the card discount, for example 30 minus a 10-hebi
        // card shows 20. A non-numeric label falls back to payMoney.
        int price = payMoney;
        try {
            price = Integer.valueOf(((TextView) priceView.findViewById(R.id.text_hebi_needed))
                    .getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ApiVipCardListItem card = controller.getSelectedCard();
        long ticketId = 0;
        // 0 with no card, 2 for a resource card, 3 for any other card.
        int payType = 0;
        if (card != null) {
            ticketId = card.ticketEntityId;
            payType = card.isBuyResourceCard() ? 2 : 3;
        }
        
        Log.d("Wallet", "MyWalletBuyController normal buy ticket id:" + ticketId + ", card:" + card + ", payType:" + payType);
        controller.buyResource(resource, view, payType, price, ticketId);
        StatisticsUtil.onEvent(controller.activity.getApplicationContext(), "mywallet_resource_buy_click/@baseTypeId:"
                + resource.getBaseTypeId(), "");

    }
};
