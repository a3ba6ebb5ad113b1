/*
 * Hosts the emoticon keyboard in a fragment. After the activity is created, it fills the inflated
 * EmoticonLayout with the packs from EmoticonManager and the selection listener. While attached,
 * it observes VipApi so that a VIP state change can reset the layout's lock; onAttach adds the
 * observer and onDetach removes it. The listener comes from the constructor or, for an instance
 * the framework rebuilds, from the EmoticonFragmentAdapter of the ViewPager that holds it.
 * onActivityCreated depends on onCreateView having already inflated the view that contains
 * emoticon_layout.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.selbezo.netapi.VipApi;

import java.util.List;

public class EmoticonFragment extends Fragment implements VipApi.VipApiObserver {
    int pageIndex;
    EmoticonLayout layout;
    EmoticonLayout.EmoticonSelectListener listener;
    List<EmoticonGroup> emoticons;
    /**
     * Used when the framework recreates the fragment. That instance has pageIndex 0 and takes its
     * listener from the pager's adapter in onCreateView.
     */
    public EmoticonFragment() {}

    public EmoticonFragment(int pageIndex,EmoticonLayout.EmoticonSelectListener listener){
        this.pageIndex=pageIndex;
        this.listener=listener;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the view built in onCreateView, so emoticon_fragment must contain this
        // id.
        layout=(EmoticonLayout)getView().findViewById(R.id.emoticon_layout);
        // init runs before getPacks on every activity creation, and the layout then shows the
        // first pack of the returned list.
        EmoticonManager.init();
        emoticons= EmoticonManager.getPacks();
        layout.setEmoticons(emoticons, listener);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        VipApi.addObserver(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment is reused by the pager without getItem: its listener is the adapter's.
        if (listener == null && container instanceof ViewPager && ((ViewPager) container).getAdapter() instanceof EmoticonFragmentAdapter)
            listener = ((EmoticonFragmentAdapter) ((ViewPager) container).getAdapter()).listener;
        // attachToRoot is false because the ViewPager adds the returned view itself.
        return inflater.inflate(R.layout.emoticon_fragment, container, false);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        VipApi.removeObserver(this);
    }

    public void onVipApiError(VipApi.VipApiWhich which,int errorCode,String errorMsg) {
        
    }
    
    public void onVipApiSuccess(VipApi.VipApiWhich which,VipApi.VipApiResult result) {
        try {
            if(which==VipApi.VipApiWhich.eVipApiVipStateChanged){
                // layout stays null until onActivityCreated, so a VIP event that arrives between
                // onAttach and then is ignored.
                if (layout != null)
                    layout.onVipStateChanged();
            }
        } catch (Throwable e) {
            // onVipStateChanged declares Throwable, which this callback cannot declare, so the
            // helper lets the exception out unchanged.
            throw EmoticonFragment.<RuntimeException>rethrowUnchecked(e);
        }
    }

    // Rethrows any Throwable as is, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
