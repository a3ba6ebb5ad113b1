/*
 * Draws the emoticon keyboard. buildPages lays each pack's pageCount grid pages end to end in one
 * ViewPager, the switcher row holds one tab per pack, and the dot row marks the page within the
 * current pack. getCurrentEmoticon maps a global pager position back to its pack by adding up page
 * counts: with packs of 3 and 2 pages, position 4 is page 1 of the second pack. setEmoticons must
 * run before any page change, because it sets currentEmoticon and, through refreshDots,
 * lastEmoticon, which onPageSelected compares. For a non-VIP user, packs whose name starts with
 * the VIP prefix are covered by a lock, and grid taps are ignored while the cover shows.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.OptimizedClickView;
import com.selbezo.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class EmoticonLayout extends RelativeLayout implements AdapterView.OnItemClickListener{
    
    private ViewPager pager;// 用来容纳表情页的grid view布局
    private LinearLayout dotContainer;
    private LinearLayout switcherContainer;
    private EmoticonSelectListener listener;
    private OptimizedClickView lockCover;
    private List<EmoticonGroup> emoticons;
    private TextView lockTip;
    private ImageView lockIcon;
    
    /**
     * This is the global pager position across all packs, not the page within a pack, and it
     * indexes gridAdapters and pageViews directly.
     */
    private int currentPage;
    /**
     * currentEmoticon is the pack that holds currentPage. lastEmoticon is the pack the dots were
     * last built for; onPageSelected uses it to tell a change of pack from a page turn inside the
     * same pack.
     */
    private EmoticonGroup currentEmoticon,lastEmoticon;
    
    /**
     * buildPages builds both lists together, one entry per grid page in pager order, so index i in
     * each list refers to the same page.
     */
    private ArrayList<View> pageViews;
    private List<EmoticonGridAdapter> gridAdapters;
    
    public EmoticonLayout(Context context) {
        super(context);
        initViews();
    }

    public EmoticonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EmoticonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    
    public void setEmoticons(List<EmoticonGroup> emoticons, EmoticonSelectListener listener){
        try {
            this.emoticons = emoticons;
            this.listener = listener;

            // With a null or empty list, buildPages returns early and the get(0) below throws; the
            // catch swallows that and the layout stays empty.
            buildPages();
            
            // The first pack is shown on its page 0, which matches the pager's initial item.
            currentEmoticon = this.emoticons.get(0);
            currentEmoticon.showingPageIndex = 0;
            
            refreshSwitcher();
            // Besides drawing the dots, refreshDots records this pack as lastEmoticon, which
            // onPageSelected relies on.
            refreshDots();
            pager.setAdapter(new EmoticonPageAdapter(pageViews));
            refreshLock();
        } catch (Exception ex) {
        }
    }
    
    private void initViews() {
        try {
            View container = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_layout, null);
            if (container == null) {
                return;
            }
            // The findViewById calls below search this added child, so every id must exist in
            // emoticon_layout.
            addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            
            dotContainer = (LinearLayout) findViewById(R.id.ad_dot);
            switcherContainer = (LinearLayout) findViewById(R.id.emoticon_switcher_view);
            lockTip = (TextView) findViewById(R.id.emoticon_lock_tip);
            lockIcon = (ImageView) findViewById(R.id.emoticon_lock_icon);
            lockCover=(OptimizedClickView)findViewById(R.id.emoticon_lock_cover);
            pager = (ViewPager) findViewById(R.id.pager);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                public void onPageScrollStateChanged(int state) {
                    
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    
                }

                public void onPageSelected(int page) {
                    try {
                        currentPage = page;
                        currentEmoticon = getCurrentEmoticon();
                        Log.i("sss", "currentPageIndex:" + currentPage + ", currentEmoticon:" + currentEmoticon.name + ", currentEmoticon.showingPageIndex:" + currentEmoticon.showingPageIndex);
                        
                        // When the pack changes, the tab highlight and the dots for its page count
                        // are rebuilt; within the same pack only the selected dot moves.
                        if (currentEmoticon.id != lastEmoticon.id) {
                            refreshSwitcher();
                            refreshDots();
                        } else {
                            updateDots(page);
                        }
                        // The lock is cleared first so that a page of an unlocked pack never keeps
                        // an earlier pack's cover, and refreshLock then restores the lock if the
                        // new pack needs it.
                        lockCover.setOnClickListener(null);
                        lockTip.setText("");
                        lockIcon.setVisibility(View.INVISIBLE);
                        lockCover.setVisibility(View.GONE);
                        setBackgroundColor(0xfffffbe9);
                        refreshLock();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }
    /**
     * Hides the tip, icon and cover and restores the unlocked background, but leaves the cover's
     * click listener as it is.
     */
    public void resetLockState() throws Throwable {
        lockTip.setText("");
        lockIcon.setVisibility(View.INVISIBLE);
        lockCover.setVisibility(View.GONE);
        setBackgroundColor(0xfffffbe9);
    }
    
    /**
     * The VIP packs are locked for a user without a membership: the cover, its tip and icon show
     * over the page; the tip and the cover lead to the VIP pay screen.
     */
    private void refreshLock() {
        // Nothing happens when there is no pack, when the name lacks the VIP prefix, or when the
        // user is VIP, so any earlier lock must already have been cleared by the caller.
        if (currentEmoticon == null || !currentEmoticon.name.startsWith("VIP表情")
                || MyApplication.getInstance().isVip()) {
            return;
        }
        setVipLink(lockTip);
        lockIcon.setVisibility(View.VISIBLE);
        lockCover.setVisibility(View.VISIBLE);
        lockCover.setOnClickListener(new EmoticonVipClickListener(this));
        setBackgroundColor(0xfff0e4cc);
    }

    private void setVipLink(TextView tv) {
        try {        
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText("当前表情属于锁定状态，您需要成为");
            
            final SpannableString vip = new SpannableString(Html.fromHtml("盒子会员"));
            vip.setSpan(new ClickableSpan() {
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#80c269"));
                    ds.setUnderlineText(true);
                }
                
                @Override
                public void onClick(View widget) {
                    String url = "activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\"}}";
                    UiUtil.openUrl(getContext(), url);
                }
            }, 0, vip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            tv.append(vip);
            tv.append("才可以使用");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds up page counts pack by pack until currentPage falls inside one, then stores that pack
     * in currentEmoticon and its page within the pack in showingPageIndex. It returns null when
     * currentPage lies past the last pack.
     */
    public EmoticonGroup getCurrentEmoticon(){
        int currentEg=0;
        for (EmoticonGroup eg:emoticons) {
            if(currentPage>=currentEg && currentPage<currentEg+eg.pageCount){
                currentEmoticon=eg;
                currentEmoticon.showingPageIndex=currentPage-currentEg;
                return currentEmoticon;
            }
            currentEg+=eg.pageCount;
        }
        return null;
    }
    
/**
 * For type 1 or 2, writes a level hint followed by a clickable span that opens the medal screen;
 * any other type returns after only the first text has been set.
 */
public void setUpgradeHint(final TextView tv, final int type) {
        
        try {        
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText("登录盒子，升级到");
            switch (type) {
                case 1:
                    tv.append(Html.fromHtml("<font color=\"#80c269\">LV5</font>或通过签到取得"));
                    break;
                case 2:
                    tv.append(Html.fromHtml("<font color=\"#80c269\">LV6</font>或通过签到取得"));
                    break;
                default:
                    return;
            }
            
            final SpannableString vip = new SpannableString(Html.fromHtml("年度勋章"));
            vip.setSpan(new ClickableSpan() {
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#80c269"));
                    ds.setUnderlineText(true);
                }
                
                @Override
                public void onClick(View widget) {
                    String url = "activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43}}";
                    UiUtil.openUrl(getContext(), url);
                }
            }, 0, vip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            tv.append(vip);
            tv.append("即可解锁");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Selects the dot at currentEmoticon.showingPageIndex, not at the page argument, so
     * getCurrentEmoticon must already have run. A one-page pack has no dots, so nothing is marked.
     */
    public void updateDots(int page) {
        // 如果easyemoji为null，则什么都不做
        if (currentEmoticon == null) {
            return;
        }
        try {
            if (dotContainer != null) {
                int childs = dotContainer.getChildCount();
                if (childs > 0) {
                    for (int i = 0; i < childs; i++) {
                        ((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.dot_nor);
                    }
                    ((ImageView) dotContainer.getChildAt(currentEmoticon.showingPageIndex)).setImageResource(R.drawable.dot_pre);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The first call with more than one pack creates one tab per pack, and later calls only
     * recolor the existing tabs, pairing tab i with pack i. With one pack or none, the row is
     * hidden.
     */
    public void refreshSwitcher() {
        int count = switcherContainer.getChildCount();
        if (count >= 1) {
            for(int i=0;i < count;i++){
                try {                
                    final EmoticonGroup easyEmoji=emoticons.get(i);
                    ImageView iv=(ImageView)switcherContainer.getChildAt(i);
                    if (easyEmoji.id == currentEmoticon.id) {
                        iv.setBackgroundColor(0xfffaedda);
                    } else {
                        iv.setBackgroundColor(0x00000000);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
                 
        }else if(emoticons!=null && emoticons.size()>1){
            int idx=0;
            for (final EmoticonGroup easyEmoji:emoticons) {
                ImageView iv = new ImageView(getContext());
                if (easyEmoji.id == currentEmoticon.id) {
                    iv.setBackgroundColor(0xfffaedda);
                } else {
                    iv.setBackgroundColor(0x00000000);
                }
                iv.setImageResource(easyEmoji.iconRes);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(DensityUtil.dpToPx(getContext(), 69), LayoutParams.MATCH_PARENT);
                
                switcherContainer.addView(iv, lay);
                // Each tab jumps to its pack's first global page, and idx is the sum of the page
                // counts before it: packs of 3, 2 and 4 pages give 0, 3 and 5.
                final int pageIndex=idx;
                iv.setOnClickListener(new OnClickListener() {
                    
                    public void onClick(View v) {
                        // The pager moves without animation, and the state below is also set
                        // directly, so the highlight and the lock follow the tap even when the
                        // pager stays on the same item.
                        pager.setCurrentItem(pageIndex, false);
                        currentEmoticon = easyEmoji;
                        currentEmoticon.showingPageIndex = 0;
                        currentPage = pageIndex;
                        refreshSwitcher();
                        refreshLock();
                    }
                });
                idx+=easyEmoji.pageCount;
            }
        }else{
            switcherContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Rebuilds the dots from scratch: none for a one-page pack, otherwise one per page with the
     * showing page selected. It records lastEmoticon even when no dots are drawn.
     */
    public void refreshDots() {
        dotContainer.removeAllViews();
        if (currentEmoticon == null) {
            return;
        }
        if (currentEmoticon.pageCount > 1) { // 多于1页才显示小圆点
            for (int i = 0; i < currentEmoticon.pageCount; i++) {
                ImageView dot = new ImageView(getContext());

                if (i == currentEmoticon.showingPageIndex) {
                    dot.setImageResource(R.drawable.dot_pre);
                } else {
                    dot.setImageResource(R.drawable.dot_nor);
                }

                // This padding is in raw pixels, whereas the switcher tab width goes through
                // dpToPx.
                dot.setPadding(8, 0, 8, 0);
                dotContainer.addView(dot);
            }
        }
        lastEmoticon = currentEmoticon;
    }
    
    /**
     * Pages are created in pack order and, within a pack, in page order, so a page's index in
     * pageViews is its global pager position. gridAdapters grows in step, and every grid reports
     * its clicks to this layout.
     */
    private void buildPages() {
        if (emoticons == null || emoticons.size() < 1) {
            return;
        }

        pageViews = new ArrayList<View>();
        gridAdapters = new ArrayList<EmoticonGridAdapter>();
        for(EmoticonGroup easyEmoji:emoticons){
            
            for (int i = 0; i < easyEmoji.pageCount; i++) {
    
                View view = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_grid_layout, null);
                GridView grid = (GridView) view.findViewById(R.id.grid);
    
                EmoticonGridAdapter adapter = new EmoticonGridAdapter(getContext(), easyEmoji, i);
                grid.setAdapter(adapter);
                gridAdapters.add(adapter);
                grid.setOnItemClickListener(this);
                grid.setNumColumns(easyEmoji.numColumns);
                grid.setBackgroundColor(Color.TRANSPARENT);
                grid.setHorizontalSpacing(1);
                grid.setVerticalSpacing(1);
                grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                grid.setCacheColorHint(0);
                grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                grid.setGravity(Gravity.CENTER);
                pageViews.add(view);
            }
        }
    }
    
    /**
     * Serves the prebuilt page views by position. instantiateItem adds the stored view and returns
     * it as the key, isViewFromObject compares by identity, and destroyItem removes the view so it
     * can be added again later.
     */
    public class EmoticonPageAdapter extends PagerAdapter {

        private List<View> pageViews;

        public EmoticonPageAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        public int getCount() {
            return pageViews != null ? pageViews.size() : 0;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A locked page's cells are not chosen.
        if (lockCover.getVisibility() == View.VISIBLE) { return; }
        // The adapter is looked up by the global position currentPage, so the clicked grid must be
        // the page currently showing.
        EmoticonItem emoji = gridAdapters.get(currentPage).getEmoticon(position);
        // The delete cell is recognized by its image resource alone and calls
        // onDeleteClicked(true) whatever its name.
        if (emoji.imageRes == R.drawable.emoticon_delete) { // 如果点击了最后一个回退按钮,则调用删除键事件
            if (listener != null) { listener.onDeleteClicked(true); }
        } else {
            // A cell without a name is ignored, and so is any click when no listener is set.
            if (emoji.name == null || listener == null) { return; }
            listener.onEmoticonSelected(currentEmoticon, emoji);
        }
    }
    
    /**
     * While the lock cover shows, a touch inside it goes to the cover first and is then dispatched
     * to the children as usual.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        
        if(lockCover.getVisibility()==View.VISIBLE){
            if(UiUtil.isTouchInView(event, lockCover)){
                lockCover.handleTouch(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * Reports to the keyboard's owner either the pack and item chosen or a press of the delete
     * cell.
     */
    public static interface EmoticonSelectListener {
        public void onEmoticonSelected(EmoticonGroup emoticon, EmoticonItem emoji);
        
        public boolean onDeleteClicked(boolean isPress);
    }
    
    /**
     * Runs when VipApi reports a VIP state change and clears the lock through resetLockState; it
     * does nothing before any pack has been shown.
     */
    public void onVipStateChanged()throws java.lang.Throwable {
        if (currentEmoticon == null) {
            return;
        }
        resetLockState();
    }
    
}
