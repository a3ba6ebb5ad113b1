/*
 * Lets the user view and change the loaded world's player level through a linked text field and
 * seek bar, then write it back. onCreate binds the views and calls initLevelViews, which fills
 * both controls from the player (or 0 when no world is loaded). It sets those values before
 * attaching the listeners, so the initial values trigger no syncing callbacks. The text watcher
 * and seek bar listener keep the two controls in step. The confirm button copies the seek bar's
 * progress into the player and saves the level through LevelManager.
 */
package com.duowan.groundhog.mctools.activity.modify;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.core.world.LevelManager;
import com.selbezo.util.Callback;

public class ModifyPlayerLevelActivity extends BaseActionBarActivity implements View.OnClickListener{
	private EditText levelEdit;
	private SeekBar levelSeekBar;
	private Button confirmButton;
	/**
	 * Holds this activity so the save callback can reach resources and a context for its toast.
	 */
	private Activity activity;
	
	private void initLevelViews(){
		int level = 0;

		if(isPlayerLoaded()){
			level = LevelManager.level.getPlayer().getPlayerLevel();
		}

		levelEdit.setText(Integer.toString(level));
		levelSeekBar.setProgress(level);
		levelEdit.addTextChangedListener(levelTextWatcher);
		levelSeekBar.setOnSeekBarChangeListener(seekBarListener);
	}
	
	/**
	 * A world counts as loaded only when both worldFolder and level are set, and every read or
	 * write of the player checks this first.
	 */
	private boolean isPlayerLoaded() {
		return LevelManager.worldFolder != null && LevelManager.level != null;
	}

	TextWatcher levelTextWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
            // Text that does not parse as an int, such as "abc", throws and is swallowed, leaving
            // the seek bar unchanged.
            try
            {
                Integer value =   Integer.parseInt(String.valueOf(s));
                // Level is limited to the range 0..200
                Integer newValue = Math.min(200, Math.max(0, value));
                if (!newValue.equals(levelSeekBar.getProgress()))
                {
                	levelSeekBar.setProgress(value);
                }
                // Out-of-range input is rewritten to the clamped value, e.g. 250 becomes "200".
                // That setText re-enters this watcher, which then finds 200 in range and stops.
                if (!value.equals(newValue))
                {
                	levelEdit.setText(String.valueOf(newValue));
                }
            }
            catch (Exception exception)
            {               
            }
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
	};
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){
	
        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
        {
            try
            {
                // The text is only rewritten when its clamped number differs from the new
                // progress, so a change made by the watcher above does not loop back. For example,
                // text "50" with progress 50 leaves the field alone.
                Integer progress = Integer.parseInt(levelEdit.getText().toString());

				Integer newValue = Math.min(200, Math.max(0, progress ));
                if (!newValue.equals(value))
                {
                	levelEdit.setText(Integer.toString(value));
                }
            }
            catch (Exception exception)
            {              
                // When the field holds no valid number, it is replaced by the progress value.
                levelEdit.setText(Integer.toString(value));
            }
        }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	};
		
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_save){
			// The seek bar, not the text field, is the source of the saved level.
			int progress = levelSeekBar.getProgress();
			if (isPlayerLoaded()) {				
				LevelManager.level.getPlayer().setPlayerLevel(progress);
				// The success toast is shown from the callback passed to saveLevel. Nothing is
				// saved or shown when no world is loaded.
				LevelManager.saveLevel(ModifyPlayerLevelActivity.this, new Callback() {	
					
					@Override
					public void invoke(Object... args) {
						String string = activity.getResources().getString(R.string.toast_change_success);
						Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_level_activity);
		setTitleText(getResources().getString(R.string.map_player_level));
		activity = this;
		levelEdit = (EditText) findViewById(R.id.level_edit);
		levelSeekBar = (SeekBar) findViewById(R.id.level_seekbar);
		confirmButton = (Button) findViewById(R.id.confirm_save);
		confirmButton.setOnClickListener(this);
		// Must run after the views are looked up, since it writes to them.
		initLevelViews();
	}
}
