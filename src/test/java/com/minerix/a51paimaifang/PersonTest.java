/*
 * Robolectric tests of the personal screen: WeChat login and its first-login prompt, the alert
 * shown when WeChat is missing, a failed login tried again, leaving during a login, sharing the
 * app to WeChat moments, and binding a phone on the details screen. The static helpers drive the
 * UI and are reused by other test classes, SettingsHelpTest among them. login must swap
 * GlobalVariable.g_wxAPI after the person screen opens and before the login click, then pass
 * WXEntryActivity before it waits on beHasLogin. alertText and toastAfter read what the app showed
 * last, so callers close each alert and pass the previous toast text.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.minerix.a51paimaifang.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubwechat.WeChatStandIn;

public class PersonTest extends AppHost {

    /** Opens the home screen's header "mine" button. */
    static PersonActivity openPerson(MainActivity home) {
        home.findViewById(R.id.headerclick).performClick();
        return next(PersonActivity.class);
    }

    static PersonActivity openPerson() {
        return openPerson(launchHome());
    }

    static PersonActivity login(String account) {
        return login(launchHome(), account);
    }

    /** Logs in through PersonActivity with the WeChat stand-in signed in as the given account. */
    static PersonActivity login(MainActivity home, String account) {
        PersonActivity person = openPerson(home);
        // The WeChat API object is built from the open person screen, so it can only be swapped in
        // after openPerson, and it must be in place before the click so that the login goes
        // through it.
        GlobalVariable.g_wxAPI = new WeChatStandIn(person, account);
        person.findViewById(R.id.login_in).performClick();
        next(WXEntryActivity.class);
        waitFor("the login", () -> person.beHasLogin);
        return person;
    }

    static AlertDialog shownAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric keeps the latest dialog even after it is dismissed, so a closed alert counts
        // as none here; this lets the dismiss in alertText clear the way for the next check.
        return d != null && d.isShowing() ? d : null;
    }

    /** Reads the message of the alert that shows, and closes it (as the back key would). */
    static String alertText() {
        waitFor("a message", () -> shownAlert() != null);
        AlertDialog d = shownAlert();
        String text = shadowOf(d).getMessage().toString();
        d.dismiss();
        return text;
    }

    @Test
    public void wechatLoginRegistersTheUserAndAsksForTheirDetails() {
        PersonActivity person = login("alice");
        WeChatStandIn wx = (WeChatStandIn) GlobalVariable.g_wxAPI;
        assertEquals("snsapi_userinfo", ((SendAuth.Req) wx.sent.get(0)).scope);
        assertEquals("", GlobalVariable.g_wxLoginCode);
        // The default nickname is 微信用户 plus the last four characters of the user id: an id ending
        // in 3f9a shows 微信用户3f9a.
        assertEquals("微信用户" + GlobalVariable.userid.substring(GlobalVariable.userid.length() - 4),
                ((TextView) person.findViewById(R.id.psn_user_nickname)).getText().toString());
        assertEquals(View.GONE, person.findViewById(R.id.login_in).getVisibility());
        assertEquals(View.VISIBLE, person.findViewById(R.id.psn_msg_cnts).getVisibility());

        // The prompt is held before alertText dismisses it, because shownAlert returns null for a
        // dismissed alert; its positive button is still expected to open PersonDatumActivity.
        AlertDialog prompt = shownAlert();
        assertEquals("登录成功！\n现在去完善基本资料...", alertText());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(PersonDatumActivity.class);
    }

    @Test
    public void withoutWeChatTheLoginSaysSo() {
        // This test does not swap GlobalVariable.g_wxAPI, and the login click is expected to show
        // the alert asking to install or upgrade WeChat.
        PersonActivity person = openPerson();
        person.findViewById(R.id.login_in).performClick();
        assertEquals("您还没有安装微信,或微信版本老旧，请先安装(升级)微信！", alertText());
    }

    @Test
    public void aFailedLoginCanBeTriedAgain() {
        // A register answer that is not JSON must end in the data-error alert, with the login
        // button back as it was.
        server.answer("account/mobilewxregister", "not json");
        PersonActivity person = openPerson();
        GlobalVariable.g_wxAPI = new WeChatStandIn(person, "olivia");
        Button login = person.findViewById(R.id.login_in);
        login.performClick();
        next(WXEntryActivity.class);
        assertEquals("数据错误，请稍后再试！", alertText());
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("微信登录", login.getText().toString());

        // Null puts the register endpoint back to its normal answer, so a second click on the same
        // button is expected to finish the login.
        server.answer("account/mobilewxregister", null);
        login.performClick();
        next(WXEntryActivity.class);
        waitFor("the login", () -> person.beHasLogin);
    }

    @Test
    public void leavingDuringTheLoginStopsItsTicker() {
        MainActivity home = launchHome();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PersonActivity person = openPerson(home);
        GlobalVariable.g_wxAPI = new WeChatStandIn(person, "paul");
        person.findViewById(R.id.login_in).performClick();
        List<Thread> tickers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        tickers.removeAll(before);
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this keeps only the
        // timers the login click started.
        tickers.removeIf(t -> !t.getName().startsWith("Timer-"));
        assertFalse(tickers.isEmpty());
        // The screen is destroyed directly, without the UI; every timer thread the click started
        // must then end.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(person);
        waitFor("the ticker to stop", () -> tickers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void sharingTheAppGoesThroughWeChatAndIsRecorded() throws Exception {
        PersonActivity person = login("bob");
        WeChatStandIn wx = (WeChatStandIn) GlobalVariable.g_wxAPI;
        person.findViewById(R.id.psn_share_app).performClick();
        assertEquals(View.VISIBLE, person.findViewById(R.id.ll_share_blcok).getVisibility());
        person.findViewById(R.id.ll_btn_topyq).performClick();
        assertEquals(View.GONE, person.findViewById(R.id.ll_share_blcok).getVisibility());

        // The last request is read because the first one sent is the login's SendAuth request.
        SendMessageToWX.Req req = (SendMessageToWX.Req) wx.sent.get(wx.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("51拍卖房——法拍房信息大全每日更新", req.message.title);
        next(WXEntryActivity.class);
        waitFor("the share record", () -> server.logged("shares").size() == 1);
        JSONObject rec = server.logged("shares").get(0);
        assertEquals(GlobalVariable.userid, rec.getString("oid"));
        assertEquals("PYQ", rec.getString("target"));
        assertEquals("androidShareApp", rec.getString("page"));
    }

    static void type(PersonDatumActivity datum, String name, String phone, String code) {
        ((EditText) datum.findViewById(R.id.datum_name)).setText(name);
        ((EditText) datum.findViewById(R.id.datum_phone)).setText(phone);
        ((EditText) datum.findViewById(R.id.datum_vcode_value)).setText(code);
        datum.findViewById(R.id.datum_submit).performClick();
    }

    static String toastAfter(String before) {
        // Robolectric keeps the latest toast text across checks, so callers pass the text they
        // last saw and wait for a different one; null accepts any toast, and two checks in a row
        // can't expect the same text.
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void bindingAPhoneNeedsTheCodeTheStandInSent() throws Exception {
        login("carol").findViewById(R.id.psn_my_datum).performClick();
        PersonDatumActivity datum = next(PersonDatumActivity.class);
        assertEquals(View.VISIBLE, datum.findViewById(R.id.datum_ll_vcode).getVisibility());

        type(datum, "张", "13800001111", "");
        assertEquals("姓名字数太少！", toastAfter(null));
        type(datum, "张三", "1380000111", "");
        assertEquals("手机号无效！", toastAfter("姓名字数太少！"));

        ((EditText) datum.findViewById(R.id.datum_phone)).setText("13800001111");
        datum.findViewById(R.id.datum_btn_vcode).performClick();
        waitFor("the code", () -> server.issuedCode("13800001111") != null);
        String code = server.issuedCode("13800001111");
        // The wrong code can never equal the issued one: it is 000000, or 111111 when 000000 was
        // issued.
        String wrong = code.equals("000000") ? "111111" : "000000";
        type(datum, "张三", "13800001111", wrong);
        assertEquals("验证码错误或已失效", toastAfter("手机号无效！"));

        type(datum, "张三", "13800001111", code);
        TextView submit = datum.findViewById(R.id.datum_submit);
        // Success shows as the submit button's text, not as a toast, so the button is polled.
        waitFor("the binding", () -> submit.getText().toString().equals("手机绑定成功！"));
        assertEquals("13800001111", GlobalVariable.g_userInfo.getString("phone"));
        assertEquals("张三", GlobalVariable.g_userInfo.getString("realname"));
        assertEquals(2, GlobalVariable.g_userInfo.getInt("bevip"));
        // Submitting the phone already bound, with an empty code, is refused as unchanged.
        type(datum, "张三", "13800001111", "");
        assertEquals("手机号没有更改，无需重复提交！", toastAfter("验证码错误或已失效"));
    }
}
