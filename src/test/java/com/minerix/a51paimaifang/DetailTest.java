/*
 * Drives the house detail from a real tap on a home-list row, then checks what the screen offers.
 * That covers the house display, the map, image preview swipes, file links, favourites, WeChat
 * shares, picture saving, viewing bookings, court contacts, the nearby place search, and the
 * consult and loan pages. openDetail is the entry point for every test and waits for the files
 * list adapter as the sign that the detail answer arrived; next then picks up each activity the
 * app starts, in order. Network steps are awaited with waitFor, while gestures and map search
 * answers are injected directly and followed by an idle of the main looper. The test server
 * records shares and call leads, which the tests read back with logged.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.minerix.a51paimaifang.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fzPreviewImage.PhotoView;
import stubwechat.WeChatStandIn;

/** The house detail's jobs, each run from a row of the home screen against the stand-in. */
public class DetailTest extends AppHost {

    /** Opens the detail of the given house from its row on the home screen and waits until it is filled. */
    static Detail123Activity openDetail(String fzID) {
        // Each call launches the app from the splash, so every detail test also goes through the
        // home screen's first load.
        MainActivity home = launchHome();
        ListView list = home.findViewById(R.id.house_list);
        waitFor("the house list", () -> list.getCount() > 1);
        // Row 0 is skipped; rows from 1 on are compared by fzID until the wanted house is found.
        int pos = 1;
        while (!((house_list_item) list.getItemAtPosition(pos)).getFzID().equals(fzID)) pos++;
        // getChildAt counts from the first visible row, so this tap reaches the right row only
        // while the house is on screen in the first load.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        Detail123Activity d = next(Detail123Activity.class);
        ListView files = d.findViewById(R.id.dtl_files_list);
        waitFor("the detail", () -> files.getAdapter() != null);
        return d;
    }

    /** A finger drag across the view, left or right. */
    static void drag(View v, float fromX, float toX) {
        // y stays at 300. Ten moves, 20 ms apart, cover the distance in equal steps (from 300 to
        // 50 that is 25 px a step), and the finger lifts at 400 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, 300, 0));
        // The idle runs the callbacks that the gesture posted, such as the page change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the n-th related image and returns the preview that opens, once its image is loaded. */
    static Dialog preview(Detail123Activity d, int n) {
        ListView imgs = d.findViewById(R.id.dtl_img_list);
        imgs.performItemClick(imgs.getChildAt(n), n, n);
        // The first wait is for the dialog; the second is for its image, which loads after the
        // dialog is shown.
        waitFor("the preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dlg = ShadowDialog.getLatestDialog();
        waitFor("the previewed image", () -> ((ImageView) dlg.findViewById(R.id.fz_preview_img)).getDrawable() != null);
        return dlg;
    }

    @Test
    public void detailShowsTheHouseItsImagesAndItsSite() {
        Detail123Activity d = openDetail("sh01");
        List<String> seen = texts(d.getWindow().getDecorView());
        // The unit price is 455.0万 divided by 89.5㎡, which is about 5.08, shown rounded as 5.1万/㎡.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("[锦绣苑] 锦绣路100弄3号502室", "当前价：", "¥455.0万", "面积：89.5㎡",
                "保证金：42.0万", "单价：5.1万/㎡", "7折", "是否限购：是", "税费承担：各付", "【地铁房】距离7号线锦绣路站约450米",
                "1/2", "拍卖公告", "评估报告")));
        assertTrue(text(d, R.id.dtl_annoncement).startsWith("上海市浦东新区人民法院将于"));
        // A guest in a contact city does not see the source row; in DetailRulesTest a VIP user in
        // the same city does.
        assertEquals(View.GONE, d.findViewById(R.id.ll_source_from).getVisibility());   // a guest in a contact city

