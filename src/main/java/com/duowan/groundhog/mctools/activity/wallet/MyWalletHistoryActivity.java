/*
 * Base activity for the wallet history screens. In onCreate it builds a short list of HistoryQuery
 * filters, keeps the selected one, and offers the filters in a drop-down list popup. Choosing a
 * different entry resets that entry's page to 1 and hands it to the subclass through
 * onQuerySelected; choosing the entry that is already selected does nothing. Subclasses read the
 * current filter through getSelectedQuery and open or close the popup through showPopup and
 * dismissPopup.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.DensityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class MyWalletHistoryActivity extends BaseActionBarActivity {
    private ListPopupWindow popupWindow;
    private HistoryQuery selectedQuery;
    private List<HistoryQuery> filters;

    /**
     * Paging state for one filter. Each entry in filters keeps its own endReached when the user
     * switches away and back, while pageIndex is reset whenever the entry is selected.
     */
    public static class HistoryQuery {
        public String label;
        public int queryType;
        public int pageIndex = 1;
        public boolean endReached;
    }

    private void initFilters() {
        filters = new ArrayList<HistoryQuery>();
        // Year entries start from the current year but never go below the floor year, and the loop
        // stops at four entries in total. With the current year Y at least two past the floor, the
        // list is the non-year entry followed by Y, Y-1 and Y-2; with Y equal to the floor, it is
        // only the non-year entry and Y.
        int year = Math.max(2017, Calendar.getInstance().get(Calendar.YEAR));
        HistoryQuery query = new HistoryQuery();
        query.label = "最近三个月";
        query.queryType = 0;
        filters.add(query);
        while (year >= 2017 && filters.size() < 4) {
            query = new HistoryQuery();
            query.label = String.format("%d年", year);
            // Year entries use the year itself as queryType, unlike the first entry's 0.
            query.queryType = year;
            filters.add(query);
            --year;
        }
        // The first, non-year entry is selected by default.
        selectedQuery = filters.get(0);
    }

    void showPopup() {
        // The popup is built once, on its first show, and reused afterwards.
        if(popupWindow==null){
            final MyWalletHistoryActivity activity = this;
            int screenWidth = DensityUtil.getScreenWidth(this);
            popupWindow = new ListPopupWindow(this);
            popupWindow.setWidth(screenWidth / 2);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_pop_bg));
            popupWindow.setAnchorView(getSupportActionBar().getCustomView());
            popupWindow.setDropDownGravity(Gravity.CENTER_HORIZONTAL);
            popupWindow.setModal(true);
            // Half the screen wide and shifted by a quarter of the screen: a 1080 px screen gives
            // width 540 and offset 270.
            popupWindow.setHorizontalOffset((screenWidth - popupWindow.getWidth())/2);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    activity.collapseResources();
                }
            });

            popupWindow.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return activity.filters.size();
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // Recycled rows arrive as the TextView built below, so the cast holds.
                    TextView textView = (TextView)view;
                    if (textView == null) {
                        textView = new TextView(activity);
                        textView.setLayoutParams(
                                new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 42)));
                        textView.setGravity(17);
                        textView.setMaxLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setBackgroundResource(R.drawable.item_grid_selected_group_video_bg_selector);
                        textView.setPadding(10, 0, 10, 0);
                    }

                    textView.setText(activity.filters.get(i).label);
                    return textView;
                }
            });
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activity.popupWindow.dismiss();
                    HistoryQuery query = activity.filters.get(position);
                    // Identity check: picking the current entry again keeps its page and starts no
                    // reload.
                    if (activity.selectedQuery != query) {
                        activity.selectedQuery = query;
                        activity.selectedQuery.pageIndex = 1;
                        activity.onQuerySelected(activity.selectedQuery);
                    }
                }
            });
        }

        popupWindow.show();
    }

    abstract void onQuerySelected(HistoryQuery query);

    void dismissPopup() {
        popupWindow.dismiss();
    }

    HistoryQuery getSelectedQuery() {
        return selectedQuery;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initFilters();
    }
}
