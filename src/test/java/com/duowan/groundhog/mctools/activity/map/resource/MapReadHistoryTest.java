package com.duowan.groundhog.mctools.activity.map.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The maps the user has opened: kept in the local database and marked as read in the map lists. */
@RunWith(RobolectricTestRunner.class)
public class MapReadHistoryTest {

    @Test
    public void anOpenedMapIsKeptAndReadBackFromTheDatabase() {
        MapReadHistory history = new MapReadHistory();
        assertEquals(";", history.getRecords());
        history.saveRecord("空岛生存");
        assertEquals(";空岛生存;", history.getRecords());

        history.saveRecord("城堡");
        String records = new MapReadHistory().getRecords();
        assertTrue(records, records.contains(";城堡;") && records.contains(";空岛生存;"));
    }
}
