/*
 * Shows a modal dialog for reporting a resource, in which the user picks one of four report types,
 * writes a reason and attaches one image, and submitting hands all three to a
 * ReportSubmitListener. selectReportType keeps a single checked box in selectedCheckBox and swaps
 * the reason hint, and each checkbox's string tag is the type number sent on submit. Choosing a
 * photo starts an image-list activity through the host activity with request code 3. The host must
 * pass the returned bundle to setPickedImage, which compresses the image, stores its path and
 * shows a thumbnail. Submit dismisses the dialog only after the type, the reason length and the
 * image all pass their checks.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ImageUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class ReportResourceDialog extends Dialog {
    private Context context;
    private Activity activity;
    private ImageView photoImage;
    private EditText reasonInput;
    /**
     * Null until a type is chosen; its tag holds the type number as a string.
     */
    private CheckBox selectedCheckBox;
    /**
     * Path of the compressed image; blank means none, and the picker opens only while it is blank.
     */
    private String imagePath;
    private TextView lengthTips;
    private ReportSubmitListener listener;
    private ImageView imageDelete;

    public interface ReportSubmitListener {
        void onSubmit(String imgPath, String reasonText, int type);
    }

    /**
     * The context supplies the theme, strings and toasts; the activity starts the picker and so
     * receives its result.
     */
    public ReportResourceDialog(Activity activity,Context context, ReportSubmitListener listener) {
        super(context, R.style.loading_dialog);
        this.activity=activity;
        this.context = context;
        setContentView(R.layout.dialog_report_resource_confirm);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        this.listener = listener;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // The dialog is 85% of the screen width; on a 1080 px screen that is 918 px.
        layoutParams.width = (int) (DensityUtil.getScreenWidth(context) * 0.85f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        initViews();
    }

    /**
     * The clicked view is the row, and its child with id checkbox is the box that gets checked.
     */
    private void selectReportType(View view){
        CheckBox box = (CheckBox)view.findViewById(R.id.checkbox);
        String tag =  (String)box.getTag();
        // Clicking the row that is already selected returns early, so a type can't be unchecked,
        // only replaced.
        if (selectedCheckBox!= null && tag.equals(selectedCheckBox.getTag())){
            return;
        }
        if (selectedCheckBox!=null){
            selectedCheckBox.setChecked(false);
        }
        box.setChecked(true);
        selectedCheckBox = box;
        // The tag must parse as an int; tags 1 to 4 each set their own hint, and any other value
        // keeps the current hint.
        switch(Integer.parseInt(tag)){
            case 1:{
                reasonInput.setHint(this.context.getString(R.string.report_res_tips_1));
                break;
            }
            case 2:{
                reasonInput.setHint(this.context.getString(R.string.report_res_tips_2));
                break;
            }
            case 3:{
                reasonInput.setHint(this.context.getString(R.string.report_res_tips_3));
                break;
            }
            case 4:{
                reasonInput.setHint(this.context.getString(R.string.report_res_tips_4));
                break;
            }
        }
        reasonInput.setHintTextColor(Color.parseColor("#c29a73"));
    }

    /**
     * Needs the content view already set; the listener fields it attaches are assigned by instance
     * initializers, which run before the constructor body calls this.
     */
    public void initViews() {
        findViewById(R.id.report_type_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReportType(view);
            }
        });
        findViewById(R.id.report_type_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReportType(view);
            }
        });

        findViewById(R.id.report_type_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReportType(view);
            }
        });

        findViewById(R.id.report_type_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReportType(view);
            }
        });
        lengthTips = (TextView) findViewById(R.id.length_tips);
        reasonInput = (EditText) findViewById(R.id.auth_edit);
        imageDelete = (ImageView)findViewById(R.id.image_del);
        reasonInput.addTextChangedListener(textWatcher);
        photoImage = (ImageView) findViewById(R.id.photo_image);
        findViewById(R.id.pass_bt).setOnClickListener(clickListener);
        findViewById(R.id.no_pass_bt).setOnClickListener(clickListener);
        findViewById(R.id.photo_choose).setOnClickListener(clickListener);
        reasonInput.setOnClickListener(clickListener);
        imageDelete.setOnClickListener(clickListener);

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    // Shows the reason length against its 50-character limit
    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence str;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            str = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            lengthTips.setText(reasonInput.getText().toString().length() + "/50");
            // str is set in onTextChanged, which runs before afterTextChanged, and the warning
            // color shows only at exactly 50 characters.
            if (str.toString().length() == 50) {
                lengthTips.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                lengthTips.setTextColor(Color.parseColor("#ddc4a2"));
            }

            lengthTips.setText(reasonInput.getText().toString().length() + "/50");
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each button is told apart by view id; only the submit path and the cancel button
            // reach dismiss() at the end.
            int i = (v.getId());
            if (i == (R.id.pass_bt)) {
                if (selectedCheckBox== null){
                    ToastUtil.show(context, "请选择举报类型");
                    return;
                }
                // Length is checked before trimming, so "  ab " passes with 5 characters but is
                // submitted as "ab".
                if (reasonInput.getText().toString().length() < 5) {
                    ToastUtil.show(context, "理由填写需5个字以上");
                    return;
                }
                if (StringUtil.isBlank(imagePath)) {
                    ToastUtil.show(context, context.getString(R.string.contribute_review_report_toast));
                    return;
                }
                if (listener != null) {
                    String reason = reasonInput.getText().toString().trim();
                    // The type is read back from the selected checkbox's tag, so tags must be
                    // numeric.
                    String type = (String)selectedCheckBox.getTag();
                    listener.onSubmit(imagePath, reason,Integer.parseInt(type));
                }


            } else if (i == (R.id.no_pass_bt)) {
            } else if (i == (R.id.photo_choose)) {
                // While an image is attached the picker stays closed; the delete button must clear
                // it first.
                if (StringUtil.isBlank(imagePath)) {
                    Intent intent = new Intent(context, ImgFileListActivity.class);
                    Bundle bundle = new Bundle();
                    // An empty "filelist" is sent as the current selection, and pickNum limits the
                    // pick to one image.
                    bundle.putStringArrayList("filelist", new ArrayList<String>());
                    intent.putExtra("filelist", bundle);
                    intent.putExtra("pickNum", 1);
                    // The host activity must route request code 3 to setPickedImage, or the image
                    // is never attached.
                    activity.startActivityForResult(intent, 3);
                }
                // Returns so the dialog stays open while the picker runs.
                return;
            } else if (i == (R.id.image_del)) {
                photoImage.setImageBitmap(null);
                imageDelete.setVisibility(View.GONE);
                // Resetting the path to empty makes the submit check fail again and lets the
                // picker reopen.
                imagePath="";
                return;
            } else {
                // Other clicks, including taps on the reason field, do nothing and keep the dialog
                // open.
                return;
            }
            dismiss();
        }

    };

    /**
     * Uses only the first entry of "filelist"; any exception is caught and ignored, leaving
     * whatever state was set before it.
     */
    public void setPickedImage(Bundle b) {
        try {
            if (b != null) {
                if (b.getStringArrayList("filelist") == null || b.getStringArrayList("filelist").size() < 1) {
                    return;
                }
                File compressFileAdaptive = ImageUtil.compressFileAdaptive(b.getStringArrayList("filelist").get(0), "contribute_report_tmp.png", 300, 0.8f, 480, 800);
                imagePath =compressFileAdaptive.getAbsolutePath();

                android.graphics.BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds to read the size without loading pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                int width = options.outWidth;
                int height = options.outHeight;
                // On unreadable dimensions no thumbnail is shown, though imagePath already holds
                // the new path.
                if(width<=0||height<=0){
                    return;
                }
                int viewHeight = DensityUtil.dp2px(context, 100);
                // Width keeps the aspect ratio at a 100 dp height: if that height is 300 px, a
                // 480x800 image gets 300 x 0.6 = 180 px width.
                int viewWidth = (int) (viewHeight * ((float) width / height));
                if(photoImage != null){
                    ImageLoader.loadFileImage(context, new File(imagePath), photoImage, viewWidth, viewHeight, true, null);
                    imageDelete.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {

        }
    }


}
