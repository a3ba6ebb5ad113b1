package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The contribution helpers' rules. */
public class ContributeUtilTest {

    @Test
    public void theTextFilterDropsCharactersTheServerCannotKeep() {
        assertEquals("地图ab\n\nc", ContributeUtil.filterText("  地图a\uD83D\uDE00b\r\n\n \n\nc \n"));
        // a lone half of a pair goes too; single line breaks stay
        assertEquals("a\nb", ContributeUtil.filterText("a\uD83D\nb"));
        assertNull(ContributeUtil.filterText(null));
    }
}
