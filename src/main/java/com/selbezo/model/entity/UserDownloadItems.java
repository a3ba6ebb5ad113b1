/*
 * Pairs a downloaded ResourceDetailEntity with a nested UserDl record that holds its long
 * createTime. dlObject is read through a getter only, while userDl is a public field.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class UserDownloadItems implements Serializable {
    private ResourceDetailEntity dlObject;
    public UserDl userDl;

    public ResourceDetailEntity getDlObject() {
        return dlObject;
    }

    public static class UserDl implements Serializable {
        private long createTime;

        public long getCreateTime() {
            return createTime;
        }
    }
}
