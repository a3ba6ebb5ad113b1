/*
 * Bottom-anchored, full-width menu dialog for one saved map. It shows the map's title, time and
 * size, and passes each tapped action button's view id to a single callback. The constructor
 * inflates the layout, places the window and then runs initViews. initViews binds the views and
 * hides most actions when the install type is the ChinaGame code. The setters change the bound
 * views afterwards, and menuType picks between the main list (1) and the backup list (2) only
 * outside that install type.
 */
package com.selbezo.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

public class MapMenuDialog  extends Dialog
{
	private LinearLayout menuList;
	private LinearLayout backupLayout;
	  private TextView titleText;
	  private TextView sizeText;
	  private TextView timeText;
	  private TextView countText;
	  private Button introduceButton;
	  private Button changeButton;
	  private Button renameButton;
	  private Button exportButton;
	  private Button copyButton;
	  private Button managerButton;
	  private Button recoverButton;
	  private Button deleteButton;
	  private Button deleteBackupButton;
	  private Context context;
	  private Button encryptButton;
	  private int menuType;
	  private Button deleteAddonButton;
	  private MenuItemClickListener callback;
	  public MapMenuDialog(Context context, int menuType)
	  {
	    // The callback is null here, so setCallback must supply one before the first tap.
	    this(context,menuType,null);
	  }
	  
	  public MapMenuDialog(Context context, int menuType,MenuItemClickListener callback) 
	  {
	    super(context, R.style.Translucent_dialog);
	    this.context = context;
	    this.menuType = menuType;
	    setContentView(R.layout.map_menue_layout);
	    setCancelable(true);
		setCanceledOnTouchOutside(true);
	    this.callback = callback;
	    // The window attributes are edited after setContentView and written back so the dialog
	    // sits at the bottom, spans the full width, takes only its content height and uses the
	    // menu animation.
	    android.view.WindowManager.LayoutParams layout=getWindow().getAttributes();
		layout.gravity = Gravity.BOTTOM;
		layout.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		layout.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		layout.windowAnimations = R.style.res_menue_dialog;
		getWindow().setAttributes(layout);
	    // initViews must run after setContentView because it looks up views in that layout.
	    // clickListener is already assigned at this point, because field initializers run before
	    // the constructor body.
	    initViews();
	  }
	  
