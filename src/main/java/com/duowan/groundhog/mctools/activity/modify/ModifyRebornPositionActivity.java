/*
 * Edits the loaded world's player position and spawn point. onCreate fills the fields from
 * LevelManager.level. The confirm button writes the three position fields back to the player,
 * saves the level and closes the screen. The other two buttons copy between the spawn point and
 * the player location in the level object, after which onClick redisplays the fields and saves, so
 * every button ends in a save built from the text fields. When no level is loaded, a save attempt
 * ends in the failure toast.
 */
package com.duowan.groundhog.mctools.activity.modify;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.util.Vector3f;
import com.selbezo.util.ToastUtil;

public class ModifyRebornPositionActivity extends BaseActionBarActivity implements View.OnClickListener{
	EditText rebornXEdit;
	EditText rebornYEdit;
	EditText rebornZEdit;
	ModifyRebornPositionActivity activity;

	/**
	 * Writes the spawn coordinates into the vector returned by getLocation rather than calling
	 * setLocation. Any failure shows the change-failed toast.
	 */
	private void restoreSpawnToPlayer(){
		try{
			Level level = LevelManager.level;

			if (level != null){
				Vector3f pos = level.getPlayer().getLocation();
				pos.setX(level.getSpawnX());
				pos.setY(level.getSpawnY());
				pos.setZ(level.getSpawnZ());
			}
		}catch(Exception ex){
			 ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_change_faild);
			 ex.printStackTrace();
		}
	}

	/**
	 * Makes the player's current location the spawn point. intValue truncates toward zero, e.g. x
	 * = 12.7 becomes 12 and -3.6 becomes -3.
	 */
	private void saveSpawnFromPlayer(){
		Level level = LevelManager.level;
		if (level == null) return;
		Vector3f pos = LevelManager.level.getPlayer().getLocation();

		level.setSpawnX(Float.valueOf(pos.getX()).intValue());
		level.setSpawnY(Float.valueOf(pos.getY()).intValue());
		level.setSpawnZ(Float.valueOf(pos.getZ()).intValue());
	}

	/**
	 * Also assigns the three spawn EditText fields, which stay null until this runs with a loaded
	 * level. Any exception is swallowed, leaving the fields as they were.
	 */
	private void refreshPositionFields(){
		try {
			Level level = LevelManager.level;

			if (level != null)
		     {
		         Vector3f position = LevelManager.level.getPlayer().getLocation();

		         ((EditText)findViewById(R.id.play_pos_x_value)).setText(String.valueOf(position.getX()).replaceAll("\\.0$", ""));
		         ((EditText)findViewById(R.id.play_pos_y_value)).setText(String.valueOf(position.getY()).replaceAll("\\.0$", ""));
		         ((EditText)findViewById(R.id.play_pos_z_value)).setText(String.valueOf(position.getZ()).replaceAll("\\.0$", ""));

		         rebornXEdit = (EditText)findViewById(R.id.reborn_pos_x_value);
		         rebornXEdit.setText(String.valueOf(level.getSpawnX()));

		         rebornYEdit = (EditText)findViewById(R.id.reborn_pos_y_value);
		         rebornYEdit.setText(String.valueOf(level.getSpawnY()));

		         rebornZEdit =(EditText) findViewById(R.id.reborn_pos_z_value);
		         rebornZEdit.setText(String.valueOf(level.getSpawnZ()));
		     }
		} catch (Exception ex) {
		}
	}

	public void refreshIfLoaded(){
		if (LevelManager.level != null){
			refreshPositionFields();
		}
	}

	/**
	 * Saves whatever the three player position fields show, not the level's current location. A
	 * non-numeric field or a missing level lands in the catch, which shows the save-failed toast;
	 * setLocation is not reached, so the location stays unchanged.
	 */
	public void savePlayerPosition()   {
        try
        {
            float x =  Float.parseFloat(((EditText)findViewById(R.id.play_pos_x_value)).getText().toString());
            float y =  Float.parseFloat(((EditText)findViewById(R.id.play_pos_y_value)).getText().toString());
            float z =  Float.parseFloat(((EditText)findViewById(R.id.play_pos_z_value)).getText().toString());
            // High positions make the player invulnerable
            if (y >= 128)
            {
                LevelManager.level.getPlayer().getAbilities().setInvulnerable(true);
            }
            LevelManager.level.getPlayer().setLocation(new Vector3f(x, y, z));
            LevelManager.saveLevelAsync(this);

        }catch (Exception exception){
        	 ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_save_faild);
             exception.printStackTrace();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reborn_position_2);
		setTitleText(getResources().getString(R.string.rebirth_point));
		activity = this;
		// The anonymous confirm listener calls through this local reference to the activity.
		ModifyRebornPositionActivity activity = this;
		findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 activity.savePlayerPosition();

				 // The screen closes even when the save failed and showed a toast, because
				 // savePlayerPosition catches every exception.
				 activity.finish();
			}
		});
		
		((Button)findViewById(R.id.return_reborn_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.set_to_reborn_btn)).setOnClickListener(this);

		refreshIfLoaded();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.return_reborn_btn:
			restoreSpawnToPlayer();
			break;
		case R.id.set_to_reborn_btn:
			saveSpawnFromPlayer();
			break;
		// Clicks from any other view return here without refreshing or saving.
		default:
			return;
		}
		
		// The refresh must come first so the fields show the spawn or location change just made.
		// savePlayerPosition then reads those fields; without the refresh it would write the old
		// field values back over the change.
		refreshPositionFields();
		savePlayerPosition();
	}
}
