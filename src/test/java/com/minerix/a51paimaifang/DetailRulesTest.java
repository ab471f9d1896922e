/*
 * Checks the texts of the detail screen for particular server houses. Detail123Activity is opened
 * directly with the same extras the lists pass, after launchHome has run the app's start. The
 * helpers treat the files list adapter as the sign that the detail is filled, read visibility, and
 * build the "M月d日" dates that the server's times relative to today produce. The tests cover price
 * and time lines by auction status, school rows, highlighted notice keywords, and court contacts
 * moved out of notices in contact cities. They also call fzUtils' notice helpers directly for edge
 * cases.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the detail screen rests on, seen on the stand-in's houses after the app has started. */
public class DetailRulesTest extends AppHost {

    /** Opens a house's detail as the lists do (fzID and buildingType extras) and waits until it is filled. */
    static Detail123Activity detail(String fzID) {
        // buildingType goes in as an int extra with value 1, as in the tests that open the detail
        // from a list.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Detail123Activity.class).putExtra("fzID", fzID).putExtra("buildingType", 1);
        Detail123Activity d = Robolectric.buildActivity(Detail123Activity.class, i).setup().get();
        ListView files = d.findViewById(R.id.dtl_files_list);
        // The files list gets its adapter only once the detail answer has been applied, so the
        // wait marks a filled screen.
        waitFor("the detail of " + fzID, () -> files.getAdapter() != null);
        return d;
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** "M月d日" of today plus the given days (the stand-in's times are relative to today). */
    static String day(int days) {
        // Month and day are written without zero padding; for example, the 3rd day of the 7th
        // month gives 7月3日.
        LocalDate d = LocalDate.now().plusDays(days);
        return d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
    }

    static List<String> prices(Activity d) {
        // The order is flag, value, time line, so a test can compare just the first two entries.
        return Arrays.asList(text(d, R.id.dtl_price_flag), text(d, R.id.dtl_price_value), text(d, R.id.dtl_time_info));
    }

    @Test
    public void priceAndTimeTextsFollowStatusAndMode() {
        // launchHome runs first so that the splash has set the app statics the detail relies on.
        launchHome();
        Detail123Activity d = detail("sh01");   // in auction: ends today 20:00
        assertEquals(Arrays.asList("当前价：", "¥455.0万", "预计" + day(0) + "20:00结束"), prices(d));
        assertEquals("竞拍期：24小时", text(d, R.id.dtl_auctionPeroid));
        assertEquals("已报名：1人", text(d, R.id.dtl_competePersons));
        assertFalse(shown(d, R.id.dtl_prepay));

        d = detail("sh05");   // auction to come: start time, the period joins the time line
        // For an auction still to come, the period joins the time line, which is why the separate
        // period row is hidden.
        assertEquals(Arrays.asList("起拍价：", "¥330.0万", "预计" + day(5) + "10:00开拍  |  竞拍期：24小时"), prices(d));
        assertFalse(shown(d, R.id.dtl_auctionPeroid));
        assertEquals("起拍价：330.0万", text(d, R.id.dtl_startPrice));

        d = detail("sh06");   // sale to come: sale price, prepayment and sale period
        assertEquals(Arrays.asList("变卖价：", "¥260.0万"), prices(d).subList(0, 2));
        assertEquals(Arrays.asList("变卖价：260.0万", "预缴款：260.0万", "变卖期：60天"),
                Arrays.asList(text(d, R.id.dtl_startPrice), text(d, R.id.dtl_prepay), text(d, R.id.dtl_salePeroid)));

        d = detail("sh08");   // sold; its target table joins the images and hides the target detail
        // A sold house hides the number of sign-ups, and its target table adds one entry, making
        // three in the image list.
        assertEquals(Arrays.asList("成交价：", "¥1288.0万", "于" + day(-1) + "10:00成交"), prices(d));
        assertFalse(shown(d, R.id.dtl_competePersons));
        assertEquals(3, ((ListView) d.findViewById(R.id.dtl_img_list)).getCount());
        assertFalse(shown(d, R.id.dtl_g_detailinfo));

        d = detail("sh09");   // unsold
        assertEquals(Arrays.asList("拍卖结果：", "已流拍", "于" + day(-2) + "10:00流拍"), prices(d));
    }

    @Test
    public void schoolRowsShowForSchoolHousesOnly() {
        launchHome();
        Detail123Activity d = detail("sh02");
        // A school house shows four rows; the junior school remark row stays hidden for sh02.
        assertEquals(Arrays.asList("学区房：是", "小学学校：示例第一小学", "小学备注：对口，以当年招生政策为准", "初中学校：示例实验中学"),
                Arrays.asList(text(d, R.id.dtl_hschool), text(d, R.id.dtl_prischool), text(d, R.id.dtl_psbk), text(d, R.id.dtl_jhschool)));
        assertFalse(shown(d, R.id.dtl_jsbk));

        d = detail("sh01");
        // A house outside any school district hides all five school rows.
        for (int id : new int[]{R.id.dtl_hschool, R.id.dtl_prischool, R.id.dtl_psbk, R.id.dtl_jhschool, R.id.dtl_jsbk})
            assertFalse(shown(d, id));
    }

    @Test
    public void specialNoticesMarkTheirKeywordsAndListTheirNotes() {
        launchHome();
        Detail123Activity d = detail("sh03");
        Spanned notice = (Spanned) ((TextView) d.findViewById(R.id.dtl_important_notice)).getText();
        assertEquals("该房屋为房改房，过户前需补交土地出让金。", notice.toString());
        ForegroundColorSpan[] marks = notice.getSpans(0, notice.length(), ForegroundColorSpan.class);
        // There is exactly one colour span, and it covers only the keyword, not the whole
        // sentence.
        assertEquals(1, marks.length);
        assertEquals("房改房", notice.subSequence(notice.getSpanStart(marks[0]), notice.getSpanEnd(marks[0])).toString());
        assertTrue(text(d, R.id.dtl_special_notice).startsWith("1. 法院公告中提及了“房改房”"));

        d = detail("sh10");   // taxes described both ways: the default tax note
        // When taxes are described both ways, the notes fall back to GlobalVariable.taxesByDef,
        // numbered "1. ".
        assertEquals("1. " + GlobalVariable.taxesByDef, text(d, R.id.dtl_special_notice));
        d = detail("sh01");
        assertFalse(shown(d, R.id.dtl_g_specialnotice));

        // a keyword opening the notice is marked too
        fzUtils.SpecialNotice.initSpeciallyNotice();
        // A keyword at index 0 is still wrapped in a font tag with the highlight colour, and
        // speciallyNotice then lists it as note 1.
        assertEquals("<font color='#ff9759'>继承</font>所得，已出租。", fzUtils.SpecialNotice.doNoticeSplit("继承所得，已出租。"));
        assertTrue(new fzUtils().speciallyNotice(2).startsWith("1. 法院公告中提及了“继承”"));
    }

    @Test
    public void contactCitiesHaveTheirCourtContactsTakenOutOfTheNotices() throws Exception {
        String token = signIn("vip", null, null);
        // The VIP level is set at the server for this token before the app starts, so the source
        // row shows for this user.
        server.setVip(token, 4);
        launchHome();
        Detail123Activity d = detail("sh01");   // Shanghai is a contact city
        // The contact line is cut out of the announcement, which leaves the two full stops on
        // either side of the cut next to each other.
        assertFalse(text(d, R.id.dtl_annoncement).contains("021-12345678"));
        assertTrue(text(d, R.id.dtl_annoncement).contains("标的物以实物现状为准。。竞买人"));
        // The cut contact is listed in the court list as note "1. ", ending with a newline.
        assertEquals("1. 联系人：张法官，电话：021-12345678\n", text(d, R.id.dtl_fzpm_list));
        assertTrue(shown(d, R.id.ll_source_from));

        d = detail("bj01");
        // bj01's city is not a contact city, so its contact stays in the announcement and the
        // court list is hidden.
        assertTrue(text(d, R.id.dtl_annoncement).contains("联系人：李法官，电话：010-87654321。"));
        assertFalse(shown(d, R.id.dtl_g_fzpm));

        // a notice ending with a keyword
        fzUtils.AuxiliaryBody aux = new fzUtils.AuxiliaryBody();
        // 1410 is the city id the share records carry for sh01. A notice that ends with the
        // keyword comes back whole as one piece, and nothing is left as new content.
        assertEquals(Collections.singletonList("如需看样请拨打电话："), aux.splitContactInfo("如需看样请拨打电话：", 1410));
        assertEquals("", aux.getNewContent());
    }
}
