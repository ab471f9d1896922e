/*
 * Robolectric tests of the treasure screen opened from the home button. Picks from the focus
 * cities are grouped under day titles; a title opens nothing and a house opens its detail. A guest
 * gets a login prompt, and a user without a phone gets the profile prompt.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class TreasureTest extends AppHost {

    private static PersonTreasureActivity openTreasure(MainActivity home) {
        home.findViewById(R.id.main_btn_treasure).performClick();
        return next(PersonTreasureActivity.class);
    }

    @Test
    public void picksAreGroupedByDayAndOnlyHousesOpen() throws Exception {
        String token = signIn("treasure-user", "13800000002", "张三");
        // Each focus is a whole city, county 0, added through the API before the screen opens.
        for (String city : new String[]{"1410", "1810"}) api("focus/addfocus", "oid", token, "cityId", city, "countyId", "0");
        PersonTreasureActivity treasure = openTreasure(launchHome());

        ListView list = treasure.findViewById(R.id.trs_list);
        waitFor("the picks", () -> list.getAdapter() != null && list.getCount() > 0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            house_list_item item = (house_list_item) list.getItemAtPosition(i);
            // Day title rows carry GlobalVariable.hGroupTitleFlag as their fzID and are written as
            // # plus the title; other rows are written by their id.
            rows.append(item.getFzID().equals(GlobalVariable.hGroupTitleFlag) ? "#" + item.getTitle() : item.getFzID()).append(',');
        }
        assertEquals("#明天,sh03,#今 天,bj09,#昨 天,sh11,sh01,bj02,", rows.toString());

        // Position 2 is the 今 天 title; getView builds a row for it because performItemClick needs
        // a view.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("a group title opens nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Position 1 is house sh03, under 明天, tomorrow.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        HomeTest.assertOpensDetail("sh03", 5);
    }

    @Test
    public void withoutABoundPhoneTheProfileIsOfferedAndAGuestIsAskedToLogIn() throws Exception {
        MainActivity home = launchHome();
        home.findViewById(R.id.main_btn_treasure).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先登录，然后再查看捡漏房源。", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(PersonActivity.class);

        // A user signed in without a phone or a name gets the no-rights block, whose button leads
        // to the details screen.
        signIn("treasure-no-phone", null, null);
        PersonTreasureActivity treasure = openTreasure(launchHome());
        assertEquals(View.VISIBLE, treasure.findViewById(R.id.no_right_block).getVisibility());
        treasure.findViewById(R.id.submit_pinfo_btn).performClick();
        next(PersonDatumActivity.class);
    }
}
