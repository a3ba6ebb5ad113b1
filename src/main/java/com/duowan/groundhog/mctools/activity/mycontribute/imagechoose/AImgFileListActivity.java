/*
 * Shows a grid of the images in one media bucket, or of all images when no "dirname" extra is
 * given, and lets the user tick up to "pickNum" of them. The selection lives in selectedPaths. It
 * is seeded from the incoming "filelist" bundle and, after each change, copied to the adapter and
 * the "n/max" label. Tapping an image or the preview button opens PreviewImageActivity for a
 * result, and the list it returns replaces the local one. The selection always goes back in a
 * "filelist" bundle: code 1 on upload, whether from here or from the preview, and code 0 on back.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件图片列表类 <br>
 * 功能： <br>
 * 1.显示当前文件夹中所有图片 <br>
 */
public class AImgFileListActivity extends BaseActionBarActivity implements View.OnClickListener {
    private GridView gridView;
    /**
     * 显示文件夹中所有图片的adapter
     */
    private ImageChooseAdapter gridAdapter;
    /**
     * 显示当前已选图片数和最多可选数
     */
    private TextView countView;
    /**
     * 预览按钮
     */
    private Button previewButton;
    /**
     * 上传按钮
     */
    private Button uploadButton;
    /**
     * 图片路径
     */
    private List<String> imagePaths = new ArrayList<>();

    /**
     * Paths in the order they were ticked; this one instance is passed to the adapter and into
     * every result bundle, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private Context context;
    /**
     * Stays -1 when the launch intent has no "pickNum"; then size() >= maxPick holds even for an
     * empty list, so every new tick is refused and the label reads "0/-1".
     */
    private int maxPick = -1;
    private MediaImageReader imageScanner;

    /**
     * Packs the selection under "filelist" inside a Bundle that is itself stored under "filelist",
     * the nested shape that onCreate and onActivityResult read back; every caller then finishes
     * the activity.
     */
    private void returnResult(int code) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", selectedPaths);
        intent.putExtra("filelist", b);
        setResult(code, intent);
    }

    /**
     * 打开大图预览，同时传入已选列表
     *
     * @param paths 要预览的图片列表
     * @param pos   初始显示的位置
     */
    private void openPreview(ArrayList<String> paths, int pos) {
        // pickNum is re-read from this activity's own intent with the same default as maxPick, so
        // the preview enforces the same cap.
        Intent intent = new Intent(context, PreviewImageActivity.class);
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", selectedPaths);
        b.putStringArrayList("allfilelist", paths);
        intent.putExtra("pickNum", getIntent().getIntExtra("pickNum", -1));

        intent.putExtra("filelist", b);
        intent.putExtra("pos", pos);
        startActivityForResult(intent, 0);
    }

    /**
     * The preview returns data on back (code 0) and on upload (code 1), so its list always
     * replaces ours wholesale before the label and adapter are refreshed; code 1 is then passed on
     * so the upload closes this screen too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle b = data.getBundleExtra("filelist");
            selectedPaths.clear();
            selectedPaths.addAll(b.getStringArrayList("filelist"));
            countView.setText(selectedPaths.size() + "/" + maxPick);
            gridAdapter.setSelectedPaths(selectedPaths);
        }
        if (resultCode == 1) {
            returnResult(1);
            finish();
        }
    }

	/**
	 * The result must be set before super.onBackPressed(), because that call finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		returnResult(0);
		super.onBackPressed();
	}
    /**
     * 点击checkbox的点击事件
     */
    ImageChooseAdapter.ItemClickListener itemListener = new ImageChooseAdapter.ItemClickListener() {
		
		@Override
		public void onItemClick(View v, int position) {
			// Grid positions index imagePaths directly, so the preview opens on the tapped image
			// with every image of the folder available for paging.
			openPreview((ArrayList<String>) imagePaths, position);
		}

		// Runs after the checkbox has toggled itself, so isChecked() tells which way the user
		// went. Example: maxPick 3 with 3 already chosen, ticking a fourth shows the warning,
		// unticks the box and returns.
		@Override
		public void onCheckBoxClick(final View v, final int postion,
				CheckBox cBox) {
			String path = imagePaths.get(postion);
			if (!cBox.isChecked()) {
				cBox.setChecked(false);
				selectedPaths.remove(path);
				countView.setText(selectedPaths.size() + "/" + maxPick);
			} else {
				if (selectedPaths.size() >= maxPick) {
					ToastUtil.showToast(
							context,
							String.format(
									getResources().getString(
											R.string.contribute_choose_image_warning),
									maxPick));
					cBox.setChecked(false);
					// Returning early skips the adapter update, since the selection did not
					// change.
					return;
				} else {
					cBox.setChecked(true);
					selectedPaths.add(path);
					countView.setText(selectedPaths.size() + "/" + maxPick);
				}
			}
			// Keeps the adapter's selection in step with the list after a removal or an addition.
			gridAdapter.setSelectedPaths(selectedPaths);
		}
	};

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.preview_bt:
                if (selectedPaths.size() > 0) {
                    // Previews only the chosen images, starting from the first one ticked.
                    openPreview(selectedPaths, 0);
                } else {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_no_choose_image));
                }
                break;
            case R.id.upload_bt:
                returnResult(1);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_imgfilelist);

        String dirName = getIntent().getStringExtra("dirname");
        // A blank name only changes the title; the bucket query below re-reads the raw extra.
        if (StringUtil.isBlank(dirName)) {
            dirName = getResources().getString(R.string.contribute_choose_image_title);
        }
        setTitleText(dirName);
        previewButton = (Button) findViewById(R.id.preview_bt);
        uploadButton = (Button) findViewById(R.id.upload_bt);
        previewButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.show_tv);
        context = this;
        gridView = (GridView) findViewById(R.id.gridview);
        imageScanner = new MediaImageReader(this);
        maxPick = getIntent().getIntExtra("pickNum", -1);
        // A null "dirname", as sent for the first, "all images" row of the folder list, loads
        // every image; any other value is passed through as the bucket name.
        String dir = getIntent().getStringExtra("dirname");
        imagePaths = dir == null ? imageScanner.getAllImagePaths() : imageScanner
                .getImagePathsByBucket(dir);
        // Expects the nested "filelist" bundle that ImgFileListActivity puts in its launch intent.
        Bundle b = getIntent().getBundleExtra("filelist");
        selectedPaths.clear();
        selectedPaths.addAll(b.getStringArrayList("filelist"));
        countView.setText(selectedPaths.size() + "/" + maxPick);
        gridAdapter = new ImageChooseAdapter(this, imagePaths, itemListener);
        gridView.setAdapter(gridAdapter);
        gridAdapter.setSelectedPaths(selectedPaths);
        
        // The toolbar back button mirrors onBackPressed, returning the current selection with code
        // 0.
        setBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnResult(0);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
