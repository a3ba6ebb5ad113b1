/*
 * Lets the user change the count of one inventory slot and hands the edited values back to the
 * caller through a result intent. onCreate reads TypeId, Damage, Count and name from the launching
 * intent, copies every incoming extra into resultIntent and presets RESULT_CANCELED. updateViews
 * then shows the item and wires the count text field and seek bar to mirror each other within
 * 0..255. validateCount is the step that writes the parsed count into resultIntent: save calls it
 * and finishes with RESULT_OK only when the text parses, while back and focus loss call it but
 * leave the canceled result code.
 */
package com.duowan.groundhog.mctools.activity.bagitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;

public class EditInventorySlotActivity extends BaseActionBarActivity implements View.OnClickListener, View.OnFocusChangeListener {
	private short typeId;
	private short damage;
	private int count;
	String slotName;
	private ImageView proImage;
	private TextView nameView;
	private TextView idView;
	private SeekBar countSeekBar;
	private EditText stackEdit;
	private EditText damageEdit;
	private EditText typeIdEdit;
	private Button browseButton;
	private Button stack64Button;
	private Button stack255Button;
	private Button damageMaxButton;
	private Button saveButton;
	private EditText countEdit;

	/**
	 * Holds all launch extras plus the edits. setResult in onCreate is passed this same object, so
	 * later putExtra calls change what the caller receives.
	 */
	private Intent resultIntent = new Intent();

	/**
	 * Keeps the seek bar in step with typed text and rewrites text that is out of range.
	 */
	TextWatcher countWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				Integer progress = Integer.parseInt(String.valueOf(s));
				// Clamps to 0..255. For example, typing 300 gives validValue 255, moves the bar,
				// and rewrites the text to 255; that rerun of this watcher sees an in-range value
				// and rewrites nothing.
				Integer validValue = Integer.valueOf(Math.min(255, Integer.valueOf(Math.max(0, progress))));
				if (!validValue.equals(countSeekBar.getProgress())) {
					countSeekBar.setProgress(progress);
				}
				if (!progress.equals(validValue)) {
					countEdit.setText(String.valueOf(validValue));
				}
			} catch (Exception ex) {
				// Text that does not parse, such as an empty field mid-edit, leaves both the bar
				// and the text unchanged.
				return;
			}
		}
	};

	/**
	 * Parses the count text and, only on success, stores TypeId and Count in resultIntent. On
	 * failure the earlier extras stay and false is returned, so save does not finish.
	 */
	private boolean validateCount() {
		short currentTypeId = typeId;
		int newCount = count;
		boolean valid = false;
		try {
			newCount = Integer.parseInt(countEdit.getText().toString());
			valid = true;
		} catch (NumberFormatException ex) {
		}
		if (valid) {
			resultIntent.putExtra("TypeId", currentTypeId);
			resultIntent.putExtra("Count", newCount);
		}
		return valid;
	}

	private void setStack64() {
		resultIntent.putExtra("Count", 64);
		stackEdit.setText(Integer.toString(64));
	}

	private void setStack255() {
		resultIntent.putExtra("Count", 255);
		stackEdit.setText(Integer.toString(255));
	}

	private void setDamage32767() {
		resultIntent.putExtra("Damage", 32767);
		damageEdit.setText(Integer.toString(32767));
	}

	public void updateViews() {
		// Looks up the icon for this type and damage, falling back to damage 0. If neither exists,
		// the image view is left unchanged.
		MaterialIcon pro = MaterialIcon.icons.get(new MaterialKey(typeId, damage));
		if (pro == null) {
			pro = MaterialIcon.icons.get(new MaterialKey(typeId, (short) 0));
		}

		if (pro != null) {
			proImage.setImageBitmap(pro.bitmap);
		}
		nameView.setText(this.slotName);
		idView.setText("ID:" + Short.toString(this.typeId));
		// The watcher is attached before the initial setText so that text also drives the bar. The
		// seek bar listener is attached last, so the initial setProgress does not rewrite the
		// text.
		countEdit.addTextChangedListener(countWatcher);
		countSeekBar.setMax(255);
		countSeekBar.setProgress(this.count);
		countEdit.setText(Integer.toString(this.count));
		countSeekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	public void browseItems() {
		Intent browseIntent = new Intent(this, BrowseItemsActivity.class);
		// Request code 500 is the one onActivityResult checks for.
		startActivityForResult(browseIntent, 500);
	}

	public void moveCursorsToEnd() {
		try {
			int length = stackEdit.getText().toString().length();
			stackEdit.setSelection(length);

			length = damageEdit.getText().toString().length();
			damageEdit.setSelection(length);

			length = typeIdEdit.getText().toString().length();
			typeIdEdit.setSelection(length);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == 500 && resCode == Activity.RESULT_OK) {
			this.typeIdEdit.setText(Integer.toString(data.getIntExtra("TypeId", 0)));

			// Damage is replaced only when the chosen item reports subtypes; otherwise the field
			// keeps its previous text.
			if (data.getBooleanExtra("HasSubtypes", false)) {
				damageEdit.setText(Short.toString(data.getShortExtra("Damage", (short) 0)));
			}

			validateCount();
			moveCursorsToEnd();
		}
	}

	@Override
	public void onBackPressed() {
		validateCount();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == browseButton) {
			browseItems();
		} else if (v == stack64Button) {
			setStack64();
		} else if (v == stack255Button) {
			setStack255();
		} else if (v == saveButton) {
			if (validateCount()) {
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		} else if (v == damageMaxButton) {
			setDamage32767();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventoryslot_activity);
		setTitleText(this.getResources().getString(R.string.good_modify));
		proImage = (ImageView) findViewById(R.id.pro_img);
		nameView = (TextView) findViewById(R.id.name);
		idView = (TextView) findViewById(R.id.pro_id);
		countEdit = (EditText) findViewById(R.id.countentry);
		countSeekBar = (SeekBar) findViewById(R.id.countentry_seekbar);

		Intent intent = getIntent();
		this.typeId = intent.getShortExtra("TypeId", (short) 0);
		this.damage = intent.getShortExtra("Damage", (short) 0);
		this.count = intent.getIntExtra("Count", 0);
		this.slotName = intent.getStringExtra("name");

		resultIntent.putExtras(intent);
		// Presetting RESULT_CANCELED with the copied extras makes leaving without save report
		// cancel, even if validateCount has since updated the extras.
		setResult(RESULT_CANCELED, resultIntent);
		saveButton = (Button) findViewById(R.id.slot_confirm_save);
		saveButton.setOnClickListener(this);
		updateViews();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			validateCount();
		}
	}

	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				Integer count = Integer.parseInt(countEdit.getText().toString());
				Integer validValue = Integer.valueOf(Math.min(255, Integer.valueOf(Math.max(0, count))));
				// Compares the clamped text value with the bar's progress. For example, with text
				// 255 and the bar dragged to 100, the text is rewritten to 100; the watcher then
				// finds the two equal, which stops the two listeners from looping.
				if (!validValue.equals(progress)) {
					countEdit.setText("" + progress);
				}
			} catch (Exception ex) {
				// Empty or unparseable text is replaced by the bar's progress.
				countEdit.setText("" + progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

}
