package com.duowan.groundhog.mctools.activity.resource;

/**
 * A resource list page of a manager screen: ResourceManagerActivity hands it the listener it
 * calls when the user touches the list (an ActivityCallback, the first argument).
 */
public interface ResourceCallback {
    void setCallback(Object... args);
}
