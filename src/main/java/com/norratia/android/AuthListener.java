package com.norratia.android;

/**
 * Told when a platform is signed in or out, and when the user name shown for it changes.
 */
public interface AuthListener {
    void onAuthChange(String platform, boolean loggedIn);

    void onUsernameUpdate(String platform);
}
