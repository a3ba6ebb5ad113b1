/*
 * Checks that the local database, reached through DatabaseHelper.getHelper, hands out an ORMLite
 * DAO for each of nineteen persistent classes, and that every one of those tables starts with no
 * rows. The test walks one array of classes, so a class left out of the array is not checked.
 */
package com.selbezo.persistence;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.entity.command.CommandEntity;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessageOfficialList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.model.persistence.MessageSystemList;
import com.selbezo.model.persistence.MessageUpdateTimeCounts;
import com.selbezo.model.persistence.PlayerLocation;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.model.persistence.VideoPlayRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database: one table for each class the DAOs keep, handed out as ORMLite DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Robolectric's application context, which the helper needs to open the database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyPersistentClassHasAnEmptyTable() throws Exception {
        // The order does not matter, because each class is looked up and counted on its own.
        Class<?>[] tables = {McResources.class, TBReview.class, LocalTexture.class, LocalSkin.class,
                JsItem.class, AddonItem.class, MapBackup.class, McReadResources.class, PlayerLocation.class,
                MessageCenterList.class, MessageOfficialList.class, MessagePrivateList.class,
                MessageReplyList.class, MessageSystemList.class, MessageUpdateTimeCounts.class,
                VideoDownLoadItem.class, VideoPlayRecord.class, ItemCollect.class, CommandEntity.class};
        for (Class<?> table : tables) {
            // Any exception from getHelper, getDao or countOf passes out through the throws clause
            // and fails the test.
            Dao<?, ?> dao = DatabaseHelper.getHelper(context).getDao(table);
            // The simple class name is the assertion message, so a failure names the table that
            // held rows.
            assertEquals(table.getSimpleName(), 0, dao.countOf());
        }
    }
}
