package com.norratia.android.server.model.sdk;

/** The answer to a sign-in: the account's token and profile. */
public class AuthTokenModel {
    public String auth_token;
    public UserModel user;
    public boolean has_unclaimed_videos;
}
