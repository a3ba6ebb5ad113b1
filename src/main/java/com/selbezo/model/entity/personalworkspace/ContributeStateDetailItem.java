/*
 * Serializable record of one contribution's detail: ids, title, cover, timestamps, type ids,
 * status and review outcome, all as public fields.
 */
package com.selbezo.model.entity.personalworkspace;

import java.io.Serializable;

/**
 * 投稿详情
 */
public class ContributeStateDetailItem implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable as long as the fields keep
     * compatible types.
     */
    private static final long serialVersionUID = 3208885483213996373L;

    /**
     * Static and not final, so one value is shared by every instance and can be reassigned at
     * runtime.
     */
    public static String ImgUrl = "http://img.example";

    public long id;
    public String title;

    public long resourceId;

    /**封面图*/
    public String coverImage;

    /**创建时间*/
    public long createTime;

    /**发布时间*/
    public long publishTime;

    public long lastUpdateTime;
    public Integer baseTypeId;
    public Integer typeId;
    /**
     * Boxed Integer fields here may be null, unlike the primitive isContribute below, which
     * defaults to 0.
     */
    public Integer status;

    public int isContribute;

    public String typeName;

    public String description;

    public String verifyOpinion;

    public Integer verifyStatus;


}
