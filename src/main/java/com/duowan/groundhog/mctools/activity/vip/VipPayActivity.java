/*
 * Drives a VIP membership purchase screen: the user picks a membership package, an optional
 * discount ticket and either a third-party pay channel or the in-app coin balance, then pays.
 * Loading is chained. onCreate decides renewal versus joining, then onDataReady builds the views
 * and asks the PayController for channels. showChannels then triggers product and balance loading,
 * and showProducts auto-selects the first package. Selection state lives in selectedProduct,
 * selectedChannel and selectedTicket, and refreshSummary recomputes the price text and pay-button
 * state from them after every change. PayController calls back through the PayStateView methods,
 * which report order status and finally hand off to VipPayDoneActivity.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.ForumActivity;
import com.duowan.groundhog.mctools.activity.pay.BasePayActivity;
import com.duowan.groundhog.mctools.activity.pay.PayController;
import com.duowan.groundhog.mctools.activity.pay.PayStateView;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.vip.ApiVipCardDetailsItem;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.belnevik.sdk.kpay.entity.PayChannel;

import java.util.ArrayList;
import java.util.List;

public class VipPayActivity extends BasePayActivity implements PayStateView {
	/**
	 * Index into payPresenter.getProducts(); -1 means no package is selected yet, and
	 * getSelectedProduct then returns null.
	 */
	private int selectedProduct = -1;
	/**
	 * Index into payPresenter.getChannels(), or -1 when the coin-balance bar is chosen. It starts
	 * at 0, so the first channel is the default and selectChannel(0) is a no-op at first.
	 */
	private int selectedChannel = 0;

	/**
	 * Coin balance, filled in asynchronously by onPayApiSuccess; it stays 0 until the balance
	 * request returns.
	 */
	private int hebiBalance;
	private GridView productGrid;
	private TextView payButton;
	private TextView rmbNeededText;
	private GridView channelGrid;
	private RelativeLayout hebiChannelBar;
	private boolean keepVip;
	/**
	 * Tickets offered in the popup. The first entry is always noTicketItem, so a size above 1
	 * means at least one real ticket is usable.
	 */
	private List<ApiVipCardDetailsItem> ticketList;
	private VipApi.GetCardDetailsResult cardDetails;
	/**
	 * null means no usable ticket was found. noTicketItem means the user explicitly chose not to
	 * use one, which updateSelectedTicket then keeps.
	 */
	private ApiVipCardDetailsItem selectedTicket;
	private ApiVipCardDetailsItem noTicketItem;

	PayController payPresenter;

	/**
	 * Loads the forum and opens ForumActivity with it. Callbacks are dropped once this activity is
	 * finishing, and a null forum opens nothing.
	 */
	private void openForum() {
		final VipPayActivity activity = this;
		ApiClient.getInstance().loadForum(0, 7L, new ApiCallback2<Forum>() {
			@Override
			public boolean isCanceled() {
				return activity.isFinishing();
			}

			@Override
			public void onSuccess(Forum result) {
				if (activity.isFinishing() || result == null) {
					return;
				}
				Intent intent = new Intent(activity, ForumActivity.class);
				intent.putExtra("forum", result);
				activity.startActivity(intent);
			}

			@Override
			public void onError(int id, String error) {
				if (activity.isFinishing()) {
					return;
				}

				if (error != null) {
					ToastUtil.showText(activity.getApplicationContext(), error);
				}
			}
		});
	}

	/**
	 * Switches the pay channel and keeps the coin-bar radio button in step with the grid. Index -1
	 * checks the radio; any grid index unchecks it.
	 */
	private void selectChannel(int index) {
		if (selectedChannel == index) {
			return;
		}
		selectedChannel = index;
		((BaseAdapter) channelGrid.getAdapter()).notifyDataSetChanged();
		String text = "立即支付";
		if (index >= 0) {
			((RadioButton) hebiChannelBar.findViewById(R.id.radio_channel)).setChecked(false);

			// A channel with a negative id changes the button label instead of paying directly;
			// pay() handles id -1 by opening a sub-channel popup.
			if (payPresenter.getChannels().get(selectedChannel).getId() < 0) {
				text = "选择扫码方式";
			}
		} else {
			((RadioButton) hebiChannelBar.findViewById(R.id.radio_channel)).setChecked(true);
		}
		payButton.setText(text);

		// The channel affects whether the coin balance suffices, so the summary and button state
		// must be recomputed.
		refreshSummary();
	}

	/**
	 * Shows a full-width dialog (screen width minus 40dp) with a transparent window background, so
	 * only the inflated layout's own background is visible.
	 */
	private void showErrorDialog(String message, boolean canFeedback) {
		final View alphaView = getLayoutInflater().inflate(R.layout.my_wallet_dialog_buy_error, null);
		TextView dialogMsg = (TextView) alphaView.findViewById(R.id.dialog_msg);
		dialogMsg.setText(message);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(alphaView);
		dialog.getWindow().setLayout(DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 40),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		dialog.show();
		// With feedback enabled, the confirm button is relabelled and opens the forum after
		// dismissing; otherwise it only dismisses.
		if (canFeedback) {
			((TextView)alphaView.findViewById(R.id.dialog_confirm)).setText("立即反馈");
			alphaView.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					openForum();
				}
			});
		}else{
			alphaView.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Moves the grid's single-choice check from the old index to the new one and redraws the
	 * cells. It then recalculates the best ticket for the new price before refreshing the summary.
	 * Selecting the current index again does nothing.
	 */
	private void selectProduct(int index) {
		if (selectedProduct != index) {
			if (selectedProduct >= 0) {
				productGrid.setItemChecked(selectedProduct, false);
			}
			if (index >= 0) {
				productGrid.setItemChecked(index, true);
			}
			selectedProduct = index;
			((BaseAdapter) productGrid.getAdapter()).notifyDataSetChanged();
			updateSelectedTicket();
			refreshSummary();
		}
	}

	/**
	 * Called once the renew/join decision is known; channel loading starts the chain that later
	 * loads products and the balance.
	 */
	private void onDataReady() {
		findViewById(R.id.bar_loading).setVisibility(View.GONE);
		initViews();
		payPresenter.loadPayChannels();
	}

	private void initViews() {
		// keepVip also controls the renewal-only logo and heading changes at the end of this
		// method.
		setTitleText((keepVip ? "会员续费" : "加入会员"));
		rmbNeededText = (TextView) findViewById(R.id.text_rmb_needed);
		payButton = (TextView) findViewById(R.id.btn_pay);
		final VipPayActivity activity = this;
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.pay();
			}
		});
		productGrid = (GridView) findViewById(R.id.grid_products);
		productGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				activity.selectProduct(position);
			}
		});
		productGrid.setAdapter(new BaseAdapter() {
			class ViewHolder {
				TextView title;
				TextView price;
				TextView brief;
				TextView tip;
			}

			@Override
			public int getCount() {
				// Products may still be null before showProducts runs, so the grid shows zero
				// cells until then.
				List<?> products = activity.payPresenter.getProducts();
				return products == null ? 0 : products.size();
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
				if(convertView == null){
					convertView = activity.getLayoutInflater().inflate(R.layout.my_wallet_list_item_vip_product,
							null);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							DensityUtil.dip2px(activity,75));
					convertView.setLayoutParams(params);
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.text_title);
					holder.price = (TextView) convertView.findViewById(R.id.text_price);
					holder.brief = (TextView) convertView.findViewById(R.id.text_brief);
					holder.tip = (TextView) convertView.findViewById(R.id.text_tip);
					convertView.setTag(holder);
				}

				// Each cell rebuilds the formatted product from the controller's list. The
				// selected flags mirror selectedProduct, which is why selectProduct calls
				// notifyDataSetChanged.
				VipApi.VipProduct item = (VipApi.VipProduct) ((PayApi.Product) activity.payPresenter.getProducts()
						.get(position)).format();
				item.name = item.title;
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.title.setText(item.title);
				holder.title.setSelected(activity.selectedProduct == position);
				holder.price.setText(String.format("%d盒币", item.hebi));
				holder.price.setSelected(activity.selectedProduct == position);
				holder.brief.setText(item.formattedDescn);
				holder.brief.setSelected(activity.selectedProduct == position);

				// INVISIBLE rather than GONE keeps the tag's space, so cells with and without a
				// tag stay aligned.
				holder.tip.setVisibility(item.formattedTag == null ? View.INVISIBLE : View.VISIBLE);
				holder.tip.setText(item.formattedTag);

				return convertView;
			}
		});
		channelGrid = (GridView) findViewById(R.id.list_channels);
		channelGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				activity.selectChannel(position);
			}
		});
		// The controller owns the channel adapter; this grid only forwards clicks to
		// selectChannel.
		channelGrid.setAdapter(payPresenter.getChannelAdapter());

		findViewById(R.id.bar_tickets).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.ticketList.size() > 1) {
					activity.showTicketPopup();
				} else {
					Toast.makeText(activity, "暂无可用抵扣券", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The list is seeded with the "no ticket" entry before card details load, so the popup
		// always has that first row.
		ticketList = new ArrayList<ApiVipCardDetailsItem>();
		noTicketItem = new ApiVipCardDetailsItem();
		noTicketItem.name = "不使用抵扣券";
		ticketList.add(noTicketItem);
		loadCardDetails();

		hebiChannelBar = (RelativeLayout) findViewById(R.id.hebi_channel_bar);
		hebiChannelBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.selectChannel(-1);
			}
		});
		if (keepVip) {
			findViewById(R.id.image_vip_logo).setVisibility(View.GONE);
			findViewById(R.id.text_products).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Coin-balance payments (channel -1) go straight to PayApi.buyVip behind a progress dialog.
	 * Other channels go through the controller, and a channel with id -1 first opens a popup of
	 * the main channels when any exist.
	 */
	private void pay() {
		if (selectedChannel < 0) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage("正在支付...");
			dialog.show();
			final VipPayActivity activity = this;
			// Arguments come from the PayStateView getters: getBalance returns the selected
			// product's id, getStatus returns 1100, and getStartTime returns the selected ticket's
			// entity id or 0.
			PayApi.buyVip(MyApplication.getInstance().getCookies(), getBalance(), getStatus(), 0, getStartTime(),
					new PayApi.PayApiListener() {
				public void onBuyVipSuccess(PayApi.BuyVipResult result, Object... userData) {
					dialog.dismiss();
					if (result == null) {
						return;
					}
					// The buy result is passed on as the checked order, so success on this path
					// ends in onOrderChecked just as a controller-checked order does.
					activity.onOrderChecked(null, activity.getBalance(), activity.getStatus(), result);
				}

				@Override
				public boolean isCanceled() {
					// Dismissing the progress dialog, for example by the user, marks the request
					// cancelled, so later callbacks can be ignored.
					return !dialog.isShowing();
				}

				@Override
				public void onError(int id, String error, Object... userData) {
					dialog.dismiss();
					Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(PayApi.PayApiResult result, Object... userData) {
					onBuyVipSuccess((PayApi.BuyVipResult) result, userData);
				}
			});
		} else {
			List<PayChannel> channels = payPresenter.getChannels();
			List<PayChannel> mainChannels = payPresenter.getMainChannels();
			// Both lists come from the controller after showChannels; selectedChannel is at least
			// 0 here, so it indexes channels directly.
			if (channels.get(selectedChannel).getId() == -1 && mainChannels.size() > 0) {
				payPresenter.showChannelPopup(mainChannels);
				return;
			}
			
			// getChannelIndex supplies the selected ticket's coin value, or 0 when there is none.
			payPresenter.pay2(channels.get(selectedChannel), getSelectedProduct(), getChannelIndex());
		}
	}

	/**
	 * Fetches the user's cards in the background. Errors are ignored, leaving cardDetails null so
	 * no tickets are offered.
	 */
	private void loadCardDetails() {
		final VipPayActivity activity = this;
		VipApi.getCardDetails(MyApplication.getInstance().getCookies(), 101, 0, 0, 3, 1, new VipApi.VipApiListener() {
			@Override
			public boolean isCanceled() {
				return activity.isFinishing();
			}

			@Override
			public void onError(int id, String error, Object... userData) {
			}

			public void onCardDetailsLoaded(VipApi.GetCardDetailsResult result, Object... userData) {
				// The result is kept and applied only while the activity is alive and the items
				// list exists; the ticket choice is then re-derived for the current product.
				if (!activity.isFinishing() && result != null && result.items != null) {
					activity.cardDetails = result;
					activity.updateSelectedTicket();
					activity.refreshSummary();
				}
			}

			@Override
			public void onSuccess(VipApi.VipApiResult result, Object... userData) {
				onCardDetailsLoaded((VipApi.GetCardDetailsResult) result, userData);
			}
		});
	}

	/**
	 * Rebuilds ticketList for the selected product's price and picks the ticket with the highest
	 * coin value as the default. It does nothing while no product is selected, or when the user
	 * has explicitly chosen no ticket.
	 */
	private void updateSelectedTicket() {
		if (getSelectedProduct() == null) {
			return;
		}

		if (selectedTicket == noTicketItem) {
			return;
		}

		int cost = getSelectedProduct().hebi;
		ticketList.clear();
		ticketList.add(noTicketItem);

		ApiVipCardDetailsItem best = null;
		if (cardDetails != null && cardDetails.items != null) {
			for (ApiVipCardDetailsItem item : cardDetails.items) {
				if (!item.isHebiCard()) {
					continue;
				}

				// Only coin cards worth strictly less than the price qualify. For a price of 300
				// with cards of 100, 250 and 300, the list becomes [none, 100, 250].
				if (item.hebi >= cost) {
					continue;
				}

				ticketList.add(item);

				// Ties keep the earlier card, so best is the first card with the highest value; in
				// the example above it is the 250 card.
				if (best != null && item.hebi <= best.hebi) {
					continue;
				}
				best = item;
			}
		}

		selectedTicket = best;
	}

	/**
	 * Returns early until initViews has set up the views, because card details or the balance can
	 * arrive before then.
	 */
	private void refreshSummary() {
		if (hebiChannelBar == null) {
			return;
		}

		String text = String.format("账户余额%d盒币", hebiBalance);
		TextView hebiSummary = (TextView) hebiChannelBar.findViewById(R.id.text_summary);

		PayApi.Product product = getSelectedProduct();
		if (product != null) {
			// The amount due is the price minus the ticket value; for example, 300 - 250 = 50
			// coins.
			int hebi = product.hebi - (selectedTicket == null ? 0 : selectedTicket.hebi);
			rmbNeededText.setText(payPresenter.buildAmountText(hebi, (selectedChannel < 0)));
			payButton.setEnabled(true);
			// Paying from the balance is blocked when it cannot cover the amount. A balance of 40
			// against 50 due disables the button and swaps in the longer message.
			if (selectedChannel < 0 && hebiBalance < hebi) {
				text = String.format("账户余额%d盒币，余额不足，请选择其他方式", hebiBalance);
				payButton.setEnabled(false);
			}
		}

		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// Colours the digits between the four-character prefix and the first coin unit. For a
		// balance of 120, the span covers indices 4 to 7, which is "120".
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6715")), 4, text.indexOf("盒币"),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		hebiSummary.setText(style);

		TextView selectTicketText = (TextView) findViewById(R.id.text_selected_ticket);
		selectTicketText.setText(selectedTicket == null ? "无可用抵扣券" : selectedTicket.name);
	}

	@Override
	public void showMessage(String message) {
		// Shows a fixed message with no feedback button; the message argument is not used.
		showErrorDialog("会员开通处理中！\r\n请稍后重新打开盒子，进入你的个人页面查看", false);
	}

	@Override
	public void onStatusChanged(String action, int state) {
		View loading = findViewById(R.id.bar_status);
		loading.setVisibility(View.VISIBLE);
		((TextView) loading.findViewById(R.id.text_status)).setText(action);
	}

	@Override
	public void onOrderResult(String orderid, int status, String message) {
		// Shows the failure text and status code with a feedback button, and logs an event tagged
		// with the status.
		showErrorDialog(String.format("会员开通失败：%s(%d)\r\n已支付成功的金额已转为盒币存入你的钱包，请联系客服为你处理！", message, status), true);
		StatisticsUtil.onEvent(getApplicationContext(), "vip_pay_error/@err:" + status, "");
	}

	@Override
	public void onChannelPay(String orderId, PayChannel channel, PayApi.Product product) {
	}

	@Override
	public PayApi.Product getSelectedProduct() {
		// Casts the controller's product at the selected index; returns null while nothing is
		// selected.
		return (selectedProduct >= 0 ? (PayApi.Product) payPresenter.getProducts().get(selectedProduct) : null);
	}

	@Override
	public int getPayType() {
		return (keepVip ? 3 : 2);
	}

	/**
	 * Returns the selected product's id, not a coin amount; buyVip receives it in this position.
	 */
	@Override
	public long getBalance() {
		PayApi.Product product = getSelectedProduct();
		return (product != null ? product.id : 0);
	}

	@Override
	public int getStatus() {
		return 1100;
	}

	/**
	 * Returns the selected ticket's coin value; pay2 receives this as its third argument.
	 */
	@Override
	public int getChannelIndex() {
		return selectedTicket == null ? 0 : selectedTicket.hebi;
	}

	@Override
	public void onOrderChecked(String orderid, long balance, int status, PayApi.CheckOrderResult checked) {
		Intent intent = new Intent(this, VipPayDoneActivity.class);
		intent.putExtra("EXTRA_BOOL_KEEP_VIP", keepVip);
		intent.putExtra("EXTRA_STRING_VIP_DURATION", checked.item.duration);
		intent.putExtra("EXTRA_LONG_VIP_EXPIRE", checked.item.expire);
		startActivity(intent);

		int vipType = 0;
		Intent in = getIntent();
		// The source code supplied by the caller selects the analytics event; any unlisted value
		// is logged as unknown. Each event also records 1 for renewal and 0 for joining.
		vipType = in.getIntExtra("EXTRA_INT_VIP_FROM", 0);
		switch (vipType) {
		case 2:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_mine_menu_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 7:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_danma_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 3:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_emoticons_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 4:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_personalization_success/@type:" + (keepVip ? 1 : 0),
					"");
			break;
		case 5:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_reminder_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 6:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_sign_in_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 8:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_video_ad_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 10:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_vip_resource_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		case 1:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_resource_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		default:
			StatisticsUtil.onEvent(getApplicationContext(), "vip_from_unknown_success/@type:" + (keepVip ? 1 : 0), "");
			break;
		}
		StatisticsUtil.onEvent(getApplicationContext(), "vip_all_success", "");
		finish();
	}

	@Override
	public void reset() {
		findViewById(R.id.bar_status).setVisibility(View.GONE);
	}

	@Override
	public PayChannel getCurrentChannel() {
		return (selectedChannel >= 0 ? payPresenter.getChannels().get(selectedChannel) : null);
	}

	/**
	 * Returns the selected ticket's entity id, or 0 when there is none or the ticket is
	 * noTicketItem.
	 */
	@Override
	public long getStartTime() {
		return selectedTicket != null ? selectedTicket.ticketEntityId : 0;
	}

	/**
	 * Shows ticketList in a bottom popup as wide as the root view. Its height is n rows of 50dp
	 * plus n-1 one-dp dividers; three entries give 150dp + 2dp. Picking an entry sets
	 * selectedTicket directly, which can make it noTicketItem, and refreshes the summary.
	 */
	public void showTicketPopup() {
		ListView listView = new ListView(this);
		listView.setDivider(new ColorDrawable(Color.parseColor("#e8dbbb")));
		listView.setDividerHeight(DensityUtil.dip2px(this, 1));

		final VipPayActivity acitivty = this;
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return acitivty.ticketList.size();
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
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = new TextView(acitivty);
					textView.setTextColor(acitivty.getResources().getColor(R.color.my_wallet_brown));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					textView.setGravity(Gravity.CENTER);
					textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							DensityUtil.dip2px(acitivty, 50)));
				}
				textView.setText(acitivty.ticketList.get(position).name);
				return textView;
			}
		});

		View rootView = findViewById(R.id.root_view);
		final PopupWindow popup = new PopupWindow(listView, rootView.getMeasuredWidth(),
				ticketList.size() * DensityUtil.dip2px(this, 50) + (ticketList.size() - 1) * DensityUtil.dip2px(this, 1));
		popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_color)));
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		PayController.dimBehind(popup);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				acitivty.selectedTicket = acitivty.ticketList.get(position);
				acitivty.refreshSummary();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The controller gets the first chance to consume Back, for example to close its own
		// popup.
		if (payPresenter != null) {
			if (payPresenter.handleBackPressed()) {
				return;
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a login, the screen finishes before any layout or controller exists. The null
		// checks in onBackPressed and onDestroy cover this case.
		if (!MyApplication.getInstance().isLoggedIn()) {
			ToastUtil.show(MyApplication.getInstance(), "请先登录");
			finish();
			return;
		}
		setContentView(R.layout.vip_pay_activity);
		keepVip = getIntent().getBooleanExtra("EXTRA_BOOL_KEEP_VIP", false);

		payPresenter = new PayController(this, this);
		payPresenter.registerListeners();
		if (keepVip) {
			onDataReady();
		} else {
			final VipPayActivity activity = this;
			// For a join request, the user's VIP state is reloaded first, and keepVip follows the
			// refreshed state. If loading fails, keepVip stays false and the screen proceeds as a
			// join.
			VipStateActivity.loadUserVipInfo(true, new VipStateActivity.RefreshCallback() {
				@Override
				public void onSuccess2() {
					if (activity.isFinishing()) {
						return;
					}
					activity.keepVip = MyApplication.getInstance().isVip();
					activity.onDataReady();
				}

				@Override
				public void onError2() {
					if (activity.isFinishing()) {
						return;
					}
					activity.onDataReady();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// payPresenter is null when onCreate returned early for a logged-out user.
		if (payPresenter != null) {
			payPresenter.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void showChannels(List<PayChannel> channels, List<PayChannel> mainChannels) {
		// Ignores channel results that arrive before initViews has created the grid.
		if (channelGrid == null) {
			return;
		}

		// A null list only hides the spinner; products and the balance are not loaded then.
		if (channels == null) {
			findViewById(R.id.progress_channels).setVisibility(View.GONE);
			return;
		}

		findViewById(R.id.progress_channels).setVisibility(View.GONE);
		List<PayChannel> payChannels = payPresenter.getChannels();
		int channelCount = (payChannels != null ? payChannels.size() : 0);
		// The grid has two columns, so rows are rounded up: 5 channels give 3 rows, which is 3 ×
		// 44dp + 2 × 1dp.
		int rows = (channelCount + 1) / 2;
		int itemHeight = DensityUtil.dip2px(this, 44);
		int height = rows * itemHeight + Math.max(rows - 1, 0) * DensityUtil.dip2px(this, 1);
		android.view.ViewGroup.LayoutParams lp = channelGrid.getLayoutParams();
		lp.height = height;
		channelGrid.setLayoutParams(lp);

		if (channelGrid.getAdapter() != null) {
			((BaseAdapter) channelGrid.getAdapter()).notifyDataSetChanged();
		}

		hebiChannelBar.setVisibility(View.VISIBLE);
		// Products and the balance are requested only after channels arrive; the balance result
		// comes back through onPayApiSuccess.
		payPresenter.loadProducts();
		PayApi.getBalanceWithDefaultListener(MyApplication.getInstance().getCookies());
	}

	@Override
	public void showProducts(List<? extends PayApi.Product> products) {
		if (productGrid == null) {
			return;
		}

		// With no products, a toast is shown and nothing is selected, so getSelectedProduct stays
		// null.
		if (products == null || products.size() == 0) {
			ToastUtil.showText(getApplicationContext(), "无会员套餐");
			return;
		}

		// 3 products give 2 rows, which is 2 × 75dp + 1 × 8dp of spacing.
		int rows = (products.size() + 1) / 2;
		int itemHeight = DensityUtil.dip2px(this, 75);
		int height = rows * itemHeight + Math.max(rows - 1, 0) * DensityUtil.dip2px(this, 8);
		android.view.ViewGroup.LayoutParams lp = productGrid.getLayoutParams();
		lp.height = height;
		productGrid.setLayoutParams(lp);
		((BaseAdapter) productGrid.getAdapter()).notifyDataSetChanged();
		// Auto-selects the first package, which also computes the default ticket and refreshes the
		// summary.
		selectProduct(0);
		payButton.setEnabled(true);
	}

	@Override
	public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
		if (isFinishing()) {
			return;
		}
		switch (which) {
		case ePayApiGetBalance:
			// Only the balance result is handled here; refreshSummary may then disable the button
			// if the coin channel is selected.
			hebiBalance = ((PayApi.GetBalanceResult) result).balance;
			refreshSummary();
			break;
		default:
			break;
		}
	}
}
