/*
 * Robolectric tests of the house search screen opened from the home header: a keyword's results
 * with the keyword in red, opening a result, reusing history chips, a refused one-character
 * keyword, the status line for no results and for results, and the order of the history.
 * openFromHome waits for the home list to fill before it clicks, and results waits for laid-out
 * rows, since the tests read rows with getChildAt.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppHost {

    /** Clicks a view of the home screen (its header icons included) and opens the screen it starts. */
    static <T extends Activity> T openFromHome(MainActivity home, int viewId, Class<T> cls) {
        ListView list = home.findViewById(R.id.house_list);
        waitFor("the home list", () -> list.getCount() > 1);
        home.findViewById(viewId).performClick();
        return next(cls);
    }

    private static SearchHouseActivity search(SearchHouseActivity s, String keyword) {
        ((EditText) s.findViewById(R.id.search_keyword)).setText(keyword);
        s.findViewById(R.id.btn_do_search).performClick();
        return s;
    }

    private static ListView results(SearchHouseActivity s) {
        ListView list = s.findViewById(R.id.result_list);
        // getChildAt only sees rows that were laid out, so a non-zero count alone is not enough.
        waitFor("the results", () -> list.getAdapter() != null && list.getCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void keywordFindsHousesHighlightedAndHistoryChipsSearchAgain() {
        MainActivity home = launchHome();
        SearchHouseActivity s = search(openFromHome(home, R.id.fm_searchhouse, SearchHouseActivity.class), "锦绣");
        ListView list = results(s);
        assertEquals(2, list.getCount());
        TextView first = list.getChildAt(0).findViewById(R.id.result_txt);
        assertEquals("[锦绣苑]锦绣路100弄3号502室", first.getText().toString());
        // Both red parts are the keyword: one in the bracketed community name and one in the
        // address after it.
        assertEquals(Arrays.asList("锦绣", "锦绣"), red(first));
        list.performItemClick(list.getChildAt(1), 1, 1);
        HomeTest.assertOpensDetail("sh07", 1);

        // Reopening the screen shows the one keyword searched so far as a chip; clicking it fills
        // the box and searches again.
        SearchHouseActivity again = openFromHome(home, R.id.fm_searchhouse, SearchHouseActivity.class);
        View chips = again.findViewById(R.id.history_keywords);
        assertEquals(Arrays.asList("锦绣"), texts(chips));
        ((ViewGroup) chips).getChildAt(0).findViewById(R.id.tv_content).performClick();
        assertEquals(2, results(again).getCount());
        assertEquals("锦绣", ((EditText) again.findViewById(R.id.search_keyword)).getText().toString());
    }

    @Test
    public void shortKeywordIsRefusedAndTheStatusLineTellsTheOutcome() {
        SearchHouseActivity s = openFromHome(launchHome(), R.id.fm_searchhouse, SearchHouseActivity.class);
        TextView status = s.findViewById(R.id.search_status_txt);
        search(s, "锦");
        waitFor("the toast", () -> "关键字字数太少！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, s.findViewById(R.id.histroy__keywords_block).getVisibility());

        search(s, "无此小区");
        waitFor("the empty answer", () -> "未搜索到相关房源.".equals(status.getText().toString()));
        // The main looper is run out after the empty-answer text appears, so any later change to
        // the status line shows before its visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, status.getVisibility());

        search(s, "世纪公园");
        TextView row = results(s).getChildAt(0).findViewById(R.id.result_txt);
        // A house with a closed deal is listed with the #已成交, prefix before its name.
        assertEquals("#已成交,[世纪公园小区]花木路800弄12号1101室", row.getText().toString());
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void historyKeepsTheNewestKeywordFirstAndEachOnce() {
        MainActivity home = launchHome();
        SearchHouseActivity s = openFromHome(home, R.id.fm_searchhouse, SearchHouseActivity.class);
        // Each search waits for its results before the next one starts, so the history sees 锦绣,
        // 徐汇, 锦绣 in that order. The chips then read 徐汇 then 锦绣: the repeat adds no second chip and
        // does not move the earlier one forward.
        for (String keyword : new String[]{"锦绣", "徐汇", "锦绣"}) results(search(s, keyword));
        SearchHouseActivity again = openFromHome(home, R.id.fm_searchhouse, SearchHouseActivity.class);
        assertEquals(Arrays.asList("徐汇", "锦绣"), texts(again.findViewById(R.id.history_keywords)));
    }

    /** The parts of a result line that are shown in the keyword's red. */
    private static List<String> red(TextView tv) {
        Spanned text = (Spanned) tv.getText();
        List<String> out = new ArrayList<>();
        // Spans are kept when their colour, with alpha masked off, is 0xe50213, so 0xffe50213 and
        // 0x00e50213 both count.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
            if ((span.getForegroundColor() & 0xffffff) == 0xe50213)
                out.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        return out;
    }
}
