package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The contribution helpers' rules. */
public class ContributeUtilTest {

    @Test
    public void theTextFilterDropsCharactersTheServerCannotKeep() {
        assertEquals("地图ab\n", ContributeUtil.filterText("地图a\uD83D\uDE00b\n"));
        // a lone half of a pair goes too
        assertEquals("ab", ContributeUtil.filterText("a\uD83Db"));
        assertNull(ContributeUtil.filterText(null));
    }
}
