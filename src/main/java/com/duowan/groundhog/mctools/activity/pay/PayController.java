/*
 * Drives the wallet payment screen. It loads products and payment channels, asks the server for an
 * order id, hands that order to the KPaySDK pay call, and then polls the order status until it
 * settles. The PayStateView supplies the pay type, selected product, balance and status, and it
 * receives every result; the pay type selects the app id, the product source, the goods type and
 * how the amount is computed. registerListeners must run before loadPayChannels or any payment, so
 * that channel and result callbacks reach this controller. destroy sets a flag that the network
 * listeners and delayed dialog callbacks check. Shared state includes the current payment's
 * progress dialog, the count of running order checks, and the checking dialog with its 30-second
 * countdown.
 */
package com.duowan.groundhog.mctools.activity.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.PayApi.CheckOrderResult;
import com.selbezo.netapi.PayApi.GetOrderIdResult;
import com.selbezo.netapi.PayApi.GetProductListResult;
import com.selbezo.netapi.PayApi.PayApiListener;
import com.selbezo.netapi.PayApi.Product;
import com.selbezo.netapi.VipApi;
import com.selbezo.netapi.VipApi.GetVipProductsResult;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;
import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.entity.CardPayChannel;
import com.belnevik.sdk.kpay.entity.Currency;
import com.belnevik.sdk.kpay.entity.PayChannel;
import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.listener.GetPayChannelListListener;
import com.belnevik.sdk.kpay.listener.PayResultListener;

import java.util.ArrayList;
import java.util.List;

public class PayController {
    /**
     * Indexed directly by PayChannel id in getChannelAdapter. Ids outside 0 to 14 fall back to the
     * generic icon, so a channel id past the end needs an entry here to get its own icon.
     */
    public static final int[] channelIcons = new int[] {
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_weixin,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_qqqianbao,
        R.drawable.ic_my_wallet_zhifubao,
        R.drawable.ic_my_wallet_zhifubao,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_others,
        R.drawable.ic_my_wallet_qqqianbao,
    };

    /**
     * Created on the thread that builds the controller. Order-check retries, countdown ticks and
     * the delayed dialog dismissal all run on that thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Number of order checks still polling. checkOrder increments it, CheckOrderTask decrements it
     * when a check ends, and handleBackPressed asks for exit confirmation while it is above zero.
     */
    int checkCount;
    private Activity activity;
    private PayStateView view;
    private List<PayChannel> channels;
    private List<PayChannel> mainChannels;
    private BaseAdapter channelAdapter;
    private List<? extends Product> products;
    /**
     * Counts failed channel-list requests and is never reset, so at most three automatic retries
     * are made over the controller's life.
     */
    private int channelErrorCount;
    /**
     * Shared by both product sources and never reset, so only one automatic retry is made in total
     * before the error toast.
     */
    private int retryCount;
    /**
     * Checked by the isCanceled of every network listener here and by the delayed dialog
     * callbacks, so the view gets no order callback from them after destroy.
     */
    private boolean destroyed;// 控制器是否已经销毁
    private String appId;
    /**
     * Dialog of the payment being started; requestPayOrder sets it. The SDK result callbacks
     * ignore any result that arrives while it is still null.
     */
    private ProgressDialog progressDialog;
    /**
     * Last order id for which the checking dialog was opened. Each poll that sees a paid but
     * unsettled order asks for the dialog, and this id makes it open only once per order.
     */
    private String lastOrderId;
    /**
     * Channel of the last payment handed to the SDK. Once an order check reports done, its id is
     * saved as the last successful channel, which the channel listener then sorts first.
     */
    private PayChannel selectedChannel;

    public PayController(Activity activity, PayStateView view) {
        // Both are used without null checks throughout, so failing here avoids a crash later
        // inside a callback.
        if (activity == null || view == null) throw new RuntimeException("Parameters Error!");
        this.activity = activity;
        this.view = view;
        // The app id is sent with channel-list, order-check and pay requests. Pay types of 100 or
        // more pick one of two ids depending on whether the build is a debug channel; all others
        // use "1".
        this.appId = view.getPayType() >= 100 ? (NetToolUtil.isDebugChannel() ? "15" : "9") : "1";
    }

    /**
     * 判断展示我的世界国内版不支持的提示
     * @param activity
     */
    public static void popCalsaNiaGameTipIfNeeded(final Activity activity, int tipType, Runnable onDone) {
        // Delegates with useTip set to true, so tips of types 1 to 3 can appear for the ChinaGame
        // install type.
        popCalsaNiaGameTipIfNeeded(activity, tipType, true, onDone);
    }

