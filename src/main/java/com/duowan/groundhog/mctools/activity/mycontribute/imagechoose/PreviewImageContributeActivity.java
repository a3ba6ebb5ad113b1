/*
 * Read-only full-screen pager over the local image paths in the "allfilelist" entry of the
 * "filelist" bundle, opening at "pos". Its label shows the page number over the total. It offers
 * no selection. The result holds only "pos": the current page index when the upload button is
 * pressed (code 1), or -1 on back (code 0). Each image is decoded once for its bounds, then loaded
 * 200dp tall with its width scaled to keep the aspect ratio.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.DensityUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片大图预览Activity <br>
 * 默认查看哪一张由前一页面的点击位置来决定 <br>
 * 功能： <br>
 * 1.显示已选图片预览大图 <br>
 * 2.查看时的静态预览，无任何勾选效果 <br>
 */
public class PreviewImageContributeActivity extends Activity implements View.OnClickListener {
    /**
     * 活动上下文
     */
    private PreviewImageContributeActivity activity;
    /**
     * Filled only from "allfilelist"; the "filelist" selection entry of the same bundle is not
     * read.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private boolean initialLoad;
    /**
     * 显示当前图片位置和图片总数
     */
    private TextView countView;
    /**
     * 上传按钮
     */
    private Button uploadButton;
    /**
     * 返回按钮
     */
    private ImageView backView;
    /**
     * 图片所在viewpager
     */
    private ViewPager pager;
    /**
     * 该事项最多可选数目
     */
    private int maxPick = -1;


    /**
     * @param code 修改结果码 0为取消 1为保存
     */
    private void returnResult(int code) {
        Intent intent = new Intent();
        // Back or cancel gives pos -1; upload on the third page gives pos 2.
        intent.putExtra("pos", code == 0 ? -1 : pager.getCurrentItem());
        setResult(code, intent);
    }

    @Override
    public void onBackPressed() {
        returnResult(0);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_bt:
                returnResult(1);
                finish();
                break;
            case R.id.back_iv:
                returnResult(0);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_image_preview_custom);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.windowAnimations = R.style.mydialog;
        window.setAttributes(lp);
        this.activity = this;
        this.initialLoad = true;
        // maxPick only feeds the first label text, which the page listener normally replaces at
        // once with "page/total".
        maxPick = this.getIntent().getIntExtra("pickNum", -1);
        int pos = this.getIntent().getIntExtra("pos", 0);
        Bundle b = this.getIntent().getBundleExtra("filelist");
        if (b != null) {
            // The list is replaced only when the bundle exists, and filled only when it has
            // "allfilelist".
            paths.clear();
            if (b.getStringArrayList("allfilelist") != null)
                paths.addAll(b.getStringArrayList("allfilelist"));
        }
        uploadButton = (Button) findViewById(R.id.upload_bt);
        uploadButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.show_tv);
        countView.setText(pos + "/" + maxPick);
        backView = (ImageView) findViewById(R.id.back_iv);
        backView.setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.viewpager);
        ContributePagerAdapter adapter = new ContributePagerAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageListener);
        // Same as the selection preview: asking for page 0 triggers no callback, so the listener
        // is called directly to set the label to "1/n".
        if (pos == 0)
            pageListener.onPageSelected(pos);
        else pager.setCurrentItem(pos);
    }

    /**
     * 图片滚动监听器 用于更新统计数
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // 1-based, so index 0 shows "1/n". The total is the number of images shown.
            countView.setText((position + 1) + "/" + paths.size());
        }
    };

    /**
     * 图片预览页适配器
     */
    class ContributePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return paths == null ? 0 : paths.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page gets a new ImageView that fills the pager and fits the image without
            // cropping.
            ImageView view = new ImageView(activity);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String path = paths.get(position);
            if (initialLoad)
                initialLoad = false;
            // 按原图宽高比以200dp的高度加载
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the dimensions are decoded here, so the path must be a local file.
            BitmapFactory.decodeFile(path, options);
            float imgWidth = options.outWidth;
            float imgHeight = options.outHeight;
            int height = DensityUtil.dpToPx(activity, 200);
            // The sides are floats, so the ratio is not cut by integer division: a 1200x800 image
            // gives 1.5, and if the height comes out as 400 px, the width is 600; integer division
            // would have made it 400.
            float factor = imgWidth / imgHeight;
            int width = (int) (height * factor);
            ImageLoader.loadImage(activity, new File(paths.get(position)), view, null, width, height, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the ImageView itself, so identity decides the match.
            return view == object;
        }

    }
}
