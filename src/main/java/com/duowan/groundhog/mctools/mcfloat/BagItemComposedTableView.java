/*
 * Shows, inside a floating panel, how an item is obtained: a 3x3 crafting grid, a single smelting
 * input, or up to three brewing paths for a potion. setRecipe stores the item id, damage, optional
 * plugin drawable id and material type, then calls updateView. updateView loads the raw recipe
 * text for that type once, asks the runtime for the item's transmute JSON, parses it with Gson,
 * and sets layout weights and visibility. The grid's adapter reads the shared squares array live,
 * so squares must be set before notifyDataSetChanged. When a plugin drawable id is given, the grid
 * contents come from the plugin instead of the runtime.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtPlugin;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class BagItemComposedTableView {
    private View parentView;

    private View middleItem;

    private LinearLayout.LayoutParams layoutParams;

    private GridView gridView;

    private LinearLayout mainLayout;

    private LinearLayout arrowLayout;

    private RelativeLayout productLayout;

    private LinearLayout potionLayout;

    private TextView countText;

    private TextView arrowText;

    private ImageView productImage;

    private Context context;

    private ComposedItemAdapter adapter;

    /**
     * Id and damage of the item whose recipe is shown; damage also selects the potion variant in
     * brewing lookups.
     */
    private short itemId, itemDamage;

    /**
     * Non-null only for plugin items; it switches updateView and the adapter to the plugin path.
     */
    private Integer drawableId;

    private Integer type;

    /**
     * Grid contents, one entry per cell, each either "id" or "id:damage"; the adapter reads this
     * field directly.
     */
    private String[] squares;

    /**
     * Cell size in pixels, 45 dp scaled by density; for example, density 2 gives 90.
     */
    private int itemSize;

    private ComposedTable composedTable;

    /**
     * Raw recipe text, cached per type so each resource is read at most once per instance.
     */
    private String composedRecipe, smelterRecipe, potionRecipe;

    /**
     * Used only to obtain dtPlugin. Recipe lookups go through the separate runtime field passed to
     * the constructor.
     */
    private LauncherRuntime launcherRuntime;

    private DtPlugin dtPlugin;

    private LauncherRuntime runtime;

    public final static Short INVALID_ID = -9999;
    /**
     * JSON returned by the runtime for the current item; cleared on every update.
     */
    private String transmuteJson;

    /**
     * parentView must contain the middle_item view, because initViews looks up all child views
     * from it at once. The shared layoutParams has zero width so weights decide widths; it is
     * reused for the smelter arrow.
     */
    public BagItemComposedTableView(Context context, View parentView, LauncherRuntime runtime) {
        this.context = context;
        this.parentView = parentView;
        this.runtime = runtime;
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        initViews();
    }

    /**
     * Refreshes the panel immediately, so all four values must describe the same item.
     */
    public void setRecipe(short itemId, short itemDamage, Integer drawableId, Integer type) {
        this.itemId = itemId;
        this.itemDamage = itemDamage;
        this.drawableId = drawableId;
        this.type = type;
        updateView();
    }

    private LinearLayout way1Layout, way2Layout, way3Layout;

    private TextView way2Text, way3Text;
    private ImageView iconOne1, iconOne2, iconTwo1, iconTwo2, iconThree1, iconThree2; // 每条路需两个图片（药水材料和酸性的源药水）
    private TextView nameOne1, nameOne2, nameTwo1, nameTwo2, nameThree1, nameThree2; // 每种药水需要显示材料和原材料的名称

    /**
     * Brewing paths parsed from the potion JSON; at most the first three are displayed.
     */
    private List<ComposedPotion> potions;

    public boolean isVisible() {
        return middleItem.getVisibility() == View.VISIBLE;
    }

    /**
     * Finds every view once and caches it. dtPlugin comes from the global launcher runtime rather
     * than the constructor argument.
     */
    public void initViews() {
        middleItem = parentView.findViewById(R.id.middle_item);
        mainLayout = (LinearLayout) middleItem.findViewById(R.id.ly);
        arrowLayout = (LinearLayout) middleItem.findViewById(R.id.ly_arrow);
        productLayout = (RelativeLayout) middleItem.findViewById(R.id.rl_product);
        gridView = (GridView) middleItem.findViewById(R.id.item_gridview);
        productImage = (ImageView) middleItem.findViewById(R.id.product);
        arrowText = (TextView) middleItem.findViewById(R.id.tv_arrow);
        countText = (TextView) middleItem.findViewById(R.id.tv_count);

        // 酿造布局
        potionLayout = (LinearLayout) middleItem.findViewById(R.id.potion_ly);
        way1Layout = (LinearLayout) middleItem.findViewById(R.id.way1_ly);
        way2Layout = (LinearLayout) middleItem.findViewById(R.id.way2_ly);
        way3Layout = (LinearLayout) middleItem.findViewById(R.id.way3_ly);
        way2Text = (TextView) middleItem.findViewById(R.id.way2_tv);
        way3Text = (TextView) middleItem.findViewById(R.id.way3_tv);
        // icon
        iconOne1 = (ImageView) middleItem.findViewById(R.id.iv_icon_one1);
        iconOne2 = (ImageView) middleItem.findViewById(R.id.iv_icon_one2);
        iconTwo1 = (ImageView) middleItem.findViewById(R.id.iv_icon_two1);
        iconTwo2 = (ImageView) middleItem.findViewById(R.id.iv_icon_two2);
        iconThree1 = (ImageView) middleItem.findViewById(R.id.iv_icon_three1);
        iconThree2 = (ImageView) middleItem.findViewById(R.id.iv_icon_three2);
        // name
        nameOne1 = (TextView) middleItem.findViewById(R.id.tv_name_one1);
        nameOne2 = (TextView) middleItem.findViewById(R.id.tv_name_one2);
        nameTwo1 = (TextView) middleItem.findViewById(R.id.tv_name_two1);
        nameTwo2 = (TextView) middleItem.findViewById(R.id.tv_name_two2);
        nameThree1 = (TextView) middleItem.findViewById(R.id.tv_name_three1);
        nameThree2 = (TextView) middleItem.findViewById(R.id.tv_name_three2);

        adapter = new ComposedItemAdapter();
        gridView.setAdapter(adapter);

        launcherRuntime = LauncherManager.getInstance().getLauncherRuntime();
        dtPlugin = launcherRuntime.getDtPlugin();
        itemSize = (int) (45 * DisplayHelper.getDensity());
    }

    /**
     * Chooses one of three displays. A plugin item shows the plugin's grid; a potion shows up to
     * three brewing paths and returns early; any other type shows the parsed grid. If nothing is
     * found, the panel is hidden and a toast is shown.
     */
    public void updateView() {

        // The recipe file is read only while the cache for the current type is still null.
        if (type == Material.TYPE_COMPOSED && composedRecipe == null) {
            composedRecipe = readRecipeFile();
        } else if (type == Material.TYPE_SMELTER && smelterRecipe == null) {
            smelterRecipe = readRecipeFile();
        } else if (type == Material.TYPE_POTION && potionRecipe == null) {// 如果是注册药水
            potionRecipe = readRecipeFile();
        }
        // 每次都需要重新获取
        squares = null;
        transmuteJson = null;
        // Plugin item: grid squares and the product bitmap both come from dtPlugin, and
        // transmuteJson stays null, so the JSON parsing below is skipped.
        if (drawableId != null) {
            gridView.setVisibility(View.VISIBLE);
            potionLayout.setVisibility(View.GONE);
            String[] composed = dtPlugin.getPluginComposed(itemId);
            if (composed != null) {
                squares = composed;
            }
            if (dtPlugin != null) {
                productImage.setImageBitmap(dtPlugin.getDrwId(drawableId));
            }
        } else if (type != Material.TYPE_NONE) {
            if (type == Material.TYPE_COMPOSED) {
                arrowText.setText(R.string.mcfloat_compose_nomal);
                transmuteJson = runtime.getTransmute(composedRecipe, itemId, itemDamage);
            } else if (type == Material.TYPE_SMELTER) {
                arrowText.setText(R.string.mcfloat_compose_smelter);
                transmuteJson = runtime.getTransmute(smelterRecipe, itemId, itemDamage);
            } else if (type == Material.TYPE_POTION) {// 注册药水显示的名称
                arrowText.setText(R.string.mcfloat_compose_potion);
                transmuteJson = runtime.getTransmute(potionRecipe, (short) -1, itemDamage);
            }
            // Uses getIconBitmap, so a missing exact-damage icon falls back to damage 0.
            productImage.setImageBitmap(getIconBitmap(itemId, itemDamage));
        }

        // A blank result skips parsing, so only plugin squares (or null, which triggers the toast)
        // reach the grid check below.
        if (!StringUtil.isBlank(transmuteJson)) {
            Gson gson = new Gson();

            if (type == Material.TYPE_POTION) {// 是注册药水
                List<ComposedPotion> composedPotions;

                composedPotions = gson.fromJson(transmuteJson, new TypeToken<List<ComposedPotion>>() {
                }.getType());

                this.potions = composedPotions;

                if (this.potions != null && this.potions.size() > 0) {
                    // Caps the number of displayed paths; for example, 5 parsed paths give 3 and 2
                    // give 2.
                    int times = potions.size() >= 3 ? 3 : potions.size();// 最多显示三次可兑换

                    updatePotions();

                    gridView.setVisibility(View.GONE);
                    potionLayout.setVisibility(View.VISIBLE);
                    middleItem.setVisibility(View.VISIBLE);

                    // Potions show no output count, so text left over from a previous grid recipe
                    // is cleared.
                    countText.setText("");

                    // 生成药水工作台的时候因为可合成多样的药水需要显示多张图片
                    // 箭头的weight
                    LinearLayout.LayoutParams arrowLayoutLp = new LinearLayout.LayoutParams(0,
                            LayoutParams.WRAP_CONTENT);
                    // Weights scale with the number of paths. With 3 paths the arrow gets 1, the
                    // potion block 6 and the product 2. With 1 path they get 2, 2 and 2.
                    arrowLayoutLp.weight = times == 3 ? 1 : 2;
                    arrowLayoutLp.gravity = Gravity.CENTER;
                    arrowLayout.setLayoutParams(arrowLayoutLp);
                    // 中间三列的药水图片（源药水和下界和药水的合成）
                    LinearLayout.LayoutParams potionLayoutLp = new LinearLayout.LayoutParams(0,
                            LayoutParams.WRAP_CONTENT);
                    potionLayoutLp.weight = times * 2;
                    // Three path rows in 2.5 cells of height; with itemSize 90 this is 225 pixels.
                    potionLayoutLp.height = (int) (itemSize * 2.5);
                    potionLayout.setLayoutParams(potionLayoutLp);
                    // 产品药水图标的参数weight
                    LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(0,
                            LayoutParams.WRAP_CONTENT);
                    productParams.weight = 2;
                    productParams.height = itemSize;
                    productParams.gravity = Gravity.CENTER;
                    productLayout.setLayoutParams(productParams);

                } else {
                    // An empty or null parsed list hides the panel and shows the toast.
                    middleItem.setVisibility(View.GONE);
                    ToastUtil.show(context.getApplicationContext(), R.string.toast_noneed_composed);
                }

                // Returns so the grid visibility and adapter refresh below do not override the
                // potion display.
                return;
            } else {// 是其他情况
                gridView.setVisibility(View.VISIBLE);
                potionLayout.setVisibility(View.GONE);
                // Maps the JSON to ComposedTable; square fills the grid for ordinary recipes and
                // is overwritten for smelting.
                composedTable = gson.fromJson(transmuteJson, ComposedTable.class);
                squares = composedTable.square;
                // 产出数量
                if (composedTable.count != null) {
                    countText.setText(composedTable.count.toString());
                } else {
                    countText.setText("");
                }
                // 冶炼配方处理
                if (type == Material.TYPE_SMELTER) {
                    // A null item_damage becomes 0. The smelter uses wider arrow and product
                    // areas: weights 3, 5 and 5.
                    Integer damage = composedTable.item_damage == null ? 0 : composedTable.item_damage;
                    layoutParams.weight = 3;
                    layoutParams.gravity = Gravity.CENTER;
                    arrowLayout.setLayoutParams(layoutParams);

                    LinearLayout.LayoutParams gridViewLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    gridViewLp.weight = 5;
                    gridView.setLayoutParams(gridViewLp);

                    LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(0,
                            LayoutParams.WRAP_CONTENT);
                    productParams.weight = 5;
                    productParams.height = itemSize;
                    productParams.gravity = Gravity.CENTER;
                    productLayout.setLayoutParams(productParams);

                    // Smelting shows one input cell built as "item_id:damage"; for example,
                    // item_id 15 with no damage gives "15:0".
                    squares = new String[] {
                            composedTable.item_id + ":" + damage
                    };
                } else {
                    // 常规配方处理
                    LinearLayout.LayoutParams arrowLayoutLp = new LinearLayout.LayoutParams(0,
                            LayoutParams.WRAP_CONTENT);
                    // Crafting weights are 1 for the arrow, 5 for the grid and 2 for the product.
                    arrowLayoutLp.weight = 1;
                    arrowLayoutLp.gravity = Gravity.CENTER;
                    arrowLayout.setLayoutParams(arrowLayoutLp);
                    LinearLayout.LayoutParams gridViewLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    gridViewLp.weight = 5;
                    gridView.setLayoutParams(gridViewLp);
                    LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(0,
                            LayoutParams.WRAP_CONTENT);
                    productParams.weight = 2;
                    productParams.height = itemSize;
                    productParams.gravity = Gravity.CENTER;
                    productLayout.setLayoutParams(productParams);
                }

            }
        }

        // Three columns make nine entries form a 3x3 grid; smelting has a single entry in a single
        // column.
        if (squares != null) {
            if (type == Material.TYPE_SMELTER) {
                gridView.setNumColumns(1);
            } else {
                gridView.setNumColumns(3);
            }
            middleItem.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            middleItem.setVisibility(View.GONE);
            ToastUtil.show(context.getApplicationContext(), R.string.toast_noneed_composed);
        }
    }

    // 布局为固定显示三个路径
    public void updatePotions() {
        // 先设置所有都不显示，例如：在某个物品的兑换路径为4次，那么直接显示前三条路径，第4条路径的数据丢弃不显示
        way2Layout.setVisibility(View.GONE);
        way2Text.setVisibility(View.GONE);
        way3Text.setVisibility(View.GONE);
        way3Layout.setVisibility(View.GONE);

        int i = 0;
        for (i = 0; i < potions.size(); i++) {
            ComposedPotion potion = potions.get(i);
            // 不显示水瓶本身
            if (potion.sour_potion_id == 1) {
                potion.sour_potion_id = 2;

            }

            if (i == 0) {
                bindPotion(potion, iconOne1, iconOne2, nameOne1, nameOne2);
            } else if (i == 1) {
                way2Layout.setVisibility(View.VISIBLE);
                way2Text.setVisibility(View.VISIBLE);
                bindPotion(potion, iconTwo1, iconTwo2, nameTwo1, nameTwo2);
            } else if (i == 2) {
                way3Text.setVisibility(View.VISIBLE);
                way3Layout.setVisibility(View.VISIBLE);
                bindPotion(potion, iconThree1, iconThree2, nameThree1, nameThree2);
            }

            // Stops after the third path because the layout only has three rows.
            if (i == 2) {
                break;
            }
        }

    }

    /**
     * Fills one path row. The ingredient is looked up with damage 0, and the source potion is the
     * current itemId with damage sour_potion_id. A name not found in materialMap leaves that
     * TextView's previous text unchanged.
     */
    public void bindPotion(ComposedPotion potion,
            ImageView ingredientIcon,
            ImageView sourIcon,
            TextView ingredientName,
            TextView sourName) {
        // item id, damage.
        ingredientIcon.setImageBitmap(getIconBitmap((short) potion.ingredient_id, (short) 0));
        sourIcon.setImageBitmap(getIconBitmap(itemId, (short) potion.sour_potion_id));

        // item name
        Material sourPotion = Material.materialMap.get(new MaterialKey(itemId, (short) potion.sour_potion_id,
                type.intValue()));
        if (sourPotion != null) {
            sourName.setText(sourPotion.getName());
        }

        Material ingrPotion = Material.materialMap.get(new MaterialKey((short) potion.ingredient_id, (short) 0,
                type.intValue()));
        if (ingrPotion != null) {
            ingredientName.setText(ingrPotion.getName());
        }
    }

    /**
     * Hides the panel without clearing squares or potions; the next updateView rebuilds them.
     */
    public void hide() {
        middleItem.setVisibility(View.GONE);
    }

    /**
     * Chooses the raw resource by type and returns its bytes decoded with the platform default
     * charset. Returns null for any other type or when reading throws; the stream is closed in
     * finally in every case.
     */
    public String readRecipeFile() {
        InputStream inputStream = null;
        try {
            if (type == Material.TYPE_COMPOSED) {
                inputStream = context.getResources().openRawResource(R.raw.recipe_composed);
            } else if (type == Material.TYPE_SMELTER) {
                inputStream = context.getResources().openRawResource(R.raw.recipe_smelter);
            } else if (type == Material.TYPE_POTION) {// 是注册药水的类型时读取
                inputStream = context.getResources().openRawResource(R.raw.recipe_potion);
            }
            if (inputStream == null) {
                return null;
            }
            // The buffer is sized by available() and filled by a single read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Tries the exact id and damage first, then the same id with damage 0. For example, (35, 4)
     * falls back to (35, 0) when no icon is stored for damage 4. Returns null if neither key has
     * an icon.
     */
    public Bitmap getIconBitmap(short id, short damage) {
        MaterialIcon icon = MaterialIcon.icons.get(new MaterialKey(id, damage));
        if (icon == null) {
            icon = MaterialIcon.icons.get(new MaterialKey(id, (short) 0));
        }
        if (icon == null) {
            return null;
        }
        return icon.bitmap;

    }

    /**
     * Renders one grid cell per squares entry; getCount is 0 while squares is null.
     */
    class ComposedItemAdapter extends BaseAdapter {

        public String getSquareAt(int index) {
            if (squares == null) {
                return null;
            }
            return squares[index];
        }

        @Override
        public int getCount() {
            return squares == null ? 0 : squares.length;
        }

        @Override
        public Object getItem(int position) {
            return getSquareAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null) {
                // Each cell's height is fixed to itemSize so rows line up with the product icon.
                convertView = LayoutInflater.from(context).inflate(R.layout.float_composed_item, null);
                holder = new ItemViewHolder();
                holder.content = (RelativeLayout) convertView.findViewById(R.id.rl_content);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.content.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, itemSize));
                convertView.setTag(holder);
            }
            // The holder is always taken from the tag, which works for both new and reused views.
            holder = (ItemViewHolder) convertView.getTag();
            String square = getSquareAt(position);
            if (square != null) {
                try {
                    short itemId, damage = 0;
                    // "5:2" gives id 5 and damage 2; " 280 " is trimmed to id 280 with damage 0. A
                    // malformed entry throws before the name is reset, and the exception is only
                    // printed.
                    if (square.indexOf(":") > -1) {
                        itemId = Short.valueOf(square.split(":")[0]);
                        damage = Short.valueOf(square.split(":")[1]);
                    } else {
                        itemId = Short.valueOf(square.trim());
                    }
                    Bitmap bitmap = getIconBitmap(itemId, damage);

                    holder.name.setText("");
                    // For plugin items with no built-in icon, both the bitmap and the name come
                    // from the plugin.
                    if (drawableId != null && bitmap == null) {
                        bitmap = dtPlugin.getDrwId((int) itemId);
                        holder.name.setText(dtPlugin.getPluginName(Integer.valueOf(itemId)));
                    } else {
                        // The name lookup includes the current type in the key, so the same id can
                        // resolve to different materials under different types.
                        Material material = Material.materialMap.get(new MaterialKey(itemId, damage, type));
                        if (material != null) {
                            holder.name.setText(material.getName());
                        }
                    }
                    holder.icon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        class ItemViewHolder {
            RelativeLayout content;

            ImageView icon;

            TextView name;
        }
    }

    /**
     * Gson target for a crafting or smelting recipe; field names must match the JSON keys. square,
     * count, item_id and item_damage are read by updateView.
     */
    class ComposedTable implements Serializable {
        public String id;

        public String type;

        public String[] square;

        public Integer count;

        public String damage;

        public Integer item_id;

        public Integer item_damage;
    }

    @SuppressWarnings("unused")
    class ComposedPotion implements Serializable {
        public int sour_potion_id, ingredient_id, dest_potion_id;
    }
}
