/*
 * Bottom-anchored menu for a skin resource that reports each button tap to an OnMenuActionListener
 * as the tapped view's id, leaving the caller to map ids to actions. The constructor sets the
 * layout and window placement. initViews then binds five buttons to one shared click listener and,
 * on ChinaGame installs, hides preview, export, model and their dividers. setInfo fills the title
 * and size line, while setIntroduceVisible and setReviewMode choose which buttons show;
 * setReviewMode leaves ChinaGame installs untouched.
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

public class SkinMenuDialog extends Dialog {

    private TextView titleText;
    private TextView sizeText;
    private Button introduceButton;
    private Button deleteButton;
    private Button exportButton;
    private Button modelButton;
    private Button previewButton;
    private Context context;
    private OnMenuActionListener listener;
    /**
     * The argument is the id of the tapped button, such as the delete or export button id.
     */
    public interface OnMenuActionListener {
        public void onMenuAction(int which);
    }

    public SkinMenuDialog(Context context){
        // Leaves the listener null; setListener must be called before any tap, because the click
        // handler calls it unchecked.
        this(context,null);
    }
    public SkinMenuDialog(Context context, OnMenuActionListener listener) {
        super(context, R.style.Translucent_dialog);
        this.context = context;
        setContentView(R.layout.skin_menue_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.listener = listener;
        // Anchors the window to the bottom edge at full width and content height, with the menu's
        // enter and exit animation style.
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
        previewButton = (Button) findViewById(R.id.btn_preview);
        deleteButton = (Button) findViewById(R.id.btn_delt);
        exportButton = (Button) findViewById(R.id.btn_export);
        modelButton = (Button) findViewById(R.id.btn_model);
        
        modelButton.setOnClickListener(clickListener);
        exportButton.setOnClickListener(clickListener);
        introduceButton.setOnClickListener(clickListener);
        previewButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    
        // ChinaGame installs keep only the introduce and delete buttons visible.
        if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
            previewButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            modelButton.setVisibility(View.GONE);
            findViewById(R.id.model_line).setVisibility(View.GONE);
            findViewById(R.id.export_line).setVisibility(View.GONE);
            findViewById(R.id.btn_preview).setVisibility(View.GONE);
            findViewById(R.id.introduce_line).setVisibility(View.GONE);
        
        }
        
    }
    public void setListener(OnMenuActionListener actionListener){
        this.listener = actionListener;
    }
    
 

    /**
     * Later rules override earlier ones: the text starts empty, a non-blank des replaces it, and a
     * positive size replaces that. For example, des "abc" with size 2048 shows the formatted size.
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
     * Shows or hides the introduce button together with its divider.
     */
    public void setIntroduceVisible(boolean isEmailValidate){
        introduceButton.setVisibility(isEmailValidate?View.VISIBLE:View.GONE);
        findViewById(R.id.introduce_line).setVisibility(isEmailValidate?View.VISIBLE:View.GONE);
    }
    
    /**
     * Each call first restores the default label and shows export and model, then hides them when
     * reviewing, so calls may alternate freely.
     */
    public void setReviewMode(boolean isReviewing){
        
        if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
            return ;
        }
        
        introduceButton.setText(R.string.myresource_skin_introduce);
        exportButton.setVisibility(View.VISIBLE);
        modelButton.setVisibility(View.VISIBLE);
        findViewById(R.id.model_line).setVisibility(View.VISIBLE);
        findViewById(R.id.export_line).setVisibility(View.VISIBLE);
        
        if(isReviewing){
            introduceButton.setText(R.string.myresource_review);
            exportButton.setVisibility(View.GONE);
            modelButton.setVisibility(View.GONE);
            findViewById(R.id.model_line).setVisibility(View.GONE);
            findViewById(R.id.export_line).setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Field initializers run after the Dialog constructor but before the constructor body, so this
     * listener already exists when initViews attaches it.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            listener.onMenuAction(v.getId());
            
        }
    };
    

}
