/*
 * Treats the SDK's own account as a share target with no share source. Its sign-in state lives in
 * the SDK's shared preferences, not in the auth center: a stored token marks it signed in, and the
 * username and a JSON copy of the profile are kept beside it. Signing in opens SignInFragment, and
 * signing out removes all three keys and notifies the auth center.
 */
package com.norratia.android.share;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.fragment.SignInFragment;
import com.norratia.android.ui.helpers.UrlBuilder;

import app.media.activity.HostActivity;

/**
 * The SDK's own account: its token and profile are what SignInFragment and CreateProfileFragment
 * keep in the SDK's preferences.
 */
public class NorratiaTarget extends ShareTarget {
    /**
     * Package-private, so the one shared instance PlatformFactory holds is the one other code
     * reaches.
     */
    NorratiaTarget() {
        super("Norratia", null);
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return Norratia.getSharedPreferences().getString("NorratiaAuthToken", null) != null;
    }

    @Override
    public String getUsername() {
        return Norratia.getSharedPreferences().getString("NorratiaUsername", null);
    }

    @Override
    public void login(HostActivity host) {
        UrlBuilder.showFragment(host, new SignInFragment());
    }

    @Override
    public void logout() {
        Norratia.getSharedPreferences().edit().remove("NorratiaAuthToken").remove("NorratiaUsername")
                .remove("NorratiaUserModel").apply();
        Norratia.getAuthCenter().notifyAuthChange(getName(), false);
    }

    /**
     * Rebuilds the profile with Gson from its stored JSON, or returns null if none is saved.
     */
    public UserModel getCurrentUser() {
        String json = Norratia.getSharedPreferences().getString("NorratiaUserModel", null);
        return json != null ? new Gson().fromJson(json, UserModel.class) : null;
    }

    /**
     * Writes the username and the JSON in one edit, then tells the auth center the name changed.
     * The token key is left untouched.
     */
    public void saveUser(UserModel user) {
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", user.username)
                .putString("NorratiaUserModel", new Gson().toJson(user)).apply();
        Norratia.getAuthCenter().notifyUsernameUpdate(getName());
    }
}
