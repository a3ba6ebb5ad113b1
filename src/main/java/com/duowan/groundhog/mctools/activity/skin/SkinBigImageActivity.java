/*
 * Shows a skin's images in a full-screen pager from two sources joined end to end: URL images from
 * the Intent's imageList first, then bitmaps that SkinCache holds for the skinId extra. Page
 * indexes below imageCount map to images, and later pages map to bitmaps at position minus
 * imageCount. totalCount, fixed in onCreate, sets both the page count and the number of dots.
 * Selecting a page stores it in position and redraws the dots, and tapping a page closes the
 * activity.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.skin.SkinCache;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.util.BitmapUtil;
import com.umeng.message.PushAgent;

import java.util.List;

public class SkinBigImageActivity  extends Activity {
    List<ResourcesImages> images;
    List<Bitmap> bitmaps;
    /**
     * Current page index across both sources combined, and the dot to highlight.
     */
    int position = 0;
    /**
     * Sum of both list sizes, computed once in onCreate and not updated if either list later
     * changes.
     */
    int totalCount = 0;
    /**
     * Number of URL images, which is also the first page index that shows a cached bitmap.
     */
    int imageCount = 0;
    LinearLayout dotLayout;
    Integer skinId = null;
    SkinBigImageActivity activity;

    /**
     * 重新绘制dot
     */
    private void updateDots() {
        if (dotLayout == null) {
            return;
        }

        // Returns early only when both sources are empty; one non-empty source is enough to draw.
        if (isNullOrEmpty(images) && isNullOrEmpty(bitmaps)) {
            return;
        }

        dotLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Checked after the old dots are cleared, so one page in total leaves the row empty.
        if (totalCount <= 1) {
            return;
        }

        ImageView dot;

        // URL dots come first, matching the page order the adapter uses.
        if(images != null) {
            for (int i = 0; i < images.size(); i++) {
                dot = (ImageView) inflater.inflate(R.layout.banner_image, null);
                if (position == i) {
                    dot.setImageResource(R.drawable.dot_orange);
                } else {
                    dot.setImageResource(R.drawable.dot_gray);
                }
                dotLayout.addView(dot);
            }
        }

        if(bitmaps != null){
            for (int i = 0; i < bitmaps.size(); i++) {
                dot = (ImageView) inflater.inflate(R.layout.banner_image, null);
                // Bitmap dots are offset by imageCount; with two URL images and three bitmaps,
                // position 3 highlights the second bitmap dot, where i is 1.
                if (position == imageCount + i) {
                    dot.setImageResource(R.drawable.dot_orange);
                } else {
                    dot.setImageResource(R.drawable.dot_gray);
                }
                dotLayout.addView(dot);
            }
        }
    }

    private boolean isNullOrEmpty(List<?> list){
        return list ==null || list.size()==0;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_detail_big_image_activity);

        WindowManager mWindowManager = getWindowManager();

        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Only the window animation changes here; the window size is left as it is.
        attributes.windowAnimations = R.style.mydialog;
        window.setAttributes(attributes);
        activity = this;

        images = (List<ResourcesImages>) (this.getIntent().getSerializableExtra("imageList"));
        // A missing extra gives 0, which is then used as the cache key.
        skinId = getIntent().getIntExtra("skinId",0);
        // May return null, which counts as zero pages below.
        bitmaps = SkinCache.getInstance().getBitmapList(skinId);
        // For example, two URL images and three cached bitmaps give totalCount 5 and imageCount 2,
        // so pages 2 to 4 show bitmaps 0 to 2.
        totalCount += images ==null?0:images.size();
        totalCount += bitmaps ==null?0:bitmaps.size();
        imageCount = images ==null? 0:images.size();

        String title = getIntent().getStringExtra("title");

        position = getIntent().getIntExtra("position",0);

        ViewPager viewPager = (ViewPager) findViewById(R.id.images_pager);
        dotLayout = (LinearLayout) findViewById(R.id.game_ad_dot);

        SkinImagePagerAdapter mPagerAdapter = new SkinImagePagerAdapter();
        viewPager.setAdapter(mPagerAdapter);
        // Set after the adapter, so the pager opens on the requested page.
        viewPager.setCurrentItem(position);

        // 设置页面切换监听 用于切换小点
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int selectedPosition) {
                position = selectedPosition;
                updateDots();
            }
        });
        // Draws the starting dots, since onPageSelected only fires on later page changes.
        updateDots();
        PushAgent.getInstance(this).onAppStart();
    }

    // 适配器
    class SkinImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            // Fixed at onCreate time rather than read from the lists on each call.
            return totalCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // A fresh view is made for every instantiation, so destroyItem only needs to detach
            // it.
            final ImageView iv = new ImageView(activity.activity);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            // Positions below imageCount are URL images; every other position is looked up in the
            // cached bitmaps.
            if(position<imageCount ){
                String photoUrl = activity.images.get(position).getBigImageUrl();
                ImageLoader.loadImageWithTransform(activity.activity, photoUrl, new ImageLoader.BitmapTransform() {
                    @Override
                    public String key() {
                        // Returns a fixed key naming this transform to ImageLoader.
                        return "square()";
                    }

                    @Override
                    public Bitmap transform(Bitmap bitmap) {
                        // The original is recycled only when the scaling returns a different
                        // bitmap; if the same object comes back it is returned as is.
                        Bitmap bmp = BitmapUtil.scaleAndCompress(bitmap);
                        if(bmp != bitmap){
                            bitmap.recycle();
                        }
                        return bmp;
                    }
                }, iv);
            }else{
                int i = position-imageCount;
                // Guards the bitmap index; a position outside the list leaves the page blank.
                if(i>=0 && i<bitmaps.size()){
                    Bitmap bitmap = bitmaps.get(i);
                    iv.setImageBitmap(bitmap);
                }
            }
            ((ViewPager) container).addView(iv, 0);
            // The view itself is the page key, matching the identity check in isViewFromObject.
            return iv;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

    }
}
