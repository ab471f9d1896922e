/*
 * Drives the home and commercial list screens opened from the home screen's icons under
 * Robolectric, with the located city written to preferences before each test. It checks rows,
 * paging, filters, sorting and day grouping against the houses `server` returns. `open` launches
 * home and clicks an icon, and `rows` reads each adapter item's title. `expectRows` polls until
 * the list matches and is visible, and `pickArea` waits for the screen's areas, then picks one
 * through `options` and `pick`. Expected times are built from today with `at` and `stamp`. Some
 * tests hold and release `server` so a reply comes late, then count calls to show a page is asked
 * for once and a late page is dropped.
 */
package com.minerix.a51paimaifang;

import static com.minerix.a51paimaifang.HomeTest.assertOpensDetail;
import static com.minerix.a51paimaifang.HomeTest.prefs;
import static com.minerix.a51paimaifang.HomeTest.showRow;
import static com.minerix.a51paimaifang.HomeTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The auctioning, upcoming and ended lists of homes and of commercial property, opened from the
 * home screen's icons by a user whose located city is Shanghai, against the stand-in's Shanghai houses.
 */
public class HouseListsTest extends AppHost {
    /**
     * Titles the rows show for the server's houses, numbered as their ids: tapping SH01, SH05,
     * SH09, SH12 or SH13 opens the detail of sh01, sh05, sh09, sh12 or sh13, and tests compare
     * these with each row's getTitle.
     */
    static final String SH01 = "[锦绣苑] 锦绣路100弄3号502室", SH02 = "[徐汇新城] 漕溪北路88弄5号1201室", SH03 = "[春申花园] 春申路1200弄18号",
            SH04 = "[陆家嘴花园] 东昌路255弄2号801室", SH05 = "[静安公寓] 江宁路500号1503室", SH06 = "[长风新村] 长风路350弄7号302室",
            SH07 = "[锦绣苑] 锦绣路100弄5号302室", SH08 = "[世纪公园小区] 花木路800弄12号1101室", SH09 = "[田林新村] 田林路200弄3号402室",
            SH10 = "[静安别墅] 延安中路900弄4号", SH11 = "张杨路1500号底层商铺", SH12 = "[徐汇商务大厦] 虹桥路168号1208室",
            SH13 = "闵北工业区华翔路2号厂房", SH14 = "[普陀科创园] 云岭东路89号7层";
    /**
     * Read from the app, so the expected header rows follow what it shows; the grouped lists in
     * these tests show all eight, DAYS[0] to DAYS[7], even when a day has no house, and DAYS[n]
     * holds the houses n days before today.
     */
    static final String[] DAYS = GlobalVariable.titleGroup;
    /** The area options for a user located in Shanghai: its districts after "选择区域". */
    static final List<String> SHANGHAI = Arrays.asList("选择区域", "黄浦区", "徐汇区", "长宁区", "静安区", "普陀区", "虹口区", "杨浦区",
            "闵行区", "宝山区", "嘉定区", "浦东新区", "金山区", "松江区", "青浦区", "奉贤区", "崇明区");

    /**
     * Runs before every test, so each screen reads Shanghai as the located city and the area
     * dialog must list exactly SHANGHAI.
     */
    @Before
    public void locatedInShanghai() {
        // commit writes synchronously, so the values are stored before launchHome runs.
        prefs().edit().putInt("gpsCityId", 1410).putString("gpsCityName", "上海").commit();
    }

    /**
     * Launches home, clicks the icon view and returns the activity that click started, typed as
     * cls.
     */
    static <T extends Activity> T open(int icon, Class<T> cls) {
        launchHome().findViewById(icon).performClick();
        return next(cls);
    }

