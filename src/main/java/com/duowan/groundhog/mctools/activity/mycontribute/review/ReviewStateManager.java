/*
 * A single shared instance that remembers which review resources the user has read and which ones
 * they have commented on. It caches both as semicolon-separated strings. Read marks are keyed as
 * the type name, a dash and the id; they are saved through a DAO and then appended to the cached
 * string. Comment ids are loaded from the review table, and addReviewId only appends to the cache.
 * Each check looks for the key wrapped in semicolons, so every cached entry must stay followed by
 * ";". A cache is reloaded from storage whenever it is blank.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.entity.resource.ResourceReviewEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.McReadResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.util.DateUtil;
import com.selbezo.util.StringUtil;

import java.util.List;

/**
 * 记录资源审核状态 
 */
public class ReviewStateManager {

    /**
     * Created eagerly when the class loads and shared by every caller through getInstance.
     */
    private static ReviewStateManager instance = new ReviewStateManager();
    
    private McReadResourcesDao resourceDao;
    
    private ReviewDao reviewDao;
    //;分割的评论的ID,用于判断是否提交过评论
    private String reviewIds;
    //;分割的资源阅读记录，用于判断是否已经阅读过,全量数据
    private String readRecords;
    
    public static ReviewStateManager getInstance() {
        return instance;
    }
    
    /**
     * 添加已经阅读的数据记录
     */
    private void saveReadResource(String name) {
        // Blank names are ignored, so nothing is saved or cached for them.
        if(StringUtil.isBlank(name)) {
            return;
        }
        String readResources = getReadRecords();
        if(!StringUtil.isBlank(readResources)) {
            // Matches only a whole entry: for the key "X-4", the entry "X-42" does not contain
            // ";X-4;".
            if(readResources.contains(";" + name + ";")) {
                return;
            }
        }
        // Created lazily with the application context, as getReadRecords also does.
        if(resourceDao == null) {
            resourceDao = new McReadResourcesDao(MyApplication.getContext());
        }
        McReadResources res = new McReadResources();
        res.setName(name);
        res.setCreateTime(System.currentTimeMillis());
        res.setType(McReadResources.ResourceReadType.review.getCode());
        // The record is saved first and then cached, so the cache never lists a name that the DAO
        // call failed on.
        resourceDao.save(res);
        addReadRecord(name);
    }
    
    /**
     * 新增一条已经评论的数据ID
     *@param id 资源的ID
     *@return void 
     */
    public void addReviewId(long id) {
        // Wrapping the id in semicolons makes the match exact: for id 7 the text ";17;" holds no
        // ";7;".
        String reviewId = new StringBuilder().append(";").append(id).append(";").toString();
        String reviewIds = getReviewIds();
        if(!StringUtil.isBlank(reviewIds)) {
           if (reviewIds.contains(reviewId)) {
               return;
           }
        }
        // Appends to the field. The call to getReviewIds above has already loaded it, and it
        // already ends in ";".
        this.reviewIds = new StringBuilder().append(this.reviewIds).append(id).append(";").toString();
    }
    
    /**
     * 新增一条已读的数据名，包括类型和ID(全量数据)
     *@param name 已读记录名
     *@return void 
     */
    public void addReadRecord(String name) {
        // Relies on the cached text already ending in ";" so the new name becomes a bounded entry.
        this.readRecords = new StringBuilder().append(this.readRecords).append(name).append(";").toString();
    }
    
    /**
     * 判断此资源是否已经被评论
     */
    public boolean hasReviewed(ResourceReviewEntity entity) {
        if(entity == null) {
            return false;
        }
        // Built the same way as in addReviewId, so a recorded id is found here.
        String reviewId = new StringBuilder().append(";").append(entity.id).append(";").toString();
        String reviewIds = getReviewIds();
        if(!StringUtil.isBlank(reviewIds)) {
            if(reviewIds.contains(reviewId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 此资源是否已经阅读
     */
    public boolean isRead(ResourceReviewEntity entity, McResourceBaseTypeEnums resType) {
        if(entity == null) {
            return false;
        }
        // The key must match the one markRead builds, or read marks are never found.
        String name = new StringBuilder().append(resType.getName()).append("-").append(entity.id).toString();
        String readResources = getReadRecords();
        if(!StringUtil.isBlank(readResources)) {
            if(readResources.contains(";" + name + ";")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 获取已经阅读过的数据
     */
    public String getReadRecords() {
        // A blank cache, including one that loaded blank, queries the DAO again on each call.
        if(StringUtil.isBlank(readRecords)) {
            if(resourceDao == null) {
                resourceDao = new McReadResourcesDao(MyApplication.getContext());
            }
            readRecords = resourceDao.joinNamesByType(McReadResources.ResourceReadType.review.getCode());
        }
        return readRecords;
    }
    
    /**
     * 标记此资源为已读
     */
    public void markRead(ResourceReviewEntity entity, McResourceBaseTypeEnums resType) {
        if (entity == null) {
            return;
        }
        String name = new StringBuilder().append(resType.getName()).append("-").append(entity.id).toString();
        saveReadResource(name);
    }
    
    /**
     * 获取已经评论过的资源ID
     */
    public String getReviewIds() {
        if(StringUtil.isBlank(reviewIds)) {
            if(reviewDao == null) {
                reviewDao = new ReviewDao(MyApplication.getContext());
            }
            try {
                StringBuffer sb = new StringBuffer();
                // The leading ";" lets the first id match the ";id;" form too.
                sb.append(";");
                List<TBReview> ids = reviewDao.listAll();
                if (ids != null && ids.size() > 0) {
                    //只记录该时间之后创建的评论
                    long time = DateUtil.getPreviousMonthMillis(System.currentTimeMillis());
                    
                    for (TBReview review : ids) {
                        // The cutoff is inclusive, and older comments are left out of the cache.
                        if(review.getCreateTime() >= time) {
                            sb.append(review.getId()+";");
                        }
                    }
                }
                // For recent reviews with ids 3 and 9 the cache becomes ";3;9;".
                reviewIds = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return reviewIds;
    }

}
