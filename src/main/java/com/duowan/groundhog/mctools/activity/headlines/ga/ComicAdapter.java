/*
 * Shows headline entities as rows of three comic cells each, from the headline_comic_grid_item
 * layout. setData supplies the list, and getItem turns a row index into a three-slot array.
 * getView inflates a row once, builds one Holder per cell through holderOf and stores the Holder
 * array as the row's tag. bind fills a cell from one entity or hides it when its slot is empty,
 * and a tap opens WebDirectionsActivity for that entity.
 */
package com.duowan.groundhog.mctools.activity.headlines.ga;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.util.StatisticsUtil;

import java.text.DecimalFormat;
import java.util.List;

public class ComicAdapter extends BaseAdapter {
	private Activity activity;
	private List<HeadlineEntity> data;

	public ComicAdapter(Activity act) {
		activity = act;
	}

	/**
	 * Keeps the list reference; getCount and getItem read it on each call, so changes appear after
	 * notifyDataSetChanged.
	 */
	public void setData(List<HeadlineEntity> list) {
		data = list;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		if (data == null)
			return 0;
		// Ceiling division by three: 4 items give 2 rows, the second with one filled slot.
		return (data.size() + 2) / 3;
	}

	@Override
	public HeadlineEntity[] getItem(int ri) {
		HeadlineEntity row[] = new HeadlineEntity[3];
		if (data != null && data.size() > 0) {
			for (int i = 0; i < 3; i++) {
				int index = ri * 3 + i;
				if (index >= 0 && index < data.size()) {
					row[i] = data.get(index);
				}
			}
		}
		return row;
	}

	class Holder {
		View root;
		ImageView cover;
		ImageView newTag;
		TextView label;
		TextView stat;
		TextView title;
		TextView status;
		TextView count;
	}

	/**
	 * Looks up one cell's views and applies its fixed setup once at inflation, so bind only sets
	 * per-item content.
	 */
	private Holder holderOf(View cell) {
		Holder holder = new Holder();
		holder.root = cell;
		holder.cover = (ImageView) cell.findViewById(R.id.cover_image);
		holder.newTag = (ImageView) cell.findViewById(R.id.new_tag_image);
		holder.stat = (TextView) cell.findViewById(R.id.week_stat_txt);
		// the label is the first child next to the stat text
		holder.label = (TextView) ((ViewGroup) holder.stat.getParent())
				.getChildAt(0);
		holder.title = (TextView) cell.findViewById(R.id.name_txt);
		holder.status = (TextView) cell.findViewById(R.id.finish_txt);
		holder.count = (TextView) cell.findViewById(R.id.count_txt);

		// Titles wrap to two lines and end in an ellipsis when longer.
		holder.title.setMaxLines(2);
		holder.title.setEllipsize(TextUtils.TruncateAt.END);

		// The label text is fixed here rather than set per item.
		holder.label.setText("人气 ");
		return holder;
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		Holder holder[] = null;
		// The three holders travel with the row view as its tag, so a recycled row reads them back
		// instead of repeating the lookups.
		if (v == null) {
			v = LayoutInflater.from(activity).inflate(
					R.layout.headline_comic_grid_item, null);
			holder = new Holder[] {
					holderOf(v.findViewById(R.id.plate_item1)),
					holderOf(v.findViewById(R.id.plate_item2)),
					holderOf(v.findViewById(R.id.plate_item3)) };
			v.setTag(holder);
		} else {
			holder = (Holder[]) v.getTag();
		}
		HeadlineEntity cell[] = getItem(index);
		// All three cells are bound on every call, so a short last row hides its unused cells.
		for (int i = 0; i < 3; i++) {
			bind(holder[i], cell[i]);
		}
		return v;
	}

	private void bind(final Holder h, final HeadlineEntity item) {
		if (item == null) {
			h.root.setVisibility(View.INVISIBLE);
			return;
		}
		h.root.setVisibility(View.VISIBLE);

		String image = item.getCoverImage();
		// A null or empty cover resets to the default drawable, so a recycled cell does not show
		// the previous entity's cover.
		if (TextUtils.isEmpty(image)) {
			h.cover.setImageResource(R.drawable.defaut_image);
		} else {
			ImageLoader.loadImage(activity, image, h.cover,
					DensityUtil.dip2px(activity, 100),
					DensityUtil.dip2px(activity, 142));
		}
		// Only a flag of exactly 1 shows the new tag.
		h.newTag.setVisibility(item.isNewFlag == 1 ? View.VISIBLE : View.GONE);

		int statP = 0;
		if (item.getStatPv() != null) {
			statP = item.getStatPv().getWeekCount();
		}
		// Above 10000 the count is shown in ten-thousands with one decimal and the R.string.wan
		// suffix: 25600 becomes 2.6 and that suffix, while 10000 itself is shown in full.
		if (statP > 10000) {
			DecimalFormat decimalFormat = new DecimalFormat("##0.0");
			h.stat.setText(decimalFormat.format((float) statP / 10000)
					+ activity.getResources().getString(R.string.wan));
		} else {
			h.stat.setText(String.valueOf(statP));
		}
		h.title.setText(item.getTitle());

		// ext3: 1 finished, 2 updating, 3 suspended
		h.status.setVisibility(View.GONE);
		// The label was hidden just before, so an ext3 other than 1, 2 or 3 leaves it hidden; each
		// of those three sets text and colour and then shows it.
		if (item.ext3 == 1) {
			h.status.setText(String.format(
					activity.getString(R.string.headline_comic_status_txt),
					activity.getString(R.string.headline_comic_status_finished)));
			h.status.setTextColor(activity.getResources().getColor(
					R.color.deep_yellow));
			h.status.setVisibility(View.VISIBLE);
		} else if (item.ext3 == 2) {
			h.status.setText(String.format(
					activity.getString(R.string.headline_comic_status_txt),
					activity.getString(R.string.headline_comic_status_updateing)));
			h.status.setTextColor(activity.getResources().getColor(
					R.color.comic_updateing));
			h.status.setVisibility(View.VISIBLE);
		} else if (item.ext3 == 3) {
			h.status.setText(String.format(
					activity.getString(R.string.headline_comic_status_txt),
					activity.getString(R.string.headline_comic_status_suspended)));
			h.status.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));
			h.status.setVisibility(View.VISIBLE);
		}

		// A zero or negative ext1 hides the count, and otherwise the number is shown followed by a
		// fixed suffix character.
		if (item.ext1 > 0) {
			h.count.setText(item.ext1 + "话");
			h.count.setVisibility(View.VISIBLE);
		} else {
			h.count.setVisibility(View.GONE);
		}
		h.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A failing statistics call is ignored so the article still opens.
				try {
					StatisticsUtil.onEvent(activity, "news_detail_click", null);
				} catch (Throwable ignored) {
				}

				// Opens the article page with a URL built from the id, the id as objectId, the
				// title, the vertical cover and news set to false; the listener is replaced on
				// each bind, so it refers to the current entity.
				Intent intent = new Intent(activity,
						WebDirectionsActivity.class);
				intent.putExtra("url",
						WebDirectionsActivity.buildArticleUrl(item.getId()));
				intent.putExtra("objectId", String.valueOf(item.getId()));
				intent.putExtra("title", item.getTitle());
				intent.putExtra("image", item.coverImageVertical);
				intent.putExtra("news", false);
				activity.startActivity(intent);
			}
		});
	}
}
