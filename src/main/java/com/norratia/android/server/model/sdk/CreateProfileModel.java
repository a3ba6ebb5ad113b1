package com.norratia.android.server.model.sdk;

/** The answer to a created profile: the new account's token and profile. */
public class CreateProfileModel extends AuthTokenModel {
}
