/*
 * Drives the area-following screen with Robolectric against the test server held in `server`.
 * Helpers open the screen from the person page, pick a province, city and county in the selection
 * dialog, and submit or cancel rows. They also hand a location fix to the screen's listener and
 * read back the followed areas and the house id prefixes the home list loads. `alertText()` reads
 * the alert on show, and tests call it after each step so the next check sees only the next alert.
 */
package com.minerix.a51paimaifang;

import static com.minerix.a51paimaifang.PersonTest.alertText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.location.AMapLocation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FocusTest extends AppHost {

    /**
     * Searches the list by item equality and clicks the first match; a name that is not offered
     * fails the test instead of being skipped.
     */
    static void pick(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i))) {
                // The row view comes from the adapter rather than the list's children, so rows
                // outside the visible area can still be clicked; the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(name + " not offered");
    }

    /** Picks an area in the focus dialog and submits it. */
    static void add(PersonFocurActivity focur, String province, String city, String county) {
        choose(focur, province, city, county);
        focur.findViewById(R.id.pcc_btn).performClick();
    }

    /** Picks an area in the focus dialog. */
    static void choose(PersonFocurActivity focur, String province, String city, String county) {
        focur.findViewById(R.id.show_sel_dlg).performClick();
        // Assumes the dialog opened by the click above is the latest one shown.
        Dialog d = ShadowDialog.getLatestDialog();
        pick(d.findViewById(R.id.fpcc_province_list), province);
        pick(d.findViewById(R.id.fpcc_city_list), city);
        pick(d.findViewById(R.id.fpcc_county_list), county);
        // Runs the work the three clicks posted, so a following submit or read sees the picked
        // area.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PersonFocurActivity openFocus(String account) {
        // The alert raised by login is read off here so it is not mistaken for a reply from the
        // focus screen.
        PersonActivity person = PersonTest.login(account);
        alertText();
        person.findViewById(R.id.psn_my_focur).performClick();
        return next(PersonFocurActivity.class);
    }

    /**
     * Builds the view for `row` from the followed list's adapter and taps its cancel button; row 0
     * is the top row, which after successive adds holds the newest area.
     */
    static void cancel(PersonFocurActivity focur, int row) {
        ((ListView) focur.findViewById(R.id.existed_focur_list)).getAdapter().getView(row, null, null)
                .findViewById(R.id.pcc_cancel_btn).performClick();
    }

    /** Stands in for AMap: hands a fix in the given city to the listener the screen gave its location client. */
    static void autoLocate(PersonFocurActivity focur, String city) {
        // Grants fine location before the auto-locate button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        focur.findViewById(R.id.show_sel_dlg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fpcc_auto_location).performClick();
        // The listener is set by the screen itself, so the fix can only be delivered once the
        // screen has created its location client.
        waitFor("the location client", () -> focur.mLocationListener != null);
        focur.mLocationListener.onLocationChanged(locatedIn(city));
    }

    static AMapLocation locatedIn(String city) {
        // Error code 0 and the coordinates stay the same in every fix; only the city differs
        // between calls.
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setCity(city);
        fix.setLongitude(114.06);
        fix.setLatitude(22.54);
        return fix;
    }

    static List<String> areas(PersonFocurActivity focur) {
        ListView list = focur.findViewById(R.id.existed_focur_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            focur_existed_item f = (focur_existed_item) list.getItemAtPosition(i);
            // Joins each row's names with "、", keeping list order.
            out.add(f.getsProvince() + "、" + f.getsCity() + "、" + f.getsCounty());
        }
        return out;
    }

    /** Brings the home screen back to the front and lists the prefixes of the house ids it loads. */
    static List<String> homeHouses(MainActivity home, int count) {
        // Resuming the home screen makes it load again; position 0 is not a house row, so `count`
        // houses means `1 + count` items and the loop starts at 1.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        ListView list = home.findViewById(R.id.house_list);
        waitFor(count + " houses", () -> list.getCount() == 1 + count);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++) {
            // Keeps the first two characters of each house id, once each, in first-seen order.
            String p = ((house_list_item) list.getItemAtPosition(i)).getFzID().substring(0, 2);
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    @Test
    public void addedLocatedAndRemovedAreasChangeTheHomeList() {
        MainActivity home = launchHome();
        PersonActivity person = PersonTest.login(home, "hank");
        alertText();
        person.findViewById(R.id.psn_my_focur).performClick();
        PersonFocurActivity focur = next(PersonFocurActivity.class);

        add(focur, "北京", "北京", "全部");
        assertEquals("关注成功.", alertText());
        autoLocate(focur, "深圳市");
        // The fix says "深圳市", and the selector is expected to show it as 广东 / 深圳 / 全部 before it is
        // submitted.
        waitFor("the located city", () -> texts(focur.findViewById(R.id.show_sel_dlg)).equals(Arrays.asList("广东", "深圳", "全部")));
        focur.findViewById(R.id.pcc_btn).performClick();
        assertEquals("关注成功.", alertText());
        add(focur, "浙江", "杭州", "西湖区");
        assertEquals("关注成功.", alertText());
        // Newest area first: the last added is row 0.
        assertEquals(Arrays.asList("浙江、杭州、西湖区", "广东、深圳、全部", "北京、北京、全部"), areas(focur));
        assertEquals(1710, focur.getSharedPreferences(GlobalVariable.g_local_cache, Context.MODE_PRIVATE).getInt("gpsCityId", 0));
        assertEquals(Arrays.asList("bj", "hz"), homeHouses(home, 10));

        // Row 2 is 北京, the oldest area; afterwards the home list loads 3 houses, all with prefix
        // hz.
        cancel(focur, 2);
        assertEquals("已取消关注.", alertText());
        assertEquals(Arrays.asList("浙江、杭州、西湖区", "广东、深圳、全部"), areas(focur));
        assertEquals(Arrays.asList("hz"), homeHouses(home, 3));
    }

    @Test
    public void aWholeCityOverItsCountyAndDuplicatesAreRefused() {
        // A whole city is refused while a county inside it is followed, the same county is refused
        // as a duplicate, and the list keeps the one area.
        PersonFocurActivity focur = openFocus("ivy");
        add(focur, "上海", "上海", "徐汇区");
        assertEquals("关注成功.", alertText());
        add(focur, "上海", "上海", "全部");
        assertEquals("关注地区中已包含【上海】，需先取消关注!", alertText());
        add(focur, "上海", "上海", "徐汇区");
        assertEquals("所选地区已关注，不需重复提交！", alertText());
        assertEquals(Arrays.asList("上海、上海、徐汇区"), areas(focur));
    }

    @Test
    public void theAreaSentIsFollowedOnceWhatEverIsPickedOrTappedWhileItGoes() {
        PersonFocurActivity focur = openFocus("quinn");
        // Replies are held while a second area is picked, and the area followed is still the one
        // that was sent.
        server.hold();
        add(focur, "北京", "北京", "全部");
        choose(focur, "浙江", "杭州", "西湖区");
        server.release();
        assertEquals("关注成功.", alertText());
        assertEquals(Arrays.asList("北京、北京、全部"), areas(focur));

        add(focur, "上海", "上海", "全部");
        PersonListsTest.queued(focur.handler, 4);
        server.hold();
        // A second submit of the same area while the reply is held; after both replies the list
        // holds 上海 once.
        focur.findViewById(R.id.pcc_btn).performClick();
        assertEquals("关注成功.", alertText());
        server.release();
        PersonListsTest.queued(focur.handler, 4);
        assertEquals("关注成功.", alertText());
        assertEquals(Arrays.asList("上海、上海、全部", "北京、北京、全部"), areas(focur));
    }

    @Test
    public void repliesReachTheAreasTappedAndNotAClosedScreen() {
        PersonFocurActivity focur = openFocus("rosa");
        add(focur, "北京", "北京", "全部");
        alertText();
        add(focur, "浙江", "杭州", "西湖区");
        alertText();
        add(focur, "上海", "上海", "全部");
        alertText();
        // Two rows are cancelled one after the other; when both replies arrive only 北京 is left, so
        // each reply removes the area that was tapped and not whatever row 1 holds by then.
        cancel(focur, 0);
        PersonListsTest.queued(focur.handler, 2);
        cancel(focur, 1);
        waitFor("both cancelled", () -> areas(focur).size() == 1);
        assertEquals(Arrays.asList("北京、北京、全部"), areas(focur));
        alertText();

        server.hold();
        add(focur, "上海", "上海", "徐汇区");
        // The screen is destroyed while the add reply is held; after release, no alert is on show.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(focur);
        server.release();
        PersonListsTest.queued(focur.handler, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PersonTest.shownAlert());
    }

    @Test
    public void aGuestKeepsOnlyTheLocatedCityAndOnlyOnThePhone() {
        MainActivity home = launchHome();
        // A guest is refused the focus page from the person screen but reaches the focus screen
        // from the home location button.
        PersonTest.openPerson(home).findViewById(R.id.psn_my_focur).performClick();
        assertEquals("您还未登录，请先登录！", alertText());

        home.findViewById(R.id.locationclick).performClick();
        PersonFocurActivity focur = next(PersonFocurActivity.class);
        add(focur, "上海", "上海", "徐汇区");
        assertEquals("您还未登录，无法使用相应功能！", alertText());
        autoLocate(focur, "苏州市");
        // 苏州 is refused, and the message names the city without its trailing 市.
        assertEquals("暂不支持该城市：苏州", alertText());
        focur.mLocationListener.onLocationChanged(locatedIn("上海市"));
        shadowOf(Looper.getMainLooper()).idle();
        // A guest's submit of the located city keeps it on the phone and lists it as 上海、上海、全部;
        // cancelling it is refused, and the home list loads 9 houses, all sh.
        focur.findViewById(R.id.pcc_btn).performClick();
        assertEquals("已处理自动定位的城市信息，可查看该城市的房源数据了。", alertText());
        assertEquals(Arrays.asList("上海、上海、全部"), areas(focur));

        cancel(focur, 0);
        assertEquals("该地区是您通过自动定位获取的，无需取消关注！", alertText());
        assertEquals(Arrays.asList("sh"), homeHouses(home, 9));
    }

    /**
     * Builds an item with placeholder names whose province id is the city id divided by 100, e.g.
     * city 1810 gives province 18.
     */
    static focur_existed_item area(int city, int county) {
        return new focur_existed_item("p", "c", "k", city / 100, city, county);
    }

    /**
     * Areas are grouped by ascending city id, with a city's whole-city entry (county 0) sent as
     * cityId before its counties in ascending order. For example, 1011 and 101103 come first, then
     * 1410, then 181002 and 181006, even though 181006 was given first.
     */
    @Test
    public void theFocusListIsSentByCityWithTheWholeCityFirst() {
        // The lists above hold one area per city; here areas of one city are ordered among themselves.
        assertEquals("[{\"cityId\":1011},{\"countyId\":101103},{\"cityId\":1410},{\"countyId\":181002},{\"countyId\":181006}]",
                fzUtils.formatFocurList(new ArrayList<>(Arrays.asList(area(1810, 181006), area(1410, 0), area(1011, 101103),
                        area(1810, 181002), area(1011, 0)))));
    }
}