    /**
     * Decides from the installed game type whether a tip dialog must come before onDone. show is
     * true only for the ChinaGame install type with useTip set, and show2 also covers the coexist
     * type. Type 0 is a notice the user can silence that continues on confirm; types 1 to 3 only
     * appear when show is true, and confirming them does not run onDone.
     */
    public static void popCalsaNiaGameTipIfNeeded(final Activity activity, int tipType, boolean useTip, final Runnable onDone) {
        int type = GameWorldManager.getInstallType();
        Log.d("PAY", "PayController popCalsaNiaGameTipIfNeeded type:" + type);
        boolean show = type == InstallGameTypeEnums.ChinaGame.getCode() && useTip;
        boolean show2 = show || type == InstallGameTypeEnums.coexistGame.getCode();
        if (tipType < 1 && tipType > 3) {
            throw new RuntimeException("invalid tip id");
        }
        // Neither install type needs a notice, so the caller proceeds at once.
        if (!show2) {// 如果没有国内版，直接继续
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // Example: tipType 1 with only the coexist install type (show false, show2 true) becomes
        // 0. That is the notice about several installed versions, which still lets the user
        // continue.
        if (tipType == 1 && !show) {
            tipType = 0;
        }
        // Only type 0 can be silenced; the confirm handler below stores the flag per tip type.
        if (tipType == 0 && SettingsStore.isCalsaniaTipDisabled(activity, tipType)) {// 已勾选不再提示
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // Tips of types 1 to 3 appear only for the ChinaGame install with useTip set; in every
        // other case the caller continues without a dialog.
        if (tipType > 0 && !show) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View tipText = inflater.inflate(R.layout.my_wallet_dialog_calsania_tip, null);
        // The title, message and button arrays are all indexed by tipType, so each must keep four
        // entries in the same order for types 0 to 3.
        String[] texts = new String[]{
                "温馨提示",
                "该资源暂不可用",
                "充值权益提示",
                "会员权益提示"
        };
        ((TextView) tipText.findViewById(R.id.tip_title)).setText(texts[tipType]);
        String[] messages = new String[]{
                "发现已安装多个游戏版本，本资源暂不支持“我的世界中国版”",
                "该资源暂不支持“我的世界中国版”，请选择其他资源，更多支持敬请期待",
                "当前版本盒子暂不支持“我的世界中国版”资源解锁下载，更多支持敬请期待",
                "当前版本盒子暂不支持“我的世界中国版”资源解锁下载，更多支持敬请期待",
        };
        ((TextView) tipText.findViewById(R.id.tip_message)).setText(messages[tipType]);
        String[] buttons = new String[]{
                "知道啦 去下载",
                "知道啦",
                "知道啦",
                "知道啦"
        };
        ((TextView) tipText.findViewById(R.id.tip_confirm)).setText(buttons[tipType]);
        // Only the type 0 notice offers the "don't remind again" checkbox.
        if (tipType > 0) {//隐藏checkbox
            tipText.findViewById(R.id.checkbox_layout).setVisibility(View.GONE);
        }
        final int finalTipId = tipType;
        final CheckBox chackBox = (CheckBox) tipText.findViewById(R.id.checkbox);
        // Tapping the label row flips the checkbox the same way a tap on the box itself does.
        tipText.findViewById(R.id.no_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chackBox.setChecked(!chackBox.isChecked());
            }
        });
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(tipText);
        // The dialog takes 90% of the screen width, for example 972 px on a 1080 px screen. The
        // transparent background leaves the frame to the inflated layout.
        dialog.getWindow().setLayout((int) (DensityUtil.getScreenWidth(activity) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        // Confirm continues with onDone only for type 0; for the other types it just closes. The
        // checkbox state is saved after dismissal, keyed by the tip type.
        tipText.findViewById(R.id.tip_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finalTipId == 0 && onDone != null) {
                    onDone.run();
                }
                if (chackBox.isChecked()) {//不再提示
                    SettingsStore.setCalsaniaTipDisabled(activity, finalTipId, true);
                }
            }
        });
        // Cancel never runs onDone, so the guarded action does not happen.
        tipText.findViewById(R.id.tip_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Dims everything behind a shown popup. It climbs from the content view to the topmost
     * ancestor View, the root the window manager holds for the popup, and reads that root's layout
     * params as window params. It then sets the dim flag and amount and applies them with
     * updateViewLayout. Both callers run it right after showAtLocation, when that root exists.
     */
    public static void dimBehind(PopupWindow popupWindow) {
        View container = null;
        try {
            container = popupWindow.getContentView();
            // The instanceof test stops at the root, whose parent is not a View.
            while (container.getParent() != null && container.getParent() instanceof View) {
                container = (View) container.getParent();
            }
        } catch (Exception e) {
            Log.e("MyWallet", "PayController dimBehind met exception:" + e);
        }

        if (container != null) {
            WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // A dim amount of 0.7 darkens the content behind most of the way, where 0 means no
            // dimming and 1 full black.
            p.dimAmount = 0.7f;
            windowManager.updateViewLayout(container, p);
        }
    }

    /**
     * Seconds remaining on the checking dialog's countdown. showCheckingDialog starts it at 30,
     * and dismissCheckingDialog derives the elapsed time as 30 minus this value.
     */
    private int secondsLeft;

    /**
     * Dialog shown while a paid order waits to settle; it is null whenever no such dialog is up.
     */
    private Dialog checkingDialog;

    /**
     * Polls the order-status API for one order and reschedules itself every two seconds on the
     * handler. It stops when the order is reported done or its attempts run out, and then
     * decrements checkCount, which handleBackPressed relies on.
     */
    class CheckOrderTask implements Runnable {
        private String orderId;
        private long amount;
        private int payType;
        private int attemptsLeft;

        public CheckOrderTask(String orderId, long amount, int payType) {
            this.orderId = orderId;
            this.amount = amount;
            this.payType = payType;
            // At most twenty requests are made. The count drops before each request, and a retry
            // is posted only while it is still above zero. With the two-second delay, the last
            // request goes out about 38 seconds after the first.
            this.attemptsLeft = 20;
        }

        @Override
        public void run() {
            attemptsLeft--;
            PayApi.checkOrderResult(MyApplication.getInstance().getCookies(), orderId, appId, new PayApiListener<CheckOrderResult>() {
                @Override
                public void onSuccess(CheckOrderResult result, Object[] params) {
                    // A done order first closes the checking dialog. The result reaches the view
                    // only after that dialog has been visible for its minimum time.
                    if (result.isDone()) {
                        dismissCheckingDialog(new Runnable() {
                            @Override
                            public void run() {
                                // The dismissal may be delayed past destroy, so the view is left
                                // alone once the controller is destroyed.
                                if (destroyed) return;
                                try {
                                    view.onOrderChecked(orderId, amount, payType, result);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // The channel is recorded only after a settled order, and the next
                                // channel-list load sorts it first.
                                if (selectedChannel != null) {
                                    SettingsStore.setSuccessPayChannelId(activity, selectedChannel.getId());
                                }
                            }
                        }, false);
                    } else if (attemptsLeft > 0) {
                        // When the order is not done yet, another poll is queued and the early
                        // return leaves checkCount unchanged while polling goes on. A paid but
                        // unsettled order brings up the checking dialog, which opens once per
                        // order id.
                        handler.postDelayed(CheckOrderTask.this, 2000);
                        if (result.isPaid()) {
                            showCheckingDialog(orderId);
                        }
                        return;
                    } else {
                        // Out of attempts: a paid order that never reported done is handed to the
                        // view's showMessage with its id.
                        if (result.isPaid()) {
                            view.showMessage(orderId);
                        }
                    }

                    // Reached only when the order is done or the attempts are used up, ending this
                    // check.
                    checkCount--;
                }

                @Override
                public void onError(int errorCode, String pErrInfo, Object[] params) {
                    // Network errors use the same attempt budget and delay as unsettled results.
                    if (attemptsLeft > 0) {
                        handler.postDelayed(CheckOrderTask.this, 2000);
                    } else {
                        checkCount--;
                    }
                }

                @Override
                public boolean isCanceled() {
                    return destroyed;
                }
            }, MyApplication.getInstance().getLoginUserId(), view.getStartTime());
        }
    }

    /**
     * Closes the checking dialog, stops the countdown and then runs onDone. Without force, a
     * dialog that has been up for under three seconds stays until three seconds have passed. For
     * example, secondsLeft 29 means one second has elapsed, so the close is posted 2000 ms later.
     * The countdown reaching zero and destroy both pass force.
     */
    private void dismissCheckingDialog(final Runnable onDone, boolean force) {
        if (checkingDialog != null && checkingDialog.isShowing()) {
            int elapsedSeconds = 30-secondsLeft;
            if (elapsedSeconds < 3 && !force) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have been replaced or closed during the wait, so it is
                        // checked again before dismissal.
                        if (destroyed) return;
                        if (checkingDialog != null && checkingDialog.isShowing()) {
                            checkingDialog.dismiss();
                            checkingDialog = null;
                        }
                        stopTimer();
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                }, (3-elapsedSeconds)*1000);
            } else {
                checkingDialog.dismiss();
                checkingDialog = null;
                stopTimer();
                if (onDone != null) {
                    onDone.run();
                }
            }
        } else {
            // With no dialog showing, the state is still cleared and the timer stopped, so no
            // stale countdown keeps ticking, and onDone runs at once.
            checkingDialog = null;
            stopTimer();
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Opens a non-cancelable dialog for a paid order that is still being confirmed and starts a
     * 30-second countdown that updates once per second.
     */
    private void showCheckingDialog(String orderId) {
        // Repeated calls for the same order are ignored, because every unsettled poll makes one.
        if (lastOrderId != null && lastOrderId.equals(orderId)) return;
        lastOrderId = orderId;
        // A dialog left from an earlier order is closed before the new one takes its place in
        // checkingDialog.
        if (checkingDialog != null && checkingDialog.isShowing()) {
            checkingDialog.dismiss();
        }
        View layout = activity.getLayoutInflater().inflate(R.layout.my_wallet_checking_order, null);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        // The width is the screen width less 40 dp. For example, 1080 px minus 120 px at density 3
        // gives 960 px.
        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(activity) - DensityUtil.dip2px(activity, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        checkingDialog = dialog;
        secondsLeft = 30;
        // If the timer is already running, startTimer only changes the interval and does not post
        // a second tick.
        startTimer(1f);
    }

    /**
     * Guards against scheduling the tick runnable twice; stopTimer clears it.
     */
    private boolean timerRunning = false;
    private long timerInterval = 1;
    private Runnable timerTask = null;

    /**
     * Converts the interval from seconds to milliseconds (1f becomes 1000) and posts the tick
     * runnable unless it is already running. The runnable re-posts itself after each tick.
     */
    private void startTimer(float interval) {
        timerInterval = (long) (interval * 1000);
        if (timerTask == null) {
            timerTask = new Runnable() {
                @Override
                public void run() {
                    // When the final tick stops the timer from inside onTimerTick, the next line
                    // still re-posts this runnable. The flag check makes that extra run do
                    // nothing.
                    if (timerRunning) {
                        onTimerTick();
                        handler.postDelayed(this, timerInterval);
                    }
                }
            };
        }
        if (!timerRunning) {
            timerRunning = true;
            handler.postDelayed(timerTask, timerInterval);
        }
    }

    /**
     * At zero the dialog is force-closed without running any callback. Otherwise the label shows
     * the remaining seconds, for example "12s".
     */
    private void onTimerTick() {
        secondsLeft--;
        if (secondsLeft == 0) {
            dismissCheckingDialog(null, true);
        } else if (checkingDialog != null) {
            ((TextView) checkingDialog.findViewById(R.id.text_left_seconds)).setText(String.format("%ds", secondsLeft));
        }
    }

    /**
     * Dropping the runnable after removing its callbacks makes the next startTimer build a fresh
     * one.
     */
    private void stopTimer() {
        if (timerRunning) {
            timerRunning = false;
            handler.removeCallbacks(timerTask);
            timerTask = null;
        }
    }

    /**
     * Reuses the purchase-confirmation layout with its own message and button text. Confirming
     * finishes the activity even while order checks are still polling.
     */
    private void showExitConfirm() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View inneLayout = inflater.inflate(R.layout.my_wallet_dialog_buy_charge,null);
        TextView msg = (TextView) inneLayout.findViewById(R.id.dialog_msg);
        msg.setText("正在查询订单状态，确定退出？");
        TextView confirmBtn = (TextView) inneLayout.findViewById(R.id.dialog_confirm);
        confirmBtn.setText("退出");

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(inneLayout)
                .show();

        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent_full);
        inneLayout.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        inneLayout.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The amount is in hundredths of a yuan and is shown as a money value.
     */
    public SpannableStringBuilder buildAmountText(int dh) {
        return buildAmountText(dh, false);
    }

    /**
     * Builds the amount-due label with the number colored, bold and 1.5 times larger. The spans
     * start at index 3, just after the three-character prefix, and end before the unit: one
     * character for yuan, two for the bean unit. For example, dh 1999 gives "应付：19.99 元", ten
     * characters, so the spans cover indices 3 to 8: the number and the space before the unit.
     * With bean set, dh 50 gives "应付：50 盒币", eight characters, with spans over 3 to 5.
     */
    public SpannableStringBuilder buildAmountText(int dh, boolean bean) {
        String payText;
        int colorStartIndex;
        if (bean) {
            payText = String.format("应付：%d 盒币", dh);
            colorStartIndex = 2;
        } else {
            payText = String.format("应付：%.2f 元", dh / 100f);
            colorStartIndex = 1;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(payText);

        final ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ffac2b"));
        final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
        ssb.setSpan(colorSpan, 3, payText.length() - colorStartIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(styleSpan, 3, payText.length() - colorStartIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(sizeSpan, 3, payText.length() - colorStartIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ssb;
    }

    // 注册支付渠道列表和支付结果监听
    public void registerListeners() {
        // The lists are created before any callback, so getChannels and getMainChannels return
        // empty lists rather than null once this has run.
        channels = new ArrayList<>();
        mainChannels = new ArrayList<>();

        // 获取支付通道列表监听
        KPaySDK.getApi().setPayChannelListListener(new GetPayChannelListListener() {
            @Override
            public void onSuccess(List<PayChannel> payChannels, List<CardPayChannel> cardPayChannels) {
                // Clearing keeps the same list objects, so lists already handed out by the getters
                // see the new contents.
                channels.clear();
                mainChannels.clear();
                // 上次支付成功的渠道放在最前面
                int successPayChannelId = SettingsStore.getSuccessPayChannelId(activity);
                if (payChannels != null) {
                    boolean foundCurrent = false;
                    int topToGo;
                    // Ids 3, 5 and 6 are dropped. Ids 1, 11, 12, 13 and 15 go into both lists and
                    // all other ids only into channels. The last successful id is inserted at
                    // index 0, and every other channel is appended.
                    for (PayChannel payChannel : payChannels) {
                        switch (payChannel.getId()) {
                            case 3:
                            case 5:
                            case 6:
                                continue;
                            case 1:
                            case 11:
                            case 12:
                            case 13:
                            case 15:
                                // 这些渠道同时加入 mainChannels
                                topToGo = successPayChannelId == payChannel.getId() ? 0 : channels.size();
                                channels.add(topToGo, payChannel);
                                topToGo = successPayChannelId == payChannel.getId() ? 0 : mainChannels.size();
                                mainChannels.add(topToGo, payChannel);
                                if (successPayChannelId == payChannel.getId()) {
                                    foundCurrent = true;
                                }
                                break;
                            default:
                                topToGo = successPayChannelId == payChannel.getId() ? 0 : channels.size();
                                channels.add(topToGo, payChannel);
                        }
                    }
                    // With more than one main channel, those channels leave channels and are
                    // replaced by a single entry with id -1. That entry goes first if the last
                    // successful channel was a main one. Example: ids 1, 2, 9, 11 with 11 last
                    // successful give mainChannels [11, 1] and channels [-1, 2, 9]; with 9 last
                    // successful, channels becomes [9, 2, -1].
                    if (mainChannels.size() > 1) {
                        // add anotherPay
                        PayChannel anotherPayChannel = new PayChannel();
                        // Id -1 is outside channelIcons, so the adapter shows the generic icon for
                        // this entry. Its title depends on whether the pay type is 100.
                        anotherPayChannel.setId(-1);
                        anotherPayChannel.setTitle(view.getPayType() == 100 ? "扫码支付" : "他人扫码代付");

                        channels.removeAll(mainChannels);
                        topToGo = foundCurrent ? 0 : channels.size();
                        channels.add(topToGo, anotherPayChannel);
                    }
                }

                view.showChannels(channels, mainChannels);
            }

            @Override
            public void onError(int errorCode, String pErrInfo) {
                // The first three failures each retry. On the fourth, a toast shows the error and
                // the view receives null for both lists.
                channelErrorCount++;
                if (channelErrorCount < 4) {
                    KPaySDK.getApi().getPayChannelList(appId);
                } else {
                    ToastUtil.showToast(activity, "获取支付渠道失败: " + pErrInfo);
                    view.showChannels(null, null);
                }
            }
        });

        // 支付结果监听
        KPaySDK.getApi().setPayResultListener(new PayResultListener() {
            @Override
            public void onCancel(String orderId) {
                // A null progressDialog means no payment was started through requestPayOrder. Each
                // result callback here ignores the result in that case.
                if (progressDialog == null) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                ToastUtil.showToast(activity, "支付取消：" + orderId);
            }

            @Override
            public void onError(String orderId, int errorCode, String pErrInfo) {
                if (progressDialog == null) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // The text combines the SDK message and code with a generic retry hint; pay types
                // 2 and 3 get a short message instead. View exceptions are only printed.
                String text = (pErrInfo + errorCode + "\n" + "支付失败，请稍后重试\n如果多次尝试仍未成功请联系客服");
                if (view.getPayType() == 2 || view.getPayType() == 3) {
                    text = "支付失败！请重新支付";
                }
                try {
                    view.onStatusChanged(text, 0);
                    view.onOrderResult(orderId, errorCode, pErrInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPending(String orderId) {
                if (progressDialog == null) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // A pending result starts polling without the checking dialog; the dialog appears
                // later only if a poll reports the order paid.
                if (orderId != null && orderId.length() > 0) {
                    checkOrder(orderId, false);
                }
            }

            @Override
            public void onSuccess(String orderId) {
                if (progressDialog == null) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // The balance is refreshed at once. The order is still polled with the checking
                // dialog until the server reports it done.
                PayApi.getBalanceWithDefaultListener(MyApplication.getInstance().getCookies());
                if (orderId != null && orderId.length() > 0) {
                    checkOrder(orderId, true);
                }
            }
        });
    }

    /**
     * Starts a payment for the chosen product through the given channel. Pay types 2 and 3 use tip
     * type 3 and pay type 0 uses tip type 2. The tip helper is called with useTip false and
     * continues to requestPayOrder through onDone; other pay types request the order directly.
     */
    public void pay2(final PayChannel channel, final Product product, final int discount) {
        int tipType = 0;
        switch (view.getPayType()) {
            case 2:
            case 3:
                tipType = 3;
                break;
            case 0:
                tipType = 2;
                break;
        }
        if(tipType > 0)//充值和会员购买时要提示
        popCalsaNiaGameTipIfNeeded(activity, tipType, false, new Runnable() {
            @Override
            public void run() {
                requestPayOrder(channel, product, discount);
            }
        });
        else {
           requestPayOrder(channel, product, discount);
        }

    }

    /**
     * Shows the given channels in a bottom popup as wide as the activity's root view. Picking one
     * dismisses the popup and calls pay2 with the view's selected product.
     */
    public void showChannelPopup(final List<PayChannel> channels){
        final ListView listView = new ListView(activity);
        listView.setDivider(new ColorDrawable(Color.parseColor("#e8dbbb")));
        listView.setDividerHeight(DensityUtil.dip2px(activity, 1));
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return channels.size();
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
                    textView = new TextView(activity);
                    textView.setTextColor(activity.getResources().getColor(R.color.my_wallet_brown));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 50)));
                }
                textView.setText(channels.get(position).getTitle());
                return textView;
            }
        });

        View parentView = activity.findViewById(R.id.root_view);
        // The height fits the rows exactly: n rows of 50 dp plus n - 1 dividers of 1 dp. For
        // example, 3 channels need 152 dp.
        final PopupWindow window = new PopupWindow(listView, parentView.getMeasuredWidth(), channels.size() * DensityUtil.dip2px(activity, 50) + (channels.size() - 1) * DensityUtil.dip2px(activity, 1));

        window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bg_color)));
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        // Runs after showAtLocation, so the popup's root window exists when dimBehind walks up to
        // it.
        dimBehind(window);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                window.dismiss();
                pay2(channels.get(position),PayController.this.view.getSelectedProduct(),PayController.this.view.getChannelIndex());
            }
        });
    }

    /**
     * Same popup as showChannelPopup, but sized to and shown on the given view instead of the
     * activity root.
     */
    public void showChannelPopupAt(final List<PayChannel> channels , final View parentView){
        final ListView listView = new ListView(activity);
        listView.setDivider(new ColorDrawable(Color.parseColor("#e8dbbb")));
        listView.setDividerHeight(DensityUtil.dip2px(activity, 1));
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return channels.size();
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
                    textView = new TextView(activity);
                    textView.setTextColor(activity.getResources().getColor(R.color.my_wallet_brown));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 50)));
                }
                textView.setText(channels.get(position).getTitle());
                return textView;
            }
        });

        final PopupWindow window = new PopupWindow(listView, parentView.getMeasuredWidth(), channels.size() * DensityUtil.dip2px(activity, 50) + (channels.size() - 1) * DensityUtil.dip2px(activity, 1));

        window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bg_color)));
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        dimBehind(window);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                window.dismiss();
                pay2(channels.get(position),PayController.this.view.getSelectedProduct(),PayController.this.view.getChannelIndex());
            }
        });
    }

    /**
     * After this, the listeners of pending API calls report canceled, and the SDK no longer calls
     * back into this controller. The forced dismissal closes any checking dialog and stops the
     * countdown at once.
     */
    public void destroy() {
        destroyed = true;
        KPaySDK.getApi().setPayChannelListListener(null);
        KPaySDK.getApi().setPayResultListener(null);
        dismissCheckingDialog(null, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 发起支付
    ///////////////////////////////////////////////////////////////////////////
    private void doPay(String orderId, PayChannel channel, Product product, int discount) {
        // Builds the SDK pay parameters from the server order and hands them to KPaySDK. The
        // amount in yuan is the donation product's payMoney for pay type 100, otherwise (hebi -
        // discount) / 100. For example, hebi 1000 with discount 200 gives 8.0.
        PayParam param = new PayParam();
        param.setOrderId(orderId);
        param.setAmount(view.getPayType() == 100 ? ((PayApi.DonateProduct) product).payMoney : (product.hebi - discount) / 100f);// 价格，单位元
        param.setChannelId(channel.getId());
        param.setChannelType(channel.getType());
        param.setCurrency(Currency.RMB.ordinal());
        param.setProductName(product.name);
        param.setProductDesc(view.getPayType() == 100 ? ""+MyApplication.getInstance().getUserName() : product.name);
        param.setAppId(appId);
        // Channel 9 falls back to channel 10 with type 1 when the package checked by name is not
        // installed. getApplicationInfo throws NameNotFoundException for a missing package, so the
        // catch branch handles that case.
        if (channel.getId() == 9) {
            PackageManager pkManager = activity.getPackageManager();
            try {
                // 未安装支付宝客户端时改用渠道10
                if (pkManager.getApplicationInfo("com.eg.android.AlipayGphone", 0) == null) {
                    param.setChannelId(10);
                    param.setChannelType(1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                param.setChannelId(10);
                param.setChannelType(1);
                e.printStackTrace();
            }
        }
        // Channels 2 and 14 need their client app. Without it the payment stops here with a toast
        // and no SDK call, and selectedChannel and the view's onChannelPay are left unchanged.
        if(channel.getId() == 2){//微信渠道
            PackageManager pkManager = activity.getPackageManager();
            boolean installed = false;
            try {
                installed = pkManager.getApplicationInfo("com.tencent.mm", 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装微信
            }
            if (!installed) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtil.showToast(activity,"请先安装并登录微信客户端！");
                return;
            }
        }
        if(channel.getId() == 14){//QQ渠道
            PackageManager pkManager = activity.getPackageManager();
            boolean installed = false;
            try {
                installed = pkManager.getApplicationInfo("com.tencent.mobileqq", 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装QQ
            }
            if (!installed) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtil.showToast(activity,"请先安装并登录QQ客户端！");
                return;
            }
        }
        KPaySDK.getUi().setQRCodeScanActivityTitle("他人扫码代付");
        KPaySDK.getApi().pay(activity, param);// 支付
        // Set only after pay() has been called, so a later settled order is credited to this
        // channel.
        selectedChannel = channel;
        try {
            // Exceptions from the view are only printed, so they never escape into the order-id
            // callback.
            view.onChannelPay(orderId, channel, product);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog, resets the view and asks the server for an order id. On success
     * doPay takes over; on error the dialog closes and the view gets the message. Pay type 100
     * uses the donation order API, and other types send goods type, price, channel, balance,
     * status and start time.
     */
    public void requestPayOrder(final PayChannel channel, final Product product, final int discount) {
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setMessage("正在发起支付流程，请稍候...");
        pd.show();
        // Kept in the field so the SDK result listener can close it and can tell that a payment
        // was started.
        progressDialog = pd;

        int goodsType = product.id;
        // Pay types 2 and 3 send goods type 0 rather than the product id.
        if (view.getPayType() == 2 || view.getPayType() == 3) {
            goodsType = 0;
        }

        view.reset();

        if (view.getPayType() == 100) {//打赏
            PayApi.getDonateOrderId(MyApplication.getInstance().getCookies(), (PayApi.DonateProduct) product, channel.getId(), new PayApiListener<PayApi.GetOrderIdResult>() {
                @Override
                public void onSuccess(PayApi.GetOrderIdResult result, Object[] params) {
                    doPay(result.businessOrderId, channel, product, discount);
                }

                @Override
                public void onError(int errorCode, String pErrInfo, Object[] params) {
                    if (pd.isShowing()) pd.dismiss();
                    try {
                        view.onStatusChanged(pErrInfo, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean isCanceled() {
                    // Reports canceled once the controller is destroyed or the progress dialog is
                    // no longer showing, for example after a missing-client toast.
                    return destroyed || !pd.isShowing();
                }
            });
        } else {
            PayApi.getOrderId(MyApplication.getInstance().getCookies(), goodsType, product.hebi, channel.getId(), view.getBalance(), view.getStatus(), view.getStartTime(), new PayApiListener<PayApi.GetOrderIdResult>() {
                @Override
                public void onSuccess(GetOrderIdResult result, Object[] params) {
                    doPay(result.businessOrderId, channel, product,discount);
                }

                @Override
                public void onError(int errorCode, String pErrInfo, Object[] params) {
                    if (pd.isShowing()) pd.dismiss();
                    try {
                        view.onStatusChanged(pErrInfo, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean isCanceled() {
                    return destroyed || !pd.isShowing();
                }
            });
        }
    }

    /**
     * Null until registerListeners has run.
     */
    public List<PayChannel> getChannels() {
        return channels;
    }

    public List<PayChannel> getMainChannels() {
        return mainChannels;
    }

    /**
     * Results arrive in the listener that registerListeners installs, so that call must come first
     * for the list to reach this controller.
     */
    public void loadPayChannels() {
        KPaySDK.getApi().getPayChannelList(appId);
    }

    /**
     * Built once and reads the channels field on every call, so it shows whatever list the channel
     * callback last filled. Rows are 44 dp high. A row's radio is checked when its channel is the
     * same object as the view's current channel, and pay type 4 uses white text.
     */
    public BaseAdapter getChannelAdapter() {
        if (channelAdapter == null) {
            channelAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return channels != null ? channels.size() : 0;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        view = activity.getLayoutInflater().inflate(R.layout.my_wallet_list_item_pay_channel, null);
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 44)));
                    }

                    PayChannel channel = channels.get(position);
                    int icon;
                    // The -1 entry and any id beyond the table get the generic icon.
                    if (channel.getId() >= 0 && channel.getId() < channelIcons.length) {
                        icon = channelIcons[channel.getId()];
                    } else {
                        icon = R.drawable.ic_my_wallet_others;
                    }
                    TextView chText = (TextView) view.findViewById(R.id.text_channel);
                    chText.setText(channel.getTitle());
                    ((ImageView) view.findViewById(R.id.image_channel)).setImageResource(icon);
                    ((RadioButton) view.findViewById(R.id.radio_channel)).setChecked(channel == PayController.this.view.getCurrentChannel());

                    if (PayController.this.view.getPayType() == 4) {
                        chText.setTextColor(activity.getResources().getColor(R.color.white));
                    }
                    return view;
                }
            };
        }
        return channelAdapter;
    }

    public List<? extends Product> getProducts() {
        return this.products;
    }

    // 获取产品信息
    public void loadProducts() {
        // Pay types 2 and 3 load VIP products, using VIP type 1 for pay type 2 and 2 for pay type
        // 3; all other types load the general product list. Either result is stored in products
        // and passed to the view.
        switch (view.getPayType()) {
            case 2:
            case 3:
                int vipType = view.getPayType() == 2 ? 1 : 2;
                VipApi.getVipProducts(MyApplication.getInstance().getCookies(), vipType, new VipApi.VipApiListener<VipApi.GetVipProductsResult>() {
                    @Override
                    public void onSuccess(GetVipProductsResult result, Object[] params) {
                        products = result.apiVipPropsInfoList;
                        view.showProducts(products);
                    }

                    @Override
                    public void onError(int errorCode, final String pErrInfo, Object[] params) {
                        // retryCount is shared with the other branch and never reset, so one retry
                        // happens in total. The next failure shows the error and hands the view
                        // null.
                        retryCount++;
                        if (retryCount < 2) {
                            loadProducts();
                        } else {
                            Toast.makeText(activity, pErrInfo, Toast.LENGTH_LONG).show();
                            view.showProducts((List<? extends Product>) null);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return destroyed;
                    }
                });
                break;
            default:
                PayApi.getProductList(MyApplication.getInstance().getCookies(), new PayApiListener<GetProductListResult>() {
                    @Override
                    public void onSuccess(GetProductListResult result, Object[] params) {
                        products = result.items;
                        view.showProducts(products);
                    }

                    @Override
                    public void onError(int errorCode, final String pErrInfo, Object[] params) {
                        // Same single shared retry as the VIP branch above.
                        retryCount++;
                        if (retryCount < 2) {
                            loadProducts();
                        } else {
                            Toast.makeText(activity, pErrInfo, Toast.LENGTH_LONG).show();
                            view.showProducts((List<? extends Product>) null);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return destroyed;
                    }
                });
                break;
        }
    }

    /**
     * Returns true when the back press is consumed: while any order check is still polling,
     * leaving needs confirmation.
     */
    public boolean handleBackPressed() {
        if (checkCount > 0) {
            showExitConfirm();
            return true;
        }
        return false;
    }

    /**
     * 查找订单是否成功
     *
     * @param orderId
     * @param showProgessDialog
     */
    private void checkOrder(String orderId, boolean showProgessDialog) {
        // Counted before polling starts, so an immediate back press already asks for confirmation.
        // The task's first poll runs on the calling thread, and later polls run through the
        // handler.
        checkCount++;
        if (showProgessDialog) {
            showCheckingDialog(orderId);
        }
        // The view's balance and status travel as the task's amount and pay type and are passed
        // back to onOrderChecked.
        new CheckOrderTask(orderId, view.getBalance(), view.getStatus()).run();
    }
}
