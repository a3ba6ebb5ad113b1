/*
 * Shows a full-screen, swipeable gallery of resource images passed in the launching Intent, with a
 * row of dots marking the current page. onCreate reads the image list, the start position and a
 * rotation, builds one ImageView per image, and hands them to an inner PagerAdapter that loads
 * each big image when its page is created. While the first page loads, its small image is shown in
 * a separate placeholder view with a progress bar, and both are hidden when a big image loads.
 * Selecting a page updates currentPosition and redraws the dots, and tapping any image closes the
 * activity.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.ScreenUtil;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class ResourceDetailBigImageActivity extends Activity {
    private List<ResourcesImages> images;// 图集地址
    private int currentPosition;// 点击图片的位置
    /**
     * One view per entry of images, at the same index, built once in onCreate; the adapter takes
     * views from here by position, so this list and images must stay the same length.
     */
    private List<View> imageViews = new ArrayList<View>();
    /**
     * Always this activity, so the inner adapter and listeners reach its state through one
     * reference.
     */
    private ResourceDetailBigImageActivity activity;
    private LinearLayout dotLayout;// 圆点容器
    private ImageView imageView;// 小图
    private ProgressBar progressBar;
    /**
     * Set true in onCreate and cleared by the first instantiateItem call, so only the first page
     * the pager builds shows the small preview.
     */
    private boolean firstLoad;// 第一次加载时，显示小图
    /**
     * Passed to ImageLoader as a float for both the small and the big images.
     */
    private int rotate;// 旋转角度



    /**
     * 重新绘制dot
     */
    private void updateDots() {
        if (dotLayout == null) {
            return;
        }

        if (images == null || images.size() <= 0) {
            return;
        }

        // Old dots are removed before the size check below, so a list with exactly one image
        // leaves the row empty instead of showing a single dot.
        dotLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (images.size() <= 1) {
            return;
        }

        ImageView dot;
        for (int i = 0; i < images.size(); i++) {
            dot = (ImageView) inflater.inflate(R.layout.banner_image, null);
            // The dot at currentPosition is orange and the rest are gray; for example, three
            // images at position 1 give gray, orange, gray.
            if (currentPosition == i) {
                dot.setImageResource(R.drawable.dot_orange);
            } else {
                dot.setImageResource(R.drawable.dot_gray);
            }

            // 4dp converted to pixels for this screen, applied on both sides, so neighbouring dots
            // sit 8dp apart.
            int ten = DensityUtil.dpToPx(activity, 4.0F);
            dot.setPadding(ten, 0, ten, 0);
            dotLayout.addView(dot);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_detail_big_image_activity);

        WindowManager mWindowManager = getWindowManager();

        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        View dialogView = window.getDecorView();
        // The padding is cleared and the window set to match its parent, so the activity fills the
        // screen and uses the mydialog window animation.
        dialogView.setPadding(0, 0, 0, 0);

        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
       attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.windowAnimations = R.style.mydialog;
        window.setAttributes(attributes);
        activity = this;

        // Unchecked cast of the extra; when it is missing, no page views are built and getCount
        // returns 0.
        images = (List<ResourcesImages>) (this.getIntent().getSerializableExtra("imageList"));
        String title = getIntent().getStringExtra("title");

        String position = getIntent().getStringExtra("position");
        rotate = getIntent().getIntExtra("rotate", 0);
        try {
            // The position arrives as a string; a missing or non-numeric value throws here and
            // falls back to page 0.
            currentPosition = Integer.valueOf(position);
        } catch (Exception e) {
            currentPosition = 0;
            e.printStackTrace();
        }
        firstLoad = true;
        imageView = (ImageView) findViewById(R.id.imgview);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        ViewPager viewPager = (ViewPager) findViewById(R.id.images_pager);
        dotLayout = (LinearLayout) findViewById(R.id.game_ad_dot);

        // Views are only built for a non-empty list, which keeps imageViews and images the same
        // size in every case.
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                ImageView iv = new ImageView(activity);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setVisibility(View.VISIBLE);
                imageViews.add(iv);
            }
        }
        ResourceImagePagerAdapter mPagerAdapter = new ResourceImagePagerAdapter();
        viewPager.setAdapter(mPagerAdapter);
        // Runs after setAdapter, so the pager opens on the tapped image instead of page 0.
        viewPager.setCurrentItem(currentPosition);

        // 设置页面切换监听 用于切换小点
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateDots();
            }
        });
        // Draws the dots once for the start position, since onPageSelected only fires on later
        // changes.
        updateDots();
        PushAgent.getInstance(this).onAppStart();
    }

    // 适配器
    class ResourceImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            // Count comes from images, and imageViews was built from the same list, so every
            // position asked for has a view.
            return activity.images == null ? 0 : activity.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Reuses the prebuilt view for this index rather than creating one.
            final ImageView iv = (ImageView) activity.imageViews.get(position);
            String photoUrl = activity.images.get(position).getBigImageUrl();
            // The shared progress bar is shown on every page creation and hidden only by a
            // successful load.
            activity.progressBar.setVisibility(View.VISIBLE);
            if (firstLoad) {
                activity.imageView.setVisibility(View.VISIBLE);
                firstLoad = false;
                // Loads the small image into the placeholder, sized by index 1 of
                // ScreenUtil.getScreenSize, the same value used for the big image.
                ImageLoader.loadImage(activity.activity, activity.images.get(position).getSmallImageUrl(),
                        imageView, Float.valueOf(rotate), ScreenUtil.getScreenSize(activity.activity)[1], 0, null);
            }

            ImageLoader.loadImage(activity.activity, photoUrl, iv, Float.valueOf(rotate),
                    ScreenUtil.getScreenSize(activity.activity)[1], 0,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onError() {
                            // On failure the placeholder and progress bar stay visible; only a
                            // toast saying the image failed to load is shown.
                            ToastUtil.showToast(activity.activity, "图片加载失败");
                        }

                        @Override
                        public void onSuccess() {
                            // Any page's successful load hides both shared views, even when that
                            // page is not the one on screen.
                            activity.imageView.setVisibility(View.GONE);
                            activity.progressBar.setVisibility(View.GONE);
                        }
                    });
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            ((ViewPager) container).addView(iv, 0);
            // The view itself is the page key, matching the identity check in isViewFromObject.
            return iv;
        }

        /**
         * Only detaches the view; it stays in imageViews, so returning to this position re-adds
         * the same view and loads its image again.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

    }
}
