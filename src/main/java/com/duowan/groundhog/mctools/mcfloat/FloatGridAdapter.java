/*
 * Backs a floating panel's grid with one of several data sources, chosen by an integer mode. The
 * sources are entity entries built from a localization names map (mode 0), material lists or
 * search results (other modes below 10), the user's bag (100), collected items (12345) and plugin
 * items (67890). getCount, getItem, getView and the cell listeners all branch on the same mode
 * values, so a new mode must be added to each of them. The shared BagState supplies the lists, the
 * selection maps and the search flag. It also receives each cell's tap, long-press and release
 * events, so selection and input logic live there rather than in the adapter.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.pesdk.archive.entity.EntityType;
import com.selbezo.pesdk.archive.entity.EntityTypeLocalization;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdk.mcfloat.model.PluginItem;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloatGridAdapter extends BaseAdapter {

	/**
	 * Static list of materials for this mode, read only in the modes-below-10 branches when no
	 * search is active.
	 */
	private List<Material> materials;
    /**
     * Fixed for the adapter's lifetime, so recycled cells always come from the same layout and
     * branch.
     */
    private int mode;
    /**
     * Shared panel state that is read on every bind, so changes to its lists or selections show up
     * after the grid is notified.
     */
    private BagState floatState;
    /**
     * Run at most once, to request plugin icons in mode 67890; the three-argument constructor
     * leaves it null.
     */
    private Callback util;

    /*
     * 右侧gridview的adapter，可以处理材质列表和动物生物列表
     */
    public FloatGridAdapter(Context context, int mode, BagState floatState) {
        // Delegates with no callback, for grids that never need to request plugin icons.
        this(context, mode, null, floatState);
    }
    
    public FloatGridAdapter(Context context, int mode, Callback util, BagState floatState) {
        this.context = context;
        this.mode = mode;
        this.util = util;
        this.floatState = floatState;
        // Mode 0 builds its entity list up front; mode 12345 needs no static list because it reads
        // collectList from the state. Every other mode looks up materialTypeDataMaps, although
        // only modes below 10 use the result.
        if(mode == 0){
            animalItems = loadAnimalItems(context);
        }else if(mode != 12345){
            materials = Material.materialTypeDataMaps.get(mode);
        }
        
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Filled only in mode 0 and stays null otherwise; getCount treats null as zero rows.
     */
    private List<AnimalDataItem> animalItems = null;
    
    
    /**
     * Builds one entry for each entity type in EntityTypeLocalization.namesMap, in the map's
     * iteration order. It fills the map first if it is empty, then adds the extra name sets that
     * match the installed game version. Any exception stops the build and returns whatever entries
     * were collected up to that point.
     */
    public static List<AnimalDataItem> loadAnimalItems(Context context) {
        List<AnimalDataItem> animalItems = new ArrayList<AnimalDataItem>();
        try {
            // Fills the base names only when the map is missing or empty, so an already-filled map
            // is reused.
            if (EntityTypeLocalization.namesMap == null || EntityTypeLocalization.namesMap.size() == 0) {
                EntityTypeLocalization.initNamesMap();
            }
            //跟随游戏版本更新而新增的
            if(McInstallInfoUtil.isV3()){
                EntityTypeLocalization.addNewNamesMap012();
            } else if(McInstallInfoUtil.isV4()){
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
            } else if(McInstallInfoUtil.isV5()){
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
                EntityTypeLocalization.addNewNamesMap014();
            } else if(McInstallInfoUtil.isV6()){
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
                EntityTypeLocalization.addNewNamesMap014();
                EntityTypeLocalization.addNewNamesMap015();
            } else if (McInstallInfoUtil.isV16()) {
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
                EntityTypeLocalization.addNewNamesMap014();
                EntityTypeLocalization.addNewNamesMap015();
                EntityTypeLocalization.addNewNamesMap016();
            } else if (McInstallInfoUtil.isV17()) {
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
                EntityTypeLocalization.addNewNamesMap014();
                EntityTypeLocalization.addNewNamesMap015();
                EntityTypeLocalization.addNewNamesMap016();
                EntityTypeLocalization.addNewNamesMap017();
            } else if (McInstallInfoUtil.isNewerThan1104()) {
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
                EntityTypeLocalization.addNewNamesMap014();
                EntityTypeLocalization.addNewNamesMap015();
                EntityTypeLocalization.addNewNamesMap016();
                EntityTypeLocalization.addNewNamesMap017();
                EntityTypeLocalization.addNewNamesMap110();
            } else if (McInstallInfoUtil.isV100()
                    || McInstallInfoUtil.isV110()) {
                EntityTypeLocalization.addNewNamesMap012();
                EntityTypeLocalization.addNewNamesMap013();
                EntityTypeLocalization.addNewNamesMap014();
                EntityTypeLocalization.addNewNamesMap015();
                EntityTypeLocalization.addNewNamesMap016();
                EntityTypeLocalization.addNewNamesMap017();
            }
            
            for (Map.Entry<EntityType, Integer> pairs : EntityTypeLocalization.namesMap.entrySet()) {
                EntityType type = pairs.getKey();
                Integer name = pairs.getValue();
                // Skips entries with a null key or resource id, and types the list must not show.
                if (type != null && name != null && !isExcludedEntity(type)) {
                    AnimalDataItem animalDataItem = new AnimalDataItem();
                    CharSequence resName =null;
                    // The value is a string resource id, and getString is tried if getText throws.
                    try{
                        resName=context.getResources().getText(name);
                    }catch(Exception e){
                        resName = context.getResources().getString(name);
                    }
                    animalDataItem.setName(resName.toString());
                    animalDataItem.setAnimalType(type);
                    animalItems.add(animalDataItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return animalItems;
    }

    /**
     * Returns true for null and for nine listed types (unknown, player, falling block, primed TNT,
     * painting, snowball, arrow, item, egg); every other type returns false.
     */
    public static boolean isExcludedEntity(EntityType type) {
        if (type == null) {
            return true;
        }

        // 这些实体不在生物列表中显示
        return !(!type.equals(EntityType.UNKNOWN) && !type.equals(EntityType.PLAYER)
                && !type.equals(EntityType.FALLING_BLOCK) && !type.equals(EntityType.PRIMED_TNT)
                && !type.equals(EntityType.PAINTING) && !type.equals(EntityType.SNOWBALL)
                && !type.equals(EntityType.ARROW) && !type.equals(EntityType.ITEM)
                && !type.equals(EntityType.EGG));
    }

    private LayoutInflater inflater;
    
    /**
     * Linear scan of the shared plugin list that returns the first item whose id matches. It
     * returns null when the list is null or when no item matches.
     */
    public PluginItem findPluginItem(int itemId){
        if(this.floatState.pluginList != null){
            for(PluginItem item : this.floatState.pluginList){
                if(item.id == itemId){
                    return item;
                }
            }
        }
        return null;
        
    }
    @Override
    public int getCount() {
        // Mode 0 is tested before the below-10 branch, so that branch covers the material modes
        // and any negative mode.
        if(mode == 0){
            return animalItems == null ? 0 : animalItems.size();
        } else if(mode < 10){
            // While a search is active, the grid shows the shared search results instead of the
            // mode's material list.
            if(!floatState.searching){
                return materials == null ? 0 : materials.size();
            }else{
            	// 显示自定义物品页面数据
            	return floatState.searchResults == null ? 0 : floatState.searchResults.size();
            }
        } else if(mode == 100){
            // Unlike the other branches, this one does not guard against a null userBag.
            return floatState.userBag.size();
        }else if(mode == 12345){
            return floatState.collectList == null ? 0 : floatState.collectList.size();
        }else if(mode == 67890){
            return (floatState.pluginList == null)?0:floatState.pluginList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Follows the same mode order as getCount; modes with no source return null.
        if(mode == 0){
            return animalItems.get(position);
        } else if(mode < 10){
            if(!floatState.searching){
                return materials.get(position);
            }else{
            	// 显示自定义物品页面数据
            	return floatState.searchResults.get(position);
            }
        } else if(mode == 100) {
            return floatState.userBag.get(position);
        }else if(mode == 12345) {
            return floatState.collectList == null ? null : floatState.collectList.get(position);
        }else if(mode == 67890) {
            return floatState.pluginList == null?null:floatState.pluginList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must identify items by position or by the returned
        // object.
        return 0;
    }
    
    private Context context;
    
    private Class<R.drawable> drawableClass = R.drawable.class;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Cells are reused through a ViewHolder stored in the view's tag, which avoids repeated
        // findViewById calls.
        ViewHolder holder;
        if (convertView == null) {
            if (mode == 0) {
                // Entity cells use their own layout; every other mode shares the material cell
                // layout.
                convertView = inflater.inflate(R.layout.float_right_gridviewbio_item, null);
            } else {
                convertView = inflater.inflate(R.layout.float_right_gridview_item, null);

            }
            // findViewById returns null for any id the inflated layout lacks, which is why
            // enchantIcon and lineIcon are null-checked later.
            holder = new ViewHolder((ImageView) convertView.findViewById(R.id.iv),
                    (ImageView) convertView.findViewById(R.id.item_checked_icon),
                    (TextView) convertView.findViewById(R.id.tv), 
                    (TextView) convertView.findViewById(R.id.enchant_icon),
                    (TextView) convertView.findViewById(R.id.count),
                    convertView.findViewById(R.id.line_icon),
                    (ImageView) convertView.findViewById(R.id.img2));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cleared on every bind so that a recycled cell never keeps an earlier row's checkmark.
        boolean checked = false;

        if (mode == 0) {
            AnimalDataItem itm = animalItems.get(position);
            // The drawable name is "animal" followed by the entity type id. If no drawable is
            // found, a generic background is used.
            Drawable drawable = GameWorldManager.loadDrawable(context,"animal"+itm.getAnimalType().getId());

           if (drawable != null){
                holder.iconView.setBackgroundDrawable(drawable);
            }  else {
                holder.iconView.setBackgroundResource(R.drawable.item_imgbg);
            }

            Map<Integer, AnimalDataItem> selMap = floatState.animalSelection;
            // Entity selection is keyed by entity type id, not by list position.
            if (selMap != null && selMap.containsKey(itm.getAnimalType().getId())) {
                checked = true;
            }
            holder.nameView.setText(itm.getName());

        } else if (mode < 10) {
            List<Material> list;
            if(!floatState.searching){
                list = materials;
            }else{
            	// 如果是自定义物品的情况，设置一下
            	list = floatState.searchResults;
            }
            Map<Integer, Material> selMap = floatState.materialSelection;
            // Past the end of the list, the cell is returned without being rebound.
            Material itm = position < list.size() ? list.get(position) : null;
            if (itm == null) {
                return convertView;
            }

            // Looks up the icon by (id, damage) first, then falls back to damage 0. For example, a
            // material with id 35 and damage 14 that has no icon of its own shows the icon for
            // (35, 0).
            MaterialIcon mtIcon = MaterialIcon.icons.get(new MaterialKey(itm.getId(), itm.getDamage()));
            if (mtIcon == null) {
                // 找不到时退回到 damage 为 0 的图标
                mtIcon = MaterialIcon.icons.get(new MaterialKey(itm.getId(), (short) 0));
            }
            if (mtIcon != null) {
                // Both image views get the same bitmap. When no icon exists, iconView is hidden
                // but keeps its layout space (INVISIBLE).
                holder.iconView.setImageBitmap(mtIcon.bitmap);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.img2View.setImageBitmap(mtIcon.bitmap);
            } else {
                holder.img2View.setImageBitmap(null);
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            holder.nameView.setText(itm.getName());
            
            // The selection key packs id and damage into one int. For example, id 35 and damage 14
            // give (35 << 16) + 14 = 2293774, which must match how materialSelection is filled.
            int key = itm.getId();
            key = (key << 16) + itm.getDamage();

            if (selMap != null && selMap.containsKey(key)) {
                checked = true;
            }

        } else if (mode == 100) {
            BagItem itm = position < floatState.userBag.size() ? floatState.userBag.get(position) : null;
            if (itm == null) {
                return convertView;
            }

            MaterialIcon mtIcon = MaterialIcon.icons.get(new MaterialKey((short) itm.getId(), (short) itm.getData()));
            if (mtIcon == null) {
                // 找不到时退回到 damage 为 0 的图标
                mtIcon = MaterialIcon.icons.get(new MaterialKey((short) itm.getId(), (short) 0));
            }

            // The name is cleared first because the three name sources below each set it only
            // under their own condition.
            holder.nameView.setText("");
            if (mtIcon != null) {
                // Turning off dithering, anti-aliasing and filtering scales the small item bitmap
                // with nearest-neighbour sampling, which keeps its pixels sharp.
                BitmapDrawable bmpDrawable = new BitmapDrawable(mtIcon.bitmap);
                bmpDrawable.setDither(false);
                bmpDrawable.setAntiAlias(false);
                bmpDrawable.setFilterBitmap(false);
                holder.iconView.setImageDrawable(bmpDrawable);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.img2View.setImageDrawable(bmpDrawable);
            } else {
                holder.img2View.setImageBitmap(null);
                holder.iconView.setImageBitmap(null);
                // Items with no material icon may be plugin items, so their icon and name come
                // from the running launcher's plugin runtime, with a default image used when the
                // bitmap is missing or recycled.
                PluginItem item = findPluginItem(itm.getId());
                if(item != null){
                    LauncherRuntime entry = LauncherManager.getInstance().getLauncherRuntime();
                    //获取图片
                    Bitmap icon = null;
                    if(entry != null){
                        icon = entry.getDtPlugin().getDrwId(item.id);
                        if(icon != null && !icon.isRecycled()){
                            holder.iconView.setImageBitmap(icon);
                        }else{
                            holder.iconView.setImageResource(R.drawable.mcfloat_js_default);
                        }
                        holder.nameView.setText(item.name);
                    }

                }
            }

            holder.countView.setText(String.valueOf(itm.getCount()));
            holder.countView.setVisibility(View.VISIBLE);
            // Bag selection is tracked by position rather than item id, so it refers to cells, not
            // item kinds.
            checked = floatState.checkedIndexes.contains(position);
            //显示材质名称
            Material material = Material.materialMap.get(new MaterialKey((short) itm.getId(), (short) itm.getData()));
            if (material == null) {
                // 找不到时退回到 damage 为 0 的材质
                material = Material.materialMap.get(new MaterialKey((short) itm.getId(), (short) 0));
            }
            // A non-blank custom name comes first, then the material name, with damage-0 fallback.
            // Either one replaces a plugin name set above.
            if(!StringUtil.isBlank(itm.getShowName())){
            	holder.nameView.setText(itm.getShowName());
            } else {
	            if (material != null && material.getName() != null) {
	                holder.nameView.setText(material.getName());
	            }
            }

            if (holder.enchantIcon != null) {
                // The enchant marker is shown only when the bag item carries enchant data.
                if (itm.getEnchantData() == null) {
                    holder.enchantIcon.setVisibility(View.GONE);
                } else {
                    holder.enchantIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (mode == 12345) {
            // getItem returns null when collectList is null, and that case is treated like an
            // absent row.
            ItemCollect itm = (ItemCollect) getItem(position);
            if (itm == null) {
                return convertView;
            }
            MaterialIcon mtIcon = MaterialIcon.icons.get(new MaterialKey((short) itm.getItemId(), itm.getDamage()));
            if (mtIcon == null) {
                mtIcon = MaterialIcon.icons.get(new MaterialKey((short) itm.getItemId(), (short) 0));
            }
            if (mtIcon != null) {
                BitmapDrawable bmpDrawable = new BitmapDrawable(mtIcon.bitmap);
                bmpDrawable.setDither(false);
                bmpDrawable.setAntiAlias(false);
                bmpDrawable.setFilterBitmap(false);
                holder.iconView.setImageDrawable(bmpDrawable);
                holder.img2View.setImageDrawable(bmpDrawable);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.img2View.setImageBitmap(null);
                holder.iconView.setVisibility(View.INVISIBLE);
            }

            holder.nameView.setText(itm.getName());

            // Collect selection is keyed by the collect record's own id, not by its item id.
            checked = floatState.collectSelection.containsKey(itm.getId());

            if (holder.enchantIcon != null) {
                if (itm.getExt1() == null) {
                    holder.enchantIcon.setVisibility(View.GONE);
                } else {
                    holder.enchantIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (mode == 67890) {//dt相关
            PluginItem dtPlugin = (PluginItem) getItem(position);
            if (dtPlugin == null) {
                return convertView;
            }
            holder.nameView.setText(dtPlugin.name);
            if (dtPlugin != null) {

                Bitmap icon = null;
                // The static flags are shared across all adapters. Once icons are ready they are
                // read from the launcher runtime. Until then, only the first bind to find them not
                // yet requested sets the flag and invokes the callback, so the request is made
                // once.
                if(BagState.pluginIconsReady) {
                	LauncherRuntime entry = LauncherManager.getInstance().getLauncherRuntime();
                	if(entry != null){
                		icon = entry.getDtPlugin().getDrwId(dtPlugin.id);
                	}
                } else if(!BagState.pluginIconsRequested) {
                	// The flag is set before invoke, so a bind triggered while the callback runs
                	// cannot request a second time.
                	BagState.pluginIconsRequested = true;
                	util.invoke();
                }

                // A recycled bitmap cannot be drawn, so it is treated as missing and the default
                // plugin image is shown.
                if(icon != null && !icon.isRecycled()){
                    holder.img2View.setImageBitmap(icon);
                    holder.iconView.setImageBitmap(icon);
                }else{
                    holder.img2View.setImageBitmap(null);
                    holder.iconView.setImageResource(R.drawable.mcfloat_js_default);
                }
            }
            // Plugin selection is keyed by plugin id.
            checked = floatState.pluginSelection.containsKey(dtPlugin.id);
        } 
        // Both states are set explicitly because the cell may be recycled from a checked row.
        if (checked) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkedIcon.setVisibility(View.GONE);
        }
        // 1.4 以上版本的游戏：长按切换 line_icon 的状态并执行操作，松开时恢复
        if(holder.lineIcon!=null){
            // The long-press listener is attached only on newer game versions and never in mode 0
            // or 100. Listeners are reattached on every bind, so each one captures the cell's
            // current position.
            if(McInstallInfoUtil.isNewerThan14() && mode != 0 && mode != 100) {
                holder.lineIcon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // An item id of zero acts as "nothing to send", so rows whose branch below
                        // does not set it produce no input.
                        short itemId = 0;
                        short damage = 0;
                        int type = 0;
                        Integer id = null;
                        if(mode == 100 && position < floatState.userBag.size()){
                            BagItem itm = (BagItem) getItem(position);
                            itemId = (short) itm.id;
                            damage = (short) itm.getData();
                        } else if(mode < 10){
                            Material itm = (Material) getItem(position);
                            itemId = itm.getId();
                            damage = itm.getDamage();
                            type = itm.getType();
                        } else if(mode == 12345){
                            ItemCollect itm = (ItemCollect) getItem(position);
                            itemId = (short) itm.getItemId();
                            damage = itm.getDamage();
                        }else if(mode == 67890){
                            // For plugins, both the short item id and the full Integer id are
                            // passed, and the full id lets the receiver tell plugin items apart
                            // from materials.
                            PluginItem itm = (PluginItem) getItem(position);
                            itemId = (short) itm.id;
                            id = itm.id;
                        }
                        
                        // Swaps the cell's first two children to show a pressed state, then
                        // forwards id, damage, plugin id and material type to the shared state.
                        if(itemId > 0 && mode != 0) {
                            if(v instanceof LinearLayout) {
                                LinearLayout l = (LinearLayout) v;
                                l.getChildAt(0).setVisibility(View.VISIBLE);
                                l.getChildAt(1).setVisibility(View.GONE);
                            }
                            
                            floatState.onInput(itemId, damage, id, type);
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire on that gesture.
                        return true;
                    }
                });
                holder.lineIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Releasing or cancelling the touch undoes the pressed-state swap from the
                        // long press and asks the state to restore its view.
                        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if(v instanceof LinearLayout) {
                                LinearLayout l = (LinearLayout) v;
                                l.getChildAt(0).setVisibility(View.GONE);
                                l.getChildAt(1).setVisibility(View.VISIBLE);
                            }
                            floatState.onResumeView();
                        }
                        // Returning false leaves the event unconsumed, so the view still detects
                        // long presses and clicks.
                        return false;
                    }
                });
            }
            //这里可以监听事件
            holder.lineIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    floatState.onItemTap(mode,v,position);

                }
            });
        }

        return convertView;
    }


    /**
     * Caches the seven child views of one cell. Any field may be null when the inflated layout
     * lacks that id.
     */
    class ViewHolder {
        protected ImageView iconView;
        protected ImageView checkedIcon;
        protected TextView nameView;
        protected TextView enchantIcon;
        protected TextView countView;
        protected View lineIcon;
        protected ImageView img2View;
        public ViewHolder(ImageView iconView, ImageView checkedIcon, TextView nameView, TextView enchantIcon, TextView count, View lineIcon, ImageView img2View) {
            this.iconView = iconView;
            this.checkedIcon = checkedIcon;
            this.nameView = nameView;
            this.enchantIcon = enchantIcon;
            this.countView = count;
            this.lineIcon = lineIcon;
            this.img2View = img2View;
        }
    }
}
