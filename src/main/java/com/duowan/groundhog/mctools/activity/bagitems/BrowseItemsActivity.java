/*
 * Lets the user pick materials to add to the bag and hands the choice back as the activity result.
 * onCreate loads the material data, then builds one grid page per material type inside a ViewPager
 * with a tab strip. Typing in the filter field swaps the pager to a single page of name matches,
 * and clearing it restores the type pages. Every grid adapter toggles entries in the shared
 * selectedItems map, and the add button returns that whole map under "newItem". The map is emptied
 * on each resume.
 */
package com.duowan.groundhog.mctools.activity.bagitems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.PagerSlidingTabStrip;
import com.selbezo.app.widget.SimpleListAdapter;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.MaterialType;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrowseItemsActivity extends BaseActionBarActivity implements
        TextWatcher, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Holds this activity so anonymous listeners and inner adapters can use it as their Context.
     */
    BrowseItemsActivity self;
    private SimpleListAdapter<Material> itemAdapter;
    private EditText filterText;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private DisplayMetrics displayMetrics;
    Button addNewButton;
    /**
     * Shared by every adapter, on the type pages and the search page alike, so a choice made on
     * one page stays checked on the others. Keys come from toggleSelection, so two materials with
     * the same name and damage count as one selection.
     */
    Map<String, Material> selectedItems = new HashMap<String, Material>();

    /**
     * Entry i holds the grid for material type i + 1. Both TypePagerAdapter and onResume read this
     * list.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Stays null until the filter first gets text. After that, each text change replaces it.
     */
    private View searchPage = null;

    /**
     * Each call returns a new adapter over the given list. All of these adapters read and write
     * the same selectedItems map.
     */
    private SimpleListAdapter<Material> createAdapter(List<Material> list) {

        return new SimpleListAdapter<Material>(this,
                R.layout.item_id_list_item, list) {
            // A field of the adapter, not a local. Each getView call reassigns it, so it is only
            // valid for the row being bound.
            ItemViewHolder holder = null;

            public void toggleSelection(String name, Material item) {
                // Selection keys are the name followed by the damage as an int. For example,
                // "Stone" with damage 2 gives "Stone2". Entries with the same name and damage
                // share one key.
                if (selectedItems.containsKey(name + (int) item.getDamage())) {
                    selectedItems.remove(name + (int) item.getDamage());
                } else {
                    selectedItems.put(name + (int) item.getDamage(), item);
                }
                // Redraws so that the check icon follows the selection.
                this.notifyDataSetChanged();
            }

            @Override
            public View getView(final int position, View convertView,
                    ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(self).inflate(
                            R.layout.item_id_list_item, null);
                    holder = new ItemViewHolder();
                    holder.iconView = (ImageView) convertView
                            .findViewById(R.id.item_id_icon);
                    holder.nameView = (TextView) convertView
                            .findViewById(R.id.item_id_main_text);
                    holder.checkView = (ImageView) convertView
                            .findViewById(R.id.bag_item_select);

                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }
                // Rows with no material leave the recycled view as it was and just return it.
                final Material item = getItem(position);
                if (item != null) {
                    // Uses the same lookup order as the bag screen: the exact (id, damage) icon,
                    // then damage 0. For example, id 35 with damage 3 falls back to (35, 0) when
                    // no variant icon exists.
                    MaterialIcon icon = MaterialIcon.icons
                            .get(new MaterialKey(item.getId(), item
                                    .getDamage()));
                    if (icon == null) {
                        icon = MaterialIcon.icons.get(new MaterialKey(
                                item.getId(), (short) 0));
                    }
                    if (icon != null) {
                        holder.iconView.setImageBitmap(icon.bitmap);
                        holder.iconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconView.setVisibility(View.INVISIBLE);
                    }

                    holder.nameView.setText(item.getName());
                    // The check state is read from selectedItems on every bind. A recycled row
                    // therefore shows the current selection, not that of its previous item.
                    if (selectedItems.containsKey(item.getName()
                            + (int) item.getDamage())) {
                        holder.checkView.setBackgroundResource(R.drawable.gou_select);
                    } else {
                        holder.checkView.setBackgroundResource(R.drawable.gou_over);
                    }
                    // Binding replaces both click listeners, so each one captures the material now
                    // at this position. Tapping either the check icon or the whole row toggles
                    // that material.
                    holder.checkView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            toggleSelection(item.getName(), item);
                        }
                    });
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            toggleSelection(item.getName(), item);

                        }
                    });

                }
                return convertView;

            }

            class ItemViewHolder {
                ImageView iconView;
                TextView nameView;
                ImageView checkView;
            }
        };

    }

    private class TypePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page views serve as their own keys: instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container only; the view stays in pageViews and can be
            // added again.
            container.removeView(pageViews.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page i shows material type i + 1, matching how onCreate fills pageViews for types 1
            // through size.
            return Material.materialTypeMaps.get(new Integer((position + 1)))
                    .getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

    }

    private class SearchPageAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // There is only one page, so destroyItem always removes searchPage whatever the
            // position.
            container.removeView(searchPage);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return self.getResources().getString(R.string.search_result);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(searchPage);
            return searchPage;
        }

    }

    /**
     * Returns the material list stored for that type number in the shared type data map.
     */
    protected List<Material> getMaterialsOfType(int type) {
        return Material.materialTypeDataMaps.get(type);
    }

    /**
     * Applies the tab strip's look. It is called from onCreate after tabStrip is assigned.
     */
    private void styleTabs() {
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColorResource(R.color.dark_orange);
        // Sizes are given in dp and sp and converted to pixels. For example, an indicator height
        // of 4 dp at density 2.0 becomes 8 px.
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 54, displayMetrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 15, displayMetrics));
        tabStrip.setIndicatorColorResource(R.color.deep_green);
        // Selected tab text is white, and tab backgrounds are fully transparent.
        tabStrip.setSelectedTextColor(Color.parseColor("#ffffff"));
        tabStrip.setTabBackground(Color.parseColor("#00000000"));
        tabStrip.setUnderlineColorResource(R.color.dark_orange);

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getResources().getString(R.string.add_new_good));
        self = this;
        displayMetrics = self.getResources().getDisplayMetrics();
        // Material data is loaded here, before the type maps below are read.
        GameUtils.loadMaterialData(self);
        setContentView(R.layout.item_id_browse);
        // When no type map is loaded, viewPager and tabStrip are never assigned. onTextChanged
        // then returns early, so search does nothing.
        if (Material.materialTypeMaps != null) {
            // Type numbers are taken to run from 1 to the map's size. For example, a map of 3
            // types builds pages for types 1, 2 and 3, stored at indexes 0 to 2.
            final int size = Material.materialTypeMaps.size();
            for (int i = 1; i <= size; i++) {
                View v = LayoutInflater.from(self).inflate(
                        R.layout.item_id_gridview_normal, null);
                GridView girdview = (GridView) v.findViewById(R.id.girdview);
                // itemAdapter is overwritten on each pass, so after the loop it refers to the last
                // type's adapter.
                itemAdapter = createAdapter(getMaterialsOfType(new Integer(i)));
                girdview.setAdapter(itemAdapter);
                pageViews.add(v);

                viewPager = (ViewPager) findViewById(R.id.pager);
                tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
                // The pager is bound to the type adapter on every pass, so when the loop ends, the
                // adapter reflects all the pages added.
                viewPager.setAdapter(typePagerAdapter);
                tabStrip.setViewPager(viewPager);
                styleTabs();
            }
        }

        filterText = (EditText) findViewById(R.id.item_id_browse_filter_text);
        // This activity is the watcher, so onTextChanged swaps the pager content as the user
        // types.
        filterText.addTextChangedListener( this);
        // Drops focus from the filter field so it does not start out focused when the screen
        // opens.
        filterText.clearFocus();
        
        addNewButton = (Button) findViewById(R.id.add_new);
        addNewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected, the screen stays open and shows a hint instead of
                // returning an empty result.
                if (selectedItems.isEmpty()) {
                    Toast.makeText(self, R.string.select_new_good,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                // Passes the whole selection map as one Serializable extra. BagItemsEditActivity
                // reads it back as "newItem".
                intent.putExtra("newItem", (Serializable) selectedItems);
                // The caller gets RESULT_OK only on this path. Leaving by back gives no "newItem"
                // extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Returns a single material's type, subtype flag and damage as the result, then closes.
        Intent intent = new Intent(this, EditInventorySlotActivity.class);
        // Reads the material from whichever adapter backs the tapped grid.
        Material m = (Material) parent.getItemAtPosition(position);
        intent.putExtra("TypeId", m.getId());
        intent.putExtra("HasSubtypes", m.hasSubtypes());
        intent.putExtra("Damage", m.getDamage());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selection is cleared each time the screen resumes, so items picked before a pause
        // are not returned.
        selectedItems.clear();
        // Redraws every type grid and the search grid, so their check icons drop to the unselected
        // state after the clear above.
        for (View page : pageViews) {
            ((GridView) page.findViewById(R.id.girdview)).invalidateViews();
        }
        if (searchPage != null) {
            ((GridView) searchPage.findViewById(R.id.girdview)).invalidateViews();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // Starting a touch scroll hides the soft keyboard opened by the filter field.
        if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // Any other scroll state leaves the keyboard as it is.
            hideKeyboard();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The watcher can fire while the screen is closing, or when the pager was never set up.
        if (isFinishing() || tabStrip == null || viewPager == null) {
            return;
        }
        // Empty text restores the per-type tabs.
        if (s == null || s.length() == 0 || s.toString().equals("")) {
            tabStrip.setVisibility(View.VISIBLE);
            // Looks up the pager again before handing the type pages back to it.
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(typePagerAdapter);
        } else {

            // Collects matches from every type, in the map's key order and then in list order.
            List<Material> list = new ArrayList<Material>();
            if (Material.materialTypeMaps != null) {
                for (Iterator<Integer> ite = Material.materialTypeMaps.keySet()
                        .iterator(); ite.hasNext();) {
                    // Each key of the type map is looked up again in the type data map to get that
                    // type's materials.
                    int type = ite.next();
                    List<Material> materials = getMaterialsOfType(type);
                    for (Material material : materials) {
                        // The match is a case-sensitive substring test on the name, run across
                        // every type. Materials without a name never match.
                        if (material.getName() != null
                                && material.getName().contains(s)) {
                            list.add(material);
                        }
                    }
                }
            }
            // A new search page and adapter are built on each change of the text. Selection
            // survives because it is kept in selectedItems.
            searchPage = LayoutInflater.from(self).inflate(
                    R.layout.item_id_gridview_normal, null);
            GridView girdview = (GridView) searchPage.findViewById(R.id.girdview);
            // The search grid gets its own new adapter; the type pages keep theirs.
            itemAdapter = createAdapter(list);
            girdview.setAdapter(itemAdapter);
            viewPager = (ViewPager) findViewById(R.id.pager);
            // The tab strip is hidden while results show, because the search pager has only one
            // page.
            tabStrip.setVisibility(View.GONE);
            // Swapping the adapter makes the pager ask SearchPageAdapter for the searchPage view
            // just built.
            viewPager.setAdapter(searchPagerAdapter);

        }
        // The tab strip is rebound after every adapter swap so that it follows the current pager
        // content.
        tabStrip.setViewPager(viewPager);
    }

    /**
     * Both adapters are created as field initializers, so they exist before onCreate and the text
     * watcher use them.
     */
    private PagerAdapter searchPagerAdapter = new SearchPageAdapter();
    /**
     * Both adapters live as long as the activity. Switching between type and search content only
     * calls setAdapter with one or the other.
     */
    private PagerAdapter typePagerAdapter = new TypePagerAdapter();

    /**
     * Uses the filter field's window token, so filterText must already be assigned in onCreate
     * before a scroll calls this.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 means no extra hide conditions are set, so the keyboard is hidden whichever way
        // it was opened.
        inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(),
                0);
    }

}
