/*
 * Backs a list of potion rows, each with a title, icon, count, check box and plus and minus
 * buttons. Counts live in two maps keyed by potion id: levelCounts in normal mode, where an item
 * may go from 1 to its level in steps of 1, and maxLevelCounts in the mode set by setMaxLevelMode,
 * from 10 to 100 in steps of 10. getView reads the map for the current mode, changeLevel checks
 * and stores a new count and then calls notifyDataSetChanged to redraw, and checked rows are kept
 * by list position in checkedIds.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.mcfloat.model.PotionItem;
import com.selbezo.util.DrawableUtils;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PotionListAdapter extends BaseAdapter {

    /**
     * Replaced only by setItems with a non-empty list; a null or empty list leaves the previous
     * rows in place.
     */
    private List<PotionItem> items =new ArrayList<>();
    /**
     * getView unboxes the value for each shown item id from the current mode's map into an int, so
     * every shown id needs an entry there.
     */
    public Map<Integer,Integer> levelCounts=new HashMap<>();
    public Map<Integer,Integer> maxLevelCounts=new HashMap<>();
    public Set<Integer> checkedIds = new HashSet<>();
    private Context context;
    ViewHolder holder = null;
    private boolean secondaryMode ;


    public PotionListAdapter(Context context) {
        this.context=context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPotionItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PotionItem getPotionItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            holder =new ViewHolder();
            convertView=LayoutInflater.from(context).inflate(R.layout.float_portion_listview_item, null);
            holder.background = convertView.findViewById(R.id.bg);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
            holder.titleView =(TextView) convertView.findViewById(R.id.title);
            holder.countView =(TextView) convertView.findViewById(R.id.count);
            holder.plusButton =(Button) convertView.findViewById(R.id.plus_btn);
            holder.minusButton =(Button) convertView.findViewById(R.id.minus_btn);
            holder.icon =(ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
       final PotionItem item = getPotionItem(position);
        if(item!=null){
            // The check box id is set to the row position before setChecked, so any listener still
            // attached from a recycled row records the new position in checkedIds.
            holder.checkBox.setId(position);
            holder.titleView.setText(item.name);
            int maxLevel = item.level;
            int current=0;
            if (secondaryMode){
                // In the second mode the ceiling is 100 no matter what the item's own level is.
                current=maxLevelCounts.get(item.id);
                maxLevel = 100;
            }else{
                current=levelCounts.get(item.id);
            }

            holder.countView.setText(current+"");

            //设置按钮正负
            updateButtons(holder.plusButton, holder.minusButton, current, maxLevel);

            holder.checkBox.setChecked(checkedIds.contains(position)?true:false);
            final PotionListAdapter adapter =this;
            Integer resId = DrawableUtils.getDrawableResId(context, item.drwPath);
            if(resId!=null){
                holder.icon.setBackgroundResource(resId);
            }
            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Forwards a tap on the row background to its second child, which must be the
                    // check box for the cast to hold.
                    CheckBox c = (CheckBox) ((ViewGroup)v).getChildAt(1);
                    if(c!=null){
                        c.performClick();
                    }
                }
            });


            holder.checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer id = buttonView.getId();
                    if(isChecked){
                        adapter.checkedIds.add(id);
                    }else{
                        adapter.checkedIds.remove(id);
                    }
                }
            });


            holder.plusButton.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    adapter.changeLevel(item,1);
                }
            });

            holder.minusButton.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    adapter.changeLevel(item,-1);
                }
            });
        }
        return convertView;
    }

    class ViewHolder{
        View background;
        CheckBox checkBox;
        TextView titleView;
        TextView countView;
        Button plusButton,minusButton;
        ImageView icon;
    }

    /**
     * maxCount is the lowest allowed count, 10 when maxLevel is 100 and 1 otherwise. Minus goes
     * grey at that floor, and plus goes grey at the ceiling or when ceiling and floor are equal;
     * for example, a level 3 item at count 1 greys minus, and at 3 greys plus.
     */
    public void updateButtons(Button plus,Button minus,int current,int maxLevel){
        int maxCount=maxLevel==100?10:1;
        minus.setBackgroundResource(R.drawable.float_minus);
        plus.setBackgroundResource(R.drawable.float_plus);
        if(current==maxCount){
            minus.setBackgroundResource(R.drawable.float_minus_grey);
        }
        if(maxLevel==current||maxLevel==maxCount){
            plus.setBackgroundResource(R.drawable.float_plus_grey);
        }
    }

    /**
     * 点击增加和减少按钮
     * @param item
     * @param delta
     */
    public void changeLevel(PotionItem item, int delta) {
        // A missing count starts from the ceiling. In the second mode the step is multiplied by
        // 10, so count 50 with delta -1 becomes 40; in normal mode, a level 2 item at count 2 with
        // +1 would reach 3, so a toast shows and nothing is stored.
        int level = item.level;
        Integer count = levelCounts.get(item.id);
        int minCount = 1;
        if(secondaryMode){
            count = maxLevelCounts.get(item.id);
            delta=delta*10;
            level = 100;
            minCount=10;
        }
        if (count == null){
            count = level;
        }
        count+=delta;
        if (count<minCount||count > level) {
            ToastUtil.showShort(context, "不能大于" + level + "和小于" + minCount + "级");
        } else {
          if (secondaryMode){
              maxLevelCounts.put(item.id, count);
          }else{
              levelCounts.put(item.id, count);
          }

            // Redraws the list so the new count and button states appear.
            notifyDataSetChanged();
        }
    }

    public void setItems(List<PotionItem> items){
        if (items != null && items.size() > 0){
            this.items.clear();
            this.items.addAll(items);
        }
    }

    /**
     * Chooses which count map, ceiling and step getView and changeLevel use; the caller must
     * refresh the list to show the switch.
     */
    public void setMaxLevelMode(boolean maxLevelMode) {
       this.secondaryMode = maxLevelMode ;
    }
}
