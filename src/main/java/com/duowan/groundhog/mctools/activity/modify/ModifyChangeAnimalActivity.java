/*
 * Sets how many creatures of one kind the loaded world has. onCreate reads the DataItem and its
 * row index from the intent and shows the current count. save parses the wanted count, removes
 * matching entities beyond it, adds new ones at the player or the spawn point, and asks
 * LevelManager to save. The save call is handed savedHandler; once it gets a message it returns
 * the updated item and the row index as the result and closes the screen.
 */
package com.duowan.groundhog.mctools.activity.modify;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.item.DataItem;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.LivingEntity;
import com.selbezo.pesdk.archive.util.Vector3f;

import java.io.Serializable;
import java.util.List;

/**
 * Changes how many creatures of one kind the world has (the kind ModifyAnimalActivity hands over
 * as "animalItem", at row "choice"): more are put at the player, extra ones are taken away, the
 * world's entities.dat is saved, and the changed row goes back as "item".
 */
public class ModifyChangeAnimalActivity extends BaseActionBarActivity {

    private DataItem item;
    private int choice;
    private EditText countEdit;

    /**
     * The message content is not read; any message delivered here returns the result and finishes.
     */
    private final Handler savedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent result = new Intent();
            result.putExtra("item", (Serializable) item);
            result.putExtra("choice", choice);
            setResult(RESULT_OK, result);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.animal_change_activity);
        item = (DataItem) getIntent().getSerializableExtra("animalItem");
        // -1 when the caller gave no row; it is sent back unchanged.
        choice = getIntent().getIntExtra("choice", -1);
        setTitleText(String.valueOf(item.getName()));
        ((TextView) findViewById(R.id.name)).setText(item.getName());
        countEdit = (EditText) findViewById(R.id.count);
        countEdit.setText(String.valueOf(item.getCount()));
        ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        int wanted;
        try {
            // Negative input is raised to 0, so "-3" means none; text that is not a number leaves
            // the world untouched.
            wanted = Math.max(0, Integer.parseInt(countEdit.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return;
        }
        List<Entity> entities = LevelManager.level.getEntities();
        int have = 0;
        // Walking from the end lets remove(i) happen without shifting entries still to be visited;
        // with matches at 1, 4 and 7 and wanted 2, those at 7 and 4 stay and the one at 1 goes.
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).getEntityType() == item.getEntityType()) {
                if (have >= wanted) {
                    entities.remove(i);
                } else {
                    have++;
                }
            }
        }
        // New creatures appear where the player stands, or at the world spawn when there is no
        // player.
        Vector3f at = LevelManager.level.getPlayer() != null ? LevelManager.level.getPlayer().getLocation()
                : new Vector3f(LevelManager.level.getSpawnX(), LevelManager.level.getSpawnY(), LevelManager.level.getSpawnZ());
        try {
            // Adds only what is missing: with one kept and three wanted, two are created; an
            // exception ends the loop.
            for (; have < wanted; have++) {
                Entity entity = item.getEntityType().getEntityClass().newInstance();
                entity.setEntityTypeId(item.getEntityType().getId());
                entity.setLocation(at);
                if (entity instanceof LivingEntity) {
                    ((LivingEntity) entity).setHealth((short) ((LivingEntity) entity).getMaxHealth());
                }
                entities.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The row is given the requested count, which is what goes back to the caller.
        item.setCount(wanted);
        LevelManager.saveEntities(LevelManager.level, LevelManager.getWorldItem(), this, savedHandler);
    }
}
