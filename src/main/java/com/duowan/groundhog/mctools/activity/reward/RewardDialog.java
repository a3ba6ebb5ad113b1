/*
 * A bottom-anchored money-tipping dialog: it shows up to four amount slots filled from a
 * reward-levels API call, optional label chips for the chosen amount, and a pay-channel picker,
 * then asks a PayController to pay. The constructor builds the views, reads a gif on the engine
 * executor, requests levels (parseLevels then fillMoneyLevels on the UI thread), and asks the
 * PayController for channels, which come back through showChannels, fillChannels and
 * refreshChosenChannel. Clicks keep donateAmount, moneyLabels, labelBoxes and selectedChannel
 * current. The reward button checks them and calls pay2, which gets its product from
 * getSelectedProduct. onOrderChecked switches to the success view, and onDetachedFromWindow
 * releases the controller.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.PayController;
import com.duowan.groundhog.mctools.activity.pay.PayStateView;
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.util.DisplayUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.reward.RewardLevelResult;
import com.selbezo.model.entity.reward.TipUser;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.belnevik.sdk.kpay.entity.PayChannel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The dialog is its own PayStateView: PayController is built with it, reads the product and pay
 * type from it, and reports channels and order results back through its callbacks.
 */
public class RewardDialog extends Dialog implements View.OnClickListener,PayStateView {

    private TextView topTipText;
    private ImageView profileImage;
    private View unchooseMoneyLayout;
    private View labelChooseLayout;
    private LinearLayout labelLine1;
    private LinearLayout labelLine2;
    private LinearLayout channelLayout;
    private TextView clauseText,helpText;
    private CheckBox agreeCheck;
    private TextView chosenChannelBtn;
    private Button rewardBtn;
    private ProgressBar progressBar;

    /**
     * Checked label boxes in the order they were checked, oldest first; the check listener keeps
     * at most two, and their tags become the product's labels.
     */
    private List<CheckBox> labelBoxes=new ArrayList<>();


    private UserInfo userInfo;

    /**
     * Set only by a successful parse and never cleared; the money-slot clicks read its items by
     * fixed positions 0 to 3.
     */
    private RewardLevelResult levelResult;

    /**
     * channels is the row shown in the picker; otherChannels is shown in a popup when the picked
     * channel has id -1.
     */
    private List<PayChannel> channels,otherChannels;
    private List<RewardLevelResult.MoneyLabel>moneyLabels;

    /**
     * Passed into the donate product; also chooses the statistics parameter and the go-to-comment
     * button text.
     */
    private int rewardType;
    private long targetId;
    private CommentListener listener;
    private TipUser tipUser;


    private Activity activity;

    private View moneyLayout1,moneyLayout2,moneyLayout3,moneyLayout4;
    private View moneyImage1,moneyImage2,moneyImage3,moneyImage4;
    private View selectedImage;
    private TextView moneyText1,moneyText2,moneyText3,moneyText4;
    private GifImageView moneyGif1,moneyGif2,moneyGif3,moneyGif4;
    private GifImageView selectedGif;
    /**
     * moneyLayouts and moneyTexts are parallel lists, so index i of each belongs to level item i.
     */
    private List<View> moneyLayouts=new ArrayList<>();
    private List<TextView> moneyTexts=new ArrayList<>();
    /**
     * -1 means no amount chosen; the reward button refuses any value of zero or less, and slot 4
     * sets it back to -1 until the custom-amount dialog confirms a value.
     */
    private double donateAmount=-1;
    /**
     * Last confirmed custom amount; it pre-fills the input when the custom dialog opens again.
     */
    private double customAmount;
    /**
     * Whether the channel row is open; the chosen-channel button toggles it and
     * refreshChosenChannel closes it.
     */
    private boolean channelExpanded=false;

    /**
     * Written by the executor thread and read on the UI thread in onClick; volatile makes the
     * finished array visible to that read.
     */
    private volatile byte[] gifBytes;

    private PayChannel selectedChannel;
    private PayController payHelper;
    /**
     * Same object as this, kept so the anonymous callbacks below can reach the dialog rather than
     * their own instance.
     */
    private RewardDialog self;

