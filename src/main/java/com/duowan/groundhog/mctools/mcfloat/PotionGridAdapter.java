/*
 * Backs the potion icon grid with two id lists, gain ids first and negative ids after. A position
 * below gainIds.size() reads gainIds, and later positions read negativeIds after subtracting that
 * size. addPotion applies the 21/7 exclusion through removeOpposite and then adds the id only if
 * it is not already in its list. getView looks each id up in DtPotion.enchantItems and shows that
 * potion's drawable as the icon background. None of the list methods notify observers, so callers
 * call notifyDataSetChanged after changing the lists.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.mcfloat.func.DtPotion;
import com.selbezo.pesdk.mcfloat.model.PotionItem;
import com.selbezo.util.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class PotionGridAdapter extends BaseAdapter {

    /**
     * Used both to inflate the cells and to resolve each potion's drawable by its path.
     */
    private Context context;

    // 增益列表
    List<Integer> gainIds = new ArrayList<Integer>();
    // 负面列表
    List<Integer> negativeIds = new ArrayList<Integer>();

    public PotionGridAdapter(Context context) {
        this.context = context;
    }

    public void clearAll() {
        gainIds.clear();
        negativeIds.clear();
    }

    /**
     * potionType 1 adds to the gain list and 2 to the negative list. Any other value changes
     * nothing. The opposite entry is removed before the duplicate check, so it goes even when the
     * id is already present.
     */
    public void addPotion(int potionType, Integer id) {
        removeOpposite(potionType, id);
        if (potionType == 1) {
            if (gainIds.contains(id))
                return;

            gainIds.add(id);
        } else if (potionType == 2) {
            if (negativeIds.contains(id))
                return;

            negativeIds.add(id);
        }
    }

    public void clearNegative() {
        negativeIds.clear();
    }

    // ID 21 与 ID 7 互斥：加入其中一个时，从另一列表移除另一个
    public boolean removeOpposite(int potionType, Integer id) {
        if (potionType == 1) {
            if (id != 21)
                return false;
            // Boxing the value selects remove(Object), so this removes the value 7 rather than the
            // element at index 7.
            negativeIds.remove(new Integer(7));
        } else if (potionType == 2) {
            if (id != 7)
                return false;
            gainIds.remove(new Integer(21));
        }
        return false;
    }

    @Override
    public int getCount() {
        // One cell per stored id, for example 2 gain ids plus 3 negative ids give 5 cells.
        return gainIds.size() + negativeIds.size();
    }

    @Override
    public Object getItem(int position) {
        List<Integer> tmpList = null;
        int tmpIdx = position;
        // With 2 gain ids, position 1 reads gainIds[1] and position 3 reads negativeIds[3 - 2] =
        // negativeIds[1].
        if (position < gainIds.size()) {
            tmpList = gainIds;
        } else {
            tmpList = negativeIds;
            tmpIdx -= gainIds.size();
        }

        return tmpList.get(tmpIdx);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // 获取Item信息
        Integer id = (Integer) getItem(i);

        // 获取显示项
        if (convertView == null) {
            try {
                // A view is inflated only when no recycled view is passed in; a recycled view is
                // reused and only its icon background is set below.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.float_right_potion_gridview_item, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        ImageView imgBtn = (ImageView) convertView.findViewById(R.id.icon);
        // 显示图标
        PotionItem item = DtPotion.enchantItems.get(id);
        if (item != null) {
            Integer drawId = DrawableUtils.getDrawableId(this.context, item.drwPath);

            if (drawId != null) {
                imgBtn.setBackgroundResource(drawId);
            }

        }
        return convertView;
    }
}
