package com.norratia.android;

/**
 * What the SDK's screens are doing: 0 closed, 1 shown.
 */
public final class UiState {
    private static int state;

    public static void setState(int newState) {
        state = newState;
    }

}
