/*
 * Full-screen comic reader: a result JSON, from the intent or a saved file, is parsed on the
 * background executor into one flat list of pages covering every chapter, which is then appended
 * on the UI thread for a ViewPager that jumps to the saved position. Each page selection writes
 * the chapter and page index back through the progress cache singleton. Tapping a page swaps the
 * top and bottom bars for a status strip, whose clock and wifi text a one-second tick thread
 * refreshes and whose battery text a battery broadcast receiver updates. Buttons open comments or
 * sharing, or save the current image to external storage.
 */
package com.duowan.groundhog.mctools.activity.caricature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.ZoomSupportViewPager.photoview.HackyViewPager;
import com.selbezo.app.widget.ZoomSupportViewPager.photoview.PhotoView;
import com.selbezo.app.widget.ZoomSupportViewPager.photoview.PhotoViewAttacher;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.caricature.CaricatureImage;
import com.selbezo.model.entity.caricature.CaricatureResult;
import com.selbezo.model.entity.caricature.CaricatureShare;
import com.selbezo.model.entity.caricature.CaricatureTujiAll;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * 漫画阅读器
 *
 */
public class CaricatureReadActivity extends Activity {

    /**
     * Shows the chapter label, built as 第N话 followed by the chapter title.
     */
    TextView tujiText;

    /**
     * Shows the page index over the chapter's page total, for example "3/20".
     */
    TextView pageCountText;

    TextView powerText;

    TextView wifiText;

    TextView timeText;

    private TextView commentText;

    private ViewPager viewPager;

    private ImageView backView;

    private ImageView downloadView;

    private ImageView shareView;

    private View topView;
    private View bottomView;
    private View bottomStateView;

    Button commentButton;
    String commentOid;

    String cachedComments;

    DisplayMetrics metrics;

    private int screenWidth;

    private int screenHeight;

    CaricaturePagerAdapter adapter;

    LayoutInflater inflater;

    /**
     * Every page of every chapter in result order; it is only appended to, and pager positions
     * index straight into it.
     */
    private ArrayList<CaricaturePage> pages = new ArrayList<CaricatureReadActivity.CaricaturePage>();

    /**
     * Pager position of the shown page; the download task and the swipe-end toasts read it.
     */
    int currentPosition = 0;

    CaricatureResult result;

    CaricatureShare share;

    /**
     * True while the top and bottom bars are shown and the status strip is hidden; toggleBars
     * flips it.
     */
    boolean barsVisible = true;

    int caricatureId;

    int serialNum;

    /**
     * 1-based page index within the current chapter; a 0 from the result is turned into 1.
     */
    int imageIndex;

    int viewMode = 2;

    int minIndex = 1;

    boolean loading = false;

    boolean noMore = false;

    boolean canLoadPrev = true;

    boolean canLoadNext = true;

    /**
     * -1 means no touch start has been recorded for the current gesture.
     */
    float touchStartX = -1;

    int loadedObjectId = -1;