	  public void initViews()
	  {
		  menuList = (LinearLayout)findViewById(R.id.menuelist);
		  backupLayout = (LinearLayout)findViewById(R.id.mabackup_ly);
		  titleText = (TextView)findViewById(R.id.title_txt);
		    sizeText = (TextView)findViewById(R.id.size);
		    timeText = (TextView)findViewById(android.support.v4.R.id.time);
		    introduceButton = (Button)findViewById(R.id.btn_introduce);
		    changeButton = (Button)findViewById(R.id.btn_change);
		    renameButton = (Button)findViewById(R.id.btn_rename);
		    exportButton = (Button)findViewById(R.id.btn_export);
		    copyButton = (Button)findViewById(R.id.btn_copy);
		    managerButton = (Button)findViewById(R.id.btn_manager);
		    recoverButton = (Button)findViewById(R.id.btn_recover);
		    deleteBackupButton = (Button)findViewById(R.id.btn_delt2);
		    deleteButton = (Button)findViewById(R.id.btn_delt);
		    countText = (TextView)findViewById(R.id.count_text);
		    deleteAddonButton = (Button)findViewById(R.id.btn_delete_addon);
		    deleteBackupButton.setOnClickListener(clickListener);
		    introduceButton.setOnClickListener(clickListener);
		    changeButton.setOnClickListener(clickListener);
		    renameButton.setOnClickListener(clickListener);
		    exportButton.setOnClickListener(clickListener);
		    copyButton.setOnClickListener(clickListener);
		    managerButton.setOnClickListener(clickListener);
		    recoverButton.setOnClickListener(clickListener);
		    deleteButton.setOnClickListener(clickListener);
		    // Under the ChinaGame install type, the introduce, addon, manager, change, rename,
		    // export and copy entries and their divider lines are hidden. The encrypt, manager-row
		    // and menuType setup below is skipped.
		    if(GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
		    		 findViewById(R.id.introduce_line).setVisibility(View.GONE);
		    		 findViewById(R.id.btn_delete_addon).setVisibility(View.GONE);
				     findViewById(R.id.addons_line).setVisibility(View.GONE);
					 findViewById(R.id.manager_ry).setVisibility(View.GONE);
					 findViewById(R.id.btn_change).setVisibility(View.GONE);
					findViewById(R.id.btn_rename).setVisibility(View.GONE);
					findViewById(R.id.export_line).setVisibility(View.GONE);
					findViewById(R.id.btn_export).setVisibility(View.GONE);
					findViewById(R.id.btn_copy).setVisibility(View.GONE);
					findViewById(R.id.delt_line).setVisibility(View.GONE);
					findViewById(R.id.copy_line).setVisibility(View.GONE);
			}else{
		    // The encrypt button is shown only when both the channel string and the logged-in user
		    // id equal these fixed values. The null check covers a layout without that view.
		    if (NetToolUtil.channel.equals("yytest2")&&MyApplication.getInstance().getLoginUserId()==1306L){
			    encryptButton = (Button)findViewById(R.id.btn_encrypt);
			    if(encryptButton != null)
			    {
			    	encryptButton.setOnClickListener(clickListener);
			        encryptButton.setVisibility(View.VISIBLE);
			    }
		    }
		    // Tapping the manager row forwards to the manager button, so the callback receives
		    // that button's id.
		    final MapMenuDialog dialog = this;
		    findViewById(R.id.manager_ry).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        dialog.managerButton.performClick();
		      }
		    });
		    // Values other than 1 and 2 leave both layouts as they were inflated.
		    if(menuType == 1)
		    {
		    	menuList.setVisibility(View.VISIBLE);
		    	backupLayout.setVisibility(View.GONE);
		    }
		    else if(menuType == 2)
		    {
		    	menuList.setVisibility(View.GONE);
		    	backupLayout.setVisibility(View.VISIBLE);
		    }
		    
		    // The addon delete button gets its listener only here, so under the ChinaGame install
		    // type it stays unwired as well as hidden.
		    deleteAddonButton.setOnClickListener(clickListener);
			}
	  }
	  
	  
	  /**
	   * A positive count is written and the manager row is shown. Zero or a negative count hides
	   * the row and leaves the old count text in place.
	   */
	  public void updateCount(int count)
	  {
		if(count > 0)
		{
			countText.setText(String.valueOf(count));
			findViewById(R.id.manager_ry).setVisibility(View.VISIBLE);
		}
		else
		{
			  findViewById(R.id.manager_ry).setVisibility(View.GONE); 	
		}
	  }

	  /**
	   * This listener is shared by the menu buttons and reads callback at tap time, so a callback
	   * set after construction is still used.
	   */
	  View.OnClickListener clickListener = new View.OnClickListener()
	  {
	    public void onClick(View v)
	    {
	    	callback.onMenuItemClick(v.getId());
	    }
	  };
	  public  void setCallback(MenuItemClickListener callback){
		  this.callback = callback;
	  }
	  
	  public interface MenuItemClickListener{
		  public void onMenuItemClick(int id);
	  }
	  
		  /**
		   * Both lines are cleared first, so values from a previous map do not remain. The path is
		   * shown when it is not blank, then replaced by the formatted size when filesize is
		   * positive. For example, filesize 0 keeps the path, and filesize 2048 overwrites it.
		   */
		  public void setMapInfo(String title,String path,long filesize,long time)
		  {
			 titleText.setText(title);
			timeText.setText("");
		    sizeText.setText("");
		    if (time > 0L) {
		      timeText.setText(String.format(this.context.getString(R.string.mcfloat_save_map_last_time), new Object[] { DateUtil.slashDateTime.format(Long.valueOf(time)) }));
		    }
		    if(!StringUtil.isBlank(path))
		    {
		    	sizeText.setText(path);
		    }
		    if(filesize > 0) {
		      String sizeString = LauncherMiscUtil.getFileSizeWithByte(this.context, String.valueOf(filesize));
		      sizeText.setText(sizeString);
		    }
		  }
		  
		  /**
		   * Fills the fields exactly as setMapInfo does, then shows or hides the addon delete
		   * button and its divider according to addonsVisible.
		   */
		  public void setMapInfoWithAddons(String title,String path,long size,long time,boolean addonsVisible)
		  {
			  titleText.setText(title);
			timeText.setText("");
		    sizeText.setText("");
		    if (time > 0L) {
		      timeText.setText(String.format(this.context.getString(R.string.mcfloat_save_map_last_time), new Object[] { DateUtil.slashDateTime.format(Long.valueOf(time)) }));
		    }
		    if(!StringUtil.isBlank(path))
		    {
		    	sizeText.setText(path);
		    }
		    if(size > 0) {
			      String sizeString = LauncherMiscUtil.getFileSizeWithByte(this.context, String.valueOf(size));
			      sizeText.setText(sizeString);
			}
	         	// Under the ChinaGame install type the addon controls stay hidden whatever
	         	// addonsVisible is.
	         	if(GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode())return;
		    if(addonsVisible) {
		    	deleteAddonButton.setVisibility(View.VISIBLE);
		    	findViewById(R.id.addons_line).setVisibility(View.VISIBLE);
			}else {
				deleteAddonButton.setVisibility(View.GONE);
		    	findViewById(R.id.addons_line).setVisibility(View.GONE);
			}
		  }
		  
		  public void setIntroduceVisible(boolean visible){
			  introduceButton.setVisibility(visible?View.VISIBLE:View.GONE);
			  findViewById(R.id.introduce_line).setVisibility(visible?View.VISIBLE:View.GONE);
		  }


		/**
		 * Export visibility and the introduce label are reset before isRivew is checked, so
		 * repeated calls switch correctly in either direction. Nothing changes under the ChinaGame
		 * install type.
		 */
		public void setReviewMode(boolean isRivew) {
			if(GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode())return;
			exportButton.setVisibility(View.VISIBLE);
			findViewById(R.id.export_line).setVisibility(View.VISIBLE);
			introduceButton.setText(R.string.myresource_map_introduce);
			if (isRivew) {
				introduceButton.setText(R.string.myresource_review);
				exportButton.setVisibility(View.GONE);
				findViewById(R.id.export_line).setVisibility(View.GONE);
			}
		}
}
