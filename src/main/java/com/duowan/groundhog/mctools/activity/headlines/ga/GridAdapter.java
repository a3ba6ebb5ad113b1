/*
 * Binds headline entities either as a one-column article list or, after setColumns with more than
 * one, as rows of image-and-title cells built in code. In list mode getView inflates
 * headline_list_item and caches its views in a ListItemHolder tag. It then shows cover, title,
 * introduction, date, read count, mark icons and a read-state colour from HeadlineNavigator's read
 * titles. In multi-column mode getMultiColumnView builds or reuses a horizontal LinearLayout with
 * one child per column. A tap on the spread-action view or on a cell goes to
 * HeadlineNavigator.open, and listType and showTypeName, fixed at construction, choose which marks
 * and labels appear.
 */
package com.duowan.groundhog.mctools.activity.headlines.ga;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineMarksItem;
import com.selbezo.util.DateUtil;

import java.util.List;

public class GridAdapter extends BaseAdapter{
	private Activity activity;
	private List<HeadlineEntity> items;
	/**
	 * Kept at 1 or more by setColumns; 1 selects the inflated list layout.
	 */
	private int cols = 1;
	/**
	 * Applied only to newly inflated list rows; 0 leaves the layout's own background.
	 */
	public int readwRowBg = 0;
	/**
	 * Compared with "sp" and "headline" in getView to decide which mark icons show.
	 */
	private String listType;
	/**
	 * When true, list rows show the entity's typeName label.
	 */
	private boolean showTypeName = false;
	
	public GridAdapter(Activity activity,String listType){
		this.activity = activity;
		this.listType = listType;
	}
	
	public GridAdapter(Activity activity,String listType,boolean showTypeName){
		this.activity = activity;
		this.listType = listType;
		this.showTypeName = showTypeName;
	}
	
	public void setItems(List<HeadlineEntity> items){
		this.items = items;
	}
	
	@Override
	public int getCount() {
		if(items == null){
			return 0;
		}
		if(cols>1){
			// Rounds up so a partial row is kept: 5 items in 2 columns give (5+2-1)/2 = 3 rows.
			return (items.size()+cols-1)/cols;
		}
		return items.size();
	}

