/*
 * Wires a font-style panel inside an existing root view so that bold, italic and color picks
 * become one style string sent to the launcher runtime. init() must run first: it looks up the
 * child views, hooks the listeners and selects a default color. The bold and italic prefixes and
 * the color code are kept as fields, and each change rebuilds the whole string in
 * applyFontColor(). A header row toggles a color grid, and picking a color collapses it again.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.util.StringUtil;

public class FontStylePanel {

    private Context context;

    private View rootView;

    private CheckBox boldBox;

    private CheckBox italicBox;

    // 字体颜色
    private String colorName = "";
    private String boldCode = "";//粗体
    private String italicCode = "";//斜体
    private TextView colorText;
    private GridView colorGrid;
    private LinearLayout colorLayout;
    private ScrollView scrollView;
    // 是否展开颜色列表
    private boolean expanded;
    // 滚动偏移量，为禁止爆炸View高度的三倍
    private int scrollThreshold;

    public LauncherRuntime launcherRuntime = LauncherManager.getInstance().getLauncherRuntime();

    public FontStylePanel(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }

    /**
     * 应用得到字体颜色
     */
    private void applyFontColor() {
        // Rebuilds the string in a fixed order: bold, then italic, then color, so with both boxes
        // checked and no color the runtime gets "§l§o".
        boldCode = StringUtil.nullToEmpty(boldCode);
        italicCode = StringUtil.nullToEmpty(italicCode);
        colorName = StringUtil.nullToEmpty(colorName);
        launcherRuntime.setGameFontColor(boldCode + italicCode + colorName);
    }


    /**
     * 初始化
     */
    public void init() {

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

        boldBox = (CheckBox) rootView.findViewById(R.id.type_blod);
        italicBox = (CheckBox) rootView.findViewById(R.id.type_italics);
        colorText = (TextView) rootView.findViewById(R.id.color_txt);// 字体颜色
        colorGrid = (GridView) rootView.findViewById(R.id.gridview);
        colorLayout = (LinearLayout) rootView.findViewById(R.id.color_ly);

        // 获取爆炸控制窗口高度，作为滚动阈值
        View explodeView = rootView.findViewById(R.id.layout_explode_forbidden);
        // The view is measured by hand here because it may not have been laid out yet when init()
        // runs.
        if (explodeView.getVisibility() == View.VISIBLE) {
            explodeView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollThreshold = explodeView.getMeasuredHeight() * 3;
        }

        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换展开状态
                expanded = !expanded;
                if (expanded) {
                    colorGrid.setVisibility(View.VISIBLE);
                    // Posted so the height is read after the grid becomes visible. Example: height
                    // 600 with threshold 300 scrolls to 300, while a threshold of 900 gives -300
                    // and falls back to 600.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int y = scrollView.getHeight() - scrollThreshold;
                            if (y < 0) {
                                y = scrollView.getHeight();
                            }
                            scrollView.smoothScrollTo(0, y);
                        }
                    });
                } else {
                    colorGrid.setVisibility(View.GONE);
                }
            }
        });

        final Context ctx = this.context;
        ColorCodeAdapter.OnColorSelectedListener listener = new ColorCodeAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(ColorCodeAdapter.ColorItem item) {
                FontStylePanel.this.onColorSelected(item);
            }
        };
        ColorCodeAdapter adapter = new ColorCodeAdapter(ctx, listener);
        colorGrid.setAdapter(adapter);

        boldBox.setOnCheckedChangeListener(styleListener);
        italicBox.setOnCheckedChangeListener(styleListener);

        // 默认选中最后一个颜色
        onColorSelected(adapter.colors.get(adapter.colors.size() - 1));
    }

    /**
     * Built as a field initializer, so it exists before init() attaches it to both boxes, and it
     * tells them apart by identity.
     */
    CompoundButton.OnCheckedChangeListener styleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.equals(boldBox)) {
                if (isChecked) {
                    boldCode = "§l";
                } else {
                    boldCode = "";
                }
            } else if (buttonView.equals(italicBox)) {
                if (isChecked) {
                    italicCode = "§o";
                } else {
                    italicCode = "";
                }
            }
            applyFontColor();
        }
    };


    /**
     * Needs init() to have run, since it writes to colorText and colorGrid. The code "无" clears
     * the color, leaving only the bold and italic prefixes, and every pick collapses the grid.
     */
    public void onColorSelected(ColorCodeAdapter.ColorItem item) {
        colorText.setBackgroundResource(item.drawableRes);
        if (item != null && !item.code.equals("无")) {
            colorName = item.code;
            applyFontColor();
            colorText.setText("");
        } else {
            colorText.setText("无");
            colorName = "";
            applyFontColor();
        }
        expanded = false;
        colorGrid.setVisibility(View.GONE);
    }
}