    /**
     * Runs on the main thread, so the clock thread can update the status views only through
     * messages sent here.
     */
    Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 is the only message the tick thread sends.
            switch (msg.what) {
                case 1:
                    // Both branches format in the device default zone.
                    if (DateFormat.is24HourFormat(CaricatureReadActivity.this)) {
                        Time t = new Time();
                        t.setToNow(); // 取得系统时间。
                        timeText.setText(t.format("%H:%M"));
                    } else {
                        timeText.setText(DateFormat.format(
                                "hh:mm", System.currentTimeMillis()));
                    }
                    // The wifi label is shown only while a wifi connection is up and is cleared
                    // otherwise.
                    if (NetToolUtil.isWifiConnected(CaricatureReadActivity.this)) {
                        wifiText.setText("WIFI");
                    } else {
                        wifiText.setText("");
                    }
                    break;
            }
        }
    };
    View.OnClickListener clickListener = new ButtonClickListener();
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // position is an index in pages, so this relies on pages only being appended to on the
            // main thread.
            CaricaturePage ca = pages.get(position);
            serialNum = ca.serialNum;
            imageIndex = ca.pageIndex;
            // Progress is saved on every selection, so reopening resumes at the last page shown.
            progressCache.saveProgress(caricatureId, serialNum, imageIndex);

            tujiText.setText("第" + String.valueOf(serialNum) + "话 " + ca.title);
            pageCountText.setText(ca.pageIndex + "/" + ca.total);
            currentPosition = position;
        }
    };
    CaricatureProgressCache progressCache;
    /**
     * Battery percentage is level scaled to 100 with integer division: level 45 of scale 100 gives
     * 45%, level 2 of scale 3 gives 66%.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                powerText.setText("电量:" + level * 100 / scale + "%");
            }
        }
    };

    class ButtonClickListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                finish();
            }
            if (id == R.id.comment_text) {
                openComment(false);
            } else if (id == R.id.go_comment) {
                openComment(true);
            } else if (id == R.id.share_iv) {
                shareCaricature();
            } else if (id == R.id.caricature_read_comment) {
                openComment(false);
            } else if (id == R.id.download_iv) {
                // Download and file writing run on the shared executor to keep network and disk
                // work off the main thread.
                Engine.getInstance().getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        // Stops when no pages exist or the position is past the end, so the get
                        // below stays in range.
                        if (pages.size() < 1 || currentPosition > pages.size() - 1) {
                            return;
                        }
                        File pictureDir = new File(
                                Environment.getExternalStorageDirectory(),
                                "Pictures");
                        if (!pictureDir.exists()) {
                            // mkdir creates only one level, so Pictures is made before its mctools
                            // subfolder.
                            pictureDir.mkdir();
                        }
                        File mctoolsDir = new File(Environment
                                .getExternalStorageDirectory()
                                + File.separator
                                + "Pictures"
                                + File.separator + "mctools" + File.separator);
                        if (!mctoolsDir.exists()) {
                            mctoolsDir.mkdir();
                        }
                        String url = pages.get(currentPosition).imageUrl;

                        // The file takes the last URL segment as its name: ".../a/b/12.jpg" is
                        // saved as "12.jpg", replacing any same-named file.
                        File file = new File(mctoolsDir, url.substring(url.lastIndexOf("/") + 1));
                        FileOutputStream out = null;
                        BufferedInputStream in = null;
                        try {
                            out = new FileOutputStream(file);
                            URL picUrl = new URL(url);
                            InputStream pis = picUrl.openStream();
                            in = new BufferedInputStream(
                                    pis, 1024);
                            // Copies the image in 1024-byte chunks until read returns -1 at end of
                            // stream.
                            final int IO_BUFFER_SIZE = 1024;
                            final byte[] b = new byte[IO_BUFFER_SIZE];
                            int read;
                            while ((read = in.read(b)) != -1) {
                                out.write(b, 0, read);
                            }
                            in.close();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            closeQuietly(in);
                            closeQuietly(out);
                        }
                        // Asks the media scanner to index the new file so gallery apps can list
                        // it.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .parse("file://" + file.getAbsolutePath())));
                        // The toast is posted to the UI thread because this code runs on the
                        // executor.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showMessage(getApplicationContext(), getResources().getString(R.string.toast_save_image_success));
                            }
                        });
                    }
                });
            }
        }
    }

    private boolean destroyed = false;

    /**
     * Closes a stream that may be null, printing rather than throwing any close error, so cleanup
     * in finally cannot mask the earlier outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_caricature_read);
        // The result JSON comes from the intent; without it, the copy saved as "caricature_json"
        // in the files dir is read on the executor, and an empty file leaves the reader with no
        // pages.
        // Set before the result is parsed: loadResult saves the progress on the executor.
        progressCache = CaricatureProgressCache.getInstance();
        // An empty or missing extra leaves commentOid null, and the caricature id is then used as
        // the comment object id.
        String oid = getIntent().getStringExtra("comment_object_id");
        if (oid != null && oid.length() > 0) {
            commentOid = oid;
        }
        String resultJson = getIntent().getStringExtra("result");
        if (resultJson == null) {
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String resultJson = FileUtil.readString(new File(getFilesDir().getPath() + File.separator + "caricature_json"));
                    if (StringUtils.isEmpty(resultJson)) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Even when called here or directly, loadResult posts its UI work back
                            // to the main thread, and that work runs only after onCreate has found
                            // the views and set the adapter below.
                            loadResult(resultJson);
                        }
                    });
                }
            });
        } else {
            loadResult(resultJson);
        }

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen size is read from the default display's metrics in pixels.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        inflater = LayoutInflater.from(this);
        tujiText = (TextView) findViewById(R.id.caricature_tuji);
        pageCountText = (TextView) findViewById(R.id.caricature_zhang);
        powerText = (TextView) findViewById(R.id.power);
        wifiText = (TextView) findViewById(R.id.wifi);
        timeText = (TextView) findViewById(R.id.sys_time);
        commentButton = (Button) findViewById(R.id.caricature_read_comment);
        commentButton.setOnClickListener(clickListener);
        View goComment = findViewById(R.id.go_comment);
        goComment.setOnClickListener(clickListener);
        // The intent's count text is shown at once; loadCommentCount later overwrites it with the
        // server count.
        String comment_count = getIntent().getStringExtra("comment_count");
        if (comment_count != null) {
            commentButton.setText(comment_count + getResources().getString(R.string.comment_count_number));
        }
        commentText = (TextView) findViewById(R.id.comment_text);
        backView = (ImageView) findViewById(R.id.back);
        downloadView = (ImageView) findViewById(R.id.download_iv);
        shareView = (ImageView) findViewById(R.id.share_iv);
        commentText.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        downloadView.setOnClickListener(clickListener);
        shareView.setOnClickListener(clickListener);
        topView = findViewById(R.id.top_view);
        bottomView = findViewById(R.id.bottom_view);
        bottomStateView = findViewById(R.id.bottom_state_view);
        // The status strip starts hidden because the bars start visible.
        ViewAnimator.slideOut(bottomStateView, 0);

        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        // Watches swipes only to show end-of-list toasts; paging itself is left to the pager.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // If the first event seen is not a down, its x becomes the start so the distance
                // is still measured from somewhere.
                if (touchStartX == -1) {
                    touchStartX = event.getX();
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP: {
                        float touchEndX = event.getX();
                        // Horizontal moves beyond 30 px count as swipes: a down at x=400 and an up
                        // at x=350 give -50, a swipe toward the next page, while moves within 30
                        // px do nothing.
                        if (touchEndX - touchStartX < -30) {
                            // go next
                            if (currentPosition == pages.size() - 1) {
                                ToastUtil.showText(getApplicationContext(), "已到最后一话");
                            }
                        } else if (touchEndX - touchStartX > 30) {
                            // go prev
                            if (currentPosition == 0) {
                                ToastUtil.showText(getApplicationContext(), "没有上一话");
                            }
                        }
                        touchStartX = -1;
                        break;
                    }
                    default:
                        break;
                }
                // Returning false lets the pager handle the same event and page normally.
                return false;
            }
        });
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Restores the pager's locked state from the saved bundle, defaulting to unlocked.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean("isLocked", false);
            ((HackyViewPager) viewPager).setLocked(isLocked);
        }
        adapter = new CaricaturePagerAdapter();
        viewPager.setAdapter(adapter);
        // Battery-changed broadcasts are sticky, so the current level is delivered right after
        // registering; onDestroy unregisters it.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The tick thread runs until onDestroy sets destroyed.
        new ClockTickThread().start();
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Sends message 1 to clockHandler about once a second so the status strip's time and wifi text
     * stay current.
     */
    class ClockTickThread extends Thread {
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 1;
                    if (clockHandler != null) {
                        clockHandler.sendMessage(message);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is checked after each sleep and send, so the thread stops within about
                // one tick after onDestroy.
                if (destroyed) {
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Read by ClockTickThread to end its loop.
        destroyed = true;
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    /**
     * Parses on the executor, fills the id, share and progress fields, saves progress, then posts
     * the page list and pager position to the UI thread.
     */
    public void loadResult(final String str) {
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    result = gson.fromJson(str, new TypeToken<CaricatureResult>() {
                    }.getType());
                    loadedObjectId = result.objectId;
                    share = result.share;
                    caricatureId = result.objectId;
                    serialNum = result.curSerialNum;
                    imageIndex = result.curImageIndex;
                    // A stored index of 0 is treated as the first page.
                    imageIndex = imageIndex == 0 ? 1 : imageIndex;

                    // Statistics, the comment count and the page list are all skipped when the
                    // result has no images.
                    if (result.images != null && result.images.size() > 0) {
                        {//用户统计(观看漫画)
                            int type = 1;
                            int op = 100;
                            int resourceType = 2;
                            GameUtils.reportUserStat(CaricatureReadActivity.this, type, caricatureId, resourceType, op, null);
                        }

                        StatisticsUtil.onEvent(CaricatureReadActivity.this, "news_detail_click", (String) null);
                        // The comment object id is commentOid when the intent gave one, otherwise
                        // the caricature id as text.
                        if (cachedComments == null) {
                            loadCommentCount(commentOid != null ? commentOid : String.valueOf(caricatureId));
                        }
                        ArrayList<CaricaturePage> ps = new ArrayList<CaricatureReadActivity.CaricaturePage>();
                        // Flattens every chapter's images into one list; chapters with null or
                        // empty image lists add nothing.
                        for (CaricatureTujiAll tuji : result.all) {
                            if (tuji.images != null && tuji.images.size() > 0) {
                                int start = 0;
                                for (CaricatureImage image : tuji.images) {
                                    CaricaturePage cp = new CaricaturePage();
                                    // Image URLs that do not start with "http", including null
                                    // ones, get the fixed host prefix prepended.
                                    cp.imageUrl = image.imageUrl != null && image.imageUrl.startsWith("http") ? image.imageUrl : "http://img.cdn.example"
                                            + image.imageUrl;
                                    // Page indexes restart at 1 for each chapter, matching the
                                    // 1-based saved imageIndex.
                                    cp.pageIndex = ++start;
                                    // With no chapter info the page keeps serialNum 0, total 0 and
                                    // a null title.
                                    if (tuji.tuji != null) {
                                        cp.serialNum = tuji.tuji.serialNum;
                                        cp.total = tuji.tuji.total;
                                        cp.title = tuji.tuji.title;
                                    }
                                    ps.add(cp);
                                }
                            }
                        }
                        // Saved here on the executor, before the pages reach the pager.
                        progressCache.saveProgress(caricatureId, serialNum, imageIndex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Pages are appended only on the UI thread, and the adapter is
                                // notified in the same step so its count matches pages.
                                pages.addAll(ps);
                                viewPager.getAdapter().notifyDataSetChanged();
                                if (result.tuji != null) {
                                    tujiText.setText("第" + String.valueOf(serialNum) + "话 " + result.tuji.title);
                                    pageCountText.setText((result.curImageIndex == 0 ? 1 : result.curImageIndex) + "/" + result.tuji.total);
                                }
                                int count = pages.size();
                                // Finds the saved page: with chapters 1 and 2 of 3 and 4 pages,
                                // serial 2 page 2 is position 4; if nothing matches,
                                // currentPosition keeps its earlier value.
                                for (int i = 0; i < count; i++) {
                                    CaricaturePage page = pages.get(i);
                                    if (page.serialNum == result.curSerialNum
                                            && page.pageIndex == (result.curImageIndex == 0 ? 1 : result.curImageIndex)) {
                                        currentPosition = i;
                                        break;
                                    }
                                }
                                // Jumps without animation so intermediate pages are not scrolled
                                // through.
                                viewPager.setCurrentItem(currentPosition, false);
                            }
                        });

                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Serves one zoomable page view per entry in pages, keyed by the view itself.
     */
    class CaricaturePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view as its key object, so identity comparison
            // suffices.
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh; views are neither recycled nor cached.
            View view = inflater.inflate(R.layout.caricature_reed_item, null);
            final View loadingText = view.findViewById(R.id.loading_text);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
            // Both the photo view's tap callback and its click listener toggle the bars, so a tap
            // works either way.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    toggleBars();
                }
            });
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleBars();
                }
            });
            CaricaturePage page = pages.get(position);
            if (page != null) {
                // The loading text is hidden on success and on error alike, so it never stays over
                // a finished load.
                ImageLoader.loadImage(container.getContext(), page.imageUrl, photoView, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        loadingText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        loadingText.setVisibility(View.GONE);
                    }
                });
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }

    /**
     * Either hides both bars and slides the status strip in, or does the reverse, then records the
     * new state in barsVisible.
     */
    public void toggleBars() {
        if (barsVisible) {
            // hidden
            ViewAnimator.slideOut(bottomView, 0);
            ViewAnimator.slideOut(topView, 3);
            ViewAnimator.slideIn(bottomStateView, 3);
            barsVisible = false;
            return;
        }
        ViewAnimator.slideIn(bottomView, 3);
        ViewAnimator.slideIn(topView, 0);
        ViewAnimator.slideOut(bottomStateView, 0);
        barsVisible = true;
    }

    /**
     * 评论
     */
    public void openComment(boolean isInputFocus) {
        // The focus extra is true only from the go_comment button; other comment entry points pass
        // false.
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", commentOid != null ? commentOid : String.valueOf(caricatureId));
        intent.putExtra("focus", isInputFocus);
        startActivity(intent);
    }


    /**
     * 分享漫画
     */
    public void shareCaricature() {
        // This local entity shadows the share field; with no share data from the result, only the
        // title is set.
        ShareEntity share = new ShareEntity();
        share.setTitle(getResources().getString(R.string.public_mctools_image_share));
        if (this.share != null) {
            share.setTagUrl(this.share.shareUrl);
            share.setImgUrl(this.share.coverImage);
            share.setContent(this.share.introduction);
        }
        Intent intent = new Intent(this, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", share);
        startActivity(intent);
    }


    class CaricaturePage {
        public int serialNum;
        public String imageUrl;
        public int pageIndex;
        public int total;
        public String title;

    }

    /**
     * Asks the server for the comment count of the given object id and writes it onto the comment
     * button.
     */
    public void loadCommentCount(String oid) {
        ApiClient.getInstance().getCommentLikeNum(((MyApplication) getApplicationContext()).getCookies(), ((MyApplication) getApplicationContext()).getUserToken(), ((MyApplication) getApplicationContext()).getLoginUserId(),
                oid, "2", new ApiCallback2<CommentLikeNumResult>() {

                    @Override
                    public boolean isCanceled() {
                        // Reporting canceled while the activity finishes lets the client drop the
                        // callback.
                        return isFinishing();
                    }

                    @Override
                    public void onApiFailure(int code, String errorMessage) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.showMessage(CaricatureReadActivity.this.getApplicationContext(), errorMessage);
                    }

                    @Override
                    public void onApiSuccess(CommentLikeNumResult result) {
                        if (isFinishing()) {
                            return;
                        }

                        int comment = result.getComment();
                        // The success text is the server's comment count followed by the localized
                        // suffix, replacing the intent's count.
                        commentButton.setText(comment + getResources().getString(R.string.comment_count_number));
                    }
                });
    }

}
