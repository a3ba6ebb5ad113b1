package com.duowan.groundhog.mctools.activity.message;

import android.content.Context;
import android.view.View;

/**
 * A message screen that MessageStatusHelper serves: it finds the status views, retries the
 * refresh and drops the row that the delete popup names.
 */
public interface ChatHost {

    Context getContext();

    View findView(int id);

    void stopRefresh();

    void onItemDeleted(int position);
}