        AMap map = ((MapView) d.findViewById(R.id.dtl_map)).getMap();
        // The camera is centred on the house's site, and the first screen marker sits on the same
        // spot.
        LatLng site = new LatLng(31.221, 121.544);
        assertEquals(site.latitude, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(site.longitude, map.getMapScreenMarkers().get(0).getPosition().longitude, 1e-4);

        Dialog dlg = preview(d, 0);
        PhotoView photo = dlg.findViewById(R.id.fz_preview_img);
        TextView tips = dlg.findViewById(R.id.fz_pvi_tips);
        assertEquals("1/2", tips.getText().toString());
        // A 250 px drag from right to left moves to the next image. At the last image the same
        // drag changes nothing, and a left-to-right drag goes back.
        drag(photo, 300, 50);
        waitFor("the next image", () -> tips.getText().toString().equals("2/2"));
        drag(photo, 300, 50);
        assertEquals("2/2", tips.getText().toString());   // the last one stays
        drag(photo, 50, 300);
        waitFor("the previous image", () -> tips.getText().toString().equals("1/2"));

        ListView files = d.findViewById(R.id.dtl_files_list);
        files.performItemClick(files.getChildAt(0), 0, 0);
        ThirdWebActivity web = next(ThirdWebActivity.class);
        // The file row opens ThirdWebActivity with the file's address as the "url" extra.
        assertEquals(server.baseUrl() + "files/sh01/gonggao.html", web.getIntent().getStringExtra("url"));
    }

    @Test
    public void favouriteFromTheDetailShowsInTheUsersFavourites() throws Exception {
        signIn("fav", null, null);
        Detail123Activity d = openDetail("sh01");
        View fav = d.findViewById(R.id.dtl_btn_fav);
        assertEquals(View.VISIBLE, fav.getVisibility());
        fav.performClick();
        waitFor("the favourite", () -> "收藏成功.".equals(ShadowToast.getTextOfLatestToast()));
        // The favourite button turns INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, fav.getVisibility());

        d.findViewById(R.id.headerclick).performClick();
        next(PersonActivity.class).findViewById(R.id.psn_my_favorite).performClick();
        ListView favs = next(PersonFavoriteActivity.class).findViewById(R.id.favorite_list);
        waitFor("the favourites", () -> favs.getAdapter() != null);
        // The favourites list writes the title with no space after the estate bracket, unlike the
        // detail's title.
        assertEquals("[锦绣苑]锦绣路100弄3号502室", texts(favs).get(0));
    }