    private View successLayout;
    private ImageView successImage;
    private Button gotoCommentBtn;

    /**
     * Lets the reward button drop taps that come too quickly after the previous one.
     */
    private ClickThrottle clickGuard = new ClickThrottle();

    /**
     * setContentView runs before initViews because every findViewById there needs the inflated
     * layout, and the window attributes are set after both.
     */
    public RewardDialog(Activity activity,int themeResId,UserInfo userInfo, int rewardType,long targetId, TipUser tipUser, CommentListener listener) {
        super(activity,themeResId);
        this.self=this;
        this.activity=activity;
        this.userInfo=userInfo;
        this.rewardType=rewardType;
        this.targetId=targetId;
        this.tipUser=tipUser;
        this.listener=listener;
        setContentView(R.layout.reward_dialog_layout);
        initViews();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Window fills the screen and is pinned to the bottom with the bottom-bar animation;
        // root_view covers that area and a click on it dismisses the dialog.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.gravity=Gravity.BOTTOM;
        int Displaywidth= DensityUtil.getDisplayWidth(activity);
        p.width= WindowManager.LayoutParams.MATCH_PARENT;
        p.height=WindowManager.LayoutParams.MATCH_PARENT;
        p.x=Displaywidth-p.width;
        p.windowAnimations=R.style.anim_bottombar;
        getWindow().setAttributes(p);
        setCanceledOnTouchOutside(true);
        Engine.getInstance().getExecutor().execute(new Runnable() {
            // The gif is read off the main thread; a money click before it is read leaves the
            // gif to a later click.
            @Override
            public void run() {
                InputStream inputStream=activity.getResources().openRawResource(R.raw.reward_money_gif);
                try {
                    // On an IOException gifBytes stays null, so money clicks show the gif view
                    // without ever handing it bytes.
                    gifBytes= UiUtil.readStreamBytes(inputStream);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Levels load asynchronously; if they arrive before show(), levelResult is stored but the
        // slots are filled only when the callback finds the dialog showing.
        loadLevels();
        // Listeners are registered before channels are requested, so the channel result reaches
        // showChannels; onDetachedFromWindow undoes this with destroy().
        payHelper=new PayController(activity,self);
        payHelper.registerListeners();
        payHelper.loadPayChannels();
        // Only reward types 100 and 400 log the enter event, each with its own parameter; any
        // other type logs nothing.
        switch (rewardType){
            case 100:
                StatisticsUtil.onEvent(activity, "reward_enter", "param", "资源详情页");
                break;
            case 400:
                StatisticsUtil.onEvent(activity, "reward_enter", "param", "个人主页");
                break;
        }
    }

    /**
     * Linear search by id over the current channels; returns null when no id matches, and
     * refreshChosenChannel then returns without changing the views.
     */
    private PayChannel findChannel(int channelId){
        for(PayChannel channel:channels){
            if(channel.getId()==channelId){
                return channel;
            }
        }
        return null;
    }

    /**
     * The TypeToken keeps the generic ApiResponse<RewardLevelResult> type that Gson needs. A blank
     * string does nothing, and a failed or empty response keeps the previous levelResult. Gson
     * exceptions reach the catch in onApiSuccess.
     */
    private void parseLevels(String result){
        if(!StringUtil.isBlank(result)){

            java.lang.reflect.Type type = new TypeToken<ApiResponse<RewardLevelResult>>() {
            }.getType();

            ApiResponse<RewardLevelResult> res =new Gson().fromJson(result, type);
            if(res !=null&& res.isSuccess() && res.getResult()!=null){
                levelResult=res.getResult();
            }
            if(levelResult!=null){
                // The API callback may arrive on another thread, even before show(); views (and
                // whether the dialog shows) are only looked at on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(self.isShowing())fillMoneyLevels();
                    }
                });
            }
        }
    }

    /**
     * Looks up and wires all views once; most clicks go to this dialog's onClick, and the clause
     * link has its own listener.
     */
    private void initViews(){
        if(userInfo !=null&& !TextUtils.isEmpty(userInfo.avatarUrl)){
            ImageLoader.loadImage(activity, userInfo.avatarUrl,(ImageView) findViewById(R.id.profile));
        }
        // The full-window root view doubles as the outside area; tapping it dismisses.
        findViewById(R.id.root_view).setOnClickListener(this);
        rewardBtn=(Button) findViewById(R.id.reward_btn);
        rewardBtn.setOnClickListener(this);
        moneyLayout1=findViewById(R.id.reward_money_layout_1);
        moneyLayout1.setOnClickListener(this);
        moneyLayout2=findViewById(R.id.reward_money_layout_2);
        moneyLayout2.setOnClickListener(this);
        moneyLayout3=findViewById(R.id.reward_money_layout_3);
        moneyLayout3.setOnClickListener(this);
        moneyLayout4=findViewById(R.id.reward_money_layout_4);
        moneyLayout4.setOnClickListener(this);
        moneyLayouts.add(moneyLayout1);
        moneyLayouts.add(moneyLayout2);
        moneyLayouts.add(moneyLayout3);
        moneyLayouts.add(moneyLayout4);
        moneyImage1=findViewById(R.id.reward_money_image_1);
        moneyImage2=findViewById(R.id.reward_money_image_2);
        moneyImage3=findViewById(R.id.reward_money_image_3);
        moneyImage4=findViewById(R.id.reward_money_image_4);
        moneyText1=(TextView) findViewById(R.id.reward_money_txt1);
        moneyText2=(TextView) findViewById(R.id.reward_money_txt2);
        moneyText3=(TextView) findViewById(R.id.reward_money_txt3);
        moneyText4=(TextView) findViewById(R.id.reward_money_txt4);
        moneyTexts.add(moneyText1);
        moneyTexts.add(moneyText2);
        moneyTexts.add(moneyText3);
        moneyTexts.add(moneyText4);
        moneyGif1=(GifImageView) findViewById(R.id.reward_money_gif1);
        moneyGif2=(GifImageView) findViewById(R.id.reward_money_gif2);
        moneyGif3=(GifImageView) findViewById(R.id.reward_money_gif3);
        moneyGif4=(GifImageView) findViewById(R.id.reward_money_gif4);


        labelChooseLayout=findViewById(R.id.label_choose_layout);
        labelLine1=((LinearLayout) findViewById(R.id.label_choose_line1));
        labelLine2=((LinearLayout) findViewById(R.id.label_choose_line2));

        unchooseMoneyLayout=findViewById(R.id.reward_unchoose_money_layout);

        topTipText=(TextView) findViewById(R.id.reward_top_tip);
        // Without a tipText the top line is hidden; onOrderChecked may show it again with
        // rewardText.
        if(tipUser!=null&& !TextUtils.isEmpty(tipUser.tipText)){
            topTipText.setText(tipUser.tipText);
        }else{
            topTipText.setVisibility(View.GONE);
        }

        profileImage=(ImageView) findViewById(R.id.profile);

        helpText=(TextView) findViewById(R.id.reward_help);
        helpText.setOnClickListener(this);
        // setFlags replaces all paint flags with underline only, so anti-aliasing has to be set
        // again afterwards.
        TextPaint tp = helpText.getPaint();
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tp.setAntiAlias(true);

        agreeCheck=(CheckBox) findViewById(R.id.reward_agree);
        agreeCheck.setOnClickListener(this);
        clauseText=(TextView) findViewById(R.id.reward_clause);
        clauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.openUrl(activity,"selbezo://2/138334");
            }
        });
        TextPaint clauseTp = clauseText.getPaint();
        clauseTp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        clauseTp.setAntiAlias(true);

        channelLayout=(LinearLayout) findViewById(R.id.choose_channel_layout);
        chosenChannelBtn=(TextView) findViewById(R.id.choosed_channel_btn);
        chosenChannelBtn.setOnClickListener(this);

        progressBar=(ProgressBar) findViewById(R.id.progress);

        findViewById(R.id.reward_help).setOnClickListener(this);

        successLayout=findViewById(R.id.reward_success_layout);
        successImage=(ImageView) findViewById(R.id.reward_success_image);
        gotoCommentBtn=(Button) findViewById(R.id.reward_goto_comment);
        // Types 400 and 9 get their own button text; any other type keeps the text from the
        // layout.
        if(rewardType==400){
            gotoCommentBtn.setText("去给Ta留言");
        }else if(rewardType==9){
            gotoCommentBtn.setText("去给Ta回帖");
        }
        gotoCommentBtn.setOnClickListener(this);
    }

    /**
     * Shows one slot per level item and stores the item's tipMoney in the text's tag; slots beyond
     * the item count keep their layout visibility.
     */
    private void fillMoneyLevels(){
        if(levelResult ==null){
            return;
        }
        if(levelResult.items !=null&& levelResult.items.size()>0){
            int size=levelResult.items.size();
            for(int i=0;i<size;i++){
                moneyLayouts.get(i).setVisibility(View.VISIBLE);
                TextView text=moneyTexts.get(i);
                RewardLevelResult.MoneyLevel level= levelResult.items.get(i);
                // A null item leaves its slot visible with the layout's text.
                if(level!=null&&text!=null){
                    text.setText(level.tipText);
                    text.setTag(level.tipMoney);
                }
            }
        }
    }

    /**
     * Rebuilt on every slot click: both rows and labelBoxes are cleared, so labels checked for the
     * previous amount are dropped.
     */
    private void fillLabels(){
        unchooseMoneyLayout.setVisibility(View.GONE);
        labelChooseLayout.setVisibility(View.VISIBLE);
        labelBoxes.clear();
        labelLine1.removeAllViews();
        labelLine2.removeAllViews();
        if(moneyLabels!=null&&moneyLabels.size()>0){
            int itemIndex=0;
            float totalWidth=0;
            int screenWidth= DensityUtil.getScreenWidth(activity);
            int allMargin= DensityUtil.dip2px(activity,40);
            int rightMargin= DensityUtil.dip2px(activity,5);
            int padding=DensityUtil.dip2px(activity,5);
            int itemHeight=DensityUtil.dip2px(activity,25);
            int addedWidth=DensityUtil.dip2px(activity,10);
            // Null labels and blank names are skipped and take no space.
            for(RewardLevelResult.MoneyLabel label:moneyLabels){
                if(label==null||StringUtil.isBlank(label.name))continue;
                final CheckBox checkBox=new CheckBox(activity);
                checkBox.setTextColor(0xffa2a2a2);
                // A one-pixel button drawable hides the check mark, so the box looks like a tag
                // chip coloured by the listener.
                checkBox.setButtonDrawable(activity.getResources().getDrawable(R.drawable.one_pixel));
                checkBox.setText(label.name);
                checkBox.setTag(label);
                checkBox.setSingleLine();
                checkBox.setBackgroundResource(R.drawable.reward_label_bg);
                checkBox.setGravity(Gravity.CENTER);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // The animation plays on every change, including an uncheck made from code
                        // below.
                        checkBox.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.hot_word_scale_out));
                        if(checked){
                            checkBox.setTextColor(0xff80c269);
                            labelBoxes.add(checkBox);
                            // at most two labels stay checked, the oldest one is dropped
                            if(labelBoxes.size()>2){
                                // setChecked(false) runs this listener again with checked false;
                                // its labelBoxes.remove finds nothing because the box was already
                                // removed here.
                                labelBoxes.remove(0).setChecked(false);
                            }
                        }else{
                            checkBox.setTextColor(0xff8d8d8d);
                            labelBoxes.remove(checkBox);
                        }
                    }
                });
                float labelWidth=UiUtil.measureTextWidth(checkBox,label.name)+padding*2+addedWidth;
                LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams((int)labelWidth,itemHeight);
                labelParams.rightMargin=rightMargin;
                float itemWidth=labelWidth+rightMargin;
                // labels wrap onto a second line; anything beyond that is not shown
                if(totalWidth+itemWidth>screenWidth-allMargin){
                    // Once a chip overflows the second line the method returns, so later labels
                    // are not added and the invalidate calls at the end are skipped.
                    if(itemIndex>=1){
                        return;
                    }else{
                        itemIndex++;
                        totalWidth=labelWidth;
                    }
                }else{
                    totalWidth=totalWidth+itemWidth;
                }
                switch (itemIndex){
                    case 0:
                        if(labelLine1.getVisibility()!=View.VISIBLE){
                            labelLine1.setVisibility(View.VISIBLE);
                        }
                        labelLine1.addView(checkBox,labelParams);
                        break;
                    case 1:
                        if(labelLine2.getVisibility()!=View.VISIBLE){
                            labelLine2.setVisibility(View.VISIBLE);
                        }
                        labelLine2.addView(checkBox,labelParams);
                        break;
                }
            }
        }
        labelLine1.invalidate();
        labelLine2.invalidate();
    }

    /**
     * Builds one item per channel, tagged with its id. The selection starts as the first channel,
     * is replaced by the channel with id 2 if present, then by the saved id if it still exists.
     * Negative ids use the generic wallet icon; other ids index PayController.channelIcons.
     */
    private void fillChannels(){
        if(channels==null||channels.size()<1)return;
        TextView textView;
        Drawable drawable;
        int resId;
        LayoutInflater inflater=LayoutInflater.from(activity);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(DensityUtil.dip2px(activity,71), DensityUtil.dip2px(activity,50));
        selectedChannel=channels.get(0);
        for(PayChannel channel:channels){
            if(channel==null)continue;
            if(channel.getId()==2){
                selectedChannel=channel;
            }
            textView=(TextView) inflater.inflate(R.layout.reward_dialog_channel_item,null);
            if(channel.getId()<0){
                drawable=activity.getResources().getDrawable(R.drawable.ic_my_wallet_others);
            }else{
                resId=PayController.channelIcons[channel.getId()];
                drawable=activity.getResources().getDrawable(resId);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null,drawable,null,null);
            textView.setText(channel.getTitle());
            textView.setTag(channel.getId());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The saved id is written with commit(), synchronously, so fillChannels can
                    // restore it next time; refreshChosenChannel then closes the row.
                    int channelId=(Integer) view.getTag();
                    selectedChannel=findChannel(channelId);
                    SharedPreferences sp=activity.getSharedPreferences("reward", Context.MODE_PRIVATE);
                    sp.edit().putInt("payChannelId",channelId).commit();
                    refreshChosenChannel();
                }
            });
            channelLayout.addView(textView, params);
        }
        // restore the last chosen channel, -2 means none was saved
        SharedPreferences sp=activity.getSharedPreferences("reward", Context.MODE_PRIVATE);
        int channelId=sp.getInt("payChannelId",-2);
        // A saved -1 passes this test and is restored too; a saved id no longer in the list leaves
        // the earlier default.
        if(channelId>-2){
            for(PayChannel chan:channels){
                if(channelId==chan.getId()){
                    selectedChannel=chan;
                }
            }
        }


        // invisible placeholder kept as the last child of the channel row
        TextView tempView=new TextView(activity);
        tempView.setVisibility(View.INVISIBLE);
        // refreshChosenChannel loops only to count-1, so this last child stays INVISIBLE while
        // still taking a 71x50 dp slot.
        channelLayout.addView(tempView, params);

        refreshChosenChannel();
    }

    /**
     * Closes the row, hides the item for the chosen channel so only the alternatives show, and
     * copies the chosen title and icon onto the button.
     */
    private void refreshChosenChannel(){
        if(selectedChannel==null)return;
        channelLayout.setVisibility(View.GONE);
        Drawable drawable;
        int resId;
        channelExpanded=false;
        int count=channelLayout.getChildCount();
        for(int i=0;i<count-1;i++){
            View view=channelLayout.getChildAt(i);
            // Children without a tag are made visible.
            if(view.getTag()!=null&&(Integer)view.getTag()==selectedChannel.getId()){
                view.setVisibility(View.GONE);
            }else{
                view.setVisibility(View.VISIBLE);
            }
        }

        chosenChannelBtn.setTag(selectedChannel.getId());
        chosenChannelBtn.setText(selectedChannel.getTitle());
        if(selectedChannel.getId()<0){
            drawable=activity.getResources().getDrawable( R.drawable.ic_my_wallet_others);
        }else{
            resId= PayController.channelIcons[selectedChannel.getId()];
            drawable=activity.getResources().getDrawable(resId);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        chosenChannelBtn.setCompoundDrawables(null,drawable,null,null);
    }

    /**
     * Sends the app's cookies. isCanceled always answers false, and failure toasts appear only
     * while the dialog shows, using a default text when the message is null.
     */
    private void loadLevels(){
        RewardApi.getInstance().getRewardLevels(MyApplication.getInstance().getCookies(),new RewardCallback<String>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if(!self.isShowing())return;
                if(msg==null){
                    msg="获取数据失败";
                }
                ToastUtil.showToast(activity,msg);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onApiSuccess(String result) {
                // A null result is ignored; any exception from parsing is printed, and a toast is
                // posted to the UI thread if the dialog is still showing.
                if(result!=null){
                    try {
                        parseLevels(result);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(self.isShowing())ToastUtil.showToast(activity,"获取数据失败");
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Opens a second bottom dialog for a custom amount. The input is filtered by DisplayUtil and
     * pre-filled with the last confirmed amount, with the cursor at the end.
     */
    private void showCustomAmountDialog(){
        final Dialog dialog = new Dialog(activity, R.style.Translucent_dialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.reward_dialog_input_layout, null);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final EditText amountEdit=(EditText) layout.findViewById(R.id.cus_money_edit);
        amountEdit.setFilters(new InputFilter[]{new DisplayUtil()});
        if(customAmount >0){
            amountEdit.setText(String.valueOf(customAmount));
            amountEdit.setSelection(amountEdit.getText().length());
        }
        // The keyboard is requested 200 ms later; cancelling the timer inside its only task makes
        // it one-shot and ends its thread.
        final Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) amountEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(amountEdit, 0);
            }
        }, 200);
        layout.findViewById(R.id.reward_custom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = null;
                if(amountEdit.getText()!=null){
                    value=amountEdit.getText().toString();
                }

                if(TextUtils.isEmpty(value)){
                    ToastUtil.showToast(activity,"请输入投币金额");
                    return;
                }

                // The accepted range is 1 to 200 inclusive: "0.5" and "200.01" are refused, "1"
                // and "200" pass.
                float money=Float.valueOf(value);
                if(money<1){
                    ToastUtil.showToast(activity,"投币金额不能低于1元");
                    return;
                }

                if(money>200){
                    ToastUtil.showToast(activity,"投币金额不能超过200元");
                    return;
                }
                // The amount is stored as the double of the same string; slot 4 shows the text as
                // typed, so "5" shows as "￥5". Dismissing without confirming leaves donateAmount
                // at -1.
                donateAmount=Double.valueOf(value);
                customAmount=donateAmount;
                moneyText4.setText(String.format("￥%s",value));
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(p);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * PayStateView callbacks that this dialog leaves empty.
     */
    @Override
    public void showMessage(String msg) {

    }

    @Override
    public void showProducts(List<? extends PayApi.Product> products) {

    }

    /**
     * Hides the loading spinner, then builds the channel row from the lists.
     */
    @Override
    public void showChannels(List<PayChannel> lastChannels, List<PayChannel> otherChannels) {
        progressBar.setVisibility(View.GONE);
        channels=lastChannels;
        this.otherChannels=otherChannels;
        fillChannels();
    }

    /**
     * The string passed in as orderId is what gets toasted, with a default text when it is null;
     * nothing shows once the dialog is gone.
     */
    @Override
    public void onStatusChanged(String orderId, int status) {
        if(!self.isShowing())return;
        if(orderId==null){
            orderId="打赏失败";
        }
        ToastUtil.showToast(activity,orderId);
    }

    @Override
    public void onOrderResult(String orderId, int status, String statusText) {

    }

    /**
     * Logs the donated amount, swaps the top line to rewardText or hides it, and shows the success
     * layout with its frame animation.
     */
    @Override
    public void onOrderChecked(String orderId, long createTime, int status, PayApi.CheckOrderResult result) {
        if(!self.isShowing())return;
        StatisticsUtil.onEvent(activity,"reward_money","param",String.valueOf(donateAmount));
        if(tipUser!=null&& !TextUtils.isEmpty(tipUser.rewardText)){
            topTipText.setText(tipUser.rewardText);
            topTipText.setVisibility(View.VISIBLE);
        }else{
            topTipText.setVisibility(View.GONE);
        }
        successLayout.setVisibility(View.VISIBLE);
        AnimationDrawable animationDrawable = (AnimationDrawable ) activity.getResources().getDrawable(R.drawable.reward_success_animation);
        successImage.setBackgroundDrawable(animationDrawable);
        animationDrawable.start();
    }

    @Override
    public void onChannelPay(String orderId, PayChannel channel, PayApi.Product product) {

    }

    /**
     * Builds a new DonateProduct on every call from the user's nickname and id, donateAmount,
     * rewardType and targetId. labels stays unset when no chip is checked; otherwise it lists
     * tagIds in check order, so tags 7 then 3 give ["7","3"].
     */
    @Override
    public PayApi.Product getSelectedProduct() {
        PayApi.DonateProduct product=new PayApi.DonateProduct(String.format("给盒子用户%s的投币",userInfo.nickName),donateAmount,rewardType,targetId,userInfo.userId);
        if(labelBoxes.size()>0){
            product.labels=new ArrayList<>();
            for(CheckBox box:labelBoxes){
                product.labels.add(String.valueOf(((RewardLevelResult.MoneyLabel)box.getTag()).tagId));
            }
        }
        return product;
    }

    /**
     * The pay type that onClick passes to pay2 with the product.
     */
    @Override
    public int getPayType() {
        return 100;
    }

    /**
     * Fixed answers for PayStateView queries this dialog does not track.
     */
    @Override
    public long getBalance() {
        return 0;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int getChannelIndex() {
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public PayChannel getCurrentChannel() {
        return null;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    /**
     * All views wired to this listener dispatch here by id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.root_view:
                dismiss();
                break;
            case R.id.reward_help:
                UiUtil.openUrl(activity,"selbezo://2/138331");
                break;
            // The reward button is enabled only while the agreement box is checked; its starting
            // state comes from the layout.
            case R.id.reward_agree:
                if(agreeCheck.isChecked()){
                    rewardBtn.setEnabled(true);
                }else{
                    rewardBtn.setEnabled(false);
                }
                break;
            // Each of slots 1 to 3 reads amount and tags from its item, hides and stops the
            // previous gif and restores its static image, then shows its own gif. Bytes are set
            // once, and the true tag marks that. It then records itself as the selection and
            // rebuilds the labels.
            case R.id.reward_money_layout_1:
                donateAmount=levelResult.items.get(0).tipMoney;
                moneyLabels=levelResult.items.get(0).tags;
                if(selectedGif!=null){
                    selectedGif.setVisibility(View.GONE);
                    selectedGif.stopAnimation();
                }
                if(selectedImage!=null){
                    selectedImage.setVisibility(View.VISIBLE);
                }
                moneyGif1.setVisibility(View.VISIBLE);
                moneyImage1.setVisibility(View.GONE);
                if(gifBytes!=null&&(moneyGif1.getTag()==null|| !((Boolean)moneyGif1.getTag()))){
                    moneyGif1.setBytes(gifBytes);
                    moneyGif1.setTag(true);
                }
                moneyGif1.startAnimation();

                selectedImage=moneyImage1;
                selectedGif=moneyGif1;

                fillLabels();
                break;
            case R.id.reward_money_layout_2:
                donateAmount=levelResult.items.get(1).tipMoney;
                moneyLabels=levelResult.items.get(1).tags;
                if(selectedGif!=null){
                    selectedGif.setVisibility(View.GONE);
                    selectedGif.stopAnimation();
                }
                if(selectedImage!=null){
                    selectedImage.setVisibility(View.VISIBLE);
                }
                moneyGif2.setVisibility(View.VISIBLE);
                moneyImage2.setVisibility(View.GONE);
                if(gifBytes!=null&&(moneyGif2.getTag()==null|| !((Boolean)moneyGif2.getTag()))){
                    moneyGif2.setBytes(gifBytes);
                    moneyGif2.setTag(true);
                }
                moneyGif2.startAnimation();
                selectedImage=moneyImage2;
                selectedGif=moneyGif2;

                fillLabels();
                break;
            case R.id.reward_money_layout_3:
                donateAmount=levelResult.items.get(2).tipMoney;
                moneyLabels=levelResult.items.get(2).tags;
                if(selectedGif!=null){
                    selectedGif.setVisibility(View.GONE);
                    selectedGif.stopAnimation();
                }
                if(selectedImage!=null){
                    selectedImage.setVisibility(View.VISIBLE);
                }
                moneyGif3.setVisibility(View.VISIBLE);
                moneyImage3.setVisibility(View.GONE);
                if(gifBytes!=null&&(moneyGif3.getTag()==null|| !((Boolean)moneyGif3.getTag()))){
                    moneyGif3.setBytes(gifBytes);
                    moneyGif3.setTag(true);
                }
                moneyGif3.startAnimation();
                selectedImage=moneyImage3;
                selectedGif=moneyGif3;

                fillLabels();
                break;
            // The custom slot clears donateAmount to -1, uses item 3's tags and opens the input
            // dialog after the labels are built, so an amount exists only after that dialog
            // confirms.
            case R.id.reward_money_layout_4:
                donateAmount=-1;
                moneyLabels=levelResult.items.get(3).tags;
                if(selectedGif!=null){
                    selectedGif.setVisibility(View.GONE);
                    selectedGif.stopAnimation();
                }
                if(selectedImage!=null){
                    selectedImage.setVisibility(View.VISIBLE);
                }
                moneyGif4.setVisibility(View.VISIBLE);
                moneyImage4.setVisibility(View.GONE);
                if(gifBytes!=null&&(moneyGif4.getTag()==null|| !((Boolean)moneyGif4.getTag()))){
                    moneyGif4.setBytes(gifBytes);
                    moneyGif4.setTag(true);
                }
                moneyGif4.startAnimation();
                selectedImage=moneyImage4;
                selectedGif=moneyGif4;

                fillLabels();
                showCustomAmountDialog();
                break;
            // Only opens or closes the row; picking a channel closes it via refreshChosenChannel.
            case R.id.choosed_channel_btn:
                if(channelExpanded){
                    channelExpanded=false;
                    channelLayout.setVisibility(View.GONE);
                }else{
                    channelExpanded=true;
                    channelLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Checks run in order: fast tap, missing channel, no amount, login. A channel with id
            // -1 opens a popup of otherChannels anchored at the root view instead of paying;
            // otherwise pay2 starts payment with the freshly built product.
            case R.id.reward_btn:
                if (clickGuard.isFastClick()) {
                    return;
                }
                if(selectedChannel==null){
                    ToastUtil.showToast(activity,"请选择支付渠道！");
                    return;
                }

                if(donateAmount<=0){
                    ToastUtil.showToast(activity,"请选择投币金额！");
                    return;
                }

                if(!MyApplication.getInstance().isLoggedIn()){
                    UiUtil.startLoginActivity(activity,"","reward");
                    return;
                }

                if(selectedChannel.getId()==-1){
                    payHelper.showChannelPopupAt(otherChannels,findViewById(R.id.root_view));
                    return;
                }

                payHelper.pay2(selectedChannel, getSelectedProduct(), getPayType());
                break;
            // The dialog is dismissed only when a listener exists to take the comment request.
            case R.id.reward_goto_comment:
                if(listener!=null){
                    listener.onCommentRequested();
                    dismiss();
                }
                break;
        }
    }

    /**
     * Releases what registerListeners set up in the constructor before the window goes away.
     */
    @Override
    public void onDetachedFromWindow() {
        payHelper.destroy();
        super.onDetachedFromWindow();
    }

    /**
     * Called from the success view's go-to-comment button, just before the dialog dismisses
     * itself.
     */
    public interface CommentListener{
        void onCommentRequested();
    }


}
