/*
 * Builds a float window over the game from one inflated layout holding nine panels, one per
 * right-hand tab, and adds it to or removes it from the WindowManager. setup must run before
 * onShow: it drops any earlier window, wires each panel to its own view, and selects the player
 * tab. The showing flag guards addView and removeView, so repeated show or hide calls act only
 * once. Launcher events and activity results go to the panels that own them, and closing hides the
 * window and then tells the caller's click listener.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.launcher.LauncherEventListener;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;

/**
 * The float window over a world of the player's own (FloatManager shows FloatMainView in remote
 * worlds): a right-hand tab for each panel (player, potions, creatures, places to go, commands, font
 * style, enchantments, screenshots, friends), each acting on the game through the runtime.
 */
public class FloatMainView2 extends BagState implements LauncherEventListener {

    private final Activity activity;
    private final View.OnClickListener externalClickListener;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final LauncherRuntime runtime;
    private View rootView;
    /**
     * True while rootView is added to the window manager; onShow and hideFloat check it so addView
     * and removeView never run twice in a row.
     */
    private boolean showing = false;

    /**
     * Filled in setup in the same order as tabIds in showPanel, so index i is the panel for tab i;
     * both arrays must keep the same order and length.
     */
    private View[] panels;
    private FloatJumpButton jumpButton;
    private FloatPanelController playerView;
    private PotionPanel potionPanel;
    private AnimalEditPanel animalPanel;
    /** the places to go; DialogHelper's place dialogs use it */
    public LocationPanel goPanel;
    private CommandPanel commandPanel;
    private FontStylePanel fontPanel;
    private EnchantPanel enchantPanel;
    /** the screenshots and recordings */
    public ScreenShortView screenshotPanel;
    private FriendListPanel friendPanel;

