/*
 * Shows a fixed palette of round color buttons and reports taps through OnColorSelectedListener.
 * getView wraps a square Button in a centered LinearLayout for a new row, or takes the button back
 * out of a recycled row. It then sets the button's background, label and click handler from the
 * ColorItem at that position. The colorButton field is reassigned on every getView call, so it
 * only refers to the button of the row built most recently.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.duowan.groundhog.mctools.R;

import java.util.ArrayList;
import java.util.List;

public class ColorCodeAdapter extends BaseAdapter{
    private Context context;
    private int buttonSize;
    private Button colorButton;
	private OnColorSelectedListener listener;
    public ColorCodeAdapter (Context context,OnColorSelectedListener listener){
		this.context = context;
		this.listener = listener;
		// Side length in pixels, truncated by the cast: a density of 1.5 gives 60, and a density
		// of 2.0 gives 80.
		buttonSize = (int) (DisplayHelper.getDensity()*40);
    }
    /**
     * Holds a code string, the drawable resource used as the button background, and a hex color
     * string; all fields are public and mutable.
     */
    public class ColorItem{
    	public ColorItem(String code,int drawableRes,String colorHex){
    		this.code = code;
    		this.drawableRes = drawableRes;
    		this.colorHex = colorHex;
    	}
    	public String code;
    	public int drawableRes;
    	public String colorHex;
    }
    /**
     * Filled by an instance initializer of an anonymous ArrayList subclass. List order is display
     * order, and adapter positions index straight into it. There are seventeen entries; the last
     * one, "无", reuses the white drawable.
     */
    public List<ColorItem> colors = new ArrayList<ColorItem>(){
    	{
    		add(new ColorItem("§4",R.drawable.dark_red_circular_button,"#BE0000"));//dark_red_circular_button
    		add(new ColorItem("§c",R.drawable.red_circular_button,"#FE3F3F")); //red_circular_button
    		add(new ColorItem("§6",R.drawable.gold_circular_button,"#D9A334")); //gold_circular_button
    		add(new ColorItem("§e",R.drawable.yellow_circular_button,"#FEFE3F")); //yellow_circular_button
    		add(new ColorItem("§2",R.drawable.dark_green_circular_button,"#00BE00")); //dark_green_circular_button
    		add(new ColorItem("§a",R.drawable.green_circular_button,"#3FFE3F")); //green_circular_button
    		add(new ColorItem("§b",R.drawable.aqua_circular_button,"#3FFEFE")); //aqua_circular_button
    		add(new ColorItem("§3",R.drawable.dark_aqua_circular_button,"#00BEBE")); //dark_aqua_circular_button
    		add(new ColorItem("§1",R.drawable.dark_blue_circular_button,"#0000BE")); //dark_blue_circular_button
    		add(new ColorItem("§9",R.drawable.blue_circular_button,"#3F3FFE")); //blue_circular_button
    		add(new ColorItem("§d",R.drawable.light_purple_circular_button,"#FE3FFE")); //light_purple_circular_button
    		add(new ColorItem("§5",R.drawable.dark_purple_circular_button,"#BE00BE")); //dark_purple_circular_button
    		add(new ColorItem("§f",R.drawable.white_circular_button,"#FFFFFF")); //white_circular_button
    		add(new ColorItem("§7",R.drawable.gray_circular_button,"#BEBEBE")); //gray_circular_button
    		add(new ColorItem("§8",R.drawable.dark_gray_circular_button,"#3F3F3F")); //dark_gray_circular_button
    		add(new ColorItem("§0",R.drawable.black_circular_button,"#000000")); //black_circular_button
    		add(new ColorItem("无",R.drawable.white_circular_button,"#FFFFFF"));
    	}
    };
    public interface OnColorSelectedListener{
		public void onColorSelected(ColorItem color);
	}
    /**
     * An out-of-range position makes List.get throw IndexOutOfBoundsException.
     */
    public ColorItem getColorAt(int colorPosition){
    	return colors.get(colorPosition);
    }
	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return getColorAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The list has no other key, so the position serves as the stable id.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a fresh container and button only when there is no recycled row to reuse.
		if(convertView == null){
			colorButton = new Button(context);
			colorButton.setGravity(Gravity.CENTER);
			LayoutParams layoutParams = new LayoutParams(buttonSize, buttonSize);
			layoutParams.gravity = Gravity.CENTER;
			colorButton.setLayoutParams(layoutParams);
			LinearLayout linearLayout = new LinearLayout(context);
			convertView = linearLayout;
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.addView(colorButton);
		} else {
			// a recycled row holds its own button
			colorButton = (Button) ((LinearLayout) convertView).getChildAt(0);
		}
		ColorItem colorItem = getColorAt(position);
		// Only the "无" entry shows its code as black text.
		if(colorItem.code.equals("无")){
			colorButton.setText(colorItem.code);
			colorButton.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			// Clearing is needed because a recycled button may still show the "无" label from an
			// earlier row.
			colorButton.setText("");
		}
		// Set on every call, new or recycled, so a reused button never keeps another color's
		// background.
		colorButton.setBackgroundResource(colorItem.drawableRes);
		final ColorItem item = colorItem;
		// A new listener replaces any left on a recycled button. The final copy pins the click to
		// this position's item, not to whatever colorButton refers to later.
		colorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onColorSelected(item);
			}
		});
		return convertView;
	}

}
