/*
 * Exercises the DAOs for files imported from the device and for the collect and command stores,
 * each built on Robolectric's application context. Each test saves entities and reads them back
 * through the DAO's finders. It also checks how toMCResources turns them into the McResources the
 * app lists, with a fixed base type id and the isLocal flag. The tests rely on starting from empty
 * tables, since they read the first row of listAll, findTextures and loadCollects.
 */
package com.selbezo.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selbezo.model.entity.command.CommandEntity;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.McResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The files imported from the device (skins, textures, scripts, add-ons) and the float window's stores. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void importedSkinsAreFoundByNameAndShownAsLocalResources() {
        LocalSkinDao dao = new LocalSkinDao(context);
        LocalSkin skin = new LocalSkin();
        skin.setName("steve.png");
        skin.setAddress("/sdcard/steve.png");
        skin.setEncryptType(0);
        // save is expected to assign the id that findByName returns below.
        dao.save(skin);

        LocalSkin found = dao.findByName("steve.png");
        // updateSex reports one changed row for the id, and the new value must show through the
        // converted resource.
        assertEquals(1, dao.updateSex(found.getId(), "girl"));
        // get(0) is the skin saved above, since the table holds only that row.
        McResources r = dao.listAll().get(0).toMCResources();
        // A converted skin carries base type 102 and keeps the row's id, address and sex, with
        // isLocal set and a database time filled in.
        assertEquals(Integer.valueOf(102), r.getBaseTypeId());
        assertEquals(found.getId(), r.getId());
        assertEquals("/sdcard/steve.png", r.getAddress());
        assertEquals("girl", r.getSex());
        assertTrue(r.isLocal);
        assertNotNull(r.getDatabaseTime());

        // deleteByIds takes a set of ids and reports true here, after which the name lookup
        // returns null rather than throwing.
        assertTrue(dao.deleteByIds(new HashSet<Long>(Collections.singleton(found.getId()))));
        assertNull(dao.findByName("steve.png"));
    }

    @Test
    public void importedTexturesGetTheirTimesOnceAndAreFoundByRemark() throws Exception {
        LocalTextureDao dao = new LocalTextureDao(context);
        LocalTexture texture = new LocalTexture();
        texture.setName("stone.zip");
        texture.setRemark("4,0.15");
        dao.save(texture);
        // The first save stamps the create time, and the 2 ms sleep makes any time taken on the
        // second save strictly later.
        long created = dao.findByName("stone.zip").toMCResources().getCreateTime();
        Thread.sleep(2);
        dao.save(texture);
        McResources r = dao.findTextures().get(0).toMCResources();
        // Saving the same object again keeps the create time but moves the publish time past it,
        // so the create time is set once and the publish time on a later save.
        assertEquals(created, r.getCreateTime());
        assertTrue(r.getPublishTime() > created);
        // Textures convert with base type 104, and an encrypt type that was never set reads back
        // as 0.
        assertEquals(Integer.valueOf(104), r.getBaseTypeId());
        assertEquals(Integer.valueOf(0), dao.findByName("stone.zip").getEncryptType());
    }

    @Test
    public void scriptsAreStampedFoundByPathAndListedWhenLocal() {
        JsItemDao dao = new JsItemDao(context);
        JsItem local = new JsItem();
        local.setFullName("/sdcard/mctools/scripts/fly.js");
        local.setTitle("fly");
        local.setLocal(true);
        // Both insert and save add a row here, and only the first row is flagged local.
        dao.insert(local);
        JsItem forum = new JsItem();
        forum.setFullName("/sdcard/forum.js");
        dao.save(forum);

        // findByPath matches the stored full name.
        JsItem found = dao.findByPath("/sdcard/mctools/scripts/fly.js");
        assertEquals("fly", found.toMCResources().getTitle());
        assertEquals(2, dao.getAll().size());
        List<JsItem> locals = dao.getLocalJsItems();
        // getLocalJsItems filters on the local flag, so the forum script is left out even though
        // getAll counts both.
        assertEquals(1, locals.size());
        assertEquals(found.getId(), locals.get(0).getId());
    }

    @Test
    public void aScriptWithoutTimesIsStillShownAsAResource() {
        // toMCResources must cope with a script that was never saved, giving publish time 0 rather
        // than failing on unset times.
        assertEquals(0, new JsItem().toMCResources().getPublishTime());
    }

    @Test
    public void addonsAreFoundByPackAndClearedTogether() {
        AddonItemDao dao = new AddonItemDao(context);
        AddonItem addon = new AddonItem();
        // The id is set by hand, so findById(5L) finds this row.
        addon.setId(5L);
        addon.setName("Guns");
        addon.setAddonPackId("pack-1");
        addon.setAddonPackVersion("1.0.0");
        dao.save(addon);
        // save stamps a database time, and the check only requires it to be above 1.
        assertTrue(dao.findById(5L).getDatabaseTime() > 1);
        assertEquals("Guns", dao.findByPackIdAndVersion("pack-1", "1.0.0").getName());
        // Both pack id and version must match, so another version of the same pack gives null.
        assertNull(dao.findByPackIdAndVersion("pack-1", "2.0.0"));
        dao.deleteAll();
        assertNull(dao.findByName("Guns"));
    }

    @Test
    public void collectedItemsAndCustomCommandsAreKeptInOrder() {
        CollectDatabase collect = new CollectDatabase(context);
        // Adds three items, with item ids and create times both 1, 2 and 3.
        for (int id = 1; id <= 3; id++) {
            ItemCollect item = new ItemCollect();
            item.setItemId(id);
            item.setCreateTime(id);
            collect.addCollect(item);
        }
        List<ItemCollect> items = collect.loadCollects();
        assertEquals(3, items.size());
        // Whichever way loadCollects orders by time, removing its first entry leaves item 2 at the
        // head. With ascending times item 1 goes, and with descending times item 3 goes.
        collect.removeCollects(Collections.singleton(items.get(0).getId()));
        assertEquals(2, collect.loadCollects().get(0).getItemId());

        ItemCollect same = new ItemCollect();
        same.setItemId(2);
        // contains relies on ItemCollect.equals. A fresh object with item id 2 counts as equal
        // while its ext1 is unset, but not once ext1 holds a value the stored row lacks.
        assertTrue(collect.loadCollects().contains(same));
        same.setExt1("9, 3");
        assertFalse(collect.loadCollects().contains(same));

        CommandDao commands = new CommandDao(context);
        // The last two arguments are empty strings, and the second command below has a null
        // description.
        commands.insert(new CommandEntity("day", "/time set day", "sets the time", "1", "", ""));
        commands.insert(new CommandEntity("rain", "/weather rain", null, "2", "", ""));
        List<CommandEntity> all = commands.queryAll();
        // queryAll lists the first inserted command first.
        assertEquals("sets the time", all.get(0).desc);
        commands.delete(all.get(0).id);
        // delete takes the entity's id field, after which the remaining command heads the list.
        assertEquals("rain", commands.queryAll().get(0).name);
    }
}
