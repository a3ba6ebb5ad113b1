package app.media.base.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import app.media.activity.HostActivity;

/**
 * A dialog of the video screens: the subclass builds it, this shows it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract Dialog build();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build();
    }

    public HostActivity getHostActivity() {
        return (HostActivity) getActivity();
    }
}