    /** Every row of the list in order: day titles and house titles. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Day headers are adapter items too, so getCount counts them and their titles appear here
        // in place, between the houses of each day.
        for (int i = 0; i < list.getCount(); i++) out.add(((house_list_item) list.getItemAtPosition(i)).getTitle());
        return out;
    }

    static void expectRows(ListView list, String... rows) {
        List<String> want = Arrays.asList(rows);
        try {
            // Visibility is checked as well as order, because the no-result state hides the list
            // with GONE while its last rows can remain.
            waitFor("rows " + want, () -> rows(list).equals(want) && list.getVisibility() == View.VISIBLE);
        } catch (AssertionError e) {
            // On a timeout this shows the expected and actual rows side by side; if the rows did
            // match and only visibility failed, the original error is rethrown.
            assertEquals(want, rows(list));
            throw e;
        }
    }

    static void expectNoResult(Activity screen, ListView list) {
        // The no-result state is three things at once: its view visible, the list GONE and the
        // adapter empty.
        waitFor("the no-result view", () -> screen.findViewById(R.id.hl_no_result).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getCount());
    }

    /** What one row shows, found by its title. */
    static List<String> rowTexts(ListView list, String title) {
        // Takes the first row with that title; rowTexts collects the texts of the view showRow
        // builds for that position.
        return texts(showRow(list, rows(list).indexOf(title)));
    }

    /** "M月d日HH:mm" for a day counted from today, as the rows print times. */
    static String at(int day, String time) {
        // Month and day without zero padding, followed directly by the time with no space, such as
        // at(-1, "10:00") for yesterday's 10:00 text.
        return LocalDate.now().plusDays(day).format(DateTimeFormatter.ofPattern("M月d日")) + time;
    }

    static String stamp(int day, String time) {
        // Zero-padded year/month/day and a space before the time, the form tests write into a
        // house's startTime, editDate and endTime fields.
        return LocalDate.now().plusDays(day).format(DateTimeFormatter.ofPattern("yyyy/MM/dd ")) + time;
    }

    /** Opens the filter bar's area list once the screen has its areas, and picks one. */
    static void pickArea(Activity screen, String area) {
        // Clicking the area button before the screen has its area list would show no options, so
        // this polls the field by reflection until it is set.
        waitFor("the areas", () -> {
            try {
                // getDeclaredField looks only at the screen's own class, and get without
                // setAccessible needs the field to be reachable from this package.
                return screen.getClass().getDeclaredField("filterAreaList").get(screen) != null;
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test at once instead of leaving waitFor polling until
                // its timeout.
                throw new AssertionError(e);
            }
        });
        screen.findViewById(R.id.filter_bar_area).performClick();
        // Checks the whole option list in order, which also proves the located city from the
        // preferences chose the areas.
        assertEquals(SHANGHAI, options());
        pick(area);
        // The bar's title shows the picked option, including "选择区域" when the area filter is
        // cleared.
        assertEquals(area, ((TextView) screen.findViewById(R.id.fb_area_title)).getText().toString());
    }

    /** The options of the filter dialog that is showing. */
    static List<String> options() {
        // Runs the posted click work so the dialog exists and shows before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView options = dialog.findViewById(R.id.fm_filter_dlg);
        List<String> shown = new ArrayList<>();
        // Each option is an fmFilterItem whose getStrName is the text the dialog shows.
        for (int pos = 0; pos < options.getCount(); pos++) shown.add(((fmFilterItem) options.getItemAtPosition(pos)).getStrName());
        return shown;
    }

