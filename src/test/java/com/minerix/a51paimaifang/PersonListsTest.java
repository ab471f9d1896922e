/*
 * Drives the logged-in user's favourites, messages and appointment lists. Data is set up by
 * posting forms to the server's API as that user through `post`. `loaded` waits for a row count
 * and then lays out the list so its row views exist. `queued` waits for a reply to sit in a
 * screen's handler without running the main looper, so a second click lands before the first reply
 * is taken in. `page` and `secondPageOnce` check that scrolling twice while the next page is
 * pending asks for it once.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


public class PersonListsTest extends AppHost {

    /** Posts a form to the stand-in's API as the logged-in user would. */
    static JSONObject post(String path, String... kv) throws Exception {
        // The form is key, value pairs, with oid set to the logged-in user's id ahead of the
        // caller's pairs.
        String[] form = new String[kv.length + 2];
        form[0] = "oid";
        form[1] = GlobalVariable.userid;
        System.arraycopy(kv, 0, form, 2, kv.length);
        return api(path, form);
    }

    static ListView loaded(ListView list, int count) {
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getCount() == count);
        // Measuring and laying out at 720x1280 creates the row views, so getChildAt returns rows
        // for the tests to read and click.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /** Waits, without running the main looper, until a reply has reached the screen's handler but is not taken in yet. */
    static void queued(Handler handler, int what) {
        // Polls real time for up to 20 seconds and sleeps 20 ms between checks; running the main
        // looper here would let the screen take in the reply.
        long end = System.currentTimeMillis() + 20000;
        while (!handler.hasMessages(what)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for message " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A full page (20 rows) with these fields, as the stand-in answers it. */
    static String page(Object... fields) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 20; i++) {
            // fzIDs cycle through sh01 to sh09, since i % 9 + 1 runs 1 to 9, so ids repeat within
            // a page.
            JSONObject row = new JSONObject().put("fzID", "sh0" + (1 + i % 9));
            for (int k = 0; k < fields.length; k += 2) row.put((String) fields[k], fields[k + 1]);
            rows.put(row);
        }
        // state 0 is the success state the other posts here also return.
        return new JSONObject().put("state", 0).put("data", rows).toString();
    }

    /** Scrolls a list of one full page to its end twice while the next page is on its way: that page is asked for once. */
    void secondPageOnce(ListView list, String api) {
        loaded(list, 20);
        server.hold();
        // The second scroll comes while the held page is pending; after release the list has 40
        // rows and the API was called twice, once for each page.
        scrollToBottom(list);
        scrollToBottom(list);
        server.release();
        loaded(list, 40);
        assertEquals(2, server.calls(api));
    }

    static Intent started() {
        // null when nothing was started since the last call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void favouritesListSaveARemarkRemoveOneAndOpenTheHouse() throws Exception {
        PersonActivity person = PersonTest.login("dave");
        assertEquals(0, post("detail/favorite", "fzid", "sh01", "btype", "1").getInt("state"));
        assertEquals(0, post("detail/favorite", "fzid", "bj10", "btype", "2").getInt("state"));

        person.findViewById(R.id.psn_my_favorite).performClick();
        // Rows come newest first, so row 0 is bj10, posted last, and row 1 is sh01.
        ListView list = loaded(next(PersonFavoriteActivity.class).findViewById(R.id.favorite_list), 2);
        View row = list.getChildAt(0);
        assertEquals("[中关村大厦]中关村大街27号1106", ((TextView) row.findViewById(R.id.fav_h_title)).getText().toString());
        // The add button opens the remark block that holds the edit text and save button.
        row.findViewById(R.id.fav_add_btn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.remark_block).getVisibility());
        ((EditText) row.findViewById(R.id.remark_content)).setText("周六去看");
        row.findViewById(R.id.fav_save_btn).performClick();
        // The saved remark shows in the screen's favList once the save reply is taken in.
        waitFor("the remark saved", () -> ((PersonFavoriteActivity) list.getContext()).favList.get(0).getRemark().equals("周六去看"));

        list.getChildAt(1).findViewById(R.id.fav_remove_btn).performClick();
        waitFor("the row removed", () -> list.getCount() == 1);

        person.findViewById(R.id.psn_my_favorite).performClick();
        ListView again = loaded(next(PersonFavoriteActivity.class).findViewById(R.id.favorite_list), 1);
        row = again.getChildAt(0);
        // On reopening, the button's label is the collapsed one and the saved remark is filled in,
        // so both were read back from the server.
        assertEquals("展开备注", ((TextView) ((ViewGroup) row.findViewById(R.id.fav_add_btn)).getChildAt(0)).getText().toString());
        assertEquals("周六去看", ((EditText) row.findViewById(R.id.remark_content)).getText().toString());

        row.findViewById(R.id.fav_h_title).performClick();
        Intent open = started(Detail123Activity.class);
        assertEquals("bj10", open.getStringExtra("fzID"));
        // The detail gets the id and building type of the favourite that was opened.
        assertEquals(3, open.getIntExtra("buildingType", 0));
    }

    @Test
    public void removingTwoFavouritesQuicklyRemovesThoseTwo() throws Exception {
        PersonActivity person = PersonTest.login("gina");
        // Posted in this order, rows show newest first: hz05, bj10, sh01.
        for (String id : new String[]{"sh01", "bj10", "hz05"}) post("detail/favorite", "fzid", id, "btype", "1");
        person.findViewById(R.id.psn_my_favorite).performClick();
        PersonFavoriteActivity fav = next(PersonFavoriteActivity.class);
        ListView list = loaded(fav.findViewById(R.id.favorite_list), 3);
        list.getChildAt(0).findViewById(R.id.fav_remove_btn).performClick();
        // The first removal's reply is now waiting in the handler as message 2, and the list still
        // shows all three rows.
        queued(fav.handler, 2);
        // Clicking row 1 before that reply is taken in removes bj10, the row the user sees there,
        // so only sh01 is left.
        list.getChildAt(1).findViewById(R.id.fav_remove_btn).performClick();
        waitFor("both removed", () -> list.getCount() == 1);
        assertEquals("sh01", fav.favList.get(0).getFzID());
    }

    @Test
    public void messagesAreReadAndOpenTheirHousesOrTheDatumPage() {
        PersonActivity person = PersonTest.login("erin");
        TextView badge = person.findViewById(R.id.psn_msg_cnts);
        // The badge shows the user's four unread messages.
        assertEquals("4", badge.getText().toString());

        person.findViewById(R.id.psn_my_msg).performClick();
        ListView list = loaded(next(PersonMsgActivity.class).findViewById(R.id.msg_list), 4);
        // Row 1 opens the detail of sh04, row 0 opens the datum page and row 2 starts nothing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Detail123Activity detail = next(Detail123Activity.class);
        assertEquals("sh04", detail.getIntent().getStringExtra("fzID"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        next(PersonDatumActivity.class);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(started());

        // Resuming the screen refreshes the badge, which is hidden after the messages have been
        // read.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(person);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aSecondPageOfMessagesComesOnce() throws Exception {
        // Every message list request gets a full page of 20, so a second page always exists.
        server.answer("user/msglist", page("msg", "新房源", "msgid", "7", "readed", 1));
        PersonTest.login("hugo").findViewById(R.id.psn_my_msg).performClick();
        PersonMsgActivity msgs = next(PersonMsgActivity.class);
        secondPageOnce(msgs.findViewById(R.id.msg_list), "user/msglist");
    }

    @Test
    public void appointmentsNeedABoundPhoneAndOpenTheirHouses() throws Exception {
        PersonActivity person = PersonTest.login("frank");
        person.findViewById(R.id.psn_my_pretime).performClick();
        next(PersonPretimeActivity.class);
        // Without a bound phone the screen only shows this toast.
        assertEquals("该功能需要先绑定手机号！", PersonTest.toastAfter(null));

        post("vcode/vcode", "phone", "13900002222");
        // Binds the phone with the code the server issued for it, which the appointment list
        // needs.
        post("user/setphone", "phone", "13900002222", "name", "王五", "vcode", server.issuedCode("13900002222"));
        assertEquals(0, post("pretime/uppt", "fzid", "hz05", "phone", "13900002222", "name", "王五", "btype", "1").getInt("state"));
        assertEquals(0, post("pretime/uppt", "fzid", "sh07", "phone", "13900002222", "name", "王五", "btype", "1").getInt("state"));

        PersonTest.openPerson().findViewById(R.id.psn_my_pretime).performClick();
        ListView list = loaded(next(PersonPretimeActivity.class).findViewById(R.id.pretime_list), 2);
        // Rows come newest first, so row 0 is sh07, posted last, and row 1 opens hz05.
        assertEquals("[锦绣苑] 锦绣路100弄5号302室", ((TextView) list.getChildAt(0).findViewById(R.id.pt_h_title)).getText().toString());
        assertEquals("处理中...", ((TextView) list.getChildAt(0).findViewById(R.id.pt_status)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("hz05", next(Detail123Activity.class).getIntent().getStringExtra("fzID"));
    }

    @Test
    public void aSecondPageOfAppointmentsComesOnce() throws Exception {
        PersonTest.login("iris");
        // The phone is bound first because the appointment list needs it.
        post("vcode/vcode", "phone", "13900005555");
        post("user/setphone", "phone", "13900005555", "name", "王五", "vcode", server.issuedCode("13900005555"));
        // Every appointment list request gets a full page of 20 rows, with thumbs served by the
        // same server.
        server.answer("pretime/uptlist", page("thumb", server.baseUrl() + "img/a.jpg", "house", "锦绣苑", "time", "2024/05/01 10:00", "bedone", 0));
        PersonTest.openPerson().findViewById(R.id.psn_my_pretime).performClick();
        PersonPretimeActivity pretimes = next(PersonPretimeActivity.class);
        secondPageOnce(pretimes.findViewById(R.id.pretime_list), "pretime/uptlist");
    }
}
