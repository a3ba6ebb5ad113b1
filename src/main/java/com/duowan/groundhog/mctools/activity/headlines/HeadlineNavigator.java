/*
 * Opens a headline entry by picking one destination: a redirect URL, a project detail screen, a
 * video detail screen or a web detail page. It also records each opened title as read. Read titles
 * are cached in one string of ';'-terminated names, loaded lazily from McReadResourcesDao rows of
 * type 1. saveReadTitle writes a row and appends the title to that cache. Read checks wrap both
 * the cache and the title in ';' so a title only matches a whole entry. One shared instance holds
 * the cache and the DAO.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.content.Intent;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.activity.video.VideoDetailActivity;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.enums.McResourceHeadlineTypeEnums;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.persistence.McReadResourcesDao;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

/**
 * 文章导航器
 */
public class HeadlineNavigator {
    /**
     * Shared instance, so every caller sees the same read-title cache and DAO.
     */
    public static HeadlineNavigator instance = new HeadlineNavigator();

    private String readTitles;
    /**
     * Created lazily from the application context by getReadTitles or saveReadTitle, whichever
     * runs first.
     */
    private McReadResourcesDao database;

    public static HeadlineNavigator getInstance() {
        return instance;
    }

    /**
     * 获取已读文章标题列表
     * 
     * @return 用;分割标题
     */
    public String getReadTitles() {
        if (database == null) {
            database = new McReadResourcesDao(MyApplication.getInstance());
        }
        // The cache is reloaded from the database whenever it is blank, so an empty read list
        // causes a query on every call.
        if (StringUtil.isBlank(readTitles)) {
            readTitles = database.joinNamesByType(1);// 已读数据列表
        }
        return readTitles;
    }

    /**
     * 追加已读文章标题到已读标题缓存列表
     * 
     * @param title
     *            标题
     */
    public void appendReadTitle(String title) {
        // Only the in-memory cache changes here; saveReadTitle does the persisting. Example: "A;"
        // plus "B" gives "A;B;".
        readTitles = readTitles + title + ";";
    }

    /**
     * 保存已读标题
     * 
     * @param title
     *            标题
     */
    public void saveReadTitle(String title) {
        if (database == null) {
            database = new McReadResourcesDao(MyApplication.getInstance());
        }
        McReadResources readResources = new McReadResources();
        readResources.setName(title);
        readResources.setCreateTime(System.currentTimeMillis());
        // Type 1 matches the type that getReadTitles reads back through joinNamesByType(1).
        readResources.setType(1);
        database.save(readResources);
        // Keeps the cache in step with the database, so later checks see the title without another
        // query.
        appendReadTitle(title);
    }

    /**
     * 打开文章（判断文章类型，执行标题存储、统计等）
     * 
     * @param activity
     *            导航页面
     * @param headline
     *            文章
     */
    public void open(Activity activity, HeadlineEntity headline) {
        try {
            // Order of precedence: a non-blank redirect URL wins, then a project with a group id,
            // then the video flag.
            if (headline.getRedirectUrl() != null && !"".equals(headline.getRedirectUrl().trim())) {// 跳转链接
                openRedirect(activity, headline.getRedirectUrl());
            } else if (headline.getBaseType() == McResourceHeadlineTypeEnums.ArticleProject.getCode()
                    && headline.getGroupId() != null) { // 专题
                openProject(activity, headline.getTitle(), headline.getGroupId());
            } else if (headline.getVideoFlag() != 0) { // 视频
                // Wrapping in ';' makes the match exact. With cache "AB;C;", title "B" searches
                // ";B;" in ";AB;C;;" and is not found, while "C" is found.
                if ((";" + getReadTitles() + ";").indexOf(";" + headline.getTitle() + ";") == -1) { // 处理已读标题
                    saveReadTitle(headline.getTitle());// 记录已读
                }
                VideoDetailActivity.start(activity, headline.getId());
            } else if (headline.getVideoFlag() == 0) {
                if ((";" + getReadTitles() + ";").indexOf(";" + headline.getTitle() + ";") == -1) { // 处理已读标题
                    saveReadTitle(headline.getTitle());// 记录已读
                }
                // openWebDetail repeats the read check, but the title was just appended to the
                // cache, so it is not saved a second time.
                openWebDetail(activity, headline.getId(), headline.getTitle(), headline.getCoverImage(), headline.getTypeId());// 网页详情
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void openRedirect(Activity activity, String url) throws Throwable {
        UiUtil.openUrl(activity, url);
    }

    /**
     * 打开Project
     */
    public void openProject(Activity activity, String projectName, int projectId) {
        // Marks the project name as read once, using the same ';'-wrapped exact match as open.
        if ((";" + getReadTitles() + ";").indexOf(";" + projectName + ";") == -1) {// 处理已读标题
            saveReadTitle(projectName);// 记录已读
        }
        Intent intent = new Intent(activity, HeadlinesProjectDetailActivity.class);
        intent.putExtra("title", projectName);
        intent.putExtra("articleGroupId", projectId);
        activity.startActivity(intent);
    }

    /**
     * 打开网页导读
     * 
     * @throws Throwable
     */
    public void openWebDetail(Activity activity, int id, String title, String coverImage, int typeId) throws Throwable {
        if ((";" + getReadTitles() + ";").indexOf(";" + title + ";") == -1) {// 处理已读标题
            saveReadTitle(title);// 记录已读
        }
        Intent intent = new Intent(activity, WebDirectionsActivity.class);
        // The id is sent twice: as a long under "readw_cid" and as a string under "objectId".
        intent.putExtra("readw_cid", (long) id);
        intent.putExtra("objectId", String.valueOf(id));
        intent.putExtra("title", title);
        intent.putExtra("image", coverImage);
        // 区分新闻跟攻略
        intent.putExtra("news", typeId != 115 ? true : false);
        activity.startActivity(intent);
        // The statistics event is sent after the detail screen has been started.
        StatisticsUtil.onEvent(activity, "news_detail_click", null);
    }
}
