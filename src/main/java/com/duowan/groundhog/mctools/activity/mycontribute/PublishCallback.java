package com.duowan.groundhog.mctools.activity.mycontribute;

/**
 * Told by a publish form shown in a contribution's details when the contribution waits for
 * review: its place in the review queue.
 */
public interface PublishCallback {
    void onSubmitCount(int position);
}
