package lib.ui.base.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import app.media.activity.HostActivity;

/**
 * A screen of the video part, shown inside a HostActivity.
 */
public class ContentFragment extends Fragment {

    public HostActivity getHostActivity() {
        return (HostActivity) getActivity();
    }

    /**
     * The manager of the fragments nested in this one (e.g. the pages of a pager).
     */
    public ContentManager getContentManager() {
        return new ContentManager(getChildFragmentManager());
    }

    public View getContentView() {
        return getView();
    }
}
