/*
 * Lists exportable skins and sends the user's choice to SkinImportActivity. loadSkins merges
 * entries of base type 2 from McResourcesDao with LocalSkinDao entries, keeping only those with an
 * encrypt type below 2, and sorts them newest first. Tapping a row toggles its position in the
 * adapter's selection map, and the checkbox is redrawn from that map. Confirm forwards the map
 * plus every extra this activity was started with. onCreate must create the adapter and both DAOs
 * before calling loadSkins, because loadSkins uses all three.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.LocalSkinDao;
import com.selbezo.persistence.McResourcesDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinSelectActivity extends BaseActionBarActivity {
	private Context context;

	private Button confirmButton;
	private TextView descText;

	private ListView listView;
	SkinListAdapter listAdapter;

	McResourcesDao resourceStore;
	LocalSkinDao skinStore;

	List<McResources> skinItems = new ArrayList<McResources>();

	/**
	 * Copies all of this activity's incoming extras onto the outgoing intent, so whatever the
	 * caller passed reaches the import screen together with "skinItem".
	 */
	private void startWithExtras(Intent intent) {
		Intent extras = getIntent();
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void exportSelectedSkins() {
		Map<Integer, McResources> selectedItems = listAdapter.getSelectedItems();
		// With nothing selected, only a toast is shown and no screen is started.
		if (selectedItems.size() == 0) {
			Toast.makeText(context, getResources().getString(R.string.select_skin_to_export_tip), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Intent intent = new Intent(this, SkinImportActivity.class);
		// Sends the HashMap itself. Its keys are positions in skinItems as sorted at load time.
		intent.putExtra("skinItem", (Serializable) selectedItems);
		startWithExtras(intent);
	}

	class SkinListAdapter extends BaseAdapter {

		/**
		 * Keyed by row position. A key is present only while its row is checked.
		 */
		Map<Integer, McResources> selectedItems = new HashMap<Integer, McResources>();

		public McResources getResource(int i) {
			// Returns null only when skinItems is null. A position outside the list throws from
			// get.
			return skinItems == null ? null : skinItems.get(i);
		}

		public Map<Integer, McResources> getSelectedItems() {
			return selectedItems;
		}

		@Override
		public int getCount() {
			return skinItems == null ? 0 : skinItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getResource(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated once and keep their views in a ViewHolder tag. The checkbox is
			// made non-clickable so that taps reach the list's item click listener, which does the
			// toggling.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_layout, null, false);
				holder = new ViewHolder();
				holder.dateTimeText = (TextView) convertView.findViewById(R.id.dateTimeInfo);
				holder.sizeText = (TextView) convertView.findViewById(R.id.softSize);
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.itemImage = (ImageView) convertView.findViewById(R.id.itemImg);
				holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbCheckBox);
				holder.checkBox.setClickable(false);
				holder.itemImage.setVisibility(View.GONE);
				holder.dateTimeText.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			McResources mr = getResource(position);
			holder.titleText.setText(mr.getTitle());
			// Rows are recycled, so the tag and checked state are reset on every bind. The checked
			// state comes from the selection map, not from the view.
			holder.checkBox.setTag("" + position);
			holder.checkBox.setChecked(selectedItems != null && selectedItems.containsKey(position));

			return convertView;
		}

		public class ViewHolder {
			public TextView titleText = null;
			public CheckBox checkBox = null;
			public Object tag = null;
			TextView dateTimeText = null;
			TextView sizeText;
			ImageView itemImage;
		}
	}

	public void loadSkins() {
		List<McResources> templist = new ArrayList<McResources>();

		List<McResources> mcList = resourceStore.listByBaseType(2);
		if (mcList != null) {
			for (McResources mr : mcList) {
				// Only entries with an encrypt type below 2 are offered for export.
				if (mr.getEncryptType() < 2)
					templist.add(mr);
			}
		}

		List<LocalSkin> buildInList = skinStore.listAll();
		if (buildInList != null) {
			for (LocalSkin mr : buildInList) {
				// Built-in skins are converted with toMCResources so both sources share one list
				// and one sort.
				if (mr.getEncryptType() < 2)
					templist.add(mr.toMCResources());
			}
		}
		// Newest first
		Collections.sort(templist, new Comparator() {
			public int compare(Object o1, Object o2) {
				McResources p1 = (McResources) o1;
				McResources p2 = (McResources) o2;
				return compareDates(p1, p2);
			}

			private int compareDates(McResources o1, McResources o2) {
				// Comparing o2 against o1 reverses the natural order, so a later getDatabaseTime
				// sorts first.
				return o2.getDatabaseTime().compareTo(o1.getDatabaseTime());
			}
		});

		// The list is replaced only when something was found. An empty result leaves the earlier
		// contents in place.
		if (templist.size() > 0) {
			skinItems.clear();
			skinItems.addAll(templist);
		}
		listAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_map_select);
		context = this;
		confirmButton = (Button) this.findViewById(R.id.oper_map_button);
		descText = (TextView) this.findViewById(R.id.oper_map_descn);
		this.setTitleText(this.getResources().getString(R.string.export_skin));
		descText.setText(this.getResources().getString(R.string.select_skin_to_export));
		confirmButton.setText(this.getResources().getString(R.string.confirm));
		final SkinSelectActivity activity = this;
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.exportSelectedSkins();
			}
		});

		listView = (ListView) this.getWindow().findViewById(R.id.worlds_list);
		listAdapter = new SkinListAdapter();
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A second tap on a selected row removes it. The size check stops a position past
				// the end of the list from being added.
				if (listAdapter.getSelectedItems().containsKey(position)) {
					listAdapter.getSelectedItems().remove(position);
				} else {
					if (skinItems != null && skinItems.size() > position) {
						listAdapter.getSelectedItems().put(position, skinItems.get(position));
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		});

		// The DAOs are created after the adapter exists, because loadSkins finishes by notifying
		// it.
		resourceStore = new McResourcesDao(context);
		skinStore = new LocalSkinDao(context);
		loadSkins();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return so the checkboxes reflect the current selection.
		listAdapter.notifyDataSetChanged();
	}
}
