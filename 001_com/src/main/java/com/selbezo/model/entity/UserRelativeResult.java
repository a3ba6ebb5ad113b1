package com.selbezo.model.entity;

import java.io.Serializable;

public class UserRelativeResult implements Serializable {
    public UserRelativeResult.UserRelaWrap userRelaWrap;

    public static class UserRelaWrap implements Serializable {
        public UserRelative userRela;
    }
}
