/*
 * Shows a dialog that lists studio manager roles as radio buttons and reports the chosen one
 * through a GrantListener. initViews builds one button per entry in managers, puts a divider
 * between neighbouring buttons, checks the first one and takes remain from the secondChief entry.
 * Confirm looks up the manager by the checked button's id and hands it to the listener, which must
 * be set through setListener first; confirm doesn't dismiss, but cancel does.
 * updateSecondChiefVisibility, called after remain is known, hides or shows the secondChief row
 * and its divider and moves the check off a hidden row.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.workshop.WorkShopMemeberEnums;
import com.selbezo.model.entity.workshop.WorkShopStudioManagerInfo;
import com.selbezo.util.DensityUtil;

import java.util.List;

/**
 * 工作室管理身份选择弹框
 */
public class WorkroomGrantDialog extends Dialog {
  
    /**
     * The list order sets each radio button's id, which confirm uses as an index.
     */
    private List<WorkShopStudioManagerInfo> managers;
    
    private Activity activity;
    private Button confirmButton;
    private Button cancelButton;
    private int dialogWidth;
    private RadioGroup radioGroup;
    
    /**
     * Set from the secondChief entry in initViews and may be replaced by setRemain;
     * updateSecondChiefVisibility shows that row only while it is above zero.
     */
    private int remain;
    
    private  GrantListener listener;
    
    public WorkroomGrantDialog(Activity activity,List<WorkShopStudioManagerInfo> manager) {
        super(activity, R.style.loading_dialog);
        this.activity=activity;
        this.managers = manager;
        setContentView(R.layout.dialog_workroom_grant);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        dialogWidth = (int) (DensityUtil.getScreenWidth(this.activity) * 0.85f);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) (DensityUtil.getScreenWidth(this.activity) * 0.85f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        initViews();

    }

    /**
     * Every divider is given the same params object, so all share one height.
     */
    public View createDivider( RadioGroup.LayoutParams layoutParams){
        View line = new View(activity);
        line.setBackgroundColor(activity.getResources().getColor(R.color.orange_line));
        line.setLayoutParams(layoutParams);
        return line;
    }
    
   
    public void initViews() {

        radioGroup =   (RadioGroup)findViewById(R.id.ly_view);
        confirmButton = (Button)findViewById(R.id.btn_confirm);
        cancelButton =  (Button)findViewById(R.id.btn_cancla);
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        try{

            // When managers is null the group keeps the views from the layout and nothing is
            // checked.
            if (managers!= null){
                radioGroup.removeAllViews();
                // Sizes are scaled by the density before rounding. At 2.75 the row height becomes
                // 96 px; at 3.0 it is 105 px.
                int buttonSize = (int)(DensityUtil.getDensity(activity) * 35 + 0.5f);
                int paddingLeft = (int)(DensityUtil.getDensity(activity) * 15 + 0.5f);
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,buttonSize);
                // Dividers are 1 dp high, rounded in the same way.
                RadioGroup.LayoutParams dividerParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,(int)(DensityUtil.getDensity(activity) + 0.5f));
                for (int i = 0; i < managers.size(); i++) {
                    WorkShopStudioManagerInfo manager  = managers.get(i);
                    RadioButton radioButton = new RadioButton(activity);
                    // the button id is the manager's index in the list
                    radioButton.setId(i);
                    radioButton.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.choose_button), null, null, null);
                    // The default radio indicator is removed; the choose_button drawable on the
                    // left, 15 dp from the text, takes its place.
                    radioButton.setButtonDrawable(android.R.color.transparent);
                    radioButton.setCompoundDrawablePadding(paddingLeft);
                    radioButton.setButtonDrawable(null);
                    radioButton.setBackground(null);
                    radioButton.setText(manager.managerName);
                    radioButton.setTextSize(14f);
                    // The tag holds managerType, but updateSecondChiefVisibility matches the row
                    // by its text instead.
                    radioButton.setTag(manager.managerType);
                    radioButton.setTextColor(activity.getResources().getColor(R.color.contribute_main_page_c6b39f));
                    radioButton.setLayoutParams(layoutParams);
                    // Only the first button starts checked; with an empty list none is, and
                    // confirm then passes null.
                    radioButton.setChecked(i == 0);
                    radioGroup.addView(radioButton);
                    // Dividers go only between buttons, so n managers give 2n - 1 children and a
                    // button's divider is the child after it.
                    if (i != managers.size()-1){
                        radioGroup.addView(createDivider(dividerParams));
                    }
                    // If several entries are secondChief, the last one's remain is kept.
                    if (manager.managerType == WorkShopMemeberEnums.secondChief.getCode()){
                        remain = manager.remain;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
           // Compared by view identity against the buttons found in initViews.
           if (v.equals(confirmButton)){
             int index = radioGroup.getCheckedRadioButtonId();
             if (managers != null && index >= 0 && index < managers.size()){
                 listener.onSelected(managers.get(index));
             }else{
                 // null is passed when there is no manager list or no checked id within its
                 // range.
                 listener.onSelected(null);
             }
           }else if (v.equals(cancelButton)){
               dismiss();
           }
        }
    };
    
    
    public void setRemain(int remain) {
        this.remain = remain;
    }

    public interface GrantListener{
        public void onSelected(WorkShopStudioManagerInfo manager);
    }
    
    
    public void setListener(GrantListener listener) {
        this.listener = listener;
    }


    /**
     * Finds the row whose text equals the secondChief name and handles only the first such row.
     */
    public void updateSecondChiefVisibility(){
        try{
            int childCount = radioGroup.getChildCount();
            for(int i=0;i<childCount;i++){
                View temp = radioGroup.getChildAt(i);
                if (temp instanceof  RadioButton){
                    RadioButton child = (RadioButton) temp;
                    String text = child.getText().toString();
                    if (text.equals(WorkShopMemeberEnums.secondChief.getName())){
                        child.setVisibility(remain>0?View.VISIBLE:View.GONE);
                        // When the checked row is hidden, the check moves to the first other radio
                        // button in group order, skipping dividers.
                        if (remain <= 0 && child.isChecked()) {
                            radioGroup.clearCheck();
                            for (int j = 0; j < childCount; j++) {
                                View other = radioGroup.getChildAt(j);
                                if (other != child && other instanceof RadioButton) {
                                    radioGroup.check(other.getId());
                                    break;
                                }
                            }
                        }
                        // the divider after the button follows its visibility
                        if (i + 1 < childCount) {
                            if (remain>0){
                                radioGroup.getChildAt(i+1).setVisibility(View.VISIBLE);
                            }else{
                                radioGroup.getChildAt(i+1).setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the value from initViews or from the latest setRemain call.
     */
    public int getRemain() {
        return remain;
    }
}