    /** The creature panel tells here when it has changed the game; the window closes. */
    private final Handler panelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideFloat();
        }
    };

    private final RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            showPanel(checkedId);
        }
    };

    /**
     * Only sets up a centered, full-screen RGBA_8888 window; nothing is inflated until setup.
     */
    public FloatMainView2(Activity activity, View.OnClickListener onClickListener) {
        this.activity = activity;
        this.externalClickListener = onClickListener;
        this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Fetched once here and handed to the creature, command, enchant and friend panels, so
        // they all act on the same runtime.
        this.runtime = LauncherManager.getInstance().getLauncherRuntime();
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public View getRootView() {
        return rootView;
    }

    /** Builds the window and its panels (the game activity is there). */
    public void setup() {
        // Detaches any earlier root view and jump button first; once rootView points to the new
        // view, the old one could no longer be removed.
        removeFloat();
        rootView = LayoutInflater.from(activity).inflate(R.layout.mcfloat_local, null);
        rootView.setTag(Integer.valueOf(124));
        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });
        panels = new View[]{rootView.findViewById(R.id.right_player), rootView.findViewById(R.id.right_portion),
                rootView.findViewById(R.id.right_biological), rootView.findViewById(R.id.right_go),
                rootView.findViewById(R.id.right_command), rootView.findViewById(R.id.right_font),
                rootView.findViewById(R.id.right_enchant), rootView.findViewById(R.id.right_screen),
                rootView.findViewById(R.id.right_friend)};
        jumpButton = new FloatJumpButton(activity);
        // The player panel shares the jump button, which is why removeFloat also hides that
        // button.
        playerView = new FloatPanelController(activity, panels[0], jumpButton);
        playerView.initViews();
        potionPanel = new PotionPanel(activity, panels[1]);
        potionPanel.init();
        animalPanel = new AnimalEditPanel(panels[2], activity, panelHandler, runtime);
        animalPanel.bindViews();
        goPanel = new LocationPanel(activity, panels[3], this);
        goPanel.init();
        commandPanel = new CommandPanel(activity, panels[4], runtime);
        commandPanel.setup();
        fontPanel = new FontStylePanel(activity, panels[5]);
        fontPanel.init();
        enchantPanel = new EnchantPanel(activity, panels[6], this, runtime);
        enchantPanel.bindViews();
        screenshotPanel = new ScreenShortView(activity, panels[7], this);
        screenshotPanel.bindViews();
        friendPanel = new FriendListPanel(activity, panels[8], true, runtime);
        friendPanel.initViews();
        RadioGroup tabs = (RadioGroup) rootView.findViewById(R.id.radiogroup_right);
        tabs.setOnCheckedChangeListener(tabListener);
        // Selects the player tab; when this changes the checked id, tabListener calls showPanel,
        // which makes only the player panel visible.
        tabs.check(R.id.rb_player);
    }

    /**
     * Shows the panel whose tab matches and hides the rest. For example, with rb_go only panels[3]
     * stays visible, and its places are reloaded and its buttons refreshed. The friend tab
     * refreshes its list, and the other tabs only switch visibility.
     */
    private void showPanel(int tabId) {
        int[] tabIds = {R.id.rb_player, R.id.rb_portion, R.id.rb_biological, R.id.rb_go, R.id.rb_command,
                R.id.rb_font, R.id.rb_enchant, R.id.rb_screen, R.id.rb_friend};
        for (int i = 0; i < tabIds.length; i++) {
            panels[i].setVisibility(tabIds[i] == tabId ? View.VISIBLE : View.GONE);
        }
        if (tabId == R.id.rb_friend) {
            friendPanel.refreshList();
        } else if (tabId == R.id.rb_go) {
            goPanel.reloadLocations();
            goPanel.refreshButtons();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /** Opens the window over the game. */
    public void onShow() {
        // Calling onShow before setup does nothing.
        if (rootView == null) {
            return;
        }
        // The player panel is refreshed even when the window is already showing.
        playerView.refreshState();
        if (!showing) {
            windowManager.addView(rootView, layoutParams);
            showing = true;
        }
    }

    /**
     * The root view and panels are kept, so a later onShow can add the window again without
     * calling setup.
     */
    public void hideFloat() {
        if (showing) {
            windowManager.removeView(rootView);
            showing = false;
        }
    }

    public void removeFloat() {
        hideFloat();
        if (jumpButton != null) {
            jumpButton.hideIfShown();
        }
    }

    /** The place panel takes a screenshot: the window gets out of the way. */
    public void onPauseGame() {
        hideFloat();
    }

    @Override
    public void onExit() {
        // BagState's onExit has an empty body.
        super.onExit();
        hideFloat();
        // The caller's listener receives the root view as the clicked view.
        externalClickListener.onClick(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code: 1000 starts recording, 10010 goes to the screenshot
        // panel, and 10011 goes to the place panel. Any other code is ignored.
        if (requestCode == 1000) {
            screenshotPanel.startRecording(resultCode, data);
        } else if (requestCode == 10010) {
            screenshotPanel.handleScreenshotResult(resultCode, data);
        } else if (requestCode == 10011) {
            goPanel.onScreenshotResult(resultCode, data);
        }
    }

    @Override
    public void onScreenShotSucceed(Bitmap bitmap, String shotPath) {
        // Only shots whose path equals "duowan_mctools" are passed to the screenshot panel.
        if (bitmap != null && "duowan_mctools".equals(shotPath)) {
            screenshotPanel.showScreenshot(bitmap);
        }
    }

    @Override
    public void onLoadMap(String mapInfo) {
        if (playerView != null) {
            playerView.refreshState();
        }
        // The bag is emptied on each map load, so items from the previous world are not kept.
        userBag.clear();
    }

    @Override
    public void onFreeMap(String mapInfo) {
        // The null checks cover launcher events that arrive before setup has built the panels.
        if (enchantPanel != null) {
            enchantPanel.resetLevelMode();
        }
        if (screenshotPanel != null) {
            screenshotPanel.disableFastModes();
        }
        if (playerView != null) {
            playerView.hideLocationPopup();
        }
    }

    @Override
    public void onStop() {
        if (screenshotPanel != null) {
            // Stopping the activity aborts any recording in progress.
            screenshotPanel.abortRecording();
        }
    }

    @Override
    public void onStartGame() {
    }

    @Override
    public void onCloseGame() {
    }

    @Override
    public void onLoadNetMap() {
    }

    @Override
    public void onNetConnect() {
    }

    @Override
    public void onDestory() {
    }
}
