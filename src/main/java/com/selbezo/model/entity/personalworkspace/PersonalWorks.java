/*
 * Serializable model of one of the user's works, filled field by field and turned into a
 * ResourceDetailEntity by toResourceDetail. That method is the only logic here: it picks which id
 * to expose, then hands most fields to the detail entity, through setters or direct field writes.
 * Lists and nested objects are passed as the same references, not rebuilt. Fields it does not pass
 * on stay only on this object.
 */
package com.selbezo.model.entity.personalworkspace;

import com.selbezo.model.entity.Definitions;
import com.selbezo.model.entity.McResourceAttrsEntity;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceStatModel;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.entity.ResourcesVideo;
import com.selbezo.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 我的作品 投稿编辑作品
 */
public class PersonalWorks implements Serializable {

    private static final long serialVersionUID = 7128642525579461888L;
    /**pc资源的大小*/
    public int pcObjectSize;

    public long id;
    public long createTime;
    public long publishTime;
    public String description;
    public String title;
    /**
     * When greater than 0, this resources id, rather than the work id, becomes the detail entity's
     * id.
     */
    public long resourcesId;

    /**作者id */
    public long authorUserId;

    /**作者 */
    public String authorUserName;
    public List<Definitions> definitions;

    public Definitions markLabel;
    public String coverImage;
    public String briefDesc;

    public List<ResourcesImages> resourcesImages;

    public int contentType;
    public List<McResourceAttrsEntity> attrs;

    public int recommend;           //官方推荐
    public float ratingScore;       //评分
    public int ratingCount;         //评分人数
    public int baseTypeId;
    public int typeId;
    public int deviceType;

    public String md5;
    public String ext2;
    public String ext3;
    public int status;

    public int modpkg; //是否有mod标签
    /**地址*/
    public String address;
    /**版本信息*/
    public List<McServerVersion> versions;
    public List<McResourceAttrsEntity> wanfas;
    /**
     * A boxed Long that may be null, unlike the primitive int pcObjectSize, which defaults to 0.
     */
    public Long objectSize;

    public McType mcType;
    public ResourceStatModel statDl;

    //状态说明
    public String statusOpinion;

    public int verifyStatus;

    public String verifyOpinion;

    public String reprintSrc;
    public String reprintUrl;
    public String ext1;

    public ResourceStatModel statStore;

    public boolean canDelete;

    public ResourcesVideo resourcesVideos;//视频

    /**投稿状态 */
    public int isContribute;

    public UserInfo userSimple;

    /**
     * 作品转资源
     */
    public ResourceDetailEntity toResourceDetail() {
        // Example: resourcesId 0 and id 42 give a detail id of 42, and resourcesId 7 gives 7.
        // pcObjectSize, authorUserId, contentType, attrs, recommend, deviceType, verifyOpinion,
        // reprintSrc, reprintUrl, canDelete and isContribute are not passed on.
        ResourceDetailEntity resourceDetailEntity = new ResourceDetailEntity();
        //优先使用资源id，否则使用作品id
        resourceDetailEntity.setId(resourcesId > 0 ? resourcesId : id);
        resourceDetailEntity.setTitle(title);
        resourceDetailEntity.setCoverImage(coverImage);
        resourceDetailEntity.setBriefDesc(briefDesc);
        resourceDetailEntity.setDescription(description);
        resourceDetailEntity.setBaseTypeId(baseTypeId);
        resourceDetailEntity.setTypeId(typeId);
        resourceDetailEntity.setObjectSize(objectSize);
        resourceDetailEntity.setAddress(address);
        resourceDetailEntity.setCreateTime(createTime);
        resourceDetailEntity.setPublishTime(publishTime);
        resourceDetailEntity.setStatus(status);
        resourceDetailEntity.setMd5(md5);
        resourceDetailEntity.setAuthorUserName(authorUserName);
        // verifyStatus, markLabel, wanfas, statusOpinion and resourcesVideos are written straight
        // to public fields of the entity instead of going through setters.
        resourceDetailEntity.verifyStatus = verifyStatus;
        resourceDetailEntity.setExt1(ext1);
        resourceDetailEntity.setExt2(ext2);
        resourceDetailEntity.setExt3(ext3);
        resourceDetailEntity.setMcType(mcType);

        // The detail entity receives the same list references as this work.
        resourceDetailEntity.setResourcesImages(resourcesImages);
        resourceDetailEntity.setStatDl(statDl);
        resourceDetailEntity.setVersions(versions);

        resourceDetailEntity.setRatingScore(ratingScore);
        resourceDetailEntity.setRatingCount(ratingCount);
        resourceDetailEntity.markLabel = markLabel;
        resourceDetailEntity.wanfas = wanfas;
        resourceDetailEntity.setModpkg(modpkg);
        resourceDetailEntity.setStatStore(statStore);
        resourceDetailEntity.statusOpinion = statusOpinion;
        resourceDetailEntity.resourcesVideos = resourcesVideos;
        resourceDetailEntity.setDefinitions(definitions);
        resourceDetailEntity.setUserSimple(userSimple);

        return resourceDetailEntity;
    }

}