    @Test
    public void shareToAFriendAndTheTimelineAndSaveThePicture() throws Exception {
        // The sign-in binds a phone, which the share records carry in encoded form.
        signIn("share", "13800000001", "张三");
        Detail123Activity d = openDetail("sh01");
        WeChatStandIn wx = new WeChatStandIn(d, "share");
        // The recording WeChat object replaces the app's API, so every request sent lands in
        // wx.sent in order.
        GlobalVariable.g_wxAPI = wx;
        ImageView thumb = ((ListView) d.findViewById(R.id.dtl_img_list)).getChildAt(0).findViewById(R.id.dtl_img_piece);
        ImageView card = d.findViewById(R.id.dtl_house_vcard);
        // Both pictures are awaited before sharing, so neither share starts while they are still
        // loading.
        waitFor("the pictures", () -> thumb.getDrawable() != null && card.getDrawable() != null);

        d.findViewById(R.id.header_ishare).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_share_blcok).getVisibility());
        d.findViewById(R.id.ll_btn_tophy).performClick();
        // Each share starts WXEntryActivity; next takes its intent, so the next call sees the one
        // started after it.
        next(WXEntryActivity.class);
        SendMessageToWX.Req toFriend = (SendMessageToWX.Req) wx.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, toFriend.scene);
        assertEquals("[锦绣苑] 锦绣路100弄3号502室", toFriend.message.title);
        assertTrue(((WXMiniProgramObject) toFriend.message.mediaObject).path.startsWith("pages/detail/auctioning?page=auctioning&fzid=sh01&"));

        d.findViewById(R.id.header_ishare).performClick();
        d.findViewById(R.id.ll_btn_topyq).performClick();
        next(WXEntryActivity.class);
        SendMessageToWX.Req toTimeline = (SendMessageToWX.Req) wx.sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, toTimeline.scene);
        assertTrue(toTimeline.message.mediaObject instanceof WXImageObject);

        // Share records reach the server asynchronously, so the wait lasts until both are logged.
        waitFor("the share records", () -> server.logged("shares").size() == 2);
        for (int i = 0; i < 2; i++) {
            JSONObject rec = server.logged("shares").get(i);
            assertEquals(Arrays.asList(i == 0 ? "Friend" : "PYQ", "auctioning", "sh01", "1410"),
                    Arrays.asList(rec.getString("target"), rec.getString("page"), rec.getString("fzid"), rec.getString("cityid")));
            StringBuilder phone = new StringBuilder();   // the encoded phone: random 4 + phone + random 4, a letter per digit
            // Characters 4 to 14 hold one letter per digit of the 11-digit phone, and each
            // letter's position in the ten-letter string is the digit.
            for (char c : rec.getString("ep").substring(4, 15).toCharArray()) phone.append("ABCDEFabcd".indexOf(c));
            assertEquals("13800000001", phone.toString());
        }

        Dialog dlg = preview(d, 0);
        dlg.findViewById(R.id.fz_preview_img).performLongClick();
        dlg.findViewById(R.id.fz_pvi_save).performClick();
        waitFor("the saved picture", () -> "图片保存成功.".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one file must be in the save folder after the one save.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DemoHouse").list().length);
    }

    @Test
    public void anOfficeFileOpensWithItsQueryAndWhatCannotOpenOrIsNotLoadedSaysSo() throws Exception {
        // The server's own answer is fetched and edited, then served in place of
        // detail/getOfficial. It now holds one image that does not load, a doc link with a query
        // string, and a local pdf path.
        JSONObject official = api("detail/getOfficial", "fzid", "sh01");
        String doc = server.baseUrl() + "files/sh01/gonggao.doc?v=2&name=a";
        official.getJSONObject("data").put("imgs", new JSONArray().put(new JSONObject().put("img", server.baseUrl() + "img/none")))
                .put("relatedFiles", new JSONArray().put(new JSONObject().put("name", "拍卖公告").put("link", doc).put("type", "doc"))
                        .put(new JSONObject().put("name", "评估报告").put("link", "/sdcard/Download/pinggu.pdf").put("type", "pdf")));
        server.answer("detail/getOfficial", official.toString());
        Detail123Activity d = openDetail("sh01");
        ListView files = d.findViewById(R.id.dtl_files_list);
        files.performItemClick(files.getChildAt(0), 0, 0);
        WebView page = next(ThirdWebActivity.class).findViewById(R.id.dtl_arround_map);
        // A doc link loads through the online Office viewer, with the whole link, query included,
        // encoded as the src parameter.
        assertEquals("https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(doc), shadowOf(page).getLastLoadedUrl());

        // With checkActivities on, Robolectric's startActivity fails when no activity handles the
        // intent, as on a phone with no pdf viewer.
        shadowOf(d.getApplication()).checkActivities(true);   // no app on the phone views a local pdf
        files.performItemClick(files.getChildAt(1), 1, 1);
        // The web screen finishes itself at once and reports by toast that no app can open the
        // file.
        assertTrue(next(ThirdWebActivity.class).isFinishing());
        assertEquals("没有可以打开此文件的应用！", lastToast());

        ListView imgs = d.findViewById(R.id.dtl_img_list);   // an image that does not load
        imgs.performItemClick(imgs.getChildAt(0), 0, 0);
        waitFor("the preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.fz_preview_img).performLongClick();
        dlg.findViewById(R.id.fz_pvi_save).performClick();
        // Saving the preview of an image that never loaded fails with a toast.
        waitFor("the refusal", () -> "图片保存失败！".equals(lastToast()));
    }

    @Test
    public void bookAViewingThenTheButtonOpensTheAppointments() throws Exception {
        signIn("book", "13800000002", "李四");
        Detail123Activity d = openDetail("sh05");
        // Before a booking, the button opens a form filled in with the house title and the
        // signed-in user's name and phone.
        d.findViewById(R.id.dtl_btn_pt).performClick();
        PretimeActivity form = next(PretimeActivity.class);
        assertEquals(Arrays.asList("[静安公寓]江宁路500号1503室", "李四", "13800000002"),
                Arrays.asList(text(form, R.id.pt_title), text(form, R.id.pt_uname), text(form, R.id.pt_uphone)));
        form.findViewById(R.id.pt_submit).performClick();
        waitFor("the booking", () -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));

        // Pausing and resuming the detail plays the return from the form; after that the button
        // text changes and the next tap opens the appointments.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(d);   // back to the detail
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(d);
        assertEquals("请与法院预约看样", text(d, R.id.dtl_viewhouse));
        d.findViewById(R.id.dtl_btn_pt).performClick();   // booked: now opens the appointments
        next(PersonPretimeActivity.class);
    }

    @Test
    public void aCourtThatHandlesViewingsShowsItsNumbersAndRecordsTheCall() throws Exception {
        signIn("court", "13800000003", "王五");
        // sh04's court handles viewings, so the button opens a dialog with the court contact's
        // numbers, and a lead with the user's phone and city id is sent to the server.
        Detail123Activity d = openDetail("sh04");
        d.findViewById(R.id.dtl_btn_pt).performClick();
        Dialog pop = ShadowDialog.getLatestDialog();
        assertTrue(pop instanceof PopPretimeDialog);
        assertTrue(texts(pop.getWindow().getDecorView()).containsAll(Arrays.asList("张法官", "021-52881003", "13900001021")));
        waitFor("the call record", () -> server.logged("leads").size() == 1);
        JSONObject lead = server.logged("leads").get(0);
        assertEquals(Arrays.asList("sh04", "13800000003", "1410"), Arrays.asList(lead.getString("fzid"), lead.getString("phone"), lead.getString("cityid")));

        // The call permission is granted before the number is tapped; the intent started is a dial
        // with the tel: number.
        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        pop.findViewById(R.id.pt_popwnd_phone1).performClick();
        Intent dial = shadowOf(d.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-52881003", dial.getDataString());
    }

    /** Stand-in for AMap's place search: three places of the searched kind north of the searched site, nearest first. */
    static PoiSearch.Query answerSearch(HouseAroundActivity around, Runnable... meanwhile) {
        // The error toast shows that the real place search failed. It is then reset, so the next
        // call waits for a fresh one.
        waitFor("the offline answer", () -> "检索异常，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // The given actions run before the answer is delivered, playing user taps made while the
        // search is still out.
        for (Runnable r : meanwhile) r.run();
        // The activity's private query field is read by reflection, so the places are built around
        // the site and kind actually searched.
        PoiSearch.Query q = ReflectionHelpers.getField(around, "query");
        LatLonPoint at = q.getLocation();
        ArrayList<PoiItem> places = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Place i lies i times 0.003 degrees north and is named after the query plus i, with
            // the city plus a street number as its address; distances are 333, 666 and 999.
            PoiItem p = new PoiItem("p" + i, new LatLonPoint(at.getLatitude() + i * 0.003, at.getLongitude()), q.getQueryString() + i, q.getCity() + "路" + i + "号");
            p.setDistance(i * 333);
            places.add(p);
        }
        // The result goes straight to the activity's callback, as if the search service had
        // answered.
        around.onPoiSearched(PoiResult.createPagedResult(q, null, null, null, 15, 1, places), 1000);
        shadowOf(Looper.getMainLooper()).idle();
        return q;
    }

    @Test
    public void aroundTheHouseSearchesEachKindOfPlaceNearTheSite() {
        Detail123Activity d = openDetail("sh01");
        MapView map = d.findViewById(R.id.dtl_map);   // a tap on the map
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Half a second of idle lets the delayed tap handling on the map run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        HouseAroundActivity around = next(HouseAroundActivity.class);
        assertEquals("锦绣苑", text(around, R.id.around_iaddress));
        AMap amap = ((MapView) around.findViewById(R.id.around_map)).getMap();

        // Switching to metro and back to the position tab before the answer comes must leave the
        // position tab as it was, with the house name and one marker.
        around.findViewById(R.id.atype_1).performClick();   // back on the position tab before the metro answer comes
        answerSearch(around, () -> around.findViewById(R.id.atype_0).performClick());
        assertEquals(Arrays.asList("房源所在位置", 1), Arrays.asList(text(around, R.id.around_iname), amap.getMapScreenMarkers().size()));

        around.findViewById(R.id.atype_1).performClick();
        PoiSearch.Query q = answerSearch(around);
        // The metro search uses the house's coordinates and city and is sorted by distance. The
        // nearest place is shown, and the map holds three places plus the house.
        assertEquals(Arrays.asList("地铁", "上海"), Arrays.asList(q.getQueryString(), q.getCity()));
        assertEquals(31.221, q.getLocation().getLatitude(), 1e-4);
        assertEquals(121.544, q.getLocation().getLongitude(), 1e-4);
        assertTrue(q.isDistanceSort());
        assertEquals(Arrays.asList("地铁1", "上海路1号"), Arrays.asList(text(around, R.id.around_iname), text(around, R.id.around_iaddress)));
        assertEquals(4, amap.getMapScreenMarkers().size());   // the three places and the house

        int[] tabs = {R.id.atype_4, R.id.atype_5, R.id.atype_6};
        String[] kinds = {"公交", "超市", "银行"};
        for (int i = 0; i < tabs.length; i++) {
            // Bus, supermarket and bank tabs each search their own kind and show the nearest
            // result's name.
            around.findViewById(tabs[i]).performClick();
            assertEquals(kinds[i], answerSearch(around).getQueryString());
            assertEquals(kinds[i] + "1", text(around, R.id.around_iname));
        }

        around.findViewById(R.id.atype_2).performClick();   // schools and hospitals come as a list
        assertEquals("学校", answerSearch(around).getQueryString());
        ListView list = around.findViewById(R.id.around_list);
        assertEquals(Arrays.asList("学校1", "学校2", "学校3"), texts(list));
        // Tapping the second school centres the camera on it: 31.221 plus 2 times 0.003 gives
        // 31.227.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.221 + 0.006, amap.getCameraPosition().target.latitude, 1e-4);
        around.findViewById(R.id.atype_3).performClick();
        assertEquals("医院", answerSearch(around).getQueryString());
        assertEquals(Arrays.asList("医院1", "医院2", "医院3"), texts(list));
    }

    @Test
    public void consultAndLoanSchemeForTheCityAndTheLinksOpenAsWebPages() {
        // bj01 is a Beijing house, so the consult and loan pages are those for its city.
        Detail123Activity d = openDetail("bj01");
        d.findViewById(R.id.dtl_btn_zx).performClick();
        DetailZixunActivity consult = next(DetailZixunActivity.class);
        TextView loanLink = consult.findViewById(R.id.zx_jrfa);
        waitFor("the consult", () -> loanLink.getVisibility() == View.VISIBLE);
        // The consult text is split around the loan link, which sits between the two halves as its
        // own view.
        assertEquals(Arrays.asList("北京法拍房竞买人需具备购房资格。资金不足时可参考", "贷款方案", "，提前办理预审。"),
                Arrays.asList(text(consult, R.id.zx_before), loanLink.getText().toString(), text(consult, R.id.zx_after)));
        loanLink.performClick();
        JinRongActivity loan = next(JinRongActivity.class);
        waitFor("the loan scheme", () -> text(loan, R.id.zx_jrfa).startsWith("北京法拍房贷款："));
        d.findViewById(R.id.dtl_btn_canLoan).performClick();
        // The loan button passes the house's city id, 1810 for bj01.
        assertEquals(1810, next(JinRongActivity.class).getIntent().getIntExtra("cityid", 0));

        // bj01's city is not a contact city, so the source row shows even for a guest.
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_source_from).getVisibility());
        int[] links = {R.id.dtl_btn_thirdlink, R.id.dtl_btn_ajklink, R.id.dtl_btn_join};
        String[] pages = {"web/third/bj01.html", "web/ajk/bj01.html", "web/source/bj01.html"};
        // Each of the three links opens ThirdWebActivity with its page address and the beweb flag
        // set.
        for (int i = 0; i < links.length; i++) {
            d.findViewById(links[i]).performClick();
            Intent web = next(ThirdWebActivity.class).getIntent();
            assertEquals(server.baseUrl() + pages[i], web.getStringExtra("url"));
            assertTrue(web.getBooleanExtra("beweb", false));
        }
    }
}
