/*
 * Lays a flat list of headline entities out as rows of three comic cells for a list view. setItems
 * supplies the list, and getCount and getRowEntities map each row position to a three-slot array.
 * getView inflates a row, or reuses a recycled one, and keeps its three ComicItemHolder objects in
 * the row's tag. Each holder binds one entity (cover, new tag, weekly view count, title, status,
 * update count) and opens WebDirectionsActivity for that entity when tapped.
 */
package com.duowan.groundhog.mctools.activity.headlines.adapter;

import android.app.Activity;
import android.content.Intent;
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
import com.selbezo.model.Constant;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.util.StatisticsUtil;

import java.text.DecimalFormat;
import java.util.List;

public class ComicGridAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Null until setItems is called, and getCount then reports no rows.
	 */
	private List<HeadlineEntity> items;
	
	public ComicGridAdapter(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Keeps the reference as given and does not notify the view, so the caller triggers the
	 * refresh with notifyDataSetChanged.
	 */
	public void setItems(List<HeadlineEntity> items){
		this.items = items;
	}
	
	/**
	 * Slot k holds item position*3+k, and slots past the end stay null; with 7 items, row 2 gets
	 * item 6 in slot 0 and nulls in slots 1 and 2.
	 */
	public HeadlineEntity[] getRowEntities(int position){
		HeadlineEntity itemE[] = new HeadlineEntity[3];
		if(items != null&&items.size()>0){
			int indexFirst = position*3;
			int indexSecond = indexFirst+1;
			int indexThird = indexFirst+2;
			if(indexFirst>=0&&indexFirst<items.size()){
				itemE[0] = items.get(indexFirst);
			}
			if(indexSecond>=0&&indexSecond<items.size()){
				itemE[1] = items.get(indexSecond);
			}
			if(indexThird>=0&&indexThird<items.size()){
				itemE[2] = items.get(indexThird);
			}
		}
		return itemE;
	}
	
	@Override
	public int getCount() {
		if(items == null){
			return 0;
		}
		// Rounds up so a partial last row still counts: 7 items give (7+2)/3 = 3 rows, 6 give 2.
		return (items.size()+2)/3;
	}

	@Override
	public Object getItem(int position) {
		// Each adapter item is a row's three-entity array, not a single entity.
		return getRowEntities(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Views of one of a row's three cells, looked up once when the row is inflated.
	 */
	class ComicItemHolder{
		View itemView;
		ImageView coverImage;
		TextView countText;
		TextView statusText;
		TextView statText;
		TextView titleText;
		ImageView newTag;
		ComicItemHolder(View itemView){
			this.itemView = itemView;
			 coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
			 newTag = (ImageView) itemView.findViewById(R.id.new_tag_image);
			 statText = (TextView) itemView.findViewById(R.id.week_stat_txt);
			 titleText = (TextView) itemView.findViewById(R.id.name_txt);
			 statusText = (TextView) itemView.findViewById(R.id.finish_txt);
			 countText = (TextView) itemView.findViewById(R.id.count_txt);
		}
		
		/**
		 * A null item hides the cell and returns at once, so a recycled cell shows nothing it showed last.
		 */
		private void bind(final HeadlineEntity item){
			if(item==null){
				itemView.setVisibility(View.INVISIBLE);
				return;
			}
			itemView.setVisibility(View.VISIBLE);
			try {
				if(item.coverImageVertical!=null){
					String imageUrl = item.coverImageVertical;
					// A relative cover path is prefixed with Constant.ImgUrl, and one already
					// starting with http is used as is.
					if(imageUrl!=null&&!imageUrl.startsWith("http")){
						imageUrl = Constant.ImgUrl+imageUrl;
					}
					// Requests the cover at 100 by 142 dp converted to pixels.
					ImageLoader.loadImage(activity, imageUrl, coverImage, DensityUtil.dip2px(activity, 100), DensityUtil.dip2px(activity, 142));
				}
				if(item.isNewFlag!=0&&item.isNewFlag==1){
					newTag.setVisibility(View.VISIBLE);
				}else{
					newTag.setVisibility(View.GONE);
				}
				int statP = 0;
				if(item.getStatPv()!=null){
					statP = item.getStatPv().getWeekCount();
				}
				// Above 10000 the count is shown in ten-thousands with one decimal plus the
				// R.string.wan suffix: 12345 becomes 1.2 and that suffix, while exactly 10000 is
				// shown as 10000.
				if(statP>10000){
					DecimalFormat decimalFormat = new DecimalFormat("##0.0");
					statText.setText(decimalFormat.format((float)statP/10000)+activity.getResources().getString(R.string.wan));
				}else{
					statText.setText(String.valueOf(statP));
				}
				titleText.setText(item.getTitle());
				
				// ext3: 1 finished, 2 updating, 3 suspended
				if(item.ext3!=0){
					if(item.ext3==1){
						statusText.setText(String.format(activity.getString(R.string.headline_comic_status_txt), activity.getString(R.string.headline_comic_status_finished)));
						statusText.setVisibility(View.VISIBLE);
						statusText.setTextColor(activity.getResources().getColor(R.color.deep_yellow));
					}else if(item.ext3==2){
						statusText.setText(String.format(activity.getString(R.string.headline_comic_status_txt), activity.getString(R.string.headline_comic_status_updateing)));
						statusText.setVisibility(View.VISIBLE);
						statusText.setTextColor(activity.getResources().getColor(R.color.comic_updateing));
					}else if(item.ext3==3){
						statusText.setText(String.format(activity.getString(R.string.headline_comic_status_txt), activity.getString(R.string.headline_comic_status_suspended)));
						statusText.setVisibility(View.VISIBLE);
						statusText.setTextColor(activity.getResources().getColor(R.color.dark_grey));
					}
				}else{
					// An ext3 of zero hides the status label.
					statusText.setVisibility(View.GONE);
				}
				// Fills the update-count format string with ext1.
				countText.setText(String.format(activity.getString(R.string.headline_comic_update_count),item.ext1));
				// The listener captures this entity and is replaced on every successful bind, so a
				// recycled cell opens its current entity.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Logs the click, then opens the article page with a URL built from the
						// id, the id again as objectId, the title, the vertical cover and news set
						// to false.
						StatisticsUtil.onEvent(activity, "news_detail_click", null);
						Intent intent = new Intent(activity, WebDirectionsActivity.class);
						intent.putExtra("url", WebDirectionsActivity.buildArticleUrl(item.getId()));
						intent.putExtra("objectId", String.valueOf(item.getId()));
						intent.putExtra("title", item.getTitle());
						intent.putExtra("image", item.coverImageVertical);
						intent.putExtra("news", false);
						activity.startActivity(intent);
					}
				});
			} catch (Exception e) {
				// An exception is printed and swallowed, so the fields after the failing step keep
				// their previous values.
				e.printStackTrace();
			}
			
		}
	}
	
	class ComicRowHolder{
		ComicItemHolder firstItem;
		ComicItemHolder secondItem;
		ComicItemHolder thirdItem;
	}
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ComicRowHolder comicRowHolder = null;
		// A new row gets holders for plate_item1, plate_item2 and plate_item3 stored as its tag,
		// so findViewById runs once per row view.
		if (rowView == null) {
			rowView = LayoutInflater.from(activity).inflate(R.layout.headline_comic_grid_item, null);
			comicRowHolder = new ComicRowHolder();
			comicRowHolder.firstItem = new ComicItemHolder(rowView.findViewById(R.id.plate_item1));
			comicRowHolder.secondItem = new ComicItemHolder(rowView.findViewById(R.id.plate_item2));
			comicRowHolder.thirdItem = new ComicItemHolder(rowView.findViewById(R.id.plate_item3));
			rowView.setTag(comicRowHolder);
		}else{
			comicRowHolder = (ComicRowHolder) rowView.getTag();
		}
		// Slots past the end of the list are null, and bind hides those cells.
		HeadlineEntity itemE[] = getRowEntities(position);
		
		comicRowHolder.firstItem.bind(itemE[0]);
		comicRowHolder.secondItem.bind(itemE[1]);
		comicRowHolder.thirdItem.bind(itemE[2]);
		return rowView;
	}
}
