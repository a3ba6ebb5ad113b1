/*
 * Bottom-anchored menu for a texture resource whose introduce, sort and delete buttons report the
 * tapped view's id to an OnMenuActionListener. The constructor sets the layout, makes the dialog
 * cancelable by back or an outside touch, and places it at the bottom at full width. initViews
 * then wires the three buttons to one shared click listener and, on ChinaGame installs, hides the
 * sort button and the introduce divider.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.StringUtil;

public class TextureMenuDialog extends Dialog{
    private TextView titleText;
    private TextView sizeText;
    private Button introduceButton;
    private Button deleteButton;
    private Button sortButton;
    private Context context;
    private OnMenuActionListener listener;
    public interface OnMenuActionListener {
        public void onMenuAction(int which);
    }
    
    /**
     * Leaves the listener null; setListener must be called before any tap, since the click handler
     * calls it unchecked.
     */
    public TextureMenuDialog(Context context){
        this(context,null);
    }
    public TextureMenuDialog(Context context, OnMenuActionListener listener) {
        super(context, R.style.Translucent_dialog);
        this.context = context;
        setContentView(R.layout.texture_menue_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.listener = listener;
        // Bottom gravity with full width and content height makes the dialog slide up as a sheet
        // using the menu animation style.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.windowAnimations = R.style.res_menue_dialog;
        getWindow().setAttributes(lp);
        initViews();
    }

    public void initViews() {
        titleText = (TextView) findViewById(R.id.title_txt);
        sizeText = (TextView) findViewById(R.id.size);
        introduceButton = (Button) findViewById(R.id.btn_introduce);
        sortButton = (Button) findViewById(R.id.btn_sort);
        deleteButton = (Button) findViewById(R.id.btn_delt);
        introduceButton.setOnClickListener(clickListener);
        sortButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
            sortButton.setVisibility(View.GONE);
            findViewById(R.id.introduce_line).setVisibility(View.GONE);
        }
    }

    public void setListener(OnMenuActionListener actionListener){
        this.listener = actionListener;
    }
    
 

    /**
     * A positive size wins over des, and a non-blank des wins over the empty default; e.g. blank
     * des with size 0 leaves the line empty.
     */
    public void setInfo(String title, String des,long size) {
        titleText.setText(title);
        sizeText.setText("");
        if (!StringUtil.isBlank(des)) {
            sizeText.setText(des);
        }
        if(size>0){
            String tempSize = LauncherMiscUtil.getFileSizeWithByte(context, String.valueOf(size));
            sizeText.setText(tempSize);
        }
    }

    /**
     * Toggles the introduce button and its divider together.
     */
    public void setIntroduceVisible(boolean isEmailValidate){
        introduceButton.setVisibility(isEmailValidate?View.VISIBLE:View.GONE);
        findViewById(R.id.introduce_line).setVisibility(isEmailValidate?View.VISIBLE:View.GONE);
    }
    
   
    
    /**
     * Every button shares this handler, so the view id is the only thing that tells the listener
     * which action was chosen.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            listener.onMenuAction(v.getId());
            
        }
    };
}