    /** Picks an option in the filter dialog that is showing, which then closes. */
    static void pick(String option) {
        // options() idles the looper and asserts a dialog is showing, and a missing option gives
        // index -1, which the next line fails with its name.
        int pos = options().indexOf(option);
        assertTrue("no option " + option, pos >= 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.fm_filter_dlg)).performItemClick(null, pos, pos);
        // Choosing an option dismisses the dialog before the next filter action.
        assertFalse(dialog.isShowing());
    }

    /** A copy of a stand-in house under a new id, titled by its building alone. */
    JSONObject copy(String of, String id, String building) throws Exception {
        // addCopy hands back the copy's JSON, so the puts here and the ones callers chain after
        // copy change that house; an empty communityName leaves the row title as the building
        // alone, without the bracketed part.
        return server.addCopy(of, id).put("buildingName", building).put("communityName", "");
    }

    @Test
    public void auctioningHomesPageAndFilterByAreaMetroAndSchool() throws Exception {
        // With the three originals sh01, sh02 and sh03 this makes 23 houses: a first page of 20,
        // then a second of 3.
        for (int i = 1; i <= 20; i++) server.addCopy("sh03", "sh03-" + i);
        HouseAuctioningActivity screen = open(R.id.house_auctioning, HouseAuctioningActivity.class);
        ListView list = screen.findViewById(R.id.house_list);
        waitFor("the first page", () -> list.getCount() == 20);
        // The three originals lead the list ahead of the 20 copies.
        assertEquals(Arrays.asList(SH01, SH02, SH03), rows(list).subList(0, 3));
        assertTrue(rowTexts(list, SH01).containsAll(Arrays.asList("浦东新区", "住宅", "7.0折", "限购", "税费各付", "可贷6成",
                "当前价:", "455.0万", "面积：89.5㎡", "单价：5.1万/㎡", "预计" + at(0, "20:00") + "结束", "地铁")));
        // Reaching the end asks for the next page; a third scroll past the last page only shows
        // the end-of-data toast.
        scrollToBottom(list);
        waitFor("the second page", () -> list.getCount() == 23);
        scrollToBottom(list);
        assertEquals("没有数据了.", lastToast());

        pickArea(screen, "徐汇区");
        expectRows(list, SH02);
        // Xuhui's only house, SH02, has no metro, so adding metro empties the list.
        screen.findViewById(R.id.filter_bar_metro).performClick();
        expectNoResult(screen, list);
        // Turning school on clears the area and unchecks metro, and SH02 is the only school house
        // here, copies included.
        screen.findViewById(R.id.filter_bar_school).performClick();
        expectRows(list, SH02);
        assertEquals("选择区域", ((TextView) screen.findViewById(R.id.fb_area_title)).getText().toString());
        assertChecked(screen, false, true);
        // An area pick unchecks school, leaving Pudong's SH01 alone.
        pickArea(screen, "浦东新区");
        expectRows(list, SH01);
        assertChecked(screen, false, false);
        tapRow(list, SH01);
        assertOpensDetail("sh01", 1);
        // SH01 has metro, so it stays when metro is added to Pudong.
        screen.findViewById(R.id.filter_bar_metro).performClick();
        expectRows(list, SH01);
        // Metro survives an area pick, unlike school: Xuhui with metro is empty and metro stays
        // checked.
        pickArea(screen, "徐汇区");
        expectNoResult(screen, list);
        assertChecked(screen, true, false);
        // Clearing the area leaves metro on its own, and SH01 is the only metro house among the
        // originals and copies.
        pickArea(screen, "选择区域");
        expectRows(list, SH01);
    }

    /** On a slow network: the next page still coming is not asked again, and a filter change drops it. */
    @Test
    public void auctioningAsksAComingPageOnceAndDropsItOnAFilterChange() throws Exception {
        for (int i = 1; i <= 20; i++) server.addCopy("sh03", "sh03-" + i);
        HouseAuctioningActivity screen = open(R.id.house_auctioning, HouseAuctioningActivity.class);
        ListView list = screen.findViewById(R.id.house_list);
        waitFor("the first page", () -> list.getCount() == 20);
        // Holding the server keeps the second page's reply from arriving while both scrolls and
        // the filter change happen.
        server.hold();
        scrollToBottom(list);
        // The second scroll comes while the page is still pending and must not send another
        // request.
        scrollToBottom(list);
        screen.findViewById(R.id.filter_bar_school).performClick();
        server.release();
        // Only SH02 shows, so the three rows of the late second page were dropped rather than
        // appended to the school result.
        expectRows(list, SH02);
        pickArea(screen, "浦东新区");
        expectRows(list, SH01);
        // Four requests: the first page, one for the second page despite two scrolls, the school
        // filter and the area pick.
        assertEquals(4, server.calls("fm/auctioningList"));
    }

    /** The filter bar's metro and school buttons show what the list is filtered by. */
    static void assertChecked(Activity screen, boolean metro, boolean school) {
        // Metro and school are CompoundButtons, so their checked state is what the bar shows.
        assertEquals(metro, ((CompoundButton) screen.findViewById(R.id.filter_bar_metro)).isChecked());
        assertEquals(school, ((CompoundButton) screen.findViewById(R.id.filter_bar_school)).isChecked());
    }

    @Test
    public void auctioningCommercialPagesAndFilters() throws Exception {
        // sh11 and its 19 copies fill the first page exactly, and sbc-x below becomes the 21st
        // house, the only one on the second page.
        for (int i = 1; i <= 19; i++) server.addCopy("sh11", "sh11-" + i);
        // Moves this copy into Xuhui and gives it metro, so it is the only commercial house
        // matching the area and metro filters.
        copy("sh11", "sbc-x", "漕溪北路1号商铺").put("countyId", 141002).put("countyName", "徐汇区").put("bemetro", 1);
        sbcAuctioningActivity screen = open(R.id.sbc_auctioning, sbcAuctioningActivity.class);
        ListView list = screen.findViewById(R.id.house_list);
        waitFor("the first page", () -> list.getCount() == 20);
        assertEquals(SH11, rows(list).get(0));
        scrollToBottom(list);
        waitFor("the second page", () -> list.getCount() == 21);
        scrollToBottom(list);
        assertEquals("没有数据了.", lastToast());

        pickArea(screen, "徐汇区");
        expectRows(list, "漕溪北路1号商铺");
        assertTrue(rowTexts(list, "漕溪北路1号商铺").containsAll(Arrays.asList("徐汇区", "商铺", "不限购", "当前价:", "600.0万")));
        screen.findViewById(R.id.filter_bar_metro).performClick();
        expectRows(list, "漕溪北路1号商铺");
        screen.findViewById(R.id.filter_bar_school).performClick();
        // School finds no commercial house, copies included, so the list shows the no-result
        // state.
        expectNoResult(screen, list);
        // Picking Xuhui again after the empty school result brings the row back.
        pickArea(screen, "徐汇区");
        expectRows(list, "漕溪北路1号商铺");
        tapRow(list, "漕溪北路1号商铺");
        assertOpensDetail("sbc-x", 2);
    }

    @Test
    public void upcomingHomesGroupByDayOnlineAndSortByStartTimeAndPrice() {
        HouseReadingActivity screen = open(R.id.house_newup, HouseReadingActivity.class);
        ListView online = screen.findViewById(R.id.house_list_onlinetime), time = screen.findViewById(R.id.house_list_starttime),
                price = screen.findViewById(R.id.house_list_price);
        // The online tab groups by day: SH04 today, SH05 yesterday, SH06 three days back and SH07
        // under DAYS[7], with every header shown even when its day is empty.
        expectRows(online, DAYS[0], SH04, DAYS[1], SH05, DAYS[2], DAYS[3], SH06, DAYS[4], DAYS[5], DAYS[6], DAYS[7], SH07);
        // Clicking a header row starts no activity, which the next lines check after idling the
        // looper.
        online.performItemClick(online.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());
        tapRow(online, SH05);
        assertOpensDetail("sh05", 6);

        // The start-time tab shows houses only, without headers, and hides the online list.
        screen.findViewById(R.id.sortbystarttime).performClick();
        expectRows(time, SH04, SH05, SH06, SH07);
        assertEquals(View.GONE, online.getVisibility());
        assertTrue(rowTexts(time, SH04).containsAll(Arrays.asList("起拍价:", "980.0万", "预计" + at(2, "10:00") + "开拍", "可贷7成")));
        assertTrue(rowTexts(time, SH05).containsAll(Arrays.asList("静安区", "公寓", "学区", "地铁", "面积：55.0㎡")));

        // Price sorting opens a dialog of two orders; low to high puts SH06 first and SH04 last,
        // and high to low gives the reverse.
        screen.findViewById(R.id.filter_bar_price).performClick();
        pick("从低到高");
        expectRows(price, SH06, SH05, SH07, SH04);
        assertEquals(View.GONE, time.getVisibility());
        screen.findViewById(R.id.filter_bar_price).performClick();
        pick("从高到低");
        expectRows(price, SH04, SH07, SH05, SH06);

        // Metro keeps SH04 and SH05 only, and a later price pick keeps metro checked.
        screen.findViewById(R.id.filter_bar_metro).performClick();
        expectRows(price, SH04, SH05);
        screen.findViewById(R.id.filter_bar_price).performClick();
        pick("从低到高");
        expectRows(price, SH05, SH04);
        assertChecked(screen, true, false);
        // Back on the online tab the metro filter still holds, so only SH04 and SH05 remain under
        // their headers.
        screen.findViewById(R.id.sortbyonline).performClick();
        expectRows(online, DAYS[0], SH04, DAYS[1], SH05, DAYS[2], DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]);
        // School unchecks metro and leaves SH05, the one school house here.
        screen.findViewById(R.id.filter_bar_school).performClick();
        expectRows(online, DAYS[0], DAYS[1], SH05, DAYS[2], DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]);
        // The area pick drops school, so Pudong shows SH04 and SH07, whatever their metro or
        // school flags.
        pickArea(screen, "浦东新区");
        expectRows(online, DAYS[0], SH04, DAYS[1], DAYS[2], DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7], SH07);
        screen.findViewById(R.id.sortbystarttime).performClick();
        expectRows(time, SH04, SH07);
    }

    @Test
    public void upcomingOnlineTabPagesIntoItsDayGroupsWhichCutAtMidnight() throws Exception {
        // sh05 and its 16 copies give 17 SH05 rows; the four dated copies below bring the houses
        // to 24, so the first page is 20 houses plus the 8 headers and the second page adds 4.
        for (int i = 1; i <= 16; i++) server.addCopy("sh05", "sh05-" + i);
        // Edit dates at 00:00 and 23:59 land at the edges of a day, checking that a house goes
        // into the group of its calendar day, not of the last 24 hours.
        copy("sh05", "d0", "今日零点").put("editDate", stamp(0, "00:00"));
        copy("sh05", "d1", "昨日深夜").put("editDate", stamp(-1, "23:59"));
        copy("sh05", "d6", "六天前零点").put("editDate", stamp(-6, "00:00"));
        copy("sh05", "d7", "七天前深夜").put("editDate", stamp(-7, "23:59"));
        HouseReadingActivity screen = open(R.id.house_newup, HouseReadingActivity.class);
        ListView online = screen.findViewById(R.id.house_list_onlinetime);
        waitFor("the first page", () -> online.getCount() == 8 + 20);
        scrollToBottom(online);
        waitFor("the second page", () -> online.getCount() == 8 + 24);
        List<String> want = new ArrayList<>(Arrays.asList(DAYS[0], SH04, "今日零点", DAYS[1], "昨日深夜"));
        for (int i = 0; i < 17; i++) want.add(SH05);
        want.addAll(Arrays.asList(DAYS[2], DAYS[3], SH06, DAYS[4], DAYS[5], DAYS[6], "六天前零点", DAYS[7], "七天前深夜", SH07));
        expectRows(online, want.toArray(new String[0]));
        HashSet<String> ids = new HashSet<>();
        // Header rows add one shared id value to the set, so 25 means the 24 houses each appear
        // once across both pages.
        for (int i = 0; i < online.getCount(); i++) ids.add(((house_list_item) online.getItemAtPosition(i)).getFzID());
        assertEquals(1 + 24, ids.size());
        scrollToBottom(online);
        assertEquals("没有数据了.", lastToast());
    }

    @Test
    public void upcomingCommercialGroupsAndSortsAndTheSchoolFilterSortsLowPricesFirst() throws Exception {
        // Two school copies of sh12 are added: A in Pudong, starting tomorrow at 09:30 and edited
        // today, and B keeping sh12's dates.
        final String A = "张江路1号办公楼", B = "虹桥路2号办公楼";
        copy("sh12", "sbr-a", A).put("countyId", 141011).put("countyName", "浦东新区").put("startPrice", 500).put("school", 1)
                .put("startTime", stamp(1, "09:30")).put("editDate", stamp(0, "09:00"));
        copy("sh12", "sbr-b", B).put("startPrice", 700).put("school", 1);
        sbcReadingActivity screen = open(R.id.sbc_newup, sbcReadingActivity.class);
        ListView online = screen.findViewById(R.id.house_list_onlinetime), time = screen.findViewById(R.id.house_list_starttime),
                price = screen.findViewById(R.id.house_list_price);
        // B keeps sh12's edit date, so both sit under DAYS[2], while A is under today.
        expectRows(online, DAYS[0], A, DAYS[1], DAYS[2], SH12, B, DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]);
        screen.findViewById(R.id.sortbystarttime).performClick();
        // A starts tomorrow and so comes first.
        expectRows(time, A, SH12, B);
        assertTrue(rowTexts(time, A).contains("预计" + at(1, "09:30") + "开拍"));
        screen.findViewById(R.id.filter_bar_price).performClick();
        pick("从低到高");
        // A at 500 and B at 700 both sort below sh12's own start price.
        expectRows(price, A, B, SH12);
        screen.findViewById(R.id.filter_bar_price).performClick();
        pick("从高到低");
        expectRows(price, SH12, B, A);
        tapRow(price, SH12);
        assertOpensDetail("sh12", 3);
        // The list was high to low, yet the school result comes low to high, A before B.
        screen.findViewById(R.id.filter_bar_school).performClick();
        expectRows(price, A, B);
        // The area pick drops school, and Xuhui holds B and SH12, again in ascending price.
        pickArea(screen, "徐汇区");
        expectRows(price, B, SH12);
        screen.findViewById(R.id.filter_bar_metro).performClick();
        expectNoResult(screen, price);
    }

    @Test
    public void endedHomesGroupSoldAndFailedByDayAndListPausedStoppedWithdrawn() throws Exception {
        // Two copies of sh10 with status codes 7 and 5 go to the paused tab, ending two and six
        // days ago.
        copy("sh10", "w7", "撤拍之家").put("statusCode", 7).put("endTime", stamp(-2, "15:00"));
        copy("sh10", "s5", "中止之家").put("statusCode", 5).put("endTime", stamp(-6, "15:00"));
        // Copies of sh08 ending today at 00:00, yesterday at 23:59 and seven days back at 23:59
        // check the midnight cut of the ended groups.
        copy("sh08", "e0", "今日零点").put("endTime", stamp(0, "00:00"));
        copy("sh08", "e1", "昨日深夜").put("endTime", stamp(-1, "23:59"));
        copy("sh08", "e7", "七天前深夜").put("endTime", stamp(-7, "23:59"));
        HouseOveredActivity screen = open(R.id.house_ended, HouseOveredActivity.class);
        ListView sold = screen.findViewById(R.id.house_list_with36), paused = screen.findViewById(R.id.house_list_with457);
        // Within a day the later end comes first: the 23:59 copy is above SH08, which ended
        // yesterday at 10:00.
        expectRows(sold, DAYS[0], "今日零点", DAYS[1], "昨日深夜", SH08, DAYS[2], SH09, DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7], "七天前深夜");
        assertTrue(rowTexts(sold, SH08).containsAll(Arrays.asList("成交价:", "1288.0万", "溢价率\n17%", "竞拍人：8人", "总出价：46次",
                "于" + at(-1, "10:00") + "成交")));
        assertTrue(rowTexts(sold, SH09).containsAll(Arrays.asList("起拍价:", "300.0万", "已流拍", "于" + at(-2, "10:00") + "流拍")));
        sold.performItemClick(sold.getChildAt(0), 0, 0);
        tapRow(sold, SH09);
        assertOpensDetail("sh09", 1);

        screen.findViewById(R.id.statuswith457).performClick();
        // The paused tab has no day headers and orders by end time, latest first: two, four, then
        // six days ago.
        expectRows(paused, "撤拍之家", SH10, "中止之家");
        assertEquals(View.GONE, sold.getVisibility());
        assertTrue(rowTexts(paused, SH10).containsAll(Arrays.asList("已暂缓", "于" + at(-4, "10:00") + "暂缓", "起拍价:", "4200.0万")));
        assertTrue(rowTexts(paused, "撤拍之家").containsAll(Arrays.asList("已撤拍", "于" + at(-2, "15:00") + "撤拍")));
        assertTrue(rowTexts(paused, "中止之家").containsAll(Arrays.asList("已中止", "于" + at(-6, "15:00") + "中止")));

        // All three paused houses are in Jing'an, since the copies keep sh10's county, so the list
        // is unchanged.
        pickArea(screen, "静安区");
        expectRows(paused, "撤拍之家", SH10, "中止之家");
        // The area carries over to the sold tab, which has no Jing'an house.
        screen.findViewById(R.id.statuswith36).performClick();
        expectNoResult(screen, sold);
        pickArea(screen, "徐汇区");
        expectRows(sold, DAYS[0], DAYS[1], DAYS[2], SH09, DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]);
    }

    /** A tab's page that comes back after the user has left the tab goes into no other tab. */
    @Test
    public void endedTabLeftWhileItsPageIsComing() {
        HouseOveredActivity screen = open(R.id.house_ended, HouseOveredActivity.class);
        ListView sold = screen.findViewById(R.id.house_list_with36), paused = screen.findViewById(R.id.house_list_with457);
        String[] soldRows = {DAYS[0], DAYS[1], SH08, DAYS[2], SH09, DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]};
        expectRows(sold, soldRows);
        // While held, both tab switches send requests whose replies come after the user is back on
        // the sold tab.
        server.hold();
        screen.findViewById(R.id.statuswith457).performClick();
        screen.findViewById(R.id.statuswith36).performClick();
        server.release();
        screen.findViewById(R.id.statuswith457).performClick();
        // The paused tab shows only SH10, this test's sole paused house, and the sold tab below
        // still holds its own rows.
        expectRows(paused, SH10);
        screen.findViewById(R.id.statuswith36).performClick();
        expectRows(sold, soldRows);
    }

    /** Back on the screen after the followed areas changed, an area picked before the areas are reloaded crashes nothing. */
    @Test
    public void endedAreaPickedBeforeTheAreasAreReloaded() {
        HouseOveredActivity screen = open(R.id.house_ended, HouseOveredActivity.class);
        ListView sold = screen.findViewById(R.id.house_list_with36);
        pickArea(screen, "徐汇区");
        expectRows(sold, DAYS[0], DAYS[1], DAYS[2], SH09, DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]);
        // Marks every page to refresh before resuming the screen.
        Arrays.fill(GlobalVariable.beRefreshPage, true); // as following or dropping an area does
        server.hold();
        // With the server held, the resume starts reloading the areas, and the pick below happens
        // before that reply comes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        screen.findViewById(R.id.filter_bar_area).performClick();
        pick("浦东新区");
        server.release();
        // filter_county_list holds more than one entry once the reload reply is taken in, after
        // which a normal area pick must work.
        waitFor("the areas again", () -> screen.filter_county_list.length > 1);
        pickArea(screen, "徐汇区");
        expectRows(sold, DAYS[0], DAYS[1], DAYS[2], SH09, DAYS[3], DAYS[4], DAYS[5], DAYS[6], DAYS[7]);
    }

    @Test
    public void endedCommercialGroupsByDayAndPagesTheStoppedTab() throws Exception {
        // sh13 and its 20 copies make 21 paused houses: a first page of 20 and a second page of
        // one.
        for (int i = 1; i <= 20; i++) server.addCopy("sh13", "sh13-" + i);
        sbcOveredActivity screen = open(R.id.sbc_ended, sbcOveredActivity.class);
        ListView sold = screen.findViewById(R.id.house_list_with36), paused = screen.findViewById(R.id.house_list_with457);
        // SH14 ended four days ago, so it sits under DAYS[4].
        expectRows(sold, DAYS[0], DAYS[1], DAYS[2], DAYS[3], DAYS[4], SH14, DAYS[5], DAYS[6], DAYS[7]);
        assertTrue(rowTexts(sold, SH14).containsAll(Arrays.asList("成交价:", "2150.0万", "溢价率\n2%", "于" + at(-4, "10:00") + "成交")));

        screen.findViewById(R.id.statuswith457).performClick();
        waitFor("the first page", () -> paused.getCount() == 20);
        assertTrue(rowTexts(paused, SH13).containsAll(Arrays.asList("已中止", "工业厂房", "于" + at(-5, "10:00") + "中止")));
        scrollToBottom(paused);
        waitFor("the second page", () -> paused.getCount() == 21);
        scrollToBottom(paused);
        assertEquals("没有数据了.", lastToast());
        tapRow(paused, SH13);
        assertOpensDetail("sh13", 4);
    }
}
