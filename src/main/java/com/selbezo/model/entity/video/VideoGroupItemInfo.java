/*
 * Places one VideoSimpleInfo in a group under an aliasName and an orderNum.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class VideoGroupItemInfo implements Serializable {
    public String aliasName;
    public VideoSimpleInfo article;
    public int orderNum;
}
