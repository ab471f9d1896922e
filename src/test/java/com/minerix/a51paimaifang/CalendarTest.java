/*
 * Tests the favourites calendar, opened from the home screen, against the test server. The helpers
 * find the 42 grid cells by their "dayIndex-i" tags, build the expected grid for a month on their
 * own, step the month arrows until the wanted month is drawn, and read marked days by their white
 * text colour. Each test signs in, adds favourites through the API before the calendar opens, and
 * then checks the marks in start, end and viewing modes, the day's house list and remarks. It also
 * checks that answers held back by the server do not reach a month, a day or a screen the user has
 * already left.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


public class CalendarTest extends AppHost {

    /**
     * The cell is looked up by tag from the decor view, so any index from 0 to 41 is found
     * wherever the cell sits in the layout.
     */
    private static View cell(CalendarHouseActivity cal, int i) {
        return cal.getWindow().getDecorView().findViewWithTag("dayIndex-" + i);
    }

    private static TextView day(CalendarHouseActivity cal, int dayOfMonth) {
        // Returns the first cell whose number matches. Padding cells are empty, so in a drawn
        // month each day number occurs once.
        for (int i = 0; i < 42; i++) {
            TextView t = cell(cal, i).findViewById(R.id.day_num);
            if (t.getText().toString().equals("" + dayOfMonth)) return t;
        }
        // Failing with an AssertionError reports a missing day as a test failure, not as an error.
        throw new AssertionError("no day " + dayOfMonth);
    }

    /** The grid as drawn: each cell's day number, "" for the padding cells, Sunday first. */
    private static String grid(CalendarHouseActivity cal) {
        StringBuilder b = new StringBuilder();
        // Every cell adds a trailing comma, so padding cells show as empty fields and the string
        // compares directly with the one built from a LocalDate.
        for (int i = 0; i < 42; i++) b.append(((TextView) cell(cal, i).findViewById(R.id.day_num)).getText()).append(',');
        return b.toString();
    }

    private static String grid(LocalDate month) {
        // getDayOfWeek runs from 1 for Monday to 7 for Sunday, so modulo 7 gives a month that
        // starts on Sunday no padding. Example: a month starting on Wednesday gives pad 3, so cell
        // 3 holds day 1 and a 31-day month ends at cell 33.
        int pad = month.withDayOfMonth(1).getDayOfWeek().getValue() % 7, len = month.lengthOfMonth();
        StringBuilder b = new StringBuilder();
        // Cells before pad or past the last day get "", as the drawn padding cells do.
        for (int i = 0; i < 42; i++) b.append(i >= pad && i - pad < len ? "" + (i - pad + 1) : "").append(',');
        return b.toString();
    }

    /** Moves month by month with the arrows until the given date's month is drawn. */
    private static void show(CalendarHouseActivity cal, LocalDate date) {
        TextView title = cal.findViewById(R.id.year_month);
        // The title is the year, 年, the month number without zero padding, then 月. The loop
        // compares against this exact form.
        String want = date.getYear() + "年" + date.getMonthValue() + "月";
        while (!title.getText().toString().equals(want)) {
            // Splitting on either character leaves the year and the month as the first two pieces.
            String[] ym = title.getText().toString().split("[年月]");
            // Comparing the first days of the two months clicks next when the shown month is
            // earlier than the target, and previous otherwise.
            boolean later = LocalDate.of(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]), 1).isBefore(date.withDayOfMonth(1));
            cal.findViewById(later ? R.id.next_month : R.id.pre_month).performClick();
        }
        // The title can change before the cells are redrawn, so the whole grid is compared with
        // the computed one before any marks are read.
        waitFor("the month " + want, () -> grid(cal).equals(grid(date)));
    }

    /** The marked days of the month on screen (drawn in white). */
    private static List<Integer> marked(CalendarHouseActivity cal) {
        List<Integer> out = new ArrayList<>();
        // A day counts as marked only if its text colour equals the white resource. Other colours,
        // such as the yellow of a tapped day, are not counted.
        int white = cal.getResources().getColor(R.color.white);
        for (int i = 0; i < 42; i++) {
            TextView t = cell(cal, i).findViewById(R.id.day_num);
            if (t.getCurrentTextColor() == white) out.add(Integer.parseInt(t.getText().toString()));
        }
        return out;
    }

    private static void waitMarks(CalendarHouseActivity cal, Integer... days) {
        // List equality checks order and count, so an extra mark keeps the wait going just as a
        // missing one does.
        waitFor("the marks " + Arrays.toString(days), () -> marked(cal).equals(Arrays.asList(days)));
    }

    /** Shows the month of the given date and waits for the marks of those dates that fall in it. */
    private static void showMarks(CalendarHouseActivity cal, LocalDate month, LocalDate... marks) {
        show(cal, month);
        List<Integer> days = new ArrayList<>();
        // Only the month-of-year is compared, not the year. That holds for the dates passed here,
        // which lie a few days apart.
        for (LocalDate d : marks) if (d.getMonth() == month.getMonth()) days.add(d.getDayOfMonth());
        waitMarks(cal, days.toArray(new Integer[0]));
    }

    private static CalendarHouseActivity openCalendar() {
        // Goes through launchHome and the home screen's calendar entry, so the full splash-to-home
        // start runs before every calendar test.
        return SearchTest.openFromHome(launchHome(), R.id.fm_calendarhouse, CalendarHouseActivity.class);
    }

    @Test
    public void favouritesMarkTheirStartDaysADayListsItsHousesAndARemarkStays() throws Exception {
        String token = signIn("calendar-user", null, null);
        // The favourites are created through the API before the calendar opens, so its first load
        // already includes them.
        for (String id : new String[]{"sh04", "hz03", "sh03"}) api("detail/favorite", "oid", token, "fzid", id, "btype", "1");
        CalendarHouseActivity cal = openCalendar();
        // The offsets match the server's house times, which are set relative to today. sh03
        // started 58 days ago, and the two other favourites start two days ahead, as the two-row
        // day list below shows.
        LocalDate today = LocalDate.now(), sh03Start = today.minusDays(58), start = today.plusDays(2);

        show(cal, sh03Start);
        waitMarks(cal, sh03Start.getDayOfMonth());
        show(cal, start);
        waitMarks(cal, start.getDayOfMonth());
        ((View) day(cal, start.getDayOfMonth()).getParent()).performClick();
        ListView houses = cal.findViewById(R.id.day_house_list);
        // Two rows are expected for that day, one for each favourite that starts then; row 1 must
        // be hz03.
        waitFor("the day's houses", () -> houses.getAdapter() != null && houses.getCount() == 2);
        assertEquals("hz03", ((house_list_item) houses.getItemAtPosition(1)).getFzID());
        // The row view comes fresh from the adapter, and HomeTest.assertOpensDetail then checks
        // the detail started for hz03.
        houses.performItemClick(houses.getAdapter().getView(1, null, houses), 1, 1);
        HomeTest.assertOpensDetail("hz03", 5);

        // In viewing mode a tap on today opens the remark box. viewingRemarksTakeTodayOnward shows
        // that past days do not.
        cal.findViewById(R.id.group_by_vtime).performClick();
        show(cal, today);
        ((View) day(cal, today.getDayOfMonth()).getParent()).performClick();
        assertEquals(View.VISIBLE, cal.findViewById(R.id.vh_block).getVisibility());
        ((EditText) cal.findViewById(R.id.vh_content)).setText("带身份证去看样");
        cal.findViewById(R.id.vh_save_btn).performClick();
        // Success is reported in an AlertDialog, not a toast, so the wait polls until the latest
        // one is showing.
        waitFor("the saved remark", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("保存成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Moving to the next month and back redraws today's month. Today must then be marked and
        // show the saved text again in the box.
        show(cal, today.plusMonths(1));
        show(cal, today);
        waitMarks(cal, today.getDayOfMonth());
        ((View) day(cal, today.getDayOfMonth()).getParent()).performClick();
        assertEquals("带身份证去看样", ((EditText) cal.findViewById(R.id.vh_content)).getText().toString());
    }

    @Test
    public void lateAnswersReachNoOtherMonthNoOtherDayAndNoClosedScreen() throws Exception {
        String token = signIn("calendar-late", null, null);
        for (String id : new String[]{"sh04", "hz03"}) api("detail/favorite", "oid", token, "fzid", id, "btype", "1");
        CalendarHouseActivity cal = openCalendar();
        LocalDate start = LocalDate.now().plusDays(2);
        show(cal, start.plusMonths(1));
        // Between hold and release the arrow clicks send their requests while the answers are held
        // back. The answers arrive only after the screen has moved on.
        server.hold();
        cal.findViewById(R.id.pre_month).performClick();   // the start day's month, left before it answers
        cal.findViewById(R.id.next_month).performClick();
        server.release();
        // One second of looper and network time lets any late answer arrive before the marks are
        // checked.
        runFor(1000);
        // The screen shows the month after the start day, which has no marks. An empty list means
        // the held answer for the start month did not mark this month.
        assertEquals(Collections.emptyList(), marked(cal));

        cal.findViewById(R.id.pre_month).performClick();
        waitMarks(cal, start.getDayOfMonth());
        server.hold();
        ((View) day(cal, start.getDayOfMonth()).getParent()).performClick();   // another day is tapped before its houses come
        ((View) day(cal, start.getDayOfMonth() == 1 ? 2 : 1).getParent()).performClick();
        server.release();
        runFor(1000);
        // The list stays gone: neither the first day's late houses nor any houses for the second
        // day are shown.
        assertEquals(View.GONE, cal.findViewById(R.id.day_house_list).getVisibility());

        cal.findViewById(R.id.group_by_vtime).performClick();
        ((View) day(cal, start.getDayOfMonth()).getParent()).performClick();
        ((EditText) cal.findViewById(R.id.vh_content)).setText("带身份证");
        server.hold();
        cal.findViewById(R.id.vh_save_btn).performClick();
        // The screen is destroyed through the instrumentation while the save request is held. The
        // late answer must then open no dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(cal);   // the user leaves before it is saved
        server.release();
        runFor(1000);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !shown.isShowing());
        // Exactly one call shows that the save request did go out and was not sent again.
        assertEquals(1, server.calls("user/upcalendarinfo"));
    }

    @Test
    public void endDaysAndViewingDaysAreMarkedInTheirModes() throws Exception {
        String token = signIn("calendar-modes", null, null);
        for (String id : new String[]{"sh03", "sh04"}) api("detail/favorite", "oid", token, "fzid", id, "btype", "1");
        // Booking a viewing of sh04 through the API is what the viewing mode marks; below it lands
        // on tomorrow.
        api("pretime/uppt", "oid", token, "fzid", "sh04", "phone", "13800000001", "name", "张三");
        CalendarHouseActivity cal = openCalendar();
        LocalDate today = LocalDate.now();

        cal.findViewById(R.id.group_by_etime).performClick();
        assertEquals("已收藏的房源按结束日期标记在日历里", ((TextView) cal.findViewById(R.id.group_tips)).getText().toString());
        // The two favourites end two and three days ahead. If these dates fall in different
        // months, each month shows only its own mark, so both months are checked.
        showMarks(cal, today.plusDays(2), today.plusDays(2), today.plusDays(3));
        showMarks(cal, today.plusDays(3), today.plusDays(2), today.plusDays(3));

        cal.findViewById(R.id.group_by_vtime).performClick();
        LocalDate viewing = today.plusDays(1);
        // In viewing mode only tomorrow, the booked day, is marked.
        showMarks(cal, viewing, viewing);
        ((View) day(cal, viewing.getDayOfMonth()).getParent()).performClick();
        ListView houses = cal.findViewById(R.id.day_house_list);
        waitFor("the viewing day's house", () -> houses.getAdapter() != null && houses.getCount() == 1);
        // The viewing day lists only the booked house.
        assertEquals("sh04", ((house_list_item) houses.getItemAtPosition(0)).getFzID());
    }

    @Test
    public void aGuestIsAskedToLogIn() {
        // No sign-in here, so the calendar opens for a guest.
        openCalendar();
        waitFor("the login notice", () -> "您还未登录，无法使用相应功能！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void viewingRemarksTakeTodayOnward() throws Exception {
        signIn("calendar-remarks", null, null);
        CalendarHouseActivity cal = openCalendar();
        cal.findViewById(R.id.group_by_vtime).performClick();
        View box = cal.findViewById(R.id.vh_block);
        LocalDate yesterday = LocalDate.now().minusDays(1), nextMonth = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        // Yesterday may fall in the previous month, so its month is shown first.
        show(cal, yesterday);
        ((View) day(cal, yesterday.getDayOfMonth()).getParent()).performClick();
        assertEquals(View.GONE, box.getVisibility());

        // The first of next month is always after today, so this case works on any date, including
        // month ends.
        show(cal, nextMonth);
        TextView first = day(cal, 1);
        ((View) first.getParent()).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // The tapped day turns the yellow flag colour, and after a tap on another day it goes back
        // to c4a.
        assertEquals(cal.getResources().getColor(R.color.hi_flag_yellow), first.getCurrentTextColor());
        ((View) day(cal, 2).getParent()).performClick();
        assertEquals("a later day stays open for remarks", cal.getResources().getColor(R.color.c4a), first.getCurrentTextColor());
    }
}
