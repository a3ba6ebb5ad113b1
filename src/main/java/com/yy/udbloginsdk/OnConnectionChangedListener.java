package com.yy.udbloginsdk;

/** The link to the sign-in service: 2 connected, 1 not. */
public interface OnConnectionChangedListener {
    void onChanged(int status);
}
