package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** fzUtils' rules under every list row: the row parsed from a HouseRow, its time text, the focus list sent, the day cut-offs. */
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
    public void timeTextNamesTheStartForUpcomingAndTheEndForEveryOtherStatus() {
        String start = "2024/01/02 10:00", end = "2024/11/30 09:05";
        assertEquals("预计11月30日09:05结束", util.timeInfoStr(1, start, end));
        assertEquals("预计1月2日10:00开拍", util.timeInfoStr(2, start, end));
        assertEquals(Arrays.asList("于11月30日09:05成交", "于11月30日09:05暂缓", "于11月30日09:05中止", "于11月30日09:05流拍", "于11月30日09:05撤拍"),
                Arrays.asList(util.timeInfoStr(3, start, end), util.timeInfoStr(4, start, end), util.timeInfoStr(5, start, end),
                        util.timeInfoStr(6, start, end), util.timeInfoStr(7, start, end)));
        assertEquals("", util.timeInfoStr(8, start, end));
    }

    @Test
    public void hliJsonTurnsAHouseRowIntoWhatTheRowShows() throws Exception {
        house_list_item sold = util.hliJson(row());
        assertEquals("x1", sold.getFzID());
        assertEquals("-- 折", sold.getDiscountRate());
        assertEquals("不限购", sold.getPuchaseLimit());
        assertTrue(sold.isIshschool());
        assertFalse(sold.isIshmetro());
        assertEquals("花木路1号", sold.getTitle());
        assertEquals("成交价:", sold.getPrice_flag());
        assertEquals("1288.0万", sold.getPrice_value());
        assertEquals("溢价率\n0%", sold.getYjl_status());
        assertEquals("竞拍人：8人", sold.getPp_left());
        assertEquals("总出价：46次", sold.getPp_right());
        assertEquals("于5月7日09:05成交", sold.getTimeInfo());
        assertEquals(5, sold.getBuildingType());
        assertEquals(1, sold.getLoantype());

        house_list_item upcoming = util.hliJson(row().put("statusCode", 2).put("discountRate", 7.3).put("puchaseLimit", 1).put("ccode", "1410-141011-0")
                .put("communityName", "世纪公园").put("bemetro", 1).put("yijialv", 17));
        assertEquals("7.3折", upcoming.getDiscountRate());
        assertEquals("限购", upcoming.getPuchaseLimit());
        assertFalse(upcoming.isIshschool());
        assertTrue(upcoming.isIshmetro());
        assertEquals("[世纪公园] 花木路1号", upcoming.getTitle());
        assertEquals("起拍价:", upcoming.getPrice_flag());
        assertEquals("1100.0万", upcoming.getPrice_value());
        assertEquals("", upcoming.getYjl_status());
        assertEquals("面积：140.0㎡", upcoming.getPp_left());
        assertEquals("单价：9.2万/㎡", upcoming.getPp_right());
        assertEquals("预计5月6日10:00开拍", upcoming.getTimeInfo());

        assertEquals("溢价率\n17%", util.hliJson(row().put("yijialv", 17)).getYjl_status());
        assertEquals("N/A", util.hliJson(row().put("puchaseLimit", 0)).getPuchaseLimit());
        assertFalse(util.hliJson(row().put("ccode", "1410-1")).isIshschool());
        JSONObject noEnd = row();
        noEnd.remove("endTime");
        assertNull(util.hliJson(noEnd));
    }

    @Test
    public void dayTitlesAreEmptyRowsUnderTheTitleFlag() {
        house_list_item title = util.getGroupTitleItem("一天前");
        assertEquals(GlobalVariable.hGroupTitleFlag, title.getFzID());
        assertEquals("一天前", title.getTitle());
        assertEquals(8, GlobalVariable.titleGroup.length);
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        long now = System.currentTimeMillis();
        assertEquals(day.format(new Date(now)), util.deltaDay(0));
        assertEquals(day.format(new Date(now - 7 * 86400000L)), util.deltaDay(-7));
    }
}
