/*
 * Full-screen pager over a list of image paths, either local files or http URLs, on which the user
 * can tick or untick each page within the "pickNum" cap. Both lists arrive in the "filelist"
 * bundle: "filelist" holds the current selection and "allfilelist" the pages. The page listener
 * sets the check icon for the page shown, and the click handler toggles membership and updates the
 * count label. Closing always returns the selection, with code 1 for upload and code 0 for back,
 * so the opener can sync its list and tell the two apart. GIFs are read on Engine's executor and
 * given to a GifImageView on the UI thread; other images go through ImageLoader, and large local
 * files are loaded at half size.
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
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.selbezo.base.Engine;
import com.selbezo.util.FileUtil;
import com.selbezo.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * 图片大图预览Activity <br>
 * 用于显示从文件夹内容页面传来的图片 <br>
 * 默认查看哪一张由前一页面的点击位置来决定 <br>
 * 功能： <br>
 * 1.滑动查看图片并提供选择功能 <br>
 * 2.关闭时传出已选列表 <br>
 */
public class PreviewImageActivity extends Activity implements View.OnClickListener {
    /**
     * 活动上下文
     */
    private PreviewImageActivity activity;
    /**
     * 已选图片path
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * 全部图片path
     */
    private ArrayList<String> allPaths = new ArrayList<>();
    /**
     * 是否初始加载图片
     */
    private boolean initialLoad;
    /**
     * 显示当前已选图片数和最多可选数
     */
    private TextView countView;
    /**
     * 上传按钮
     */
    private Button uploadButton;
    /**
     * 勾选项
     */
    private ImageView checkView;
    /**
     * 返回按钮
     */
    private ImageView backView;
    /**
     * 图片展示栏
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
        // Same nested "filelist" shape that AImgFileListActivity reads in onActivityResult.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", selectedPaths);
        intent.putExtra("filelist", b);
        setResult(code, intent);
    }

    @Override
    public void onBackPressed() {
        // Sets the result before super.onBackPressed(), which finishes the activity.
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
            case R.id.check_iv:
                // Pager pages are allPaths in order, so the current item indexes the image on
                // screen.
                String path = allPaths.get(pager.getCurrentItem());
                // Toggles the shown image. Example: with maxPick 9 and 9 chosen, an unselected
                // page only shows the warning, and its icon stays unchecked.
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                    checkView.setImageResource(R.drawable.contribute_photo_unchecked);
                } else {
                    if (selectedPaths.size() >= maxPick) {
                        ToastUtil.showToast(activity, String.format(getResources().getString(R.string.contribute_choose_image_warning), maxPick));
                    } else {
                        selectedPaths.add(path);
                        checkView.setImageResource(R.drawable.contribute_photo_selected);
                    }
                }
                // Refreshed on every check click, including a refused one, where the count is
                // unchanged.
                countView.setText(selectedPaths.size() + "/" + maxPick);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_image_preview);
        // The window drops the decor padding, fills the screen both ways and uses the mydialog
        // style for its open and close animations.
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.windowAnimations = R.style.mydialog;
        window.setAttributes(lp);
        this.activity = this;
        this.initialLoad = true;
        maxPick = this.getIntent().getIntExtra("pickNum", -1);
        // Index of the first page to show, 0 if the opener did not send one.
        int pos = this.getIntent().getIntExtra("pos", 0);
        Bundle b = this.getIntent().getBundleExtra("filelist");
        // Each list is copied only when present, so a missing bundle or key leaves that list
        // empty.
        if (b != null) {
            selectedPaths.clear();
            if (b.getStringArrayList("filelist") != null)
                selectedPaths.addAll(b.getStringArrayList("filelist"));
            allPaths.clear();
            if (b.getStringArrayList("allfilelist") != null)
                allPaths.addAll(b.getStringArrayList("allfilelist"));
        }
        uploadButton = (Button) findViewById(R.id.upload_bt);
        uploadButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.show_tv);
        countView.setText(selectedPaths.size() + "/" + maxPick);
        backView = (ImageView) findViewById(R.id.back_iv);
        checkView = (ImageView) findViewById(R.id.check_iv);
        backView.setOnClickListener(this);
        checkView.setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.viewpager);
        PreviewPagerAdapter adapter = new PreviewPagerAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageListener);
        // ViewPager does not report a page change when asked for the page it is already on (0), so
        // the listener is called by hand to set the first icon; any other pos goes through
        // setCurrentItem, which reports it.
        if (pos == 0)
            pageListener.onPageSelected(pos);
        else pager.setCurrentItem(pos);
    }

    /**
     * Copies in 1 KB chunks until read() returns -1 at end of stream; it closes neither stream,
     * which is left to the caller.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * 图片滚动监听器 用于切换勾选图标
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
            // The icon shows whether the newly shown image is in the selection.
            String path = allPaths.get(position);
            if (selectedPaths.contains(path))
                checkView.setImageResource(R.drawable.contribute_photo_selected);
            else
                checkView.setImageResource(R.drawable.contribute_photo_unchecked);
        }
    };

    /**
     * 图片浏览页适配器
     */
    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return allPaths == null ? 0 : allPaths.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            final String path = allPaths.get(position);
            ImageView view;
            // The check is case-sensitive: a path ending in ".GIF" goes through the still-image
            // branch.
            if (path.endsWith(".gif")) {
                view = new GifImageView(activity);
                final ImageView imageView = view;
                // The bytes are read on a background thread so that network or disk reads do not
                // block the UI thread.
                Engine.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final byte[] bytes;
                            // The "http" prefix also matches "https" URLs, which are downloaded
                            // whole into memory.
                            if (path.startsWith("http")) {
                                InputStream in = new BufferedInputStream(new URL(path).openStream(), 1024);
                                final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                                BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
                                try {
                                    copyStream(in, out);
                                    // BufferedOutputStream can still hold up to 1024 bytes, so it
                                    // is flushed before the backing array is read.
                                    out.flush();
                                    bytes = dataStream.toByteArray();
                                } finally {
                                    in.close();
                                }
                            } else {
                                bytes = FileUtil.readBytes(path);
                            }
                            // The GifImageView is a view, so it is fed and started on the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((GifImageView) imageView).setBytes(bytes);
                                        ((GifImageView) imageView).startAnimation();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                view = new ImageView(activity);
                if (path.startsWith("http")) {
                    // Remote still images are handed to ImageLoader by URL.
                    ImageLoader.loadImage(activity, path, view, true);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    // If either side is over 480, both are halved and truncated to int: 1080x1920
                    // loads at 540x960, 960x200 at 480x100, and 400x300 stays as is.
                    if (width > 480 || height > 480) {
                        width *= 0.5f;
                        height *= 0.5f;
                    }
                    ImageLoader.loadImage(activity, new File(path), view, null, width, height, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
            }
            // Each page fills the pager, and FIT_CENTER scales the image to fit without cropping.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (initialLoad)
                initialLoad = false;
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the match.
            return view == object;
        }

    }
}
