package com.norratia.android;

/**
 * The orders the search screen offers for its results.
 */
public enum NorratiaSortModel {
    POPULAR, RECENT, TRENDING
}
