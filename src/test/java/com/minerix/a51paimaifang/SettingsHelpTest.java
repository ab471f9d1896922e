/*
 * Robolectric tests of the settings and help screens: logging out, removing an account with and
 * without a bound phone, a code reply that arrives after the settings screen is gone, the
 * agreement and privacy pages, and the help documents. Logout and removal end in System.exit, so
 * each test first installs a SecurityManager whose exit check throws ExitTrapped. expectRestart
 * runs until that throw and then checks the intent that restarts at the splash. Helpers from
 * PersonTest log in and read alerts and toasts, and askRemoval drives a user with a bound phone up
 * to the removal code dialog.
 */
package com.minerix.a51paimaifang;

import static com.minerix.a51paimaifang.PersonListsTest.post;
import static com.minerix.a51paimaifang.PersonTest.alertText;
import static com.minerix.a51paimaifang.PersonTest.shownAlert;
import static com.minerix.a51paimaifang.PersonTest.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsHelpTest extends AppHost {

    /** What System.exit throws while a test runs. */
    static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    @Before
    public void trapExit() {
        // Every other permission check passes, so this manager affects only System.exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing from checkExit stops the JVM from exiting; the exception leaves
                // System.exit in the app's code instead.
                throw new ExitTrapped(status);
            }
        });
    }

    @After
    public void freeExit() {
        System.setSecurityManager(null);
    }

    /** Runs the main looper until the app calls System.exit, and checks that it restarts at the splash. */
    static void expectRestart() {
        try {
            // The condition is never true, so the wait can end early only through ExitTrapped;
            // reaching the next line means the app never exited.
            waitFor("the app to exit", () -> false);
            fail("the app did not exit");
        } catch (ExitTrapped e) {
            assertEquals(0, e.status);
        }
        Intent restart = started(SplashActivity.class);
        // The splash must be started with FLAG_ACTIVITY_CLEAR_TASK, which clears the screens left
        // in the task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    static SettingActivity openSettings(PersonActivity person) {
        person.findViewById(R.id.btn_setting).performClick();
        return next(SettingActivity.class);
    }

    @Test
    public void logoutClearsTheUserAndRestartsTheApp() {
        PersonActivity person = PersonTest.login("jack");
        // Closes the first-login alert so that the next shownAlert finds the logout confirmation
        // and not this alert.
        alertText();
        SettingActivity settings = openSettings(person);
        assertEquals("退出", ((TextView) settings.findViewById(R.id.login_out)).getText().toString());
        settings.findViewById(R.id.login_out).performClick();
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectRestart();
        // The default ? tells a missing key apart from one cleared to an empty string; the test
        // expects the cleared value.
        assertEquals("", settings.getSharedPreferences(GlobalVariable.g_local_cache, Context.MODE_PRIVATE).getString("unionid", "?"));

        PersonActivity guest = PersonTest.openPerson();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.login_in).getVisibility());
        SettingActivity guestSettings = openSettings(guest);
        assertEquals("未登录", ((TextView) guestSettings.findViewById(R.id.login_out)).getText().toString());
        guestSettings.findViewById(R.id.destroy_account).performClick();
        // With no user signed in, account removal answers with a toast instead of a dialog.
        assertEquals("还未登录，操作无效!", toastAfter(null));
    }

    @Test
    public void withoutAPhoneTheAccountIsRemovedWithoutACode() throws Exception {
        PersonTest.login("leo");
        alertText();
        SettingActivity settings = openSettings(PersonTest.openPerson());
        settings.findViewById(R.id.destroy_account).performClick();
        // In the removal confirmation, the negative button is the one that goes on with the
        // removal.
        shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() instanceof PopDestroyAccountDialog);
        Dialog pop = ShadowDialog.getLatestDialog();
        // The no-code notice shows because this user never bound a phone.
        assertEquals(View.VISIBLE, pop.findViewById(R.id.user_no_vcode).getVisibility());
        pop.findViewById(R.id.do_destroy_account).performClick();
        expectRestart();
        // Once the account is gone, a request for its favourites answers 用户不存在, no such user.
        assertEquals("用户不存在", post("user/favlist").getString("message"));
    }

    /** Logs in with a bound phone, opens the settings and asks to remove the account, up to the code dialog. */
    SettingActivity askRemoval(String account, String phone) throws Exception {
        PersonTest.login(account);
        // The phone is bound through the API, not through the details screen: a code is requested
        // for the phone, then sent back with the name.
        post("vcode/vcode", "phone", phone);
        post("user/setphone", "phone", phone, "name", "李四", "vcode", server.issuedCode(phone));
        SettingActivity settings = openSettings(PersonTest.openPerson());

        settings.findViewById(R.id.destroy_account).performClick();
        shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() instanceof PopDestroyAccountDialog);
        return settings;
    }

    @Test
    public void accountRemovalNeedsTheCodeSentToTheBoundPhone() throws Exception {
        SettingActivity settings = askRemoval("kate", "13700003333");
        Dialog pop = ShadowDialog.getLatestDialog();
        assertEquals("13700003333", ((TextView) pop.findViewById(R.id.user_phone)).getText().toString());
        pop.findViewById(R.id.btn_get_vcode).performClick();
        assertEquals("验证码已发送", toastAfter(null));
        // The removal code is issued for the user id, not for the phone, so it is read under
        // GlobalVariable.userid.
        String code = server.issuedCode(GlobalVariable.userid);

        ((EditText) pop.findViewById(R.id.user_vcode)).setText("12345");
        pop.findViewById(R.id.do_destroy_account).performClick();
        assertEquals("验证码无效!", toastAfter("验证码已发送"));
        ((EditText) pop.findViewById(R.id.user_vcode)).setText(code.equals("000000") ? "111111" : "000000");
        // The wrong code typed here is 000000, or 111111 when 000000 was issued; it gets a
        // different toast, ending in -12, than the five-digit code.
        pop.findViewById(R.id.do_destroy_account).performClick();
        assertEquals("验证码错误-12", toastAfter("验证码无效!"));

        // The removal is asked for again through the settings before the right code is typed into
        // the dialog the test already holds.
        settings.findViewById(R.id.destroy_account).performClick();
        shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((EditText) pop.findViewById(R.id.user_vcode)).setText(code);
        pop.findViewById(R.id.do_destroy_account).performClick();
        expectRestart();
        assertEquals("用户不存在", post("user/favlist").getString("message"));
    }

    @Test
    public void aCodeSentAfterTheSettingsClosedIsStillReported() throws Exception {
        SettingActivity settings = askRemoval("mia", "13600004444");
        // The server holds back its answer so that the code reply arrives only after the settings
        // screen is destroyed; the toast must still show.
        server.hold();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_get_vcode).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(settings);
        server.release();
        assertEquals("验证码已发送", toastAfter(null));
    }

    static void expectWebPage(String url) {
        Intent web = started(ThirdWebActivity.class);
        assertEquals(url, web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("beweb", false));
    }

    static void expectAgreement() {
        // The agreement screen's first text is its title 用户协议, and the second is the agreement
        // body, expected to be over 100 characters.
        List<String> shown = texts(next(UserProtocolActivity.class).getWindow().getDecorView());
        assertEquals("用户协议", shown.get(0));
        assertTrue(shown.get(1).length() > 100);
    }

    @Test
    public void settingsAndHelpOpenTheAgreementAndThePrivacyPage() {
        MainActivity home = launchHome();
        SettingActivity settings = openSettings(PersonTest.openPerson(home));
        settings.findViewById(R.id.pc_up).performClick();
        expectAgreement();
        settings.findViewById(R.id.pc_ys).performClick();
        // Settings and help are expected to open different privacy addresses.
        expectWebPage("https://www.estate-portal.example/userysforapp.html");

        home.findViewById(R.id.fm_qahelp).performClick();
        HelpQAActivity help = next(HelpQAActivity.class);
        help.findViewById(R.id.user_protocol).performClick();
        expectAgreement();
        help.findViewById(R.id.ys_protocol).performClick();
        expectWebPage("https://www.auction-homes.example/userysforapp.html");
    }

    /** Opens a help entry and its last document, and returns the document titles listed. */
    static List<String> openDocs(HelpQAActivity help, int entry, int count, String lastTitle) {
        help.findViewById(entry).performClick();
        ListView list = PersonListsTest.loaded(next(OnlineQAActivity.class).findViewById(R.id.history_gqa), count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) titles.add(((title_content_item) list.getItemAtPosition(i)).getTitle());
        list.performItemClick(list.getChildAt(count - 1), count - 1, count - 1);
        List<String> doc = texts(next(TitleContentItemActivity.class).getWindow().getDecorView());
        // The document screen shows the item's number, counted from 1, and then its title: with
        // three documents, the last one shows 3.
        assertEquals(Arrays.asList("" + count, lastTitle), doc.subList(0, 2));
        return titles;
    }

    @Test
    public void helpEntriesListTheirDocumentsAndOpenThem() {
        launchHome().findViewById(R.id.fm_qahelp).performClick();
        HelpQAActivity help = next(HelpQAActivity.class);
        assertEquals(Arrays.asList("什么是司法拍卖？", "拍卖和变卖有什么区别？", "保证金什么时候退还？"),
                openDocs(help, R.id.normal_knowledge, 3, "保证金什么时候退还？"));
        assertEquals(Arrays.asList("如何关注地区", "如何预约看样"), openDocs(help, R.id.instructions, 2, "如何预约看样"));
        assertEquals(Arrays.asList("免责声明"), openDocs(help, R.id.mianzeshenming, 1, "免责声明"));
    }
}
