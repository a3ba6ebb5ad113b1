package com.duowan.groundhog.mctools.activity.resource;

/**
 * A resource list page that takes its host's callbacks (ResourceManagerActivity hands each page
 * the listener that hides its header when the list is touched).
 */
public interface ResourceCallback {
    void setCallback(Object... params);
}
