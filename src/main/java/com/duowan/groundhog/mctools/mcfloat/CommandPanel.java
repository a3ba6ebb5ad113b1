/*
 * Shows a floating panel of tabbed command lists, where a custom tab backed by a CommandDao lets
 * the user save, delete and pick commands for placing command blocks. setup must run loadCommands
 * before bindViews, because loadCommands fills tabNames, pageViews and adapters, which the pager
 * adapter then reads. Page 0 is treated as the custom tab everywhere: its page holds the add and
 * delete buttons, and delete mode and the empty tip apply only there. State is shared through
 * currentPage, deleteMode, addMode and the static McFloatSettings.CommandBlockConfig, which holds
 * the one command chosen for the next placed block; any change is shown by calling
 * notifyDataSetChanged on the right adapter.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.selbezo.app.widget.PagerSlidingTabStrip;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.app.widget.actionsheet.DimensionUtil;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.command.CommandEntity;
import com.selbezo.persistence.CommandDao;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.McFloatSettings;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the pager's page-change listener and as the click listener for the add and delete
 * buttons on page 0.
 */
public class CommandPanel implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Context context;
    private View rootView;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    private LauncherRuntime runtime;

    private List<View> pageViews = new ArrayList<View>();
    private String[] tabNames;
    /**
     * Read by every adapter when binding rows, so the delete-mode labels appear only while page 0
     * is selected.
     */
    private int currentPage = 0;
    private DisplayMetrics metrics;
    private List<CommandEntity> customCommands;
    private TextView emptyTip;
    private TextView longTip;
    /**
     * Save limit for custom commands; with 3 already stored, the check 3 <= 3 blocks a fourth
     * save.
     */
    private int maxCustomCount = 3;
    private CommandDao commandDao;
    /**
     * deleteMode and addMode are never both true: entering add mode clears deleteMode, and delete
     * mode can only be turned on when add mode is off.
     */
    private boolean deleteMode;
    private boolean addMode;
    private Button addButton;
    private Button deleteButton;
    private LinearLayout buttonLayout;
    private TextView buttonTip;
    /**
     * Tip dialog opened by a long press and closed by the row's touch listener when the finger
     * lifts.
     */
    private Dialog dialog;

    /**
     * Only stores references; no views or data are touched until setup is called.
     */
    public CommandPanel(Context context, View rootView, LauncherRuntime runtime) {
        super();
        this.context = context;
        this.rootView = rootView;
        this.runtime = runtime;
    }

    /**
     * Data must be loaded first because bindViews sets a pager adapter whose page count comes from
     * tabNames.
     */
    public void setup() {
        loadCommands();
        bindViews();
    }

    /**
     * Converts the 50dp, 3dp and 14sp sizes to pixels with the current display metrics, so the tab
     * strip looks the same across screen densities.
     */
    private void initTabStrip() {
        metrics = context.getResources().getDisplayMetrics();
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(Color.parseColor("#00000000"));
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, metrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, metrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14, metrics));
        tabStrip.setIndicatorColor(Color.parseColor("#27a377"));
        tabStrip.setSelectedTextColor(Color.parseColor("#FFFFFF"));
        tabStrip.setTextColor(Color.parseColor("#FFFFFF"));
        tabStrip.setTabBackground(R.color.my_resource_tabs_bg);
        tabStrip.setUnderlineColor(Color.TRANSPARENT);
    }

    /**
     * Stores the saved custom commands under the "自定义" key so the custom tab's adapter gets that
     * list like any other group.
     */
    public void loadCommands() {
        CommandRepository.loadCommands(context);
        commandDao = new CommandDao(context);
        customCommands = commandDao.queryAll();
        CommandRepository.commandGroups.put("自定义", customCommands);

        tabNames = CommandRepository.names;
        buildPages();
    }

    /**
     * Builds one page and one adapter per tab name, in order, so index i in pageViews and adapters
     * matches tab i.
     */
    private void buildPages() {
        for (int i = 0; i < tabNames.length; i++) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.float_right_command_tab_item, null);
            RecyclerView recyclerView = (RecyclerView) view
                    .findViewById(R.id.recyclerview);
            CommandAdapter adapter = new CommandAdapter(CommandRepository.commandGroups.get(tabNames[i]));
            // Only the first page gets the add and delete controls, which is what makes page 0 the
            // custom-commands tab.
            if (i == 0) {
                addButton = (Button) view.findViewById(R.id.btn_add);
                deleteButton = (Button) view.findViewById(R.id.btn_delt);
                buttonLayout = (LinearLayout) view.findViewById(R.id.ly_btn);
                buttonTip = (TextView) view.findViewById(R.id.tv_tip);
                buttonLayout.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
            }
            LinearLayoutManager manager = new LinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
            pageViews.add(view);
            adapters.add(adapter);
        }
    }

    /**
     * The pager gets its adapter before the tab strip is linked to it, so the strip can read the
     * page count and titles.
     */
    public void bindViews() {
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabstrip);
        emptyTip = (TextView) rootView.findViewById(R.id.tv_tip);
        longTip = (TextView) rootView.findViewById(R.id.tv_long_tip);
        viewPager = (ViewPager) rootView
                .findViewById(R.id.pager);
        viewPager.setAdapter(new TabPagerAdapter());
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        initTabStrip();

        // Page 0 is selected at start, so the empty tip is shown right away when no custom
        // commands are saved.
        if (customCommands == null || customCommands.size() == 0) {
            emptyTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands out the views built ahead of time in buildPages instead of inflating new ones, so each
     * tab keeps its own RecyclerView.
     */
    class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tabNames == null ? 0 : tabNames.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabNames == null ? "" : tabNames[position];
        }
    }

    class CommandViewHolder extends RecyclerView.ViewHolder {

        private TextView timeText;
        private TextView nameText;
        private ToggleButton toggle;
        private Button useButton;
        private EditText valueEdit;
        private View itemView;

        /**
         * With a null item every field stays null, and bindItem would then fail on the first field
         * it uses.
         */
        public CommandViewHolder(View item) {
            super(item);
            if (item != null) {
                timeText = (TextView) item.findViewById(R.id.tv_time);
                nameText = (TextView) item.findViewById(R.id.tv_name);
                toggle = (ToggleButton) item.findViewById(R.id.tBtn);
                useButton = (Button) item.findViewById(R.id.btn_use);
                valueEdit = (EditText) item.findViewById(R.id.edValue);
                itemView = item;
            }
        }
    }

    class CommandAdapter extends RecyclerView.Adapter {
        List<CommandEntity> entities;

        public CommandAdapter(List<CommandEntity> entities) {
            super();
            this.entities = entities;
        }

        public CommandViewHolder createItemView(ViewGroup parent, int viewType) {
            return new CommandViewHolder(LayoutInflater
                    .from(context).inflate(R.layout.float_right_command_item,
                            null));
        }

        /**
         * Binds one command row: picks the control for the command type, places the name depending
         * on whether a time is set, sets the use button's label and color, and attaches the
         * listeners.
         */
        public void bindItem(final CommandViewHolder viewHolder,
                final int position) {
            if (viewHolder == null) {
                return;
            }
            if (entities == null) {
                return;
            }
            final CommandEntity entity = entities.get(position);
            final CommandAdapter adapter = this;
            viewHolder.nameText.setText(entity.name);
            // 1开关型，2参数输入型，其余显示使用按钮
            viewHolder.valueEdit.setVisibility(View.GONE);
            if (entity.type != null && entity.type.equals("1")) {
                viewHolder.toggle.setVisibility(View.VISIBLE);
                viewHolder.useButton.setVisibility(View.GONE);

            } else if (entity.type != null && entity.type.equals("2")) {
                viewHolder.valueEdit.setVisibility(View.VISIBLE);
                viewHolder.toggle.setVisibility(View.GONE);
                viewHolder.useButton.setVisibility(View.GONE);
            } else {
                viewHolder.toggle.setVisibility(View.GONE);
                viewHolder.useButton.setVisibility(View.VISIBLE);
            }

            // Rows are recycled, so each branch removes the rule the other branch added (addRule
            // with 0) before adding its own.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.nameText
                    .getLayoutParams();
            // With no time the name is centered vertically; with a time it is pinned to the top
            // with a 5dp margin and the time is shown below it.
            if (StringUtil.isBlank(entity.time)) {
                lp.topMargin = 0;
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                viewHolder.timeText.setVisibility(View.GONE);
            } else {
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.topMargin = (int) DimensionUtil.applyDimension(context,
                        TypedValue.COMPLEX_UNIT_DIP, 5);
                viewHolder.timeText.setVisibility(View.VISIBLE);
                viewHolder.timeText.setText(entity.time);
            }

            viewHolder.nameText.setLayoutParams(lp);

            // In delete mode the button becomes a red delete button, and if this row's command is
            // the one chosen for the next block, that choice is cleared.
            if (currentPage == 0 && deleteMode) {
                viewHolder.useButton.setBackgroundColor(context
                        .getResources().getColor(R.color.red));
                viewHolder.useButton.setText("删除");
                if (McFloatSettings.CommandBlockConfig != null && McFloatSettings.CommandBlockConfig.equals(entity.command)) {
                    McFloatSettings.CommandBlockConfig = null;
                }
            } else {
                viewHolder.useButton.setText("使用");
                viewHolder.useButton.setBackgroundColor(context
                        .getResources().getColor(R.color.much_green));
                // Outside delete mode, the row whose command equals CommandBlockConfig shows the
                // yellow "使用中" label, so at most one command string is shown as active.
                if (McFloatSettings.CommandBlockConfig != null && McFloatSettings.CommandBlockConfig.equals(entity.command)) {
                    viewHolder.useButton.setText("使用中");
                    viewHolder.useButton.setBackgroundColor(context
                            .getResources().getColor(R.color.yellow));
                }
            }

            viewHolder.valueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Returns false so the touch still reaches the long-click and click handling; it only
            // closes the tip dialog when the finger lifts or the touch is cancelled.
            viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                    return false;
                }
            });
            viewHolder.itemView
                    .setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {


                    // A tip with the name and description opens only when the command has a
                    // description, and it is stored in the shared dialog field so the touch
                    // listener can close it.
                    if (!StringUtils.isEmpty(entity.desc)) {

                        String des = entity.name + ":\r\n"
                                + entity.desc;
                        dialog = DialogHelper.showTipDialog(context, des);
                    }
                    return false;
                }
            });
            viewHolder.useButton
                    .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports "custom" for every command on page 0 and the command's name on other
                    // pages.
                    StatisticsUtil.onEvent(
                            context,
                            "float_command_use",
                            "param",
                            currentPage == 0 ? "custom" : entity.name);
                    if (currentPage == 0 && deleteMode) {
                        // Removes the row from storage by id and from the in-memory list by its
                        // bound position; the full refresh below then rebinds the remaining rows
                        // with new positions.
                        commandDao.delete(entity.id);
                        entities.remove(position);
                        if (entities.size() == 0) {
                            emptyTip.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Toggles the chosen command: tapping the active command leaves command
                        // null and clears the choice, while tapping any other command replaces it.
                        // For example, with A active, tapping B sets the config to B's command and
                        // A's row goes back to "使用" after the refresh.
                        String command = null;
                        if (McFloatSettings.CommandBlockConfig != null && McFloatSettings.CommandBlockConfig.equals(entity.command)) {
                            ((Button) v).setText("使用");
                        } else {
                            ToastUtil.show(context.getApplicationContext(), "命令已设定，请放置命令方块");
                            command = entity.command;
                            ((Button) v).setText("使用中");
                        }
                        McFloatSettings.CommandBlockConfig = command;
                    }
                    // Refreshes the whole list so every row's label and color match the new
                    // CommandBlockConfig or the shorter list.
                    adapter.notifyDataSetChanged();
                }
            });

            viewHolder.toggle
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                        }
                    });
        }

        /**
         * Lets the panel swap in the list it gets from querying the DAO again after a save.
         */
        public void setEntities(List<CommandEntity> entities) {
            this.entities = entities;
        }

        @Override
        public int getItemCount() {
            return entities == null ? 0 : entities.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((CommandViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemView(viewGroup, viewType);
        }

    }

    List<CommandAdapter> adapters = new ArrayList<>();

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Updates currentPage first, because the visibility checks and the rebind below depend on it.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // The empty tip is shown only for an empty custom tab; the long tip is shown on every
        // other tab.
        if (currentPage == 0&& adapters.get(0).getItemCount() == 0) {
            emptyTip.setVisibility(View.VISIBLE);
        } else {
            emptyTip.setVisibility(View.GONE);
        }

        if (currentPage != 0) {
            longTip.setVisibility(View.VISIBLE);
        } else {
            longTip.setVisibility(View.GONE);
        }

        // Rebinds the newly selected page so rows drawn under the old currentPage get the right
        // labels.
        adapters.get(position).notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The add button has two stages: the first tap enters add mode and shows the instructions,
        // and each later tap tries to save the open command block as a custom command.
        if (v.equals(addButton)) {
            // 添加
            if (!addMode) {
                StatisticsUtil.onEvent(context, "float_command", "param", "custom add");
                // Leaving delete mode must redraw page 0 so the red delete buttons go back to use
                // buttons.
                if (deleteMode) {
                    adapters.get(0).notifyDataSetChanged();
                }
                deleteMode = false;

                addMode = true;
                addButton.setBackgroundColor(context
                        .getResources().getColor(R.color.yellow));
                addButton.setText("保存方块");
                deleteButton.setText("取消");

                buttonTip.setVisibility(View.VISIBLE);
                buttonTip.setText("使用说明：\r\n1.打开命令方块的编辑界面\r\n2.点击“保存方块”按钮\r\n3.悬停说明将作为保存的名称");
            } else if (addMode) {
                StatisticsUtil.onEvent(context, "float_command", "param", "custom save total");
                // The limit is checked against the list as last queried, before reading anything
                // from the runtime.
                if (customCommands != null && maxCustomCount <= customCommands.size()) {
                    StatisticsUtil.onEvent(context, "float_command", "param", "custom save overflow");
                    ToastUtil.show(context, "最多可添加3个");
                    return;
                }


                // A command can be saved only while the game's command block editor is open, as
                // reported by the runtime.
                if (runtime.getIsOpenCommandBlock()){

                    String[] config;
                    config = runtime.getCommandBlockConfig();
                    CommandEntity entity = new CommandEntity();
                    // The runtime's config needs at least two entries, read as name then command;
                    // otherwise the save stops without any message.
                    if (config!=null&&config.length>=2){
                        entity.command = config[1];
                        entity.name = config[0];
                    }else{
                        return;
                    }
                    commandDao.insert(entity);
                    // Queries all commands again after the insert so the new row comes back with
                    // its stored fields, and gives the fresh list to page 0's adapter.
                    customCommands = commandDao.queryAll();
                    adapters.get(0).setEntities(customCommands);
                    emptyTip.setVisibility(View.GONE);
                    adapters.get(0).notifyDataSetChanged();
                    StatisticsUtil.onEvent(context, "float_command", "param", "custom save success");
                }
                else
                {
                    ToastUtil.show(context, "请打开命令方块编辑界面");
                    StatisticsUtil.onEvent(context, "float_command", "param", "custom save fail");
                }
            }
        } else if (v.equals(deleteButton)) {
            // In add mode this button works as cancel: it leaves add mode and restores both
            // buttons' labels and colors.
            if (addMode) {
                addMode = !addMode;
                deleteMode = false;
                addButton.setText("添加");
                addButton.setBackgroundColor(context
                        .getResources().getColor(R.color.much_green));
                deleteButton.setText("删除");
            } else {
                // Outside add mode it switches delete mode on or off and swaps its label between
                // "取消" and "删除".
                if (!deleteMode) {
                    deleteMode = !deleteMode;
                    deleteButton.setText("取消");

                } else {
                    deleteMode = !deleteMode;
                    deleteButton.setText("删除");
                }
            }
            // Hides the add instructions and redraws page 0 so its rows pick up the new
            // delete-mode state.
            buttonTip.setVisibility(View.GONE);
            adapters.get(0).notifyDataSetChanged();
        }
    }
}
