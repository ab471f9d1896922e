/*
 * Launches the home screen and checks the banner, the paged house list and the first-run notice.
 * Banner pages turn by moving the main looper's clock forward, and the page on screen is found by
 * its position in the pager. A tap on a page or row is checked by the activity intent it starts
 * and by the clicks the server logged. Server answers are swapped to test refused and empty pages.
 * The notice is checked through the dialog shadow and the agreement flag in the app's cache
 * preferences.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.youth.banner.Banner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The home screen from the splash, against the stand-in: banner, house list and first-run notice. */
public class HomeTest extends AppHost {

    static SharedPreferences prefs() {
        // The same preferences file the app writes to, so the tests can read the flags it stores.
        return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalVariable.g_local_cache, Context.MODE_PRIVATE);
    }

    /** Finds the row that shows this title, brings it on screen and taps it. */
    static void tapRow(ListView list, String title) {
        for (int pos = 0; pos < list.getCount(); pos++) {
            Object item = list.getItemAtPosition(pos);
            // Skips items that are not houses, such as the extra row at position 0.
            if (item instanceof house_list_item && title.equals(((house_list_item) item).getTitle())) {
                // Clicks with the view that is actually on screen and the list's own id for that
                // position.
                list.performItemClick(showRow(list, pos), pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Scrolls the list to a row and returns the row's view. */
    static View showRow(ListView list, int pos) {
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        // Children only cover the visible rows, so the child index is the position less the first
        // visible one; e.g. position 22 with row 20 first gives child 2.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** The detail screen that a row or banner opened: its house id and building type. */
    static void assertOpensDetail(String fzID, int buildingType) {
        Intent detail = started(Detail123Activity.class);
        assertEquals(fzID, detail.getStringExtra("fzID"));
        // A default of -1 makes a missing building type fail the check.
        assertEquals(buildingType, detail.getIntExtra("buildingType", -1));
    }

    private static View currentPage(Banner banner) {
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return pager.getChildAt(i);
        throw new AssertionError("no page on screen");
    }

    private static void turn(Banner banner, String indicator) {
        // Advances the looper clock by 1500 ms, then checks that the indicator has moved on to
        // `indicator`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList(indicator), texts(banner));
    }

    @Test
    public void bannerTurnsAndATapOpensItsPageOrHouseAndIsRecorded() throws Exception {
        MainActivity home = launchHome();
        Banner banner = home.findViewById(R.id.banner_view);
        assertEquals(Arrays.asList("1/3"), texts(banner));

        currentPage(banner).performClick();
        Intent web = started(ThirdWebActivity.class);
        // The page URL is built from the server's base URL with the uparams query added.
        assertEquals(server.baseUrl() + "web/ad/guide.html?uparams=from,app", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("beweb", false));
        JSONObject click = server.logged("bannerClicks").get(0);
        assertEquals("0", click.getString("bindex"));
        assertEquals("1", click.getString("adid"));
        assertEquals("4", click.getString("from"));

        turn(banner, "2/3");
        currentPage(banner).performClick();
        assertOpensDetail("sh04", 1);
        assertEquals("1", server.logged("bannerClicks").get(1).getString("bindex"));

        turn(banner, "3/3");
        currentPage(banner).performClick();
        // The third page has no target: a toast is shown, no activity starts, and no click is
        // logged, so the count stays at 2.
        waitFor("the toast", () -> "未配置目标页，点击其它轮播图试试。".equals(lastToast()));
        assertNull(shadowOf(home.getApplication()).getNextStartedActivity());
        assertEquals(2, server.logged("bannerClicks").size());

        // After the last page the banner wraps back to the first.
        turn(banner, "1/3");
    }

    @Test
    public void houseListLoadsPagesOf20AtTheBottomRetriesARefusedPageStopsAfterAShortPageAndRowsOpenTheirHouse() {
        MainActivity home = launchHome();
        ListView list = home.findViewById(R.id.house_list);
        waitFor("the first page", () -> list.getCount() == 1 + 20);

        // A state-3 answer makes the app toast the server's message; answering null restores the
        // server's normal page, which a second scroll then loads.
        server.answer("index/hlist2", "{\"state\":3,\"message\":\"服务器繁忙\"}");
        scrollToBottom(list);
        waitFor("the server's message", () -> "服务器繁忙".equals(lastToast()));
        server.answer("index/hlist2", null);
        scrollToBottom(list);
        // The retried page adds only 3 rows, so one more scroll reports no more data and the count
        // stays at 24.
        waitFor("the second page", () -> list.getCount() == 1 + 23);
        scrollToBottom(list);
        assertEquals("没有数据了.", lastToast());
        assertEquals(1 + 23, list.getCount());

        tapRow(list, "[静安公寓] 江宁路500号1503室");
        assertOpensDetail("sh05", 6);
        tapRow(list, "[锦绣苑] 锦绣路100弄3号502室");
        assertOpensDetail("sh01", 1);
    }

    @Test
    public void anEmptyFirstPageSaysThereIsNoData() {
        server.answer("index/hlist2", "{\"state\":0,\"data\":[]}");
        MainActivity home = launchHome();
        // An empty first page shows the status view with the no-data message.
        waitFor("the no-data status", () -> "没有数据，请稍后再试！".equals(text(home, R.id.list_data_status)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_data_status).getVisibility());
    }

    @Test
    public void firstRunNoticeStoresAgreementAndIsNotShownAgain() {
        launchHome();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof PopNoticeDialog && notice.isShowing());

        notice.findViewById(R.id.tips_agree).performClick();
        assertEquals("请先勾选我已阅读用户协议与隐私政策", lastToast());
        // Agreeing without the box ticked is refused with a toast, and the notice stays open.
        assertTrue(notice.isShowing());

        ((CheckBox) notice.findViewById(R.id.checked)).setChecked(true);
        notice.findViewById(R.id.tips_agree).performClick();
        assertFalse(notice.isShowing());
        assertTrue(prefs().getBoolean("beAgreeUserProtocol", false));

        // Counting the shown dialogs before a second launch shows that the notice does not come up
        // again once it has been agreed to.
        int shown = ShadowDialog.getShownDialogs().size();
        launchHome();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningTheNoticeClosesTheAppAndItAsksAgainNextTime() {
        MainActivity home = launchHome();
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.tips_reject).performClick();
        assertFalse(notice.isShowing());
        assertTrue(home.isFinishing());
        // The default of true means this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("beAgreeUserProtocol", true));

        launchHome();
        Dialog again = ShadowDialog.getLatestDialog();
        // The next launch shows a new notice, not the dismissed one.
        assertTrue(again != notice && again instanceof PopNoticeDialog && again.isShowing());
    }
}