	@Override
	public HeadlineEntity getItem(int position) {
		// Null when no list has been set.
		if(items==null){
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	class ListItemHolder{
		ImageView icon;
		ImageView typeTag;
		TextView titleText;
		ImageView typeImage;
		ImageView typeZdImage;
		TextView introText;
		TextView readText;
		TextView timeText;
		View spreadAction;
		TextView typeNameText;
	}
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	public void setColumns(int cols){
		// Values of 1 or less, including 0 and negatives, become 1.
		this.cols = (cols<=1?1:cols);
	}
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		if(cols>1){
			// Multi-column rows bypass the inflated layout and the holder.
			return getMultiColumnView(position,rowView);
		}
		ListItemHolder listItemHolder = null;
		if (rowView == null) {
			rowView = LayoutInflater.from(activity).inflate(R.layout.headline_list_item, null);
			// Set only at inflation, so a recycled row keeps the background it was created with.
			if(readwRowBg != 0){
				rowView.setBackgroundColor(readwRowBg);
			}
			listItemHolder = new ListItemHolder();
			listItemHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
			listItemHolder.typeTag = (ImageView) rowView.findViewById(R.id.type);
			listItemHolder.titleText = (TextView) rowView.findViewById(R.id.title);
			listItemHolder.typeImage = (ImageView) rowView.findViewById(R.id.type_iv);
			listItemHolder.typeZdImage = (ImageView) rowView.findViewById(R.id.type_zd);
			listItemHolder.introText = (TextView) rowView.findViewById(R.id.commend);
			listItemHolder.readText = (TextView) rowView.findViewById(R.id.read);
			listItemHolder.timeText = (TextView) rowView.findViewById(R.id.data_time);
			listItemHolder.spreadAction = rowView.findViewById(R.id.sprend_action);
			listItemHolder.typeNameText = (TextView) rowView.findViewById(R.id.type_cn);
			rowView.setTag(listItemHolder);
		}else{
			listItemHolder = (ListItemHolder) rowView.getTag();
		}
		try {
			HeadlineEntity item = getItem(position);
			// A null entity, which includes having no list, returns the row without binding it.
			if(item==null){
				return rowView;
			}
			// Loads the cover at 85 by 65 dp converted to pixels.
			ImageLoader.loadImage(activity, item.getCoverImage(), listItemHolder.icon, DensityUtil.dip2px(activity, 85), DensityUtil.dip2px(activity, 65),true);
			
			// All three mark images are hidden first, so a recycled row keeps none from its
			// previous entity; the rules below turn them back on.
			listItemHolder.typeTag.setVisibility(View.GONE);
			listItemHolder.typeImage.setVisibility(View.GONE);
			listItemHolder.typeZdImage.setVisibility(View.GONE);
			// In an "sp" list every row shows the type tag, whatever its marks.
			if("sp".equals(listType)){
				listItemHolder.typeTag.setVisibility(View.VISIBLE);
			}
			listItemHolder.titleText.setText(item.getTitle());
			listItemHolder.introText.setText(item.getIntroduction());
			listItemHolder.timeText.setText(DateUtil.formatDayLabel(item.getPublishTime()));
			// showTypeName never changes after construction, so rows of this adapter never need
			// the label hidden again here.
			if(showTypeName){
				listItemHolder.typeNameText.setText(item.typeName);
				listItemHolder.typeNameText.setVisibility(View.VISIBLE);
			}
			List<HeadlineMarksItem> list = item.getMarks();
			
			// Marks count only for the "headline" type with a non-empty list: an "sp" mark shows
			// the type tag, a "zd" mark with an icon path loads that icon, and bindMarkIcon
			// handles the first other mark.
			if("headline".equals(listType)&&list!=null&&list.size()>0){
				if(!"sp".equals(listType)){
					if(hasSpecialMark(list)){
						listItemHolder.typeTag.setVisibility(View.VISIBLE);
					}
				}
				
				final String zdImagePath = findZdIconPath(list);
				if(zdImagePath!=null&&!zdImagePath.equalsIgnoreCase("")){
					ImageLoader.loadImage(activity, zdImagePath, listItemHolder.typeZdImage,true);
					listItemHolder.typeZdImage.setVisibility(View.VISIBLE);
				}
				
				bindMarkIcon(list, listItemHolder.typeImage);
				
			}
			// read count is hidden for external redirects
			if(item.getRedirectUrl()==null||"".equals(item.getRedirectUrl().trim())||item.getRedirectUrl().startsWith("selbezo://9/")){
				listItemHolder.readText.setVisibility(View.VISIBLE);
				if(item.getStatPv()!=null){
					// Without stats the read-count format is filled with "0".
					listItemHolder.readText.setText(GameUtils.formatNumber(item.getStatPv().getTotalCount(), activity.getResources().getString(R.string.read_count)));
				}else{
					listItemHolder.readText.setText(String.format(activity.getResources().getString(R.string.read_count), "0"));
				}
			}else{
				listItemHolder.readText.setVisibility(View.INVISIBLE);
			}
			
			
			// The read-titles string is wrapped in semicolons and searched for the title wrapped
			// the same way, so only a whole entry matches: for read titles a;bc the text ;a;bc;
			// contains ;bc; but not ;b;.
			int dindex = (";" + HeadlineNavigator.getInstance().getReadTitles() + ";").indexOf(";" + item.getTitle() + ";");
			if(dindex>-1){
				listItemHolder.titleText.setTextColor(activity.getResources().getColor(R.color.headline_list_item_title_color_marked_read));
				listItemHolder.introText.setTextColor(activity.getResources().getColor(R.color.headline_list_item_introduction_color_marked_read));
			}else{
				listItemHolder.titleText.setTextColor(activity.getResources().getColor(R.color.headline_list_item_title_color));
				listItemHolder.introText.setTextColor(activity.getResources().getColor(R.color.headline_list_item_introduction_color));
			}
			// Only the spread-action view opens the entity, and its listener is replaced on each
			// bind to hold the current entity.
			listItemHolder.spreadAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HeadlineNavigator navigator = HeadlineNavigator
							.getInstance();
					navigator.open(activity, item);
				}
			});
		} catch (Exception e) {
			// Errors are printed, and the partly bound row is still returned.
			e.printStackTrace();
		}
		return rowView;
	}
	
	/**
	 * A new row is a horizontal LinearLayout with 4 dp padding, and missing cells (image, then
	 * title, equal weight) are added on demand, so a recycled row gains cells when the column
	 * count grows.
	 */
	private View getMultiColumnView(int position,View rowView){
		LinearLayout layout;
		if (rowView == null) {
			layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			int padding = Math.round(DensityUtil.dip2px(activity, 4));
			layout.setPadding(padding, padding, padding, padding);
		}else{
			layout = (LinearLayout) rowView;
		}
		int imgHeight = Math.round(DensityUtil.dip2px(activity, 118));
		int titleMargin = Math.round(DensityUtil.dip2px(activity, 4));
		// Image request width is the screen width minus one margin per column, split evenly; a
		// 1080 px screen with 3 columns and a 12 px margin gives (1080-36)/3 = 348.
		int width = (activity.getResources().getDisplayMetrics().widthPixels-cols*titleMargin)/cols;
		for(int i=0;i<cols;i++){
			// On the last row this index can pass the end of the list.
			int index = position * cols + i;
			LinearLayout child;
			if (layout.getChildCount()>i) {
                child = (LinearLayout) layout.getChildAt(i);
            } else {
                child = new LinearLayout(activity);
                child.setOrientation(LinearLayout.VERTICAL);
                ImageView img = new ImageView(activity);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight));
                child.addView(img);

                TextView title = new TextView(activity);
                title.setTextSize(13);
                title.setMaxLines(2);
                title.setPadding(0, titleMargin, 0, titleMargin);
                child.addView(title);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                // Each cell after the first gets a left margin of titleMargin as the gap between
                // cells.
                params.setMargins(i == 0 ? 0 : titleMargin, 0, 0, 0);
                layout.addView(child, params);
            }
			
			ImageView img = (ImageView) child.getChildAt(0);
			TextView title = (TextView) child.getChildAt(1);
			// Slots past the end are hidden but keep their space, and their image, text and click
			// listener are cleared so nothing from an earlier row shows.
			HeadlineEntity item = (items != null&&index<items.size()) ? items.get(index) : null;
			if (item == null) {
                child.setVisibility(View.INVISIBLE);
                img.setImageDrawable(null);
				title.setText("");
                child.setOnClickListener(null);
            } else {
				child.setVisibility(View.VISIBLE);
                title.setText(item.getTitle());
                // Requests the cover at the computed cell width and the fixed image height.
                ImageLoader.loadImage(activity, item.getCoverImage(), img, width, imgHeight, true);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	HeadlineNavigator navigator = HeadlineNavigator.getInstance();
                        // The item is looked up by index at tap time, in the list held at that
                        // moment.
                        navigator.open(activity, items.get(index));
                    }
                });
            }
		}
		return layout;
	}
	
	/**
	 * True when any mark has the attribute code "sp".
	 */
	private boolean hasSpecialMark(List<HeadlineMarksItem> itemList){
		for(HeadlineMarksItem item:itemList){
			if("sp".equals(item.getAttributeCode())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the icon path of the first "zd" mark, or null when there is none; the caller checks
	 * for null or empty.
	 */
	private String findZdIconPath(List<HeadlineMarksItem> itemList){
		for(HeadlineMarksItem item:itemList){
			if("zd".equals(item.getAttributeCode())){
				return item.getIconPath();
			}
		}
		return null;
	}
	
	/**
	 * Uses the first mark that is neither "sp" nor "zd". A non-empty icon path is loaded remotely,
	 * otherwise a built-in drawable from getMarkIconRes is used, and the image is hidden when
	 * neither applies or no such mark exists.
	 */
	private void bindMarkIcon(List<HeadlineMarksItem> list,ImageView typeImage){
		HeadlineMarksItem markItem = null;
		for(HeadlineMarksItem item:list){
			if("sp".equals(item.getAttributeCode())||"zd".equals(item.getAttributeCode())){
				continue;
			}
			markItem = item;
			break;
		}
		if(markItem!=null){
			String resPath = markItem.getIconPath();
			if(resPath!=null&&!resPath.equalsIgnoreCase("")){
				ImageLoader.loadImage(activity, resPath, typeImage,true);
				typeImage.setVisibility(View.VISIBLE);
				return;
			}
			int iconRes = getMarkIconRes(markItem);
			if(iconRes>0){
				typeImage.setVisibility(View.VISIBLE);
				typeImage.setImageResource(iconRes);
			}else{
				typeImage.setVisibility(View.GONE);
			}
		}else{
			typeImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Known attribute codes map to built-in drawables; an unknown non-empty code gives -1 and a
	 * null or empty code gives 0, and bindMarkIcon hides the image for both.
	 */
	private int getMarkIconRes(HeadlineMarksItem markItem){
		if("video".equals(markItem.getAttributeCode())){
			return R.drawable.artical_type_video;
		}else if("tg".equals(markItem.getAttributeCode())){
			return R.drawable.artical_type_tuiguang;
		}else if("MS".equals(markItem.getAttributeCode())){
			return R.drawable.shequ;
		}else if("zt".equals(markItem.getAttributeCode())){
			return R.drawable.artical_type_zhuanti;
		}else if("tt".equals(markItem.getAttributeCode())){
			return R.drawable.artical_type_toutiao;
		}else if("manhua".equals(markItem.getAttributeCode())){
			return R.drawable.manhua;
		}else if(markItem.getAttributeCode()!=null&&markItem.getAttributeCode().length()>0&&!"sp".equals(markItem.getAttributeCode())){
			return -1;
		}
		return 0;
	}
}
