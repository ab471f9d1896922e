/*
 * Unit tests of fzUtils under Robolectric: hliJson turns one row's JSON into a house_list_item and
 * timeInfoStr builds a row's time text. row() builds a complete row, and each case changes or
 * removes one field to show how hliJson shows missing rates and limits, decides the school flag
 * from ccode, or rejects the row.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fzUtils' rules under every list row: the row parsed from a HouseRow and its time text. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    final fzUtils util = new fzUtils();

    static JSONObject row() throws Exception {
        return new JSONObject().put("fzID", "x1").put("statusCode", 3).put("ccode", "1410-141011-1").put("discountRate", 0)
                .put("thumb", "http://127.0.0.1/t.jpg").put("puchaseLimit", 2).put("taxesName", "买方全包").put("bTypeName", "别墅")
                .put("LoanText", "可贷6成").put("canLoan", 1).put("countyName", "浦东新区").put("bemetro", 0).put("communityName", "")
                .put("buildingName", "花木路1号").put("currentPrice", 1288.04).put("startPrice", 1100).put("yijialv", JSONObject.NULL)
                .put("areaSize", 140).put("unitPrice", 9.2).put("competePersons", 8).put("callTimes", 46)
                .put("startTime", "2024/05/06 10:00").put("endTime", "2024/05/07 09:05").put("buildingType", 5);
    }

    @Test
    public void timeTextIsEmptyForAnUnknownStatus() {
        // Status 8 has no time text, unlike the statuses 2, 3, 5, 6 and 7 the list tests use.
        assertEquals("", util.timeInfoStr(8, "2024/01/02 10:00", "2024/11/30 09:05"));
    }

    @Test
    public void hliJsonShowsMissingRatesAndLimitsAndDropsARowWithoutAnEnd() throws Exception {
        house_list_item sold = util.hliJson(row());
        // A zero discount rate shows as dashes instead of a rate.
        assertEquals("-- 折", sold.getDiscountRate());
        // A null premium rate on a status 3 row shows as 0%.
        assertEquals("溢价率\n0%", sold.getYjl_status());
        assertTrue(sold.isIshschool());
        // With status 2 the premium text is empty.
        assertEquals("", util.hliJson(row().put("statusCode", 2)).getYjl_status());
        assertEquals("N/A", util.hliJson(row().put("puchaseLimit", 0)).getPuchaseLimit());
        // The full three-part ccode of row() gives a school house, while a two-part ccode does
        // not.
        assertFalse(util.hliJson(row().put("ccode", "1410-1")).isIshschool());
        JSONObject noEnd = row();
        noEnd.remove("endTime");
        // Without endTime no item is built, so callers of hliJson must handle null.
        assertNull(util.hliJson(noEnd));
    }
}
