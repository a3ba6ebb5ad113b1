/*
 * Holds community settings as one nested Config of two integer widths, with no logic and no
 * declared serialVersionUID.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class CommunityConfig implements Serializable {
    public Config tie;// 帖子
    public class Config implements Serializable
    {
        public int widthMin;// 帖子最小宽度
        public int widthLimit;// 帖子内容宽度限制
    }
}
